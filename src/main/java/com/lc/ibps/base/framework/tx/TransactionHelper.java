/*
 * Keeps a set of cacheName:pk keys for each transaction, bound to Spring's transaction
 * synchronization under a private key object. addTransactionData creates the set on first use and
 * registers a callback that unbinds the set once the transaction completes. isNotTransactionData
 * only reads the set. When synchronization is not active, nothing is recorded and every lookup
 * reports the data as unchanged.
 */
package com.lc.ibps.base.framework.tx;

import java.util.HashSet;
import java.util.Set;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 记录当前 Spring 事务中改动过的数据（缓存区 + 主键），事务结束后清除；
 * 事务中改动过的数据不应从缓存读取。
 */
public class TransactionHelper {

	private static final Object RESOURCE_KEY = new Object();

	public static void addTransactionData(String cacheName, String pk) {
		// Registering a synchronization throws when none is active, and without one nothing would
		// ever unbind the set, so the call is ignored.
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			return;
		}
		getTransactionData(true).add(key(cacheName, pk));
	}

	/**
	 * 不在事务中，或当前事务未改动该数据时为 true。
	 */
	public static boolean isNotTransactionData(String cacheName, String pk) {
		Set<String> data = getTransactionData(false);
		return data == null || !data.contains(key(cacheName, pk));
	}

	@SuppressWarnings("unchecked")
	private static Set<String> getTransactionData(boolean create) {
		Set<String> data = (Set<String>) TransactionSynchronizationManager.getResource(RESOURCE_KEY);
		if (data == null && create) {
			data = new HashSet<>();
			TransactionSynchronizationManager.bindResource(RESOURCE_KEY, data);
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				@Override
				public void afterCompletion(int status) {
					// The IfPossible form does not throw when the set is already unbound; it runs
					// after both commit and rollback.
					TransactionSynchronizationManager.unbindResourceIfPossible(RESOURCE_KEY);
				}
			});
		}
		return data;
	}

	private static String key(String cacheName, String pk) {
		// For example, cache com.x.OrderPo and pk 7 give com.x.OrderPo:7.
		return cacheName + ":" + pk;
	}
}
