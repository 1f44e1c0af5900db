/*
 * Wraps one call to the helper's fillPublicAttrDataDetail as a Callable, so that filling the
 * public attribute data can run as a task on an executor, for example one submitted through
 * MultiTaskUtil.execute. The constructor stores the five arguments, and call passes them to the
 * helper unchanged.
 */
package com.lc.ibps.base.bo.helper.executor;

import com.lc.ibps.base.bo.helper.MongodbDataHelper;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 填充公共字段的数据内容(mongodb的)Runner
 */
public class FillPublicAttrDataDetailRunner implements Callable<Exception> {
    private MongodbDataHelper mongodbDataHelper;
    private DataObjectModel dataObject;
    private Map<String, Object> extAttr;
    private String boCode;
    private List<BoAttributePo> caList;

    public FillPublicAttrDataDetailRunner(MongodbDataHelper mongodbDataHelper, DataObjectModel dataObject, Map<String, Object> extAttr, String boCode, List<BoAttributePo> caList) {
        this.mongodbDataHelper = mongodbDataHelper;
        this.dataObject = dataObject;
        this.extAttr = extAttr;
        this.boCode = boCode;
        this.caList = caList;
    }

    @Override
    public Exception call() throws Exception {
        mongodbDataHelper.fillPublicAttrDataDetail(dataObject, extAttr, boCode, caList);
        // Returns null when the work finishes; an error from the helper is thrown out of call, not
        // returned as the Exception result.
        return null;
    }
}
