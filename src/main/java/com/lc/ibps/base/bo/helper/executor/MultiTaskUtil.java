/*
 * Runs a set of named Callable tasks together on the shared default executor service. It wraps
 * them in one MultiTaskExecutor tagged with a business key, starts it, and hands it back to the
 * caller.
 */
package com.lc.ibps.base.bo.helper.executor;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.executor.ExecutorServiceFactory;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.springframework.data.util.Pair;

/**
 * 管理多线程的并发执行
 */
public class MultiTaskUtil {

    /**
     * 执行多线程任务.<br/>
     *
     * @param taskList: 任务队列，参数说明，first是任务名称，<br/>
     *                        second是任务的具体内容，建议转义成Callable对象<br/>
     * @return: 任务执行器，任务为空时返回null
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static MultiTaskExecutor execute(String businessKey, Pair<String, Callable<?>>... taskList) {
        // With no tasks, no executor is created and null is returned, so callers must check for
        // null before using the result.
        if (BeanUtils.isEmpty(taskList)) {
            return null;
        }

        // This is the shared pool from the factory, so these tasks compete with every other user
        // of that pool.
        ExecutorService executorService = ExecutorServiceFactory.getDefaultSharedExecutorService();
        MultiTaskExecutor executor = new MultiTaskExecutor(businessKey, executorService);
        for (Pair<String, Callable<?>> task : taskList) {
            // The raw cast lets any Callable<?> from a pair be registered under its name, the
            // pair's first element.
            executor.addTask(task.getFirst(), (Callable) task.getSecond(), null);
        }
        // Every task is added before start, so all pairs in taskList belong to the same run.
        executor.start();
        return executor;
    }
}
