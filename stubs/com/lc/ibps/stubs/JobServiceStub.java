package com.lc.ibps.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.lc.ibps.common.quartz.vo.JobDetailVo;
import com.lc.ibps.timer.api.IJobService;

/**
 * Stand-in for the timer (job scheduling) server of the larger system: keeps the saved jobs,
 * with their trigger data, by group and name; remove deletes them.
 */
@Service
public class JobServiceStub implements IJobService {

	private final Map<String, JobDetailVo> jobs = new ConcurrentHashMap<>();

	@Override
	public void saveJobAndTrigger(JobDetailVo jobDetailVo) {
		jobs.put(key(jobDetailVo.getJobName(), jobDetailVo.getGroup()), jobDetailVo);
	}

	@Override
	public void remove(String[] jobNames, String[] groups) {
		for (int i = 0; i < jobNames.length; i++) {
			jobs.remove(key(jobNames[i], groups[i]));
		}
	}

	/**
	 * The saved job of that name and group, null when none.
	 */
	public JobDetailVo getJob(String jobName, String group) {
		return jobs.get(key(jobName, group));
	}

	private String key(String jobName, String group) {
		return group + "." + jobName;
	}
}
