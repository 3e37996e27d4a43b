/*
 * Quartz job listener that acts only when a mail job ends with an exception. It reads the dc and
 * vdc keys and the request id from the job's data map, and records a failure notification for the
 * request's user. It then either schedules another attempt of the same mail job or marks the
 * request FAILED and starts its on-fail follow-up job.
 */
package com.quasania;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

public class MailJobListener implements JobListener {

    /**
     * Returned by getName; Quartz keys registered listeners by this name, so every instance
     * reports the same one.
     */
    public static final String LISTENER_NAME = "MailJobListener";

    @Override
    public String getName() {
        return LISTENER_NAME;
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext jobExecutionContext) {
        //nothing
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext jobExecutionContext) {
        //nothing
    }

    @Override
    public void jobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException e) {
        // A run that ends without an exception passes through untouched.
        if (e != null) {
            Map newJobData = jobExecutionContext.getJobDetail().getJobDataMap().getWrappedMap();
            // Absent dc or vdc keys fall back to "Default" when choosing the DAOs below.
            String dc = newJobData.containsKey("dc") ? newJobData.get("dc").toString() : "Default";
            String vdc = newJobData.containsKey("vdc") ? newJobData.get("vdc").toString() : "Default";
            String dsName= newJobData.containsKey("dsname")&& newJobData.get("dsname")!=null ? newJobData.get("dsname").toString(): null;
           
            NotificationDao2 notificationDao2 = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);
            
            RequestRepository requestDao=DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
     
            // The requestId entry must hold an Integer, and the lookup runs as the SYSTEM user.
            Request request = requestDao.findRequestById((Integer) jobExecutionContext.getJobDetail().getJobDataMap().getWrappedMap().get("requestId"),"SYSTEM");
          
            notificationDao2.insertNotification(new NotificationBean(request.getUserName(), "USER", "Fail to send the mail in trials to Emails:" + request.getEmail_address() + " for requestId:" + request.getId(), "INFORMATIVE", Calendar.getInstance().getTime()));
            // A retry happens only while email tries remain and a retry frequency is set. It
            // reuses the job name and group, starts at the time ConditionUtils.addTimeOfDay gives
            // for that frequency, and attaches a fresh listener so a later failure returns here.
            if (request.getNo_of_try_email() > 0 && request.getTry_frequency_email() != null) {
                Map jobData = new HashMap();
                jobData.put("jobName", "Mail-" + request.getId());
                jobData.put("jobGroupName", "MailGroup");
                jobData.put("jobListener", new MailJobListener());
                jobData.put("jobClass", EmailRequestJob.class);
                jobData.put("rightNow", false);
                jobData.put("startDate", ConditionUtils.addTimeOfDay(request.getTry_frequency_email()));
                jobData.put("reSchedule", true);
                jobData.put("requestId", request.getId());
                RequestScheduler requestScheduler = new RequestScheduler();
                requestScheduler.scheduleJob(jobData);
            } else {
                notificationDao2.insertNotification(new NotificationBean(request.getUserName(), "USER", "Sorry you have no more trials to send the mail to Emails:" + request.getEmail_address(), "INFORMATIVE", Calendar.getInstance().getTime()));
                // With no tries left, the request is closed as FAILED with an end time before any
                // follow-up job is triggered.
                request.setStatus("FAILED");
                request.setEndDate(Calendar.getInstance().getTime());
                requestDao.updateRequest(request);
                // A positive onFailNextJobId chains to that job through the Spring bean named "r",
                // with the same dc, vdc and dsname.
                if(request.getOnFailNextJobId()>0){
                    RequestService requestService= (RequestService)SpringContextHolder.getBean("r");
                    requestService.triggerEvent(request.getUserName(), request.getOnFailNextJobId(), false,dc,vdc,dsName);
                }
            }

        }
    }
    
    
}
