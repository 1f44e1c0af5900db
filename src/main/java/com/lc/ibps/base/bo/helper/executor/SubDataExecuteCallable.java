/*
 * Wraps the helper's executeSubPk for one data object as a Callable, so that sub-table handling
 * can run asynchronously or on several threads.
 */
package com.lc.ibps.base.bo.helper.executor;

import com.lc.ibps.base.bo.helper.MongodbDataHelper;
import com.lc.ibps.base.bo.model.DataObjectModel;

import java.util.concurrent.Callable;

/**
 * 处理子表数据的job，用于异步执行或多线程使用 
 */
public class SubDataExecuteCallable implements Callable<Object> {
    private MongodbDataHelper mongodbDataHelper;
    private DataObjectModel dataObject;

    public SubDataExecuteCallable(MongodbDataHelper mongodbDataHelper,
            DataObjectModel dataObject) {
        this.mongodbDataHelper = mongodbDataHelper;
        this.dataObject = dataObject;
    }

    @Override
    public Object call() throws Exception {
        // The result is always null, so callers only learn of failure through the thrown
        // exception.
        this.mongodbDataHelper.executeSubPk(dataObject);
        return null;
    }
}
