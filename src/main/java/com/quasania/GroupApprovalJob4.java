/*
 * Runs as a Quartz job that sends one stored request out for group approval, reading "dc", "vdc"
 * and an Integer "requestId" from the job data map. It marks the REQUESTGROUPAPPROVAL task
 * STARTED, swaps the pending group-approval notification for a new one, lowers the stored try
 * count, emails the approving user or role and informs the requester. It then marks that task
 * COMPLETED and resets the GROUPAPPROVED task to WAITING. While tries remain and a frequency is
 * set, it schedules itself again under the same job name with the same data keys.
 */
package com.quasania;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class GroupApprovalJob4 implements Job {
	
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		JobDataMap jdm = jec.getJobDetail().getJobDataMap();
		Map m = jdm.getWrappedMap();
		// Both values fall back to "Default" when the key is absent, but "requestId" has no
		// fallback: the cast and unboxing need an Integer to be present.
		String dc = m.containsKey("dc") ? m.get("dc").toString() : "Default";
		String vdc = m.containsKey("vdc") ? m.get("vdc").toString() : "Default";
		int reqId = (Integer) jec.getJobDetail().getJobDataMap().getWrappedMap().get("requestId");
		
		RequestRepository rd = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		Request request = rd.findRequestById(reqId, "SYSTEM");
		
		// A request that cannot be found by id ends the job with no task, notification or
		// scheduling change.
		if(request!=null){
			RequestTaskBean requestTask = rd.findRequestTask(request.getId(), "REQUESTGROUPAPPROVAL");
			
			Map<String, Object> fieldMap = new HashMap<String, Object>();
			fieldMap.put("startTime", Calendar.getInstance().getTime());
			fieldMap.put("errorLog", null);
			// The previous end time is kept while the task is marked STARTED; it is overwritten
			// when the task completes.
			fieldMap.put("endTime", requestTask.getEndTime());
			fieldMap.put("status", "STARTED");
			fieldMap.put("comments", "Sending request for group approval");
			// The trial counter counts runs of this job, e.g. a stored trial of 2 is written as 3.
			fieldMap.put("trial", requestTask.getTrial() + 1);
			fieldMap.put("name", "REQUESTGROUPAPPROVAL");
			fieldMap.put("groupId", request.getGroupId());
			
			rd.updateRequestTaskFields(fieldMap);
			
			NotificationDao2 nd2 = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);
			// The old notification is removed only if one was recorded and nobody has approved
			// yet, so repeated runs leave a single pending group-approval notification.
			if(request.getGrpApprovalNotificationId() > 0 && request.getGroupApprovedBy() == null)
				nd2.deleteNotification(request.getGrpApprovalNotificationId());
			
			String message = "USER:" + request.getUserName() + " requested you to Group Approve for the GroupId:" + request.getGroupId();
			int notificationId = nd2.insertNotification(new NotificationBean(request.getGroupApprovalTo_id(), request.getGroupApprovalTo_entity(), message, "GROUP_APPROVAL", Calendar.getInstance().getTime()));
			
			Map map = new HashMap<String, Object>();
			map.put("grpApprovalNotificationId", notificationId);
			// Only the stored count is lowered; the in-memory request still holds the old value,
			// which the later message and the reschedule test both read.
			map.put("no_of_try_groupApproval", request.getNo_of_try_groupApproval()-1);
			map.put("groupId", request.getGroupId());
			map.put("groupApprovedBy", request.getGroupApprovedBy());
			
			rd.updateRequestFields(map);
			List<String> emailList = new ArrayList<String>();
			
			// Only USER and ROLE entities yield an address; for any other entity, or a blank
			// email, the list stays empty and the send below is still attempted with no
			// recipients.
			if("USER".equals(request.getGroupApprovalTo_entity())){
				UserBean user2 = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).findUserByName(request.getGroupApprovalTo_id());
		    	String email = user2.getEmail();
				if(email != null && !email.isEmpty())
		    		emailList.add(email);
			}
			else if("ROLE".equals(request.getGroupApprovalTo_entity())){
				RoleBean role = DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc).getRoleByName2(request.getGroupApprovalTo_id());
				String email = role.getEmail();
				if(email != null && !email.isEmpty())
		    		emailList.add(email);
			}
			
			// Mail failures do not stop the job: the reason goes into fieldMap's errorLog and is
			// written with the COMPLETED update, so the task still ends COMPLETED.
			try {
				String emailbody = "Hello " + request.getGroupApprovalTo_id() + ", \n\n" + message;
				MailSender mailSender=new MailSender();
				mailSender.sendMail("Request for Group Approval", emailbody, emailList, null, null);
			} catch (AddressException e) {
				fieldMap.put("errorLog", "Failed to send the email notification due to:" + e.getMessage());
			} catch (MessagingException e) {
				fieldMap.put("errorLog", "Failed to send the email notification due to:" + e.getMessage());
			} catch (UnsupportedEncodingException e) {
				fieldMap.put("errorLog", "Failed to send the email notification due to:" + e.getMessage());
			}
			
			message = "Your request to Group Approve for GroupId:" + request.getGroupId() + " has been sent. You have " + request.getNo_of_try_groupApproval() + " more trials left for Group Approval";
			nd2.insertNotification(new NotificationBean(request.getUserName(), "USER", message, "INFORMATIVE", Calendar.getInstance().getTime()));
			
			fieldMap.put("endTime", Calendar.getInstance().getTime());
			fieldMap.put("status", "COMPLETED");
			fieldMap.put("comments", "Request for group approval sent");
			
			rd.updateRequestTaskFields(fieldMap);
			
			// The map is cleared so values from the REQUESTGROUPAPPROVAL update do not carry into
			// the GROUPAPPROVED task, which gets fresh times, no error and a trial count of 0.
			fieldMap.clear();
			fieldMap.put("endTime", null);
			fieldMap.put("startTime", null);
			fieldMap.put("errorLog", null);
			fieldMap.put("name", "GROUPAPPROVED");
			fieldMap.put("status", "WAITING");
			fieldMap.put("comments", "Waiting for group approval");
			fieldMap.put("trial", 0);
			fieldMap.put("groupId", request.getGroupId());
			
			rd.updateRequestTaskFields(fieldMap);
			
			// Uses the count as it was before the decrement, e.g. 3 tries were stored as 2 and a
			// rerun is scheduled, while 1 try was stored as 0 and nothing is scheduled.
			if(request.getNo_of_try_groupApproval() - 1 > 0 && request.getTry_frequency_groupApproval() != null){
				Map<String, Object> map2 = new HashMap<String, Object>();
				map2.put("jobName", "GroupApproval-" + request.getId());
				map2.put("jobGroupName", "GroupApproval");
				// The rerun is scheduled with no job listener, a start date derived from the
				// group-approval try frequency, and reSchedule set to true.
				map2.put("jobListener", null);
				map2.put("jobClass", GroupApprovalJob4.class);
				map2.put("rightNow", false);
				map2.put("startDate", ConditionUtils.addTimeOfDay(request.getTry_frequency_groupApproval()));
				map2.put("reSchedule", true);
				map2.put("dc", dc);
				map2.put("vdc", vdc);
				map2.put("requestId", request.getId());
				
				RequestScheduler rs2 = new RequestScheduler();
				rs2.scheduleJob(map2);
			}
		}
	}
}
