/*
 * Runs one stored report request as a Quartz job and writes a single merged PDF for it. For a
 * recurring or advanced request, it first either closes the recurring series or clones the request
 * for the next fire time. It then marks the request and its EXECUTEMERGE task as running and picks
 * the output file version and paths. Each listed file (BIRT design, Jasper, Pentaho, BIRT document
 * or plain PDF) is rendered to PDF bytes and appended through PdfCopyFields. The result is
 * optionally copied to a delivery folder, and the next step is scheduled. The requestDao field is
 * set at the start of execute and reused by scheduleNextStep.
 */
package com.quasania;

import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.lang.StringUtils;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Changes that execute makes to the job data map (the requestId swapped to the clone, or
 * nextCreatedId and updateJobMapFlag after a failure) are stored back, so the next firing of the
 * same job reads them.
 */
@PersistJobDataAfterExecution
public class ExecuteMergeJob implements Job {
	/**
	 * Assigned at the start of execute for the job's dc and vdc; scheduleNextStep relies on it, so
	 * it must only run after execute has set it.
	 */
	RequestRepository requestDao = null;

	/**
	 * Steps run in a fixed order: recurring bookkeeping, request and task marked running, output
	 * file chosen, documents merged, delivery copy, completion records, then next step. Any
	 * exception after the task is started marks the task FAILED and is rethrown as
	 * JobExecutionException.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {

		Map<String, Object> jobDataMap = context.getJobDetail().getJobDataMap().getWrappedMap();
		// A missing dc or vdc key falls back to "Default", which then selects the DAOs and the
		// repository subfolder.
		String dc= jobDataMap.containsKey("dc") ? jobDataMap.get("dc").toString() : "Default";
		String vdc= jobDataMap.containsKey("vdc") ? jobDataMap.get("vdc").toString() : "Default";
		// Null when the key is absent or maps to null; it is only passed on to the success trigger
		// in scheduleNextStep.
		String dsName=jobDataMap.containsKey("dsname") && jobDataMap.get("dsname")!=null ? jobDataMap.get("dsname").toString() : null;
		// When true, the output reuses an existing default file found by category, path, name,
		// type and owner instead of always creating a new version.
		Boolean replaceDefault=jobDataMap.containsKey("replaceDefault") ? (Boolean) jobDataMap.get("replaceDefault") : false;
		requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		int requestId = 0;
		// 0 for a one-off request or one already cloned, 1 when the recurring series has just
		// ended, 2 when a follow-up request was created; it decides what is written back to the
		// job data map.
		int updateJobMapFlag = 0;
		Object cloneNextRequest = null;
		// SYSTEM is being used for showing executemerge job usage....
		Request request = requestDao.findRequestById((Integer) jobDataMap.get("requestId"), "SYSTEM");
		if (request != null) {
			// Cloning happens once per request: nextCreated is set to 1 below after cloning, so a
			// retry of the same request does not create a second successor.
			if ( ("Recurring".equals(jobDataMap.get("frequency").toString())
					|| "Advanced".equals(jobDataMap.get("frequency").toString()))
					&& 0 == request.getNextCreated()) {
				RecurringRequest recurringRequest = requestDao
						.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				// The series ends when an end date is set and either there is no next fire time or
				// that time is after the end date. For example, an end date on the 10th with the
				// next fire on the 11th completes the series, while a next fire on the 9th clones
				// the request.
				if (recurringRequest.getEndDate() != null
						&& (context.getNextFireTime() == null || (context.getNextFireTime() != null
								&& context.getNextFireTime().compareTo(recurringRequest.getEndDate()) > 0))) {
					updateJobMapFlag = 1;
					recurringRequest.setStatus("COMPLETED");
					recurringRequest.setNextRuntime(null);
					recurringRequest.setRequestId(request.getId());
					recurringRequest.setLastRunTime(Calendar.getInstance().getTime());
				} else {
					updateJobMapFlag = 2;
					// create the request for the next run

					Request gen = new Request();
					// The group id is derived from the current request count plus one.
					gen.setGroupId(requestDao.countRequests() + 1);
					gen.setGroupName(request.getGroupName());
					gen.setFrequency(request.getFrequency());
					gen.setStatus("WAITING");
					// The clone starts at the trigger's next fire time, which is the run it stands
					// for.
					gen.setStartDate(context.getNextFireTime());
					gen.setUserName(request.getUserName());
					gen.setCreated_by(request.getCreated_by());
					gen.setCreated_on(Calendar.getInstance().getTime());
					gen.setLast_updated_by(request.getLast_updated_by());

					gen.setFileId(request.getFileId());

					gen.setReportEndUser(request.getReportEndUser());
					gen.setOutput_path(request.getOutput_path());
					gen.setOutput_name(request.getOutput_name());
					gen.setOutput_suffix(request.getOutput_suffix());
					gen.setOutput_privileges(request.getOutput_privileges());
					gen.setOutput_visibility(request.getOutput_visibility());
					gen.setOutput_format(request.getOutput_format());
					gen.setDelivery_path(request.getDelivery_path());
					gen.setRequestFor(request.getRequestFor());
					gen.setNo_of_try_runReport(request.getNo_of_try_runReport());
					gen.setTry_frequency_runReport(request.getTry_frequency_runReport());
					gen.setRecurringId(request.getRecurringId());
					// Reset to 0 so that the clone, when it runs, creates its own successor.
					gen.setNextCreated(0);
					gen.setEmail_required(request.getEmail_required());

					// Email recipients and retry settings are copied only when the flag is 1;
					// otherwise the clone keeps Request's own defaults for them.
					if (1 == gen.getEmail_required()) {
						gen.setEmail_address(request.getEmail_address());
						gen.setEmail_toUsers(request.getEmail_toUsers());
						gen.setEmail_toRoles(request.getEmail_toRoles());
						gen.setEmail_templateId(request.getEmail_templateId());
						gen.setNo_of_try_email(request.getNo_of_try_email());
						gen.setTry_frequency_email(request.getTry_frequency_email());
					}
					gen.setEmail_required_cc(request.getEmail_required_cc());
					gen.setEmail_required_bcc(request.getEmail_required_bcc());
					if (1 == gen.getEmail_required_cc()) {
						gen.setEmail_cc(request.getEmail_cc());
						gen.setEmail_cc_tousers(request.getEmail_cc_tousers());
						gen.setEmail_cc_toroles(request.getEmail_cc_toroles());
					}
					if (1 == gen.getEmail_required_bcc()) {
						gen.setEmail_bcc(request.getEmail_bcc());
						gen.setEmail_bcc_tousers(request.getEmail_bcc_tousers());
						gen.setEmail_bcc_toroles(request.getEmail_bcc_toroles());

					}
					// The export and inline flags are copied only when set to 1.
					if (1 == request.getExportReport())
						gen.setExportReport(request.getExportReport());
					if (1 == request.getInlineReport())
						gen.setInlineReport(request.getInlineReport());
					gen.setApprovalRequired(request.getApprovalRequired());

					if (1 == gen.getApprovalRequired()) {
						gen.setApprovalTo_entity(request.getApprovalTo_entity());
						gen.setApprovalTo_id(request.getApprovalTo_id());
						gen.setNo_of_try_approval(request.getNo_of_try_approval());
						gen.setTry_frequency_approval(request.getTry_frequency_approval());
					}

					gen.setGroupApprovalRequired(request.getGroupApprovalRequired());
					if (1 == gen.getGroupApprovalRequired()) {
						gen.setGroupApprovalTo_entity(request.getGroupApprovalTo_entity());
						gen.setGroupApprovalTo_id(request.getGroupApprovalTo_id());
						gen.setNo_of_try_groupApproval(request.getNo_of_try_groupApproval());
						gen.setTry_frequency_groupApproval(request.getTry_frequency_groupApproval());
					}

					// updateRequest returns the new id, which is then needed for the clone's
					// parameters and tasks.
					requestId = requestDao.updateRequest(gen);
					gen.setId(requestId);
					// The original's parameter rows are rebound to the new id and inserted again,
					// so the clone renders with the same values.
					List<RequestParameterBean> requestParameters = requestDao.findRequestParameters(request.getId());
					if (requestParameters != null && !requestParameters.isEmpty()) {
						for (RequestParameterBean requestParameterBean : requestParameters)
							requestParameterBean.setRequestId(requestId);
						requestDao.insertRequestParameters(requestParameters);
					}

					// Tasks are created only after the clone has its id.
					new RequestScheduler().createRequestTasks(gen, dc, vdc);

					recurringRequest.setNextRuntime(context.getNextFireTime());
					recurringRequest.setRequestId(request.getId());
					recurringRequest.setStatus("RUNNING");
					recurringRequest.setLastRunTime(Calendar.getInstance().getTime());
					request.setNextCreated(1);
					// Persists nextCreated = 1 on the original before the recurring record is
					// updated.
					requestDao.insertRequest(request);

				}
				// Both branches, series ended or clone created, persist the recurring record here.
				requestDao.updateRecurringRequest(recurringRequest);
			}
			FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc);

			// fileId is a comma-separated list of file version ids; its order is the page order of
			// the merged PDF.
			String[] fileIds = request.getFileId().split(",");
			List<Integer> fileVersionIds = new ArrayList<Integer>();
			String deliverToPath = null;
			String deliverFileToPath = null;

			request.setStatus("RUNNING");
			// One run attempt is used up and saved together with the RUNNING status before the
			// task starts.
			request.setNo_of_try_runReport(request.getNo_of_try_runReport() - 1);
			requestDao.insertRequest(request);

			// The EXECUTEMERGE task row must already exist; each run increments its trial count.
			RequestTaskBean taskBean = requestDao.findRequestTask(request.getId(), "EXECUTEMERGE");
			taskBean.setStatus("STARTED");
			taskBean.setComments("Task for execution and merging started");
			taskBean.setTrial(taskBean.getTrial() + 1);
			taskBean.setStartTime(Calendar.getInstance().getTime());
			requestDao.updateRequestTask(taskBean);

			try {
				// Create output_id before merging required files into a single file
				String outputName = null;
				// The suffix is a SimpleDateFormat pattern. For instance "yyyyMMdd" turns the name
				// "Sales" into "Sales" followed by a space and today's eight digits. The formatted
				// text replaces the pattern on the request, which is saved further down.
				if (request.getOutput_suffix() != null) {
					SimpleDateFormat sd = new SimpleDateFormat(request.getOutput_suffix());
					request.setOutput_suffix(sd.format(new Date()));
					outputName = request.getOutput_name() + " " + request.getOutput_suffix();
				} else
					outputName = request.getOutput_name();

				String outputPath = null;
				// Output awaiting approval goes to the APPROVAL category, named with "_" and the
				// request id, and gets no delivery path. Other output goes under REPORTS for the
				// end user if one is set, otherwise for the requesting user.
				if (request.getApprovalRequired() == 1) {
					outputPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
							+ AppConfig.getCategory("APPROVAL") + "/" + outputName + "_" + request.getId()
							+ "." + request.getOutput_format();
				} else {
					if (request.getReportEndUser() != null && !request.getReportEndUser().isEmpty()) {
						outputPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/" + request.getReportEndUser()
								+ AppConfig.getCategory("REPORTS") + request.getOutput_path() + outputName + "."
								+ request.getOutput_format();
					} else {
						outputPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/" + request.getUserName()
								+ AppConfig.getCategory("REPORTS") + request.getOutput_path() + outputName + "."
								+ request.getOutput_format();
					}
					// Both delivery values stay null unless a non-empty delivery path is set, and
					// the copy below depends on that.
					if (request.getDelivery_path() != null && !request.getDelivery_path().isEmpty()) {
						deliverToPath = AppConfig.DELIVERY_PATH + request.getDelivery_path();
						deliverFileToPath = AppConfig.DELIVERY_PATH + request.getDelivery_path() + outputName + "."
								+ request.getOutput_format();
					}
				}

				int fileVersionId = 0;
				if (request.getApprovalRequired() == 1)
					fileVersionId = FileCreator.createFileVersion("APPROVAL", "/", request.getReportEndUser(),
							outputName + "_" + request.getId(), request.getOutput_format(), null, null, null, dc,vdc);
				else {
					List<PrivilegeBean> privileges = null;
					if (request.getOutput_privileges() != null) {
						privileges = new ArrayList<PrivilegeBean>();
						// Privileges are written as entries split by ';', each split by ':', with
						// an optional third integer that defaults to 0. For example "a:b;c:d:3"
						// gives two beans, with 0 and 3.
						String[] privilegeArr0 = request.getOutput_privileges().split(";");
						for (String sr : privilegeArr0) {
							String[] privilegeArr1 = sr.split(":");
							privileges.add(new PrivilegeBean(privilegeArr1[0], privilegeArr1[1], null,
									2 >= (privilegeArr1.length) ? 0 : Integer.parseInt(privilegeArr1[2])));
						}
					}
					if (request.getReportEndUser() != null && !request.getReportEndUser().isEmpty()) {
						// The last argument is the folder "/" + user only when no privileges were
						// given; with privileges it is null.
						if(!replaceDefault)
							fileVersionId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(),
									request.getReportEndUser(), outputName, request.getOutput_format(),
									request.getOutput_visibility(), privileges, privileges != null ? null
											: "/" + request.getReportEndUser(), dc, vdc);
						else if(replaceDefault) {
							Map<String, Object> params = new HashMap<String, Object>();
							
							params.put("category", "REPORTS");
							params.put("path", request.getOutput_path());
							params.put("name", outputName);
							params.put("type", request.getOutput_format());
							// In this branch the end user is non-empty, so the owner is normally
							// the end user; the user name is the fallback when it is blank.
							params.put("owner", StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName());
							
							// A result of 0 means no default file exists yet, so a new version is
							// created. Otherwise that file's last-update time is touched and its
							// content is overwritten below.
							fileVersionId=fileFolderDao.getDefaultFileIdByPath(params);
							if (fileVersionId == 0)
								fileVersionId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(),
										request.getReportEndUser(), outputName, request.getOutput_format(),
										request.getOutput_visibility(), privileges, privileges != null ? null
												: "/" + request.getReportEndUser(), dc, vdc);
							else
								new FileFolderService().updateFileLastUpdate(fileVersionId, dc, vdc);
						}
					}
					else {
						if(!replaceDefault)
							fileVersionId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(),
									request.getUserName(), outputName, request.getOutput_format(),
									request.getOutput_visibility(), privileges,
									privileges != null ? null : "/" + request.getUserName(), dc, vdc);
						else if(replaceDefault) {
							Map<String, Object> params = new HashMap<String, Object>();
							
							params.put("category", "REPORTS");
							params.put("path", request.getOutput_path());
							params.put("name", outputName);
							params.put("type", request.getOutput_format());
							// Here the end user is null or empty, so the owner resolves to the
							// user name.
							params.put("owner", StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName());
							
							
								fileVersionId=fileFolderDao.getDefaultFileIdByPath(params);
								if (fileVersionId == 0)
								fileVersionId = FileCreator.createFileVersion("REPORTS", request.getOutput_path(),
										request.getUserName(), outputName, request.getOutput_format(),
										request.getOutput_visibility(), privileges,
										privileges != null ? null : "/" + request.getUserName(), dc, vdc);
								else
									new FileFolderService().updateFileLastUpdate(fileVersionId, dc, vdc);
								
								
							
							
						}
					}
				}
				// Records which file version holds the merged output; it is saved with the request
				// after merging.
				request.setOutput_id(fileVersionId);

				// The DAO returns a path relative to the vdc folder of the repository, and the
				// same convention is used for the input files.
				String outputFilePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
						+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
								.getAbsoluteFilePath(fileVersionId);
				// Parameters are read for the request id in the job map, which is the request
				// being run, not the clone.
				List<RequestParameterBean> requestParameters = requestDao.findRequestParameters((Integer) jobDataMap.get("requestId"));

				List<String> pagePaths = new ArrayList<String>();
				// fileVersionIds and pagePaths are filled in step, so index k matches a page path
				// with its version id, which selects its parameters.
				for (String fileId : fileIds) {
					fileVersionIds.add(Integer.parseInt(fileId));
					pagePaths.add(fileFolderDao.getAbsoluteFilePath(Integer.parseInt(fileId)));
				}

				// resolveWithin stops the output from being written outside the repository's vdc
				// folder.
				FileOutputStream fos = new FileOutputStream(
						resolveWithin(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc, Paths.get(outputFilePath)).toFile());
				PdfCopyFields pdfCopyFields = new PdfCopyFields(fos);
				// The finally block closes the file stream even when rendering fails; the merged
				// document is only finalised on success.
				try {
				for (int k = 0; k < pagePaths.size(); k++) {
					String filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + pagePaths.get(k);

					// The type is picked by the first matching substring, in this order; a path
					// matching none of them adds no pages.
					if (filePath.contains(".rptdesign")) {
						ByteArrayOutputStream pdfOutputStream = new ByteArrayOutputStream();

						BirtReportRunner reportRunner = new BirtReportRunner(dc, vdc);
						IReportRunnable reportRunnable = reportRunner.openDesign(filePath);

						// A null map means no parameters matched this file; conversion is skipped
						// and the task renders with null parameters.
						Map<String, Object> parameters = getParameterMap(requestParameters, fileVersionIds.get(k));
						if (parameters != null) {
							parameters = new ReportRenderer2(dc, vdc).convertParameterValues(
									BirtEngineManager.getInstance().getReportEngine(dc, vdc), reportRunnable,
									parameters, dc, vdc);
						}

						IRunAndRenderTask renderTask = reportRunner.renderPdfTask(reportRunnable, parameters, null,
								pdfOutputStream);
						renderTask.run();
						renderTask.close();

						pdfCopyFields.addDocument(new PdfReader(pdfOutputStream.toByteArray()));
						pdfOutputStream.flush();
						pdfOutputStream.close();

					} else if (filePath.contains(".jrxml") || filePath.contains(".jasper")) {
						JasperReport jasperReport = null;
						// A .jasper file is loaded precompiled, while a .jrxml file is compiled
						// again on every run.
						if (filePath.contains(".jasper"))
							jasperReport = (JasperReport) JRLoader.loadObject(Paths.get(filePath).toFile());
						else
							jasperReport = JasperCompileManager.compileReport(filePath);

						ByteArrayOutputStream pdfOutputStream = new ByteArrayOutputStream();
						new JasperReportUtil().exportJasperReport(jasperReport, "pdf",
								buildParameterList(requestParameters, fileVersionIds.get(k)), null, pdfOutputStream, -1,
								null, dc, vdc);
						pdfCopyFields.addDocument(new PdfReader(pdfOutputStream.toByteArray()));
						pdfOutputStream.flush();
						pdfOutputStream.close();

					} else if (filePath.contains(".prpt")) {
						ResourceManager resourceManager = new ResourceManager();
						resourceManager.registerDefaults();
						// The Pentaho report is loaded directly from a file URL built from the
						// absolute path.
						MasterReport masterReport = (MasterReport) (resourceManager
								.createDirectly(new URL("file:" + filePath), MasterReport.class)).getResource();

						ByteArrayOutputStream pdfOutputStream = new ByteArrayOutputStream();
						new PentahoReportUtil().generatePentahoReport(masterReport, "pdf",
								buildParameterList(requestParameters, fileVersionIds.get(k)), null, pdfOutputStream, -1,
								null);
						pdfCopyFields.addDocument(new PdfReader(pdfOutputStream.toByteArray()));
						pdfOutputStream.flush();
						pdfOutputStream.close();

					} else if (filePath.contains(".rptdocument")) {
						ByteArrayOutputStream pdfOutputStream = new ByteArrayOutputStream();
						ReportRenderer reportRenderer = new ReportRenderer(dc, vdc);
						IReportDocument reportDocument = reportRenderer.openDocument(filePath);
						// An already generated BIRT document is rendered without parameters.
						reportRenderer.renderPdf(reportDocument, null, pdfOutputStream, null, null);
						pdfCopyFields.addDocument(new PdfReader(pdfOutputStream.toByteArray()));

						reportDocument.close();
						pdfOutputStream.flush();
						pdfOutputStream.close();
					} else if (filePath.contains(".pdf")) {
						// The whole PDF is read into a buffer sized from the file length, then
						// appended as is.
						byte[] bytes = new byte[(int) Paths.get(filePath).toFile().length()];
						FileInputStream fis = new FileInputStream(Paths.get(filePath).toFile());
						fis.read(bytes);
						fis.close();
						pdfCopyFields.addDocument(new PdfReader(bytes));
					}
				}

				// Closing writes the merged document to the output stream.
				pdfCopyFields.close();
				} finally {
					fos.close();
				}

				request.setReportStatus("EXECUTED");

				if (request.getApprovalRequired() == 1) {
					// requests awaiting approval are not delivered yet
				} else {
					// The copy target is resolved under the delivery root and overwrites any
					// existing file of the same name.
					if (request.getDelivery_path() != null && deliverToPath != null)
						Files.copy(Paths.get(outputFilePath),
								resolveWithin(AppConfig.DELIVERY_PATH,
										Paths.get(deliverToPath).resolve(Paths.get(deliverFileToPath).getFileName())),
								StandardCopyOption.REPLACE_EXISTING);
				}

				taskBean.setStatus("COMPLETED");
				taskBean.setComments("Reports and documents executed and merged");
				taskBean.setEndTime(Calendar.getInstance().getTime());
				requestDao.updateRequestTask(taskBean);

				// Saves the executed status, the output id and the formatted suffix.
				requestDao.insertRequest(request);

				// creating notification
				DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc)
						.insertNotification(new NotificationBean(request.getUserName(), "USER",
						"Reports and document executed successfully and merged.", "INFORMATIVE",
						Calendar.getInstance().getTime()));

				// The boolean result is not used here.
				scheduleNextStep(request, dc, vdc, dsName);

				// After a clone was created, the job's requestId now points at the clone, so the
				// next firing runs it; the annotation persists this.
				if (updateJobMapFlag == 2)
					context.getJobDetail().getJobDataMap().put("requestId", requestId);

			} catch (Exception ex) {
				ex.printStackTrace();

				taskBean.setStatus("FAILED");
				taskBean.setComments("Report or document failed to execute.");
				taskBean.setEndTime(Calendar.getInstance().getTime());
				// Messages over 255 characters are cut to their first 254; for instance, a
				// 300-character message is stored as 254 characters.
				String errorMessage = ex.getMessage();
				taskBean.setErrorLog(
						errorMessage != null && errorMessage.length() > 255 ? errorMessage.substring(0, 254) : errorMessage);
				requestDao.updateRequestTask(taskBean);

				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ExecuteMergeJob.class, ex.getMessage(), ex);

				// On failure the requestId is left as is; instead the clone id and the flag are
				// stored for later handling.
				if (updateJobMapFlag > 0) {
					JobDetail jobDetail = context.getJobDetail();
					jobDetail.getJobDataMap().put("nextCreatedId", requestId);
					jobDetail.getJobDataMap().put("updateJobMapFlag", updateJobMapFlag);
				}
				// Rethrowing marks the firing as failed in Quartz after the task and log are
				// updated.
				throw new JobExecutionException();
			}
		}
	
	}

	/**
	 * Both paths are made absolute and normalised, then compared by name elements. For example,
	 * with base /repo/v the target /repo/v/../x becomes /repo/x and is rejected, and /repo/vx is
	 * rejected too, since elements are compared rather than characters.
	 */
	private static Path resolveWithin(String base, Path target) throws IOException {
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		Path targetPath = target.toAbsolutePath().normalize();
		if (!targetPath.startsWith(basePath))
			throw new IOException("Path is outside of its base folder: " + target);
		return targetPath;
	}

	/**
	 * Chooses a single follow-up: approval when approval is required and tries remain; otherwise
	 * email when no approval of either kind is required, email is required and tries remain;
	 * otherwise completion when none of the three is required. It returns true only when the
	 * request is completed here; for instance, email required with 0 tries left schedules nothing
	 * and returns false.
	 */
	private boolean scheduleNextStep(Request request, String dc, String vdc, String dsName) {
		if (request.getApprovalRequired() == 1 && request.getNo_of_try_approval() > 0) {
			Map<String, Object> jobProperties = new HashMap<String, Object>();

			// Job names are keyed by request id and start immediately without rescheduling.
			jobProperties.put("jobName", "Approval-" + request.getId());
			jobProperties.put("jobGroupName", "RequestApprovalGroup");
			jobProperties.put("jobListener", null);

			jobProperties.put("jobClass", RequestApprovalJob.class);
			jobProperties.put("rightNow", true);
			jobProperties.put("startDate", null);
			jobProperties.put("reSchedule", false);

			jobProperties.put("dc", dc);
			jobProperties.put("vdc", vdc);
			jobProperties.put("requestId", request.getId());
			jobProperties.put("isGroupLast", false);

			RequestScheduler requestScheduler = new RequestScheduler();
			requestScheduler.scheduleJob(jobProperties);
			return false;
		} else if (request.getApprovalRequired() == 0 && request.getGroupApprovalRequired() == 0
				&& request.getEmail_required() == 1 && request.getNo_of_try_email() > 0) {
			Map<String, Object> jobProperties = new HashMap<String, Object>();

			jobProperties.put("jobName", "Mail-" + request.getId());
			jobProperties.put("jobGroupName", "MailGroup");
			jobProperties.put("jobListener", new MailJobListener());
			jobProperties.put("jobClass", EmailRequestJob.class);
			jobProperties.put("rightNow", true);
			jobProperties.put("startDate", null);
			jobProperties.put("reSchedule", false);

			jobProperties.put("dc", dc);
			jobProperties.put("vdc", vdc);

			jobProperties.put("dc", dc);
			jobProperties.put("vdc", vdc);
			jobProperties.put("requestId", request.getId());

			RequestScheduler requestScheduler = new RequestScheduler();
			requestScheduler.scheduleJob(jobProperties);
			return false;
		} else if (request.getApprovalRequired() == 0 && request.getGroupApprovalRequired() == 0
				&& request.getEmail_required() == 0) {
			// Completion is saved before any chained job is triggered; a positive
			// onSuccessNextJobId fires that job through the Spring bean "r".
			request.setStatus("COMPLETED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);

			if (request.getOnSuccessNextJobId() > 0) {
				RequestService service = (RequestService) SpringContextHolder.getBean("r");
				service.triggerEvent(request.getUserName(), request.getOnSuccessNextJobId(), false, dc, vdc,dsName);
			}
			return true;
		} else
			return false;
	}

	/**
	 * Parameter names have the form "<name>;<fileVersionId>", and a row is matched by the text
	 * after its last ';'. For example "region;42" for file 42 becomes the key "region". The result
	 * is null, not empty, when nothing matches.
	 */
	private Map<String, Object> getParameterMap(List<RequestParameterBean> requestParameters, int fileVersionId) {
		if (requestParameters != null && !requestParameters.isEmpty()) {
			Map<String, Object> parameters = null;
			String name = null;
			for (RequestParameterBean parameter : requestParameters) {
				name = parameter.getParamName();
				if (String.valueOf(fileVersionId).equals(name.substring(name.lastIndexOf(";") + 1))) {
					if (parameters == null)
						parameters = new HashMap<String, Object>();
					parameters.put(name.substring(0, name.lastIndexOf(";")), parameter.getParamValue());
				}
			}
			return parameters;
		} else
			return null;
	}

	/**
	 * Uses the same name matching as getParameterMap, but builds a list of name, value and type
	 * maps in the form the Jasper and Pentaho helpers take; it returns null when nothing matches.
	 */
	private List<Map<String, Object>> buildParameterList(List<RequestParameterBean> requestParameters,
			int fileVersionId) {
		if (requestParameters != null && !requestParameters.isEmpty()) {
			List<Map<String, Object>> parameters = null;
			String name = null;
			for (RequestParameterBean parameter : requestParameters) {
				name = parameter.getParamName();
				if (String.valueOf(fileVersionId).equals(name.substring(name.lastIndexOf(";") + 1))) {
					if (parameters == null)
						parameters = new ArrayList<Map<String, Object>>();
					Map<String, Object> parameterMap = new HashMap<String, Object>();
					parameterMap.put("name", name.substring(0, name.lastIndexOf(";")));
					parameterMap.put("value", parameter.getParamValue());
					parameterMap.put("type", parameter.getParamDataType());
					parameters.add(parameterMap);
				}
			}
			return parameters;
		} else
			return null;
	}
}
