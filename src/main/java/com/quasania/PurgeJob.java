/*
 * Quartz job that purges repository files for one request. It reads the domain, vdc and request id
 * from the job data, marks the request RUNNING and its PURGE task STARTED, and asks the file DAO
 * to purge by per-type age cutoffs. It then deletes each purged file from disk and from the
 * database, and finally marks both the task and the request COMPLETED. Recurring or Advanced
 * schedules are passed to RequestScheduler before the run starts, and a follow-on job is triggered
 * on success when the request names one.
 */
package com.quasania;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PurgeJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Map<String, Object> data = context.getJobDetail().getJobDataMap().getWrappedMap();
		// A missing dc or vdc falls back to "Default"; dsname stays null when absent and is only
		// passed on to the follow-on job.
		String domain = data.containsKey("dc") ? data.get("dc").toString() : "Default";
		String vdc = data.containsKey("vdc") ? data.get("vdc").toString() : "Default";
		String datasource = data.containsKey("dsname") && data.get("dsname") != null ? data.get("dsname").toString()
				: null;
		RequestRepository requestdao = DaoFactory.getRequestDao(AppConfig.DATABASE, domain, vdc);
		// requestId and frequency must be present in the job data, and requestId must parse as an
		// integer.
		Request request = requestdao.findRequestById(Integer.parseInt(data.get("requestId").toString()), "SYSTEM");
		// could be a recurring/advanced job, check it
		if ("Recurring".equals(data.get("frequency").toString())
				|| "Advanced".equals(data.get("frequency").toString())) {
			// Runs ahead of the status updates below, with the fire context, for either of the two
			// frequency kinds.
			RequestScheduler.onRecurringJobFired(request, context, domain, vdc);
		}
		request.setStartDate(Calendar.getInstance().getTime());
		request.setStatus("RUNNING");
		requestdao.insertRequest(request);
		RequestTaskBean task = requestdao.findRequestTask(request.getId(), "PURGE");
		task.setStatus("STARTED");
		task.setComments("Purge Job start Executing");
		// Trial counts attempts: a task at trial 2 becomes 3 on this run.
		task.setTrial(task.getTrial() + 1);
		task.setStartTime(Calendar.getInstance().getTime());
		requestdao.updateRequestTask(task);
		Map<String, Object> properties = new HashMap<String, Object>();
		// Each file type gets its own cutoff from its purge-<type> setting. A positive day count
		// such as 30 becomes ConditionUtils.daysAgo(30), while 0 or a negative value stores null
		// for that type. Every setting must exist and parse as an integer, or an exception leaves
		// the request as RUNNING.
		properties.put("pdfPurgeTime", (Integer.parseInt(AppConfig.allConfiguration.get("purge-pdf").toString()) > 0
				? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-pdf").toString())) : null));
		properties.put("documentPurgeTime",
				(Integer.parseInt(AppConfig.allConfiguration.get("purge-rptdocument").toString()) > 0
						? ConditionUtils.daysAgo(
								Integer.parseInt(AppConfig.allConfiguration.get("purge-rptdocument").toString()))
						: null));
		properties.put("docxPurgeTime",
				(Integer.parseInt(AppConfig.allConfiguration.get("purge-docx").toString()) > 0
						? ConditionUtils
								.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-docx").toString()))
						: null));
		properties.put("xlsxPurgeTime",
				(Integer.parseInt(AppConfig.allConfiguration.get("purge-xlsx").toString()) > 0
						? ConditionUtils
								.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-xlsx").toString()))
						: null));
		properties.put("phtmlPurgeTime",
				(Integer.parseInt(AppConfig.allConfiguration.get("purge-phtml").toString()) > 0
						? ConditionUtils.daysAgo(
								Integer.parseInt(AppConfig.allConfiguration.get("purge-phtml").toString()))
						: null));
		properties.put("htmlPurgeTime", (Integer.parseInt(AppConfig.allConfiguration.get("purge-html").toString()) > 0
				? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-html").toString()))
				: null));
		properties.put("xlsPurgeTime", (Integer.parseInt(AppConfig.allConfiguration.get("purge-xls").toString()) > 0
				? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-xls").toString()))
				: null));
		properties.put("prptdocumentPurgeTime",
				(Integer.parseInt(AppConfig.allConfiguration.get("purge-prptdocument").toString()) > 0
						? ConditionUtils.daysAgo(
								Integer.parseInt(AppConfig.allConfiguration.get("purge-prptdocument").toString()))
						: null));
		properties.put("jsonPurgeTime", (Integer.parseInt(AppConfig.allConfiguration.get("purge-json").toString()) > 0
				? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-json").toString()))
				: null));
		properties.put("csvPurgeTime", (Integer.parseInt(AppConfig.allConfiguration.get("purge-csv").toString()) > 0
				? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-csv").toString()))
				: null));
		properties.put("rtfPurgeTime", (Integer.parseInt(AppConfig.allConfiguration.get("purge-rtf").toString()) > 0
				? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-rtf").toString()))
				: null));
		properties.put("txtPurgeTime", (Integer.parseInt(AppConfig.allConfiguration.get("purge-txt").toString()) > 0
				? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-txt").toString()))
				: null));
		properties.put("pptxPurgeTime", (Integer.parseInt(AppConfig.allConfiguration.get("purge-pptx").toString()) > 0
				? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-pptx").toString()))
				: null));
		properties.put("cdsPurgeTime", (Integer.parseInt(AppConfig.allConfiguration.get("purge-cds").toString()) > 0
				? ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("purge-cds").toString()))
				: null));
		FileFolderDAO filedao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, domain, vdc);
		// purgeFiles receives the whole map of cutoffs; getPurgedFiles then supplies the rows to
		// remove, each read for id and absolutePath.
		filedao.purgeFiles(properties);
		List<Map<String, Object>> files = filedao.getPurgedFiles();
		if (files != null && !files.isEmpty()) {
			for (Map<String, Object> file : files) {
				// Plain string concatenation with no separator added: root /repo plus /u1/a.pdf
				// gives /repo/u1/a.pdf.
				Path path = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + file.get("absolutePath").toString());
				// Missing paths and directories are skipped on disk, but their database rows below
				// are still removed.
				if (Files.exists(path) && !Files.isDirectory(path)) {
					try {
						java.nio.file.Files.delete(path);
					} catch (IOException exp) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PurgeJob.class,
								exp.getMessage(), exp);
					}
				}
				// Privileges and output types are removed before the file row itself, all keyed by
				// the id from the purged-file row.
				filedao.deleteFilePrivileges(Integer.valueOf(file.get("id").toString()));
				filedao.deleteFileOutputTypes(Integer.valueOf(file.get("id").toString()));
				filedao.deleteFile(Integer.valueOf(file.get("id").toString()));
				AppLogger.audit(file.get("id").toString(), "FILE", AppLogger.AuditAction.PURGE,
						request.getUserName(), "File id:" + file.get("id").toString() + " path:" + file.get("absolutePath")
								+ " purged",
						null, null, domain, vdc);
				AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, PurgeJob.class,
						"File id:" + file.get("id").toString() + " path:" + file.get("absolutePath") + " purged by USER:"
								+ request.getUserName() + "",
						null);
			}
		}
		task.setStatus("COMPLETED");
		task.setComments("Purged Job Executed");
		task.setEndTime(Calendar.getInstance().getTime());
		requestdao.updateRequestTask(task);
		request.setStatus("COMPLETED");
		request.setEndDate(Calendar.getInstance().getTime());
		requestdao.insertRequest(request);
		// A positive next job id chains another run through the RequestService bean "r", carrying
		// the datasource name read at the start.
		if (request.getOnSuccessNextJobId() > 0) {
			((RequestService) SpringContextHolder.getBean("r")).triggerEvent(request.getUserName(),
					request.getOnSuccessNextJobId(), false, domain, vdc, datasource);
		}
	}
}
