/*
 * Builds thread pools whose threads are daemon threads named ibps-<name>-<n>, counted per pool.
 * The shared pool is created lazily, once, with twice CalculateThreadSizeUtil.maxThreadSize()
 * threads. Fixed pools are built anew on every call, sized by the caller's ICalculateThreadSize.
 * Every pool is returned wrapped by TtlExecutors, so values captured when a task is submitted
 * reach the thread that runs it.
 */
package com.lc.ibps.base.framework.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.ttl.threadpool.TtlExecutors;

/**
 * 线程池工厂：一个共享线程池，及按需创建的固定大小线程池。线程为守护线程，空闲时回收，
 * 线程本地的 TransmittableThreadLocal 值会传给任务。
 */
public class ExecutorServiceFactory {

	/**
	 * volatile, so the double-checked locking below hands other threads a fully built pool and
	 * never a half-set reference.
	 */
	private static volatile ExecutorService sharedExecutorService;

	public static ExecutorService getDefaultSharedExecutorService() {
		if (sharedExecutorService == null) {
			synchronized (ExecutorServiceFactory.class) {
				// Checked again under the lock, so two threads that both pass the first check
				// still create only one pool.
				if (sharedExecutorService == null) {
					sharedExecutorService = create("shared", CalculateThreadSizeUtil.maxThreadSize() * 2);
				}
			}
		}
		return sharedExecutorService;
	}

	public static ExecutorService createFixedExecutorService(ICalculateThreadSize calculateThreadSize) {
		// A calculate() of 0 or less still gives one thread; for example, -3 yields a pool of 1.
		return create("fixed", Math.max(1, calculateThreadSize.calculate()));
	}

	private static ExecutorService create(String name, int size) {
		AtomicInteger count = new AtomicInteger();
		ThreadFactory threadFactory = r -> {
			Thread thread = new Thread(r, "ibps-" + name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		// Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
		// past size threads and extra tasks wait in the queue.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);
		// Even core threads end after 60 idle seconds, so an unused pool holds no threads.
		executor.allowCoreThreadTimeOut(true);
		return TtlExecutors.getTtlExecutorService(executor);
	}
}
