/*
 * Returns Hutool's next snowflake id as a decimal string.
 */
package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

/**
 * 唯一 id：雪花算法生成的 19 位数字串，按生成顺序递增。
 */
public class UniqueIdUtil {

	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}
}
