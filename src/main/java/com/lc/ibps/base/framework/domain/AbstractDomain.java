package com.lc.ibps.base.framework.domain;

import com.lc.ibps.base.framework.persistence.dao.IDao;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.validation.UniqueValidator;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import jakarta.annotation.PostConstruct;
import net.oschina.j2cache.CacheChannel;

import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * The base of domain services: writes of one PO type through its DAO, with the unique-property
 * validation before inserts and updates and cache eviction after them.
 */
public abstract class AbstractDomain<PK, P> implements Serializable {

	private static final long serialVersionUID = 4563152196315637310L;

	@Value("${com.lc.ibps.cache.enabled:true}")
	private transient boolean cacheEnabled;

	private transient CacheChannel cache;
	private transient Function<PK, P> functionGet;
	private final transient UniqueValidator uniquePropertyValidator = new UniquePropertyValidator();
	private final transient DomainDao<PK, P> dao = new DomainDao<PK, P>() {
		@Override
		public UniqueValidator uniquePropertyValidator() {
			return uniquePropertyValidator;
		}

		@Override
		public UniqueValidator getUniquePropertyValidator() {
			return uniquePropertyValidator;
		}
	};

	@Autowired
	public void setCacheChannel(CacheChannel cache) {
		this.cache = cache;
	}

	/**
	 * Registers the get-by-id loader and runs the subclass hook once the beans are injected.
	 */
	@PostConstruct
	public void initDomain() {
		setFunctionGet(getInternalFunctionGet());
		init();
	}

	/**
	 * Hook run after injection.
	 */
	protected abstract void init();

	public abstract Class<P> getPoClass();

	protected abstract IDao<PK, P> getInternalDao();

	protected abstract IQueryDao<PK, P> getInternalQueryDao();

	/**
	 * The loader of a PO by id; the query DAO unless overridden.
	 */
	protected Function<PK, P> getInternalFunctionGet() {
		return id -> getInternalQueryDao().get(id);
	}

	protected void setFunctionGet(Function<PK, P> functionGet) {
		this.functionGet = functionGet;
	}

	public String getInternalCacheName() {
		return getPoClass().getName();
	}

	protected DomainDao<PK, P> getDao() {
		return dao;
	}

	protected ParamBuilder b() {
		return new ParamBuilder();
	}

	/**
	 * Creates the PO when its id is blank or not stored yet, else updates it.
	 */
	public void save(P po) {
		PK id = getId(po);
		Function<PK, P> loader = functionGet != null ? functionGet : getInternalFunctionGet();
		if (id == null || "".equals(id) || loader.apply(id) == null) {
			create(po);
		} else {
			update(po);
		}
	}

	public void create(P po) {
		getDao().uniquePropertyValidator().validate(po, true);
		getInternalDao().create(po);
		evictPo(po);
	}

	public void update(P po) {
		getDao().uniquePropertyValidator().validate(po, false);
		updateInternal(po);
		evictPo(po);
	}

	/**
	 * Writes the row only, without validation.
	 */
	protected void updateInternal(P po) {
		getInternalDao().update(po);
	}

	protected void deleteInternal(PK id) {
		getInternalDao().deleteById(id);
	}

	public void deleteByIds(PK... ids) {
		if (ids == null) {
			return;
		}
		for (PK id : ids) {
			deleteInternal(id);
			evict(id);
		}
	}

	/**
	 * Runs the DAO update statement named key; ids are the rows it touches, evicted after.
	 */
	protected void update(String key, List<PK> ids, Map<String, Object> params) {
		getInternalDao().updateByKey(key, params);
		if (ids != null) {
			for (PK id : ids) {
				evict(id);
			}
		}
	}

	public void evict(PK pk) {
		if (pk != null && isCacheOpenning()) {
			getCache().evict(getCacheName(), getPKString(pk));
		}
	}

	private void evictPo(P po) {
		PK id = getId(po);
		if (id != null) {
			evict(id);
		}
	}

	@SuppressWarnings("unchecked")
	private PK getId(P po) {
		if (po == null) {
			return null;
		}
		return (PK) PropertyAccessorFactory.forBeanPropertyAccess(po).getPropertyValue("id");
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
