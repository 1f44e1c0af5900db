package com.lc.ibps.base.framework.repository;

import com.lc.ibps.base.framework.persistence.dao.IQueryDao;

import net.oschina.j2cache.CacheChannel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * The base of repositories: reads of one PO type through its query DAO, with the cache and the
 * per-thread flags of the current call (skip the cache, read for update).
 */
public abstract class AbstractRepository<PK, P, D> {

	@Value("${com.lc.ibps.cache.enabled:true}")
	private boolean cacheEnabled;

	private CacheChannel cache;
	private final ThreadLocal<Boolean> skipCache = new ThreadLocal<Boolean>();
	private final ThreadLocal<Boolean> forUpdate = new ThreadLocal<Boolean>();

	@Autowired
	public void setCacheChannel(CacheChannel cache) {
		this.cache = cache;
	}

	public abstract Class<P> getPoClass();

	protected abstract IQueryDao<PK, P> getQueryDao();

	public String getInternalCacheName() {
		return getPoClass().getName();
	}

	/**
	 * The stored PO, or null.
	 */
	public P get(PK id) {
		return getQueryDao().get(id);
	}

	public void setSkipCache() {
		skipCache.set(Boolean.TRUE);
	}

	public void removeSkipCache() {
		skipCache.remove();
	}

	/**
	 * A read that skips the cache, or reads for update, goes to the database.
	 */
	protected boolean isSkipCache() {
		return Boolean.TRUE.equals(skipCache.get()) || isForUpdate();
	}

	public void setForUpdate() {
		forUpdate.set(Boolean.TRUE);
	}

	public void removeForUpdate() {
		forUpdate.remove();
	}

	protected boolean isForUpdate() {
		return Boolean.TRUE.equals(forUpdate.get());
	}

	protected boolean isCacheOpenning() {
		return cacheEnabled && cache != null;
	}

	protected String getCacheName() {
		return getInternalCacheName();
	}

	protected String getPKString(PK pk) {
		return String.valueOf(pk);
	}

	protected CacheChannel getCache() {
		return cache;
	}

}
