package com.quasania;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job of the MailGroup, given as "jobClass" by the schedulers. Its behaviour belongs to
 * the Mail delivery work and is not built yet.
 */
public class EmailRequestJob implements Job {

	public void execute(JobExecutionContext context) throws JobExecutionException {
		throw new UnsupportedOperationException("Mail delivery: not built yet");
	}
}
