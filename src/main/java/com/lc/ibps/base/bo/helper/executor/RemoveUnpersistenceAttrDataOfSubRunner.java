/*
 * Wraps the helper's removeUnpersistenceAttrDataOfSub as a Callable for use on an executor. The
 * two key strings from the constructor are passed through to the helper in the same order.
 */
package com.lc.ibps.base.bo.helper.executor;

import com.lc.ibps.base.bo.helper.MongodbDataHelper;
import com.lc.ibps.base.bo.model.DataObjectModel;

import java.util.concurrent.Callable;

/**
 * 移除不持久化到mongodb的字段的数据内容(非主表)Runner
 */
public class RemoveUnpersistenceAttrDataOfSubRunner implements Callable<Exception>  {
    private MongodbDataHelper mongodbDataHelper;
    private DataObjectModel dataObject;
    private String subRmKey0;
    private String subRmKey1;

    public RemoveUnpersistenceAttrDataOfSubRunner(MongodbDataHelper mongodbDataHelper, DataObjectModel dataObject, String subRmKey0, String subRmKey1){
        this.mongodbDataHelper = mongodbDataHelper;
        this.dataObject = dataObject;
        this.subRmKey0 = subRmKey0;
        this.subRmKey1 = subRmKey1;
    }

    @Override
    public Exception call() throws Exception {
        // Both keys are forwarded untouched; any meaning or checking of them is left to the
        // helper.
        mongodbDataHelper.removeUnpersistenceAttrDataOfSub(dataObject, subRmKey0, subRmKey1);
        return null;
    }
}
