/*
 * Describes a scheduled job by group, name, class, description and data map, and is the value
 * handed to IJobService.saveJobAndTrigger. The job name and the group identify the job together,
 * since IJobService.remove takes them in pairs.
 */
package com.lc.ibps.common.quartz.vo;

import java.util.Map;

/**
 * 定时任务定义。
 */
public class JobDetailVo {

	private String group;
	private String jobClass;
	private String jobName;
	private String description;
	/**
	 * Values made available to the job; null until set.
	 */
	private Map<String, Object> jobDataMap;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setJobClass(String jobClass) {
		this.jobClass = jobClass;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Map<String, Object> getJobDataMap() {
		return jobDataMap;
	}

	/**
	 * 保存引用本身，之后对该 Map 的修改会体现在任务中。
	 */
	public void setJobDataMap(Map<String, Object> jobDataMap) {
		this.jobDataMap = jobDataMap;
	}
}
