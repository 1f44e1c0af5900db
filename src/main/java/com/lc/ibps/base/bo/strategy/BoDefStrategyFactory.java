/*
 * Hands out the definition strategy for a data format. JACKSON gets one shared
 * JacksonBoDefStrategy, which holds no state. Any other format, null included, gets
 * IllegalArgumentException.
 */
package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.bo.constants.DataFormat;
import com.lc.ibps.base.bo.strategy.impl.JacksonBoDefStrategy;

/**
 * The definition strategy of a data format.
 */
public class BoDefStrategyFactory {

	private static final BoDefStrategy JACKSON = new JacksonBoDefStrategy();

	private BoDefStrategyFactory() {
	}

	public static BoDefStrategy get(DataFormat format) {
		if (DataFormat.JACKSON == format) {
			return JACKSON;
		}
		throw new IllegalArgumentException("No business object definition strategy for " + format);
	}

}
