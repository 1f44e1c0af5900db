package com.lc.ibps.base.bo.strategy;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.util.optional.Pair;

import java.util.List;

/**
 * 表单数据执行策略：按表单配置格式化数据、生成编号。
 */
public interface FormDataExecutorStrategy {

	/**
	 * 表单配置是否开启版本冲突校验。
	 */
	boolean isOpenConflict(String formOptions);

	/**
	 * 表单配置是否开启 ES 在线同步。
	 */
	boolean isOpenEsSyncOnline(String formOptions);

	/**
	 * 格式化数据并生成编号，返回（首个业务编号或 ""，所用编号别名）。
	 */
	Pair<String, List<String>> execute(DataObjectModel dataObject);
}
