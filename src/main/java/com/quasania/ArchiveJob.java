/*
 * Quartz job that archives stored files for one request. It loads the request named in the job
 * data and hands recurring and advanced schedules to RequestScheduler. It then marks the request
 * RUNNING and its ARCHIVE task STARTED, builds one age cutoff per output type from configuration,
 * and passes them to FileFolderDAO.archiveFiles. Each file that getArchivedFiles then reports gets
 * an ARCHIVE audit entry under the request's user. Task and request are then saved as COMPLETED,
 * and a positive success-chain id starts the next job through RequestService.
 */
package com.quasania;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ArchiveJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		Map<String, Object> jobData = context.getJobDetail().getJobDataMap().getWrappedMap();
		// "dc" and "vdc" fall back to "Default" only when the key is absent; together they select
		// the data source for every DAO below.
		String dataCenter = jobData.containsKey("dc")?jobData.get("dc").toString():"Default";
		String virtualDc = jobData.containsKey("vdc")?jobData.get("vdc").toString():"Default";
		// dsname may be absent or null; it is only forwarded to the chained job at the end.
		String dsName = jobData.containsKey("dsname") && jobData.get("dsname") != null?jobData.get("dsname").toString():null;
		RequestRepository requestDao= DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDc);
		Request request;		
		// requestId is parsed from its string form, so the job data may hold it as an Integer or
		// as a numeric String; "SYSTEM" is passed as the requesting user.
		request = requestDao.findRequestById(Integer.parseInt(jobData.get("requestId").toString()),"SYSTEM");
		//Next Date Calculation and update the next job in the scheduler
		if ("Recurring".equals(jobData.get("frequency").toString() ) || "Advanced".equals(jobData.get("frequency").toString()  )) {
			// This runs before any status change, so the scheduler sees the request as it was
			// loaded; the frequency entry must be present, otherwise toString throws.
			RequestScheduler.onRecurringJobFired(request, context, dataCenter, virtualDc);
		}
		request.setStartDate(Calendar.getInstance().getTime());
		request.setStatus("RUNNING");
		// Status and start date are saved through insertRequest, the same call used again at
		// completion.
		requestDao.insertRequest(request);
		RequestTaskBean task = requestDao.findRequestTask(request.getId(),"ARCHIVE");
		task.setStatus("STARTED");
		task.setComments("Archive Job start Executing");
		// trial counts executions of the task; each run adds one, so 2 becomes 3.
		task.setTrial((task.getTrial())+1);
		task.setStartTime(Calendar.getInstance().getTime());
		requestDao.updateRequestTask(task);
		Map<String, Object> map = new HashMap<>();
		map.put("owner", request.getUserName());
		// Each archive-<type> setting is a day count: "30" puts daysAgo(30) under the key, while
		// "0" or a negative value puts null. A missing key throws NullPointerException and a
		// non-numeric value throws NumberFormatException, either of which stops the job before
		// archiveFiles runs.
		map.put("pdfArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-pdf").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-pdf").toString())):null);
		map.put("documentArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-rptdocument").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-rptdocument").toString())):null);
		map.put("docxArchiveTime", Integer.parseInt(AppConfig.allConfiguration.get("archive-docx").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-docx").toString())):null);		
		map.put("xlsxArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-xlsx").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-xlsx").toString())):null);		
		map.put("phtmlArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-phtml").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-phtml").toString())):null);		
		map.put("htmlArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-html").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-html").toString())):null);		
		map.put("xlsArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-xls").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-xls").toString())):null);		
		map.put("prptdocumentArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-prptdocument").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-prptdocument").toString())):null);		
		map.put("jsonArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-json").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-json").toString())):null);		
		map.put("csvArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-csv").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-csv").toString())):null);		
		map.put("rtfArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-rtf").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-rtf").toString())):null);		
		map.put("txtArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-txt").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-txt").toString())):null);		
		map.put("pptxArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-pptx").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-pptx").toString())):null);		
		map.put("cdsArchiveTime",Integer.parseInt(AppConfig.allConfiguration.get("archive-cds").toString()) > 0 ?
				ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("archive-cds").toString())):null);		
		// Uses the same dc/vdc pair as the request DAO, so files are archived in the same data
		// source as the request.
		FileFolderDAO fileDao=DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDc);
		fileDao.archiveFiles(map);		
		
		
		// The list is read from the same DAO right after archiveFiles; a null or empty list skips
		// auditing.
		List<Map<String,Object>> archivedFiles = fileDao.getArchivedFiles();
		if( archivedFiles != null && !archivedFiles.isEmpty() ) {
			for (Map<String, Object> archivedFile : archivedFiles) {
				/************************************************ AUDIT START  *********************************************/
				AppLogger.audit(archivedFile.get("id").toString(),"FILE",AppLogger.AuditAction.ARCHIVE,request.getUserName(),"File id:"+archivedFile.get("id").toString()+" archived by USER:"+request.getUserName(),
									  null,null,dataCenter,virtualDc);
				/************************************************ AUDIT END  *********************************************/
			}
		}
		// Completion is recorded only if nothing above threw; the task is saved before the
		// request.
		task.setStatus("COMPLETED");
		task.setComments("Archive Job Executed");
		task.setEndTime(Calendar.getInstance().getTime());
		requestDao.updateRequestTask(task);
		request.setStatus("COMPLETED");
		request.setEndDate(Calendar.getInstance().getTime());
		requestDao.insertRequest(request);
		
		/* Check the Next Job Id for the Success or Fail */
		if( request.getOnSuccessNextJobId() > 0 ) {
			// The bean named "r" is fetched from the Spring context on demand; the request's user
			// name and the job's dsName go to the chained job.
			RequestService reqService = (RequestService) SpringContextHolder.getBean("r");
			reqService.triggerEvent(request.getUserName(),request.getOnSuccessNextJobId(), false,dataCenter, virtualDc,dsName);
		}
	}
}
