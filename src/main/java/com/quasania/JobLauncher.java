/*
 * Turns a stored TimeScheduler record into a delayed task on the shared AppConfig.executor. Each
 * constructor parses the record's extra_info JSON, picks a task class from its jobGroupName, and
 * schedules that task after a delay measured from a start time. It stores the resulting future and
 * task in AppConfig.storeObj under the key "name-id". The first constructor measures from the
 * record's own start time and the second from a date the caller supplies. Both hold the storeObj
 * lock while scheduling and storing, then pause the calling thread for one second before
 * returning.
 */
package com.quasania;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * This class is responsible for launching jobs and storing their details in
 * the shared job store
 * 
 */
public class JobLauncher {

	/**
	 * Timerscheduler object
	 */
	TimeScheduler job;

	/**
	 * Future object
	 */
	ScheduledFuture<?> future = null;

	/**
	 * Map of extra information
	 */
	Map<String, Object> extraInfo = null;

	/**
	 * Job related details: the Future object and the scheduled job
	 */
	Map<String, Object> jobMap = null;

	/**
	 * the delay in Milliseconds between the current time and next run time
	 */
	long delayMillis = 0;

	/**
	 * Used to submit the job to the executorService
	 * 
	 * @param job the job to schedule at its start time
	 */
	public JobLauncher(TimeScheduler job) {
		// The record supplies the start time for the delay and the name and id that form the
		// storeObj key, and the same record is handed to whichever task is built.
		this.job = job;
		try {
			// A parse failure is only logged at debug level and leaves extraInfo null, which the
			// group check below treats like a missing jobGroupName.
			extraInfo = (Map<String, Object>) new ObjectMapper().readValue(job.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, JobLauncher.class, e.getMessage(), e);
		}
		// Each launcher builds its own map, so a storeObj entry holds exactly one future under
		// "future" and its task under "job".
		jobMap = new HashMap<String, Object>();
		// With no jobGroupName, or a name no branch matches, nothing is scheduled or stored, but
		// the pause below still happens.
		// A job due now may start at once: it reads its storeObj entry only after this block has put it.
		synchronized (AppConfig.storeObj) {
		// The group name is matched exactly and case-sensitively against the value's string form;
		// at most one branch runs, and each repeats the same compute-delay, schedule and record
		// steps with a different task class.
		if (extraInfo != null && extraInfo.containsKey("jobGroupName")) {
			// Adding a group means adding a branch here, and in the second constructor as well if
			// it must also be launched by date.
			if (extraInfo.get("jobGroupName").toString().equals("ExecuteMergeGroup")) {
				ReportJob2 reportJob2 = new ReportJob2(job);
				// The delay is the start time minus now in milliseconds: a start of 10:00:30 read
				// at 10:00:00 gives 30000, so the task runs thirty seconds later.
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				// A start time already passed gives a negative delay; instead of skipping the run,
				// the task is queued 5 ms out, so a missed job still runs once promptly.
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(reportJob2, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(reportJob2, delayMillis, TimeUnit.MILLISECONDS);
				// Storing the future lets code that finds this entry cancel or inspect the pending
				// run.
				jobMap.put("future", future);
				// The "job" value is the task instance itself, so code reading storeObj gets the
				// very object the executor will run.
				jobMap.put("job", reportJob2);
				// The key joins name and id with a hyphen, e.g. name "Report" and id 42 give
				// "Report-42"; a later launch of the same record builds the same key.
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("ExecuteDatasetGroup")) {
				DatasetCacheJob datasetCacheJob = new DatasetCacheJob(job);
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				// A delay of exactly 0, meaning the start time equals now, takes the else branch
				// and is scheduled with no wait.
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(datasetCacheJob, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(datasetCacheJob, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", datasetCacheJob);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("CleanerGroup")) {
				CleanerJob2 cleanerJob2 = new CleanerJob2(job);
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				// Example: a start time two seconds in the past gives -2000, which is replaced by
				// the 5 ms floor.
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(cleanerJob2, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(cleanerJob2, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", cleanerJob2);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("ArchiveGroup")) {
				ScheduledJobRunner scheduledJobRunner = new ScheduledJobRunner(job);
				// Now is read inside the branch, so the delay is measured from when scheduling
				// happens, after parsing, not from when the constructor was called.
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(scheduledJobRunner, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(scheduledJobRunner, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", scheduledJobRunner);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("PurgeGroup")) {
				PurgeJobRunner purgeJobRunner = new PurgeJobRunner(job);
				// The task is scheduled to run once; nothing here repeats it, so any further run
				// needs a new launcher.
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(purgeJobRunner, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(purgeJobRunner, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", purgeJobRunner);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("RofReportGroup")) {
				ReportJob3 reportJob3 = new ReportJob3(job);
				// Because the future field is set only inside a branch, after construction it
				// holds the one scheduled future, or null when no branch matched.
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(reportJob3, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(reportJob3, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", reportJob3);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("AlertGroup")) {
				AlertJob alertJob = new AlertJob(job);
				// Every launcher schedules on the one shared AppConfig.executor, and a pending
				// delay occupies no thread until it expires.
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(alertJob, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(alertJob, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", alertJob);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("NotebookGroup")) {
				NotebookRunJob notebookRunJob = new NotebookRunJob(job);
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(notebookRunJob, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(notebookRunJob, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", notebookRunJob);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("ReportGroup")) {
				ReportJob reportJob = new ReportJob(job);
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(reportJob, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(reportJob, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", reportJob);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("MailGroup")) {
				MailTask mailTask = new MailTask(job);
				// delayMillis is a field, so after construction it keeps the computed delay,
				// including a negative one, even when 5 ms was used instead.
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(mailTask, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(mailTask, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", mailTask);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("RequestApprovalGroup")) {
				ReportApprovalJob reportApprovalJob = new ReportApprovalJob(job);
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(reportApprovalJob, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(reportApprovalJob, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", reportApprovalJob);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("ReportApprovedGroup")) {
				ReportApprovalJob2 reportApprovalJob2 = new ReportApprovalJob2(job);
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(reportApprovalJob2, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(reportApprovalJob2, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", reportApprovalJob2);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("GroupApproved")) {
				GroupApprovalJob3 groupApprovalJob3 = new GroupApprovalJob3(job);
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(groupApprovalJob3, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(groupApprovalJob3, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", groupApprovalJob3);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("GroupApproval")) {
				GroupApprovalJob2 groupApprovalJob2 = new GroupApprovalJob2(job);
				delayMillis = this.job.getStart_time().getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(groupApprovalJob2, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(groupApprovalJob2, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", groupApprovalJob2);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			}
		}
		}
		// The calling thread blocks for about one second after the lock is released; an
		// interruption cuts the pause short and is only logged.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, JobLauncher.class, e.getMessage(), e);
		}
	}

	/**
	 * Used to submit the job to the executorService after certain delay
	 * specified through date object
	 * 
	 * @param job the job to schedule
	 * @param date the time at which the job should run
	 */
	public JobLauncher(TimeScheduler job, Date date) {
		// Only the delay uses the given date; the storeObj key and the task still come from the
		// record, so a launch with a date reuses the record's key.
		this.job = job;
		try {
			// Parsing and its failure handling match the first constructor: a bad extra_info
			// leaves extraInfo null and schedules nothing.
			extraInfo = (Map<String, Object>) new ObjectMapper().readValue(job.getExtra_info(), Map.class);
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, JobLauncher.class, e.getMessage(), e);
		}
		jobMap = new HashMap<String, Object>();
		// A job due now may start at once: it reads its storeObj entry only after this block has put it.
		synchronized (AppConfig.storeObj) {
		// The check and every branch run under the lock, so two launchers never interleave their
		// schedule-and-store steps.
		if (extraInfo != null && extraInfo.containsKey("jobGroupName")) {
			// Eleven group names are matched here, the same ones the first constructor handles up
			// to RequestApprovalGroup.
			if (extraInfo.get("jobGroupName").toString().equals("ExecuteMergeGroup")) {
				ReportJob2 reportJob2 = new ReportJob2(job);
				// The delay is the given date minus now; e.g. a date one minute ahead gives 60000
				// ms, while a date in the past falls back to 5 ms below.
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(reportJob2, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(reportJob2, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", reportJob2);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("ExecuteDatasetGroup")) {
				DatasetCacheJob datasetCacheJob = new DatasetCacheJob(job);
				// The date is read inside each branch, so a null date throws after the task object
				// is built but before anything is scheduled or stored.
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(datasetCacheJob, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(datasetCacheJob, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", datasetCacheJob);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("CleanerGroup")) {
				CleanerJob2 cleanerJob2 = new CleanerJob2(job);
				// Example: a date 500 ms ahead schedules with a 500 ms wait, while one 1 ms behind
				// gives -1 and uses 5 ms.
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(cleanerJob2, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(cleanerJob2, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", cleanerJob2);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("ArchiveGroup")) {
				ScheduledJobRunner scheduledJobRunner = new ScheduledJobRunner(job);
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(scheduledJobRunner, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(scheduledJobRunner, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", scheduledJobRunner);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("PurgeGroup")) {
				PurgeJobRunner purgeJobRunner = new PurgeJobRunner(job);
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(purgeJobRunner, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(purgeJobRunner, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", purgeJobRunner);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("RofReportGroup")) {
				ReportJob3 reportJob3 = new ReportJob3(job);
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(reportJob3, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(reportJob3, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", reportJob3);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("AlertGroup")) {
				AlertJob alertJob = new AlertJob(job);
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(alertJob, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(alertJob, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", alertJob);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("NotebookGroup")) {
				NotebookRunJob notebookRunJob = new NotebookRunJob(job);
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(notebookRunJob, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(notebookRunJob, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", notebookRunJob);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("ReportGroup")) {
				ReportJob reportJob = new ReportJob(job);
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(reportJob, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(reportJob, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", reportJob);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("MailGroup")) {
				MailTask mailTask = new MailTask(job);
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(mailTask, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(mailTask, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", mailTask);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			} else if (extraInfo.get("jobGroupName").toString().equals("RequestApprovalGroup")) {
				ReportApprovalJob reportApprovalJob = new ReportApprovalJob(job);
				delayMillis = date.getTime() - (Calendar.getInstance().getTime().getTime());
				if (delayMillis < 0)
					future = AppConfig.executor.schedule(reportApprovalJob, 5, TimeUnit.MILLISECONDS);
				else
					future = AppConfig.executor.schedule(reportApprovalJob, delayMillis, TimeUnit.MILLISECONDS);
				jobMap.put("future", future);
				jobMap.put("job", reportApprovalJob);
				AppConfig.storeObj.put(this.job.getName() + "-" + this.job.getId(), jobMap);
			}
		}
		}
		// This is the same one-second pause as in the first constructor, taken after the lock is
		// released.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, JobLauncher.class, e.getMessage(), e);
		}
	}
}
