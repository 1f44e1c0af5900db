package com.lc.ibps.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.identifier.api.IIdentifierService;
import com.lc.ibps.identifier.vo.BusinessIdentifierVo;

/**
 * Stand-in for the identifier (number rule) server of the larger system: one counter per
 * registered alias; a number is the alias prefix followed by the counter; recovering takes the
 * last number back. An unknown alias answers a failed result.
 */
@Service
public class IdentifierServiceStub implements IIdentifierService {

	public static final int STATE_UNKNOWN_ALIAS = 404;

	private final Map<String, String> prefixes = new ConcurrentHashMap<>();
	private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

	/**
	 * Registers (or resets) an alias whose numbers start with prefix.
	 */
	public void register(String alias, String prefix) {
		prefixes.put(alias, prefix == null ? "" : prefix);
		counters.put(alias, new AtomicLong());
	}

	/**
	 * The last number handed out for the alias (0 when none), -1 for an unknown alias.
	 */
	public long current(String alias) {
		AtomicLong counter = counters.get(alias);
		return counter == null ? -1 : counter.get();
	}

	@Override
	public APIResult<String> getNextIdByAlias(BusinessIdentifierVo vo) {
		APIResult<String> result = new APIResult<>();
		AtomicLong counter = counters.get(vo.getAlias());
		if (counter == null) {
			return unknown(result, vo.getAlias());
		}
		result.setData(prefixes.get(vo.getAlias()) + counter.incrementAndGet());
		return result;
	}

	@Override
	public APIResult<Void> recoverByAliasParams(BusinessIdentifierVo vo) {
		APIResult<Void> result = new APIResult<>();
		AtomicLong counter = counters.get(vo.getAlias());
		if (counter == null) {
			return unknown(result, vo.getAlias());
		}
		counter.updateAndGet(n -> n > 0 ? n - 1 : 0);
		return result;
	}

	private <T> APIResult<T> unknown(APIResult<T> result, String alias) {
		result.setState(STATE_UNKNOWN_ALIAS);
		result.setCause("Unknown identifier alias: " + alias);
		return result;
	}
}
