/*
 * Wraps the helper's removeUnpersistenceAttrDataOfMain for the main table's data object as a
 * Callable, so that it can be queued on an executor alongside other tasks.
 */
package com.lc.ibps.base.bo.helper.executor;

import com.lc.ibps.base.bo.helper.MongodbDataHelper;
import com.lc.ibps.base.bo.model.DataObjectModel;

import java.util.concurrent.Callable;

/**
 * 移除不持久化到mongodb的字段的数据内容(主表)Runner
 */
public class RemoveUnpersistenceAttrDataOfMainRunner implements Callable<Exception>  {
    private MongodbDataHelper mongodbDataHelper;
    private DataObjectModel dataObject;

    public RemoveUnpersistenceAttrDataOfMainRunner(MongodbDataHelper mongodbDataHelper, DataObjectModel dataObject){
        this.mongodbDataHelper = mongodbDataHelper;
        this.dataObject = dataObject;
    }

    @Override
    public Exception call() throws Exception {
        mongodbDataHelper.removeUnpersistenceAttrDataOfMain(dataObject);
        // Always returns null; a failure in the helper leaves call as a thrown exception.
        return null;
    }
}
