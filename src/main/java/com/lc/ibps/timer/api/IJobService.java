package com.lc.ibps.timer.api;

import com.lc.ibps.common.quartz.vo.JobDetailVo;

/**
 * 定时任务服务（外部服务）。
 */
public interface IJobService {

	/**
	 * 保存（或替换）任务及其触发器。
	 */
	void saveJobAndTrigger(JobDetailVo jobDetailVo);

	/**
	 * 删除任务，jobNames[i] 属于 groups[i]。
	 */
	void remove(String[] jobNames, String[] groups);
}
