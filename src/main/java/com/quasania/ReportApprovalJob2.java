/*
 * Runs a scheduled report-approval job. The constructor parses the scheduler's JSON extra info and
 * prepares a Quartz-style cron parser. run() finds the job's future in AppConfig.storeObj,
 * resolves data center, virtual data center and data source, and loads the request and its
 * REPORTAPPROVED task into fields. For one-shot jobs it calls processApproval, which moves the
 * approved output into a new repository file version, optionally copies it to a delivery folder,
 * sends notifications and hands off to completeRequest. Both methods read the fields run() set,
 * and run()'s finally block cancels the future and, if the store entry remains, removes it and
 * deletes the scheduler record by id.
 */
package com.quasania;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class ReportApprovalJob2 implements Runnable {

    TimeScheduler scheduler;

    /**
     * Stays null if the constructor's JSON parse fails; run() then throws on its first lookup, and
     * the exception is only logged.
     */
    Map<String, Object> extraInfo = null;

    CronDefinition cronDefinition;
    CronParser cronParser;

    /**
     * Static, so it is shared by all instances; every constructor assigns QUARTZ to it before
     * building its own definition.
     */
    private static CronType cronType;
    /**
     * Set by run() from the dc and vdc keys, falling back to "Default"; these choose the DAO
     * instances used everywhere below.
     */
    String dataCenter;
    String virtualDataCenter;
    /**
     * Null when dsname is absent or maps to null; it is only passed on to follow-up jobs started
     * through triggerEvent.
     */
    String dataSourceName = null;
    RequestRepository requestDao = null;
    NotificationDao2 notificationDao = null;
    Request request = null;
    RequestTaskBean requestTask = null;

    TimeSchedulerDao schedulerDao = null;

    /**
     * Fetched in run() from the store map under the key "future", checked for cancellation, and
     * cancelled in the finally block.
     */
    ScheduledFuture<?> future = null;

    public ReportApprovalJob2(TimeScheduler schedulerBean) {

        scheduler = schedulerBean;
        try {
            // Convert JSON string to Map
            extraInfo = new ObjectMapper().readValue(schedulerBean.getExtra_info(), Map.class);
        } catch (IOException e) {
            // The failure is only logged at debug level, and construction continues with extraInfo
            // still null.
            AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, ReportApprovalJob2.class, e.getMessage(), e);
        }

        cronType = CronType.QUARTZ;
        // creates a completely new definition, independent of others
        cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(cronType);
        // parser referred to the definition
        cronParser = new CronParser(cronDefinition);
    }

    /**
     * Has no body; cancellation is seen through the scheduler status and the future in run().
     */
    public void stop() {

    }

    @Override
    public void run() {
        try {

            // The store key is the scheduler name, a dash and its id, so name "rep" with id 7
            // gives "rep-7".
            future = (ScheduledFuture<?>) ((Map<String, Object>) AppConfig.storeObj.get(scheduler.getName() + "-" + scheduler.getId())).get("future");

            dataCenter = (extraInfo.containsKey("dc")) ? extraInfo.get("dc").toString() : "Default";
            virtualDataCenter = (extraInfo.containsKey("vdc")) ? extraInfo.get("vdc").toString() : "Default";
            dataSourceName = (extraInfo.containsKey("dsname") && (extraInfo.get("dsname") != null)) ? extraInfo.get("dsname").toString() : null;

            // If scheduler had been canceled before the actual report
            // execution
            if (scheduler.getStatus().equalsIgnoreCase("CANCELED") || future.isCancelled()) {
                // Returning still runs the finally block, so a canceled job also loses its store
                // entry and scheduler record.
                return;
            }

            requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
            notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);

            // Load the request and its approval task
            request = requestDao.findRequestById((Integer) extraInfo.get("requestId"), "SYSTEM");
            // This lookup dereferences request, so a requestId with no stored request ends in the
            // Throwable handler before processApproval can run.
            requestTask = requestDao.findRequestTask(request.getId(), "REPORTAPPROVED");
            schedulerDao = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);
            // ONCE and RIGHT_NOW jobs do the approval on this thread; the bean is stamped and
            // passed to deleteScheduler before and after processApproval.
            if (scheduler.getType_of_job().equalsIgnoreCase("ONCE")
                    || scheduler.getType_of_job().equalsIgnoreCase("RIGHT_NOW")) {
                scheduler.setActual_start_time(new Timestamp(System.currentTimeMillis())); // Save the Start time in DB.
                scheduler.setStatus("IN_PROGRESS");
                schedulerDao.deleteScheduler(scheduler);
                processApproval();
                scheduler.setActual_end_time(new Timestamp(System.currentTimeMillis())); // Save the End time in DB.
                scheduler.setStatus("COMPLETED");

                schedulerDao.deleteScheduler(scheduler);
                // Removing the entry here means the finally block finds it gone and does not call
                // deleteSchedulerById a second time.
                if (AppConfig.storeObj.containsKey(scheduler.getName() + "-"
                        + scheduler.getId())) {
                    AppConfig.storeObj.remove(scheduler.getName() + "-"
                            + scheduler.getId());
                    DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).deleteSchedulerById(scheduler.getId());
                }
            } else if (scheduler.getType_of_job().equalsIgnoreCase("RECURRING")
                    && scheduler.getCron_expression() != null) {

                // RECURRING jobs with a cron expression only record the first start and compute
                // the next fire time here; processApproval is not called on this path.
                ZonedDateTime now;
                // Parsing first makes an invalid expression throw into the Throwable handler
                // before the scheduler bean is changed.
                cronParser.parse(scheduler.getCron_expression());
                // Only the first run stamps a start time; a scheduler whose start time is already
                // set keeps it.
                if (scheduler.getActual_start_time() == null) {
                    scheduler.setActual_start_time(new Timestamp(System
                            .currentTimeMillis())); // Save the Start time
                    // in DB.
                    scheduler.setStatus("IN_PROGRESS");
                    schedulerDao.deleteScheduler(scheduler);
                }
                now = ZonedDateTime.now();
                ExecutionTime executionTime = ExecutionTime.forCron(cronParser
                        .parse(scheduler.getCron_expression()));
                // nextExecution returns an Optional, and get() throws when the expression has no
                // future fire time.
                Date nextDate = Date.from(executionTime.nextExecution(now).get().toInstant());
                if (future.isCancelled()) {
                    return;
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps every failure inside run(); only the message is logged,
            // without the stack trace.
            AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL,
                    ReportApprovalJob2.class, t.getMessage(), null);
            return;
        } finally {
            // Runs on every exit, including the early returns, so even a RECURRING job's future is
            // cancelled after one pass.
            future.cancel(true);
            if (AppConfig.storeObj.containsKey(scheduler.getName() + "-" + scheduler.getId())) {
                AppConfig.storeObj.remove(scheduler.getName() + "-" + scheduler.getId());
                DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).deleteSchedulerById(scheduler.getId());
            }
        }
    }

    /**
     * Relies on run() having set request, requestTask, the DAOs and the data center fields; it
     * takes no parameters.
     */
    public void processApproval() {
        try {

            if (request != null) {

                // The request is saved as RUNNING and the task reloaded before any file work, so a
                // later failure finds both records already showing the attempt.
                request.setStatus("RUNNING");
                requestDao.insertRequest(request);

                requestTask = requestDao.findRequestTask(request.getId(), "REPORTAPPROVED");
                // Changes the status to STARTED.
                requestTask.setStatus("STARTED");

                requestTask.setComments("Got approval");
                requestTask.setStartTime(Calendar.getInstance().getTime());
                // Counts attempts: a task at trial 2 is saved with 3.
                requestTask.setTrial(requestTask.getTrial() + 1);
                requestDao.updateRequestTask(requestTask);
                // When approval retries were configured, the trigger named "Approval-" plus the
                // request id in RequestApprovalGroup is deleted.
                if (request.getNo_of_try_approval() > 0) {
                    RequestScheduler requestScheduler = new RequestScheduler();
                    requestScheduler.deleteTrigger("Approval-" + request.getId(), "RequestApprovalGroup");
                }
                String deliveryFolder = null;
                String outputFile = null;
                String outputName = null;
                // Name "Sales" with suffix "Q1" gives "Sales Q1"; with no suffix the name is used
                // alone.
                if (request.getOutput_suffix() != null) {
                    outputName = request.getOutput_name() + " " + request.getOutput_suffix();
                } else {
                    outputName = request.getOutput_name();
                }

                // Points at the current output file, the approval copy, under the repository root
                // and virtual data center.
                String sourcePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).getAbsoluteFilePath(request.getOutput_id());

                if (request.getDelivery_path() != null) {
                    // Plain concatenation with no separator added: DELIVERY_PATH "/d/", delivery
                    // path "team/", name "Sales Q1" and format "pdf" give "/d/team/Sales Q1.pdf".
                    deliveryFolder = AppConfig.DELIVERY_PATH + request.getDelivery_path();
                    outputFile = deliveryFolder + outputName + "." + request.getOutput_format();
                }
                try {
                    FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDataCenter);

                    List<PrivilegeBean> privileges = null;
                    if (request.getOutput_privileges() != null) {
                        privileges = new ArrayList<PrivilegeBean>();
                        // Entries split on ';' and fields on ':'; a third field is parsed as an
                        // int, else 0, so "alice:R;ops:W:2" yields (alice, R, null, 0) and (ops,
                        // W, null, 2). An entry without ':' or with a non-numeric third field
                        // throws into the outer catch.
                        for (String p : request.getOutput_privileges().split(";")) {
                            String[] privilege = p.split(":");
                            privileges.add(new PrivilegeBean(privilege[0],
                                    privilege[1], null,
                                    (2 >= privilege.length) ? 0 : Integer
                                    .parseInt(privilege[2])));
                        }
                    }
                    // Now create the new file
                    int fileId = FileCreator.createFileVersion(
                            "REPORTS",
                            request.getOutput_path(),
                            StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName(),
                            outputName,
                            request.getOutput_format(),
                            request.getOutput_visibility(),
                            privileges,
                            "PVT".equalsIgnoreCase(request.getOutput_visibility()) ?
                            "/" + (StringUtils.isNotBlank(request.getReportEndUser()) ?
                            request.getReportEndUser() : request.getUserName()) : null, dataCenter, virtualDataCenter);

                    // Now move everything from APPROVAL folder to
                    // regular REPOSITORY loc for the new Report
                    String targetPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + virtualDataCenter + DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).getAbsoluteFilePath(fileId);

                    // The new record from createFileVersion gives targetPath; its owner is the end
                    // user when not blank, else the requester, and PVT visibility also passes "/"
                    // plus that owner.
                    Path source = Paths.get(sourcePath);
                    Path target;
                    try {
                        // REPLACE_EXISTING overwrites any file already at targetPath, and the
                        // returned path is checked further down.
                        target = Files.move(source, Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException moveError) {
                        // remove the new record, the Approval file and its references are kept
                        fileFolderDao.deleteFilePrivileges(fileId);
                        fileFolderDao.deleteFileOutputTypes(fileId);
                        fileFolderDao.deleteFile(fileId);
                        // Rethrown so the IOException handler below marks the task and request
                        // FAILED.
                        throw moveError;
                    }
                    // Delete Approval File and its references
                    fileFolderDao.deleteFilePrivileges(request.getOutput_id());
                    // Reached only after a successful move, so the approval record is dropped only
                    // once its file has moved.
                    fileFolderDao.deleteFileOutputTypes(request.getOutput_id());
                    fileFolderDao.deleteFile(request.getOutput_id());

                    // A plain string comparison after turning backslashes into slashes; if it
                    // fails, nothing further runs and the task keeps its STARTED status.
                    if (target.toString().replace("\\", "/").equals(targetPath)) {
                        if (request.getDelivery_path() != null) {
                            // Both paths are made absolute and normalized, so a delivery path such
                            // as "../x/" resolves outside DELIVERY_PATH and is rejected;
                            // startsWith compares whole path components.
                            Path deliveryBase = Paths.get(AppConfig.DELIVERY_PATH).toAbsolutePath().normalize();
                            // Only the last component of outputFile is kept and resolved against
                            // deliveryFolder.
                            Path deliveryTarget = Paths.get(deliveryFolder).resolve(Paths.get(outputFile).getFileName()).toAbsolutePath().normalize();
                            if (!deliveryTarget.startsWith(deliveryBase)) {
                                // Thrown after the move, so the report already sits in the
                                // repository when the request is marked FAILED.
                                throw new IOException("Delivery path is outside the delivery folder: " + request.getDelivery_path());
                            }
                            Files.copy(Paths.get(targetPath), deliveryTarget, StandardCopyOption.REPLACE_EXISTING);
                        }
                        NotificationBean approveNotification = notificationDao.findNotificationByKey(request.getApprovalNotificationId(), "SYSTEM");

                        // The acknowledging user of the approval notification becomes approvedBy
                        // and is named in both messages below.
                        request.setApprovedBy(approveNotification.getAcknowledgedBy());
                        // From here the request refers to the moved file instead of the deleted
                        // approval record.
                        request.setOutput_id(fileId);

                        // Notify concerned users.
                        String message = "REPORT:" + outputName + "."
                                + request.getOutput_format()
                                + " for requestId:" + request.getId()
                                + " had been approved by USER:"
                                + approveNotification.getAcknowledgedBy();
                        // The first notice goes to the configured approval recipient and entity,
                        // the second, with the same text, to the owner as a USER.
                        NotificationBean notify = new NotificationBean(
                                request.getApprovalTo_id(),
                                request.getApprovalTo_entity(), message,
                                "INFORMATIVE", Calendar.getInstance()
                                .getTime());
                        notificationDao.insertNotification(notify);

                        message = "REPORT:" + outputName + "."
                                + request.getOutput_format()
                                + " for requestId:" + request.getId()
                                + " had been approved by USER:"
                                + approveNotification.getAcknowledgedBy();
                        notify = new NotificationBean(
                                StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName(), "USER", message,
                                "INFORMATIVE", Calendar.getInstance()
                                .getTime());
                        notificationDao.insertNotification(notify);

                        // Save report Request
                        requestDao.insertRequest(request);

                        // Mark the request task as completed
                        requestTask.setStatus("COMPLETED");
                        requestTask.setComments("Report Approved");
                        requestTask.setEndTime(Calendar.getInstance().getTime());
                        requestDao.updateRequestTask(requestTask);
                        // completeRequest picks the final request status from the approval and
                        // email flags.
                        completeRequest(request, dataCenter, virtualDataCenter, dataSourceName);
                    }
                } catch (IOException e) {
                    requestTask.setStatus("FAILED");
                    requestTask.setComments("Error while report approval");
                    requestTask.setEndTime(Calendar.getInstance().getTime());
                    // A 300-character message keeps its first 254 characters, while one of exactly
                    // 255 characters is stored whole.
                    requestTask.setErrorLog(e.getMessage().length() > 255 ? e
                            .getMessage().substring(0, 254) : e.getMessage());
                    requestDao.updateRequestTask(requestTask);
                    request.setStatus("FAILED");
                    request.setEndDate(Calendar.getInstance().getTime());
                    requestDao.insertRequest(request);
                    // Only this IOException path starts the on-failure job; the generic handler
                    // below does not.
                    if (request.getOnFailNextJobId() > 0) {
                        RequestService requestService = (RequestService) SpringContextHolder
                                .getBean("r");
                        requestService.triggerEvent(request.getUserName(),
                                request.getOnFailNextJobId(), false,
                                dataCenter, virtualDataCenter, dataSourceName);
                    }
                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
                            ReportApprovalJob3.class,
                            "Error while moving files from /Approval folder", e);

                }

            } else {
                // Logs the missing requestId and changes no task or request status.
                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
                        ReportExecutionJob3.class,
                        "No record found in DB for requestId:"
                        + extraInfo.get("requestId"), null);
            }
        } catch (Exception e) {
            // Handles runtime failures such as a malformed privilege entry or a missing
            // notification, marking whichever records are loaded FAILED without an error log or
            // on-failure job.
            AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL,
                    ReportApprovalJob2.class, e.getMessage(), e);
            if (requestTask != null) {
                requestTask.setStatus("FAILED");
                requestTask.setComments("Error while report approval");
                requestTask.setEndTime(Calendar.getInstance().getTime());
                requestDao.updateRequestTask(requestTask);
            }
            if (request != null) {
                request.setStatus("FAILED");
                request.setEndDate(Calendar.getInstance().getTime());
                requestDao.insertRequest(request);
            }
        }
    }

    /**
     * Three separate checks. Flags 0/0 complete the request, group approval 0 with email 1 and
     * email tries left schedules a mail job, and group approval 1 sets WAITING. Other
     * combinations, such as email 1 with no tries left, leave the RUNNING status set in
     * processApproval.
     */
    public void completeRequest(Request request, String dataCenter, String virtualDataCenter, String dataSourceName) {
        if (request.getGroupApprovalRequired() == 0 && request.getEmail_required() == 0) {
            request.setStatus("COMPLETED");
            request.setEndDate(Calendar.getInstance().getTime());
            requestDao.insertRequest(request);
            // A positive onSuccessNextJobId starts that job through the Spring bean "r" under the
            // requesting user's name.
            if (request.getOnSuccessNextJobId() > 0) {
                RequestService requestService = (RequestService) SpringContextHolder.getBean("r");
                requestService.triggerEvent(request.getUserName(),
                        request.getOnSuccessNextJobId(), false, dataCenter, virtualDataCenter, dataSourceName);
            }
        }

        // SEND DELIVERY MAIL IF REQUIRED
        if (request.getGroupApprovalRequired() == 0 && request.getEmail_required() == 1 && request.getNo_of_try_email() > 0) {
            TimeScheduler timeScheduler = null;

            // This local map shadows the field and becomes the JSON extra info of a mail job named
            // "Mail-" plus the request id in MailGroup.
            Map<String, Object> extraInfo = new HashMap<String, Object>();
            extraInfo.put("jobName", "Mail-" + request.getId());
            extraInfo.put("jobGroupName", "MailGroup");
            extraInfo.put("rightNow", true);
            extraInfo.put("startDate", null);
            extraInfo.put("reSchedule", false);
            extraInfo.put("dc", dataCenter);
            extraInfo.put("vdc", virtualDataCenter);
            extraInfo.put("requestId", request.getId());

            // Saved as an IN_PROGRESS RIGHT_NOW scheduler; this branch leaves the request's own
            // status unchanged.
            timeScheduler = new TimeScheduler(null, request.getStartDate(), null, null, null, request.getSched_pattern(), new JSONObject(extraInfo).toString(), "IN_PROGRESS", "RIGHT_NOW", "Mail-" + request.getId(), request.getId());
            timeScheduler = DaoFactory.getSchedulerDao(AppConfig.DATABASE, dataCenter, virtualDataCenter).saveScheduler(timeScheduler);

        }
        if (request.getGroupApprovalRequired() == 1) {
            // WAITING is saved without an end date, so the request stays open.
            request.setStatus("WAITING");
            requestDao.insertRequest(request);
        }

    }
}
