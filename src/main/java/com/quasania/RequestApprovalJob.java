/*
 * Runs as a Quartz job that sends a report-approval request, reading "dc", "vdc", "requestId" and
 * an optional "isGroupLast" flag from the job data map. It marks the REQUESTAPPROVAL task STARTED,
 * replaces the pending approval notification, finds the approver's email and locates the report
 * file, zipping gbr output first. It emails the file as an attachment, records any failure in the
 * task's error log, lowers the try count, informs the requester and moves the REPORTAPPROVED task
 * and the request to WAITING. Only after the request is saved does scheduleApprovalJobs queue the
 * group-approval job and the next retry of this job.
 */
package com.quasania;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RequestApprovalJob implements Job {

	public void execute(JobExecutionContext jec) throws JobExecutionException {
		JobDataMap jdm = jec.getJobDetail().getJobDataMap();
		Map m = jdm.getWrappedMap();
		String dc = m.containsKey("dc") ? m.get("dc").toString() : "Default";
		String vdc = m.containsKey("vdc") ? m.get("vdc").toString() : "Default";
		int reqId = (Integer) m.get("requestId");
		// A missing or null flag counts as false, which blocks the group-approval job in
		// scheduleApprovalJobs.
		boolean isGroupLast = m.containsKey("isGroupLast") && m.get("isGroupLast") != null ? (Boolean)m.get("isGroupLast") : false;
		
		RequestRepository rd = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		Request request = rd.findRequestById(reqId, "SYSTEM");
		
		if(request!=null){
			RequestTaskBean requestTask = rd.findRequestTask(request.getId(), "REQUESTAPPROVAL");
			// The loaded task bean is edited in place and saved whole, e.g. a stored trial of 1
			// becomes 2.
			requestTask.setStartTime(Calendar.getInstance().getTime());
			requestTask.setStatus("STARTED");
			requestTask.setComments("Sending request for report approval.");
			requestTask.setTrial(requestTask.getTrial() + 1);
			rd.updateRequestTask(requestTask);
			
			String message = "USER:" + request.getUserName() + " requested you to approve the REPORT.";
			NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);
			// isBlank treats a null, empty or whitespace-only approver as not yet approved, so
			// only then is the previous approval notification removed.
			if(request.getApprovalNotificationId() > 0 && StringUtils.isBlank(request.getApprovedBy()))
				notificationDao.deleteNotification(request.getApprovalNotificationId());
			
			int notificationId = notificationDao.insertNotification(new NotificationBean(request.getApprovalTo_id(), request.getApprovalTo_entity(), message, "REPORT_APPROVAL", Calendar.getInstance().getTime(), request.getOutput_format(),request.getOutput_id()));
			
			List<String> emailList = new ArrayList<String>();
			String suffix = null;
			// The display name joins output name and suffix, e.g. "Sales" and "Q1" give "Sales
			// Q1", so request 42 as pdf is attached as "Sales Q1_42.pdf".
			if(request.getOutput_suffix() != null){
				suffix = request.getOutput_name() + " " + request.getOutput_suffix();
	        }else{
	        	suffix = request.getOutput_name();
	        }
			
			if("USER".equals(request.getApprovalTo_entity())){
				UserBean approver = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).findUserByName(request.getApprovalTo_id());
				String email = approver.getEmail();
				if(email != null && !email.isEmpty())
					emailList.add(email);
			}
			else if("ROLE".equals(request.getApprovalTo_entity())){
				RoleBean role = DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc).getRoleByName2(request.getApprovalTo_id());
				String email = role.getEmail();
				if(email != null && !email.isEmpty())
					emailList.add(email);
			}
			
			String emailbody = "Hello " + request.getApprovalTo_id() + ", \n\n USER:" + request.getUserName() + " requested you to approve the REPORT:" + suffix + "_" + request.getId() + "." + request.getOutput_format();
			
			
			String fileMeta= null;
			// The file path is the repository location, then "/" and vdc, then the stored path of
			// the output file, e.g. vdc "Default" and stored "/r/out" give ".../Default/r/out".
			String path = AppConfig.REPOSITORYLOCATION_PATH + "/"+vdc+"";
			fileMeta= DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(request.getOutput_id());
			path += fileMeta;
			if(request.getOutput_format().equals("gbr")){ //gbr type file is converted to zip file.
				ConditionUtils.zipDirectory(path+".gbr", path);
				// After zipping, path names the ".gbr" file, so the existence check and the
				// attachment both use the zip rather than the directory.
				path += ".gbr";
			}
			
			// Email is sent only when there is a recipient and the file exists; the two branches
			// below record which of these was missing.
			if(emailList != null && !emailList.isEmpty() && Files.exists(Paths.get(path))){
				try {
					MailSender mailSender = new MailSender();
					mailSender.sendMailWithAttachment("Request for Report Approval", emailbody, path, suffix + "_" + request.getId() + "." +request.getOutput_format(), emailList, null, null);
					// The zipped copy is deleted only after sendMailWithAttachment returns without
					// an exception.
					if(request.getOutput_format().equals("gbr"))//delete the zipped gbr copy.
						new File(path).delete();
				} catch (AddressException e) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestApprovalJob.class, "Incorrect email Add:" + "send email for approval", e);
					// Error text is capped so that a message over 255 characters keeps only its
					// first 254, e.g. a 300-character message is cut to 254 after the prefix.
					requestTask.setErrorLog("Failed to send the Approval email notification due to:" + (e.getMessage().length() > 255 ? e.getMessage().substring(0, 254) : e.getMessage()));
				} catch (MessagingException e) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestApprovalJob.class, "Error in mail body:" + "send email for approval", e);
					requestTask.setErrorLog("Failed to send the approval email notification due to:" + (e.getMessage().length() > 255 ? e.getMessage().substring(0, 254) : e.getMessage()));
		        }catch(IOException e){
		        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestApprovalJob.class, "Error in attachment:" + "send email for approval", e);
		        	requestTask.setErrorLog("Failed to send the approval email notification due to:" + (e.getMessage().length() > 255 ? e.getMessage().substring(0, 254) : e.getMessage()));
		        } catch(Exception ue) {
		        	// Falls back to toString when the exception carries no message, so the length
		        	// check has a string to work on.
		        	String ueMsg = ue.getMessage() != null ? ue.getMessage() : ue.toString();
		        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RequestApprovalJob.class, ueMsg, ue);
		        	requestTask.setErrorLog("Failed to send the approval email notification due to:" + (ueMsg.length() > 255 ? ueMsg.substring(0, 254) : ueMsg));
                }
			}
			else if(emailList != null && !emailList.isEmpty()) {
				if(!Files.exists(Paths.get(path)))
					requestTask.setErrorLog("Approval report doesn't exist");
			}
			else
			    requestTask.setErrorLog("No email address of approving entity");
			
			// The try count drops even when no email was sent, e.g. 3 becomes 2, and the
			// requester's message reports the lowered value.
			request.setNo_of_try_approval(request.getNo_of_try_approval()-1);
			request.setApprovalNotificationId(notificationId);
			
			message = "Your request to approve REPORT:" + suffix + "." + request.getOutput_format() + " has been sent. You have " + request.getNo_of_try_approval() + " more trials left for Approval";
			notificationDao.insertNotification(new NotificationBean(request.getUserName(), "USER", message, "INFORMATIVE", Calendar.getInstance().getTime()));
			
			requestTask.setEndTime(Calendar.getInstance().getTime());
			requestTask.setStatus("COMPLETED");
			requestTask.setComments("Request to approve report had sent");
			
			rd.updateRequestTask(requestTask);
			
			// The REPORTAPPROVED task is loaded fresh by name, so only its status and comments
			// change.
			requestTask = rd.findRequestTask(request.getId(), "REPORTAPPROVED");
			requestTask.setStatus("WAITING");
			requestTask.setComments("Waiting for approval");
			rd.updateRequestTask(requestTask);
			
			request.setStatus("WAITING");
			// Saving before scheduling matters because an immediately run GroupApprovalJob4
			// reloads the request by id and must see the new count, notification id and WAITING
			// status.
			rd.insertRequest(request);
			
			scheduleApprovalJobs(request, isGroupLast, dc, vdc);
		}
	}
	
	/**
	 * Makes two independent checks, so one call may schedule the group-approval job, the approval
	 * retry, both or neither.
	 */
	public void scheduleApprovalJobs(Request request, boolean isGroupLast, String dc, String vdc){
		RequestScheduler rs=null;
		Map<String, Object> map = null;
		
		// Group approval starts at once, and is not rescheduled, only when it is required (flag
		// 1), group tries remain and this run was marked as the last of its group.
		if(request.getGroupApprovalRequired() == 1 && request.getNo_of_try_groupApproval() > 0 && isGroupLast){
			map = new HashMap<String, Object>();
			map.put("jobName", "GroupApproval-" + request.getId());
			map.put("jobGroupName", "GroupApproval");
			map.put("jobListener", null);
			map.put("jobClass", GroupApprovalJob4.class);
			map.put("rightNow", true);
			map.put("startDate", null);
			map.put("reSchedule", false);
			map.put("dc", dc);
			map.put("vdc", vdc);
			map.put("requestId", request.getId());
			
			rs = new RequestScheduler();
			rs.scheduleJob(map);
		}
	
		
		// The count here is already lowered, e.g. a request that entered with 1 try now has 0 and
		// gets no further approval retry.
		if(request.getNo_of_try_approval() > 0 && request.getTry_frequency_approval() != null){
			map = new HashMap<String, Object>();
			map.put("jobName", "Approval-" + request.getId());
			map.put("jobGroupName", "RequestApprovalGroup");
			map.put("jobListener", null);
			map.put("jobClass", RequestApprovalJob.class);
			map.put("rightNow", false);
			map.put("startDate", ConditionUtils.addTimeOfDay(request.getTry_frequency_approval()));
			map.put("reSchedule", true);
			map.put("dc", dc);
			map.put("vdc", vdc);
			map.put("requestId", request.getId());
			
			rs = new RequestScheduler();
			rs.scheduleJob(map);
		}
	}
}
