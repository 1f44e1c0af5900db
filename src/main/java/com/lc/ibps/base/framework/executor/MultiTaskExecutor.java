/*
 * Runs named tasks on a caller-supplied pool in three stages: addTask queues a task, start()
 * submits all queued tasks, and getResults() waits and reports. Each task id maps to the Exception
 * the task returned or threw, or null on success. The maps tasks, futures and results hold queued,
 * submitted and finished tasks, and all of them are guarded by this object's lock. A task added
 * after start() waits for the next start().
 */
package com.lc.ibps.base.framework.executor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 在线程池上并发执行一组任务，并收集各任务的异常：任务返回的异常或从 call() 抛出的异常，
 * 成功为 null。
 */
public class MultiTaskExecutor {

	private final String name;
	private final ExecutorService executorService;
	/**
	 * Insertion order is kept, so results come back in the order tasks were added; adding an id
	 * again replaces the queued task of that id.
	 */
	private final Map<String, Callable<Exception>> tasks = new LinkedHashMap<>();
	private final Map<String, Future<Exception>> futures = new LinkedHashMap<>();
	private final Map<String, Exception> results = new LinkedHashMap<>();

	public MultiTaskExecutor(String name, ExecutorService executorService) {
		this.name = name;
		this.executorService = executorService;
	}

	/**
	 * 加入任务；arg 为保留参数（调用方均传 null）。
	 */
	public synchronized void addTask(String taskId, Callable<Exception> task, Object arg) {
		tasks.put(taskId, task);
	}

	/**
	 * 提交所有已加入而未提交的任务。
	 */
	public synchronized void start() {
		tasks.forEach((taskId, task) -> futures.put(taskId, executorService.submit(task)));
		tasks.clear();
	}

	/**
	 * 等待已提交的任务结束并记录结果（等待时不持锁，任务中仍可加入任务）。
	 */
	public void waitForTasks() {
		Map<String, Future<Exception>> submitted;
		synchronized (this) {
			// The map is copied and cleared under the lock so that the waiting below runs without
			// it. Tasks started later are collected by a later call.
			submitted = new LinkedHashMap<>(futures);
			futures.clear();
		}
		submitted.forEach((taskId, future) -> {
			Exception exception;
			try {
				Object result = future.get();
				exception = result instanceof Exception ? (Exception) result : null;
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// An Error or other non-Exception throwable from call() is recorded as the
				// wrapping ExecutionException itself.
				exception = cause instanceof Exception ? (Exception) cause : e;
			} catch (InterruptedException e) {
				// The catch cleared the interrupt flag, so it is set again, and the interruption
				// becomes this task's result.
				Thread.currentThread().interrupt();
				exception = e;
			}
			synchronized (this) {
				results.put(taskId, exception);
			}
		});
	}

	/**
	 * 等待任务结束，返回 任务 id → 异常（成功为 null）。
	 */
	public Map<String, Exception> getResults() {
		waitForTasks();
		synchronized (this) {
			return new LinkedHashMap<>(results);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
