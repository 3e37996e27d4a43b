/*
 * Runs the mail step of one stored request inside Quartz. It reads requestId, dc, vdc and dsname
 * from the job data, loads the request and its MAIL task through the request DAO for that dc and
 * vdc, and sends the mail. Both outcomes stamp the task times, raise its trial count, lower the
 * request's e-mail tries by one and save the task and the request. Success also completes the
 * request and may trigger a next job.
 */
package com.quasania;

import java.util.Calendar;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job of the MailGroup, given as "jobClass" by the schedulers: the work of MailTask for the
 * job data's requestId, dc and vdc. On a failure it uses up one e-mail try and throws, and
 * MailJobListener retries or fails the request.
 */
public class EmailRequestJob implements Job {

	public void execute(JobExecutionContext context) throws JobExecutionException {
		Map<String, Object> data = context.getJobDetail().getJobDataMap().getWrappedMap();
		// dc and vdc fall back to "Default" when missing; dsname stays null and is handed on to
		// the next job.
		String dc = data.get("dc") != null ? data.get("dc").toString() : "Default";
		String vdc = data.get("vdc") != null ? data.get("vdc").toString() : "Default";
		String dsName = data.get("dsname") != null ? data.get("dsname").toString() : null;
		RequestRepository requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		Request request = requestDao.findRequestById((Integer) data.get("requestId"), "SYSTEM");
		// A missing request is only logged, and the method returns without throwing, so no retry
		// follows.
		if (request == null) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "No record found in DB for requestId:" + data.get("requestId"), null);
			return;
		}
		RequestTaskBean mailTask = requestDao.findRequestTask(request.getId(), "MAIL");
		mailTask.setStartTime(Calendar.getInstance().getTime());
		mailTask.setTrial(mailTask.getTrial() + 1);
		try {
			MailTask.sendRequestMail(request, dc, vdc);
		} catch (Exception e) {
			String error = String.valueOf(e.getMessage());
			mailTask.setStatus("FAILED");
			// Longer messages are cut: a 300-character message is stored as its first 254
			// characters; String.valueOf turns a null message into "null".
			mailTask.setErrorLog(error.length() > 255 ? error.substring(0, 254) : error);
			mailTask.setEndTime(Calendar.getInstance().getTime());
			requestDao.updateRequestTask(mailTask);
			request.setNo_of_try_email(request.getNo_of_try_email() - 1);
			requestDao.insertRequest(request);
			// The task and the request are saved before this throw, so the failed state is
			// recorded even though the job fails.
			throw new JobExecutionException(e);
		}
		mailTask.setStatus("COMPLETED");
		mailTask.setComments("E-mail sent");
		mailTask.setEndTime(Calendar.getInstance().getTime());
		requestDao.updateRequestTask(mailTask);
		request.setNo_of_try_email(request.getNo_of_try_email() - 1);
		request.setStatus("COMPLETED");
		request.setEndDate(Calendar.getInstance().getTime());
		requestDao.insertRequest(request);
		// Only a positive id chains a next job; 0 or a negative id ends the run here.
		if (request.getOnSuccessNextJobId() > 0)
			((RequestService) SpringContextHolder.getBean("r")).triggerEvent(request.getUserName(),
					request.getOnSuccessNextJobId(), false, dc, vdc, dsName);
	}
}
