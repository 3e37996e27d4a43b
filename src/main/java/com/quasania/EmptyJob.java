/*
 * Quartz job that does nothing when the scheduler fires it.
 */
package com.quasania;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class EmptyJob implements Job {

	public void execute(JobExecutionContext context) throws JobExecutionException {
	}

}
