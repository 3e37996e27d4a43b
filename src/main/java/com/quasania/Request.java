/*
 * Holds one report request as a flat set of values: scheduling and status, group and approval
 * routing, output placement and format, per-stage retry counts and frequencies, and to/cc/bcc mail
 * targets, plus a free-form parameter map. Nothing here computes or checks a value; callers fill
 * it through setters and read it back through getters. Jackson names each JSON property after the
 * text that follows get, with leading capitals lowered, so underscored names such as output_path
 * appear unchanged in the JSON. The five Date fields name DateSerializer2, so Jackson writes each
 * of them through that class.
 */
package com.quasania;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.Map;

/**
 * Has only the implicit no-argument constructor, so every new object starts with null Strings,
 * Dates and Map and with 0 in every int, and is built up one setter at a time.
 */
public class Request {
 
    private int id;
    private int groupId;
    /**
     * Plain int ids with nothing here checking that they refer to anything; an id that was never
     * set also reads as 0, so an explicit 0 and an unset value look the same.
     */
    private int onSuccessNextJobId;
    private int onFailNextJobId;
    private String frequency;
    private String status;

    /**
     * The annotation reaches the JSON property startDate because the getter-derived name matches
     * this field name; renaming one without the other can leave the date written without
     * DateSerializer2.
     */
    @JsonSerialize(using = DateSerializer2.class)
    private Date startDate;
    
    @JsonSerialize(using = DateSerializer2.class)
    private Date endDate;
    private int approvalRequired;
    private int groupApprovalRequired;
    private String userName;
    private String privilegeTemplateId;
    private String reportStatus;
    
    /**
     * Typed as a Date, not a number, and written through DateSerializer2 like the other date
     * fields, so setPriority accepts only a Date.
     */
    @JsonSerialize(using = DateSerializer2.class)
    private Date priority;
    /**
     * getCreated_by yields the JSON property created_by, which matches this field; the same
     * matching is what keeps DateSerializer2 attached to created_on and last_updated_on below.
     */
    private String created_by;
    
    @JsonSerialize(using = DateSerializer2.class)
    private Date created_on;
    private String last_updated_by;
    
    @JsonSerialize(using = DateSerializer2.class)
    private Date last_updated_on;
    /**
     * Keys are Strings and values are plain Objects, so whatever runtime types the caller puts in
     * are what Jackson later walks when writing the map.
     */
    private Map<String, Object> parameterObject;
    private String fileId;
    private String output_path;
    private String output_name;
    private String output_format;
    /**
     * An int with no default besides 0, unlike the String output fields above it, which start as
     * null.
     */
    private int output_id;
    private String delivery_path;
    private String email_address;
    private int email_required;
    /**
     * Four retry counts, one for each of four stages (runReport, approval, groupApproval, email),
     * each paired by suffix with a try_frequency_ String below; nothing here keeps a count and its
     * frequency consistent.
     */
    private int no_of_try_runReport;
    private int no_of_try_approval;
    private int no_of_try_groupApproval;
    private int no_of_try_email;
    private String try_frequency_runReport;
    private String try_frequency_approval;
    private String try_frequency_groupApproval;
    private String try_frequency_email;
    private String servedBy;
    private String groupRunType;
    private String groupExecution;
    private String sched_pattern;
    /**
     * Each approval target is a pair of Strings, an id and an entity, with the same shape repeated
     * for group approval; the two halves are set independently.
     */
    private String approvalTo_id;
    private String approvalTo_entity;
    private String groupApprovalTo_id;
    private String groupApprovalTo_entity;
    private String approvedBy;
    private String groupApprovedBy;
    /**
     * Int ids defaulting to 0, one for approval and one for group approval, matching the split
     * used by the approvalTo and groupApprovalTo pairs.
     */
    private int approvalNotificationId;
    private int grpApprovalNotificationId;
    private String groupName;
    private String reportEndUser;
    private String email_toUsers;
    private String email_toRoles;
    private String requestFor;
    private String output_privileges;
    private String output_visibility;
    private String output_suffix;
    private int email_templateId;
    /**
     * Stays 0 until setRecurringId is called, since no constructor takes it.
     */
    private int recurringId;
    private int nextCreated;

    /**
     * The cc fields repeat the shape of the main mail fields: an address String, an int required
     * field, and String users and roles; the bcc block below repeats the same four again.
     */
    private String email_cc;
    private int email_required_cc;
    private String email_cc_tousers;
    private String email_cc_toroles;
    private String email_bcc;
    private int email_required_bcc;
    private String email_bcc_tousers;
    private String email_bcc_toroles;

    /**
     * Two independent ints; nothing here prevents both from being set at once.
     */
    private int exportReport;
    private int inlineReport;

    private int nbid;

    /**
     * Plain accessor for nbid, declared ahead of the other accessors but named by Jackson in the
     * same way as the rest.
     */
    public int getNbid() {
        return nbid;
    }

    public void setNbid(int nbid) {
        this.nbid = nbid;
    }

    public int getExportReport() {
        return exportReport;
    }

    public void setExportReport(int exportReport) {
        this.exportReport = exportReport;
    }

    public int getInlineReport() {
        return inlineReport;
    }

    public void setInlineReport(int inlineReport) {
        this.inlineReport = inlineReport;
    }

    public String getEmail_cc() {
        return email_cc;
    }

    public void setEmail_cc(String email_cc) {
        this.email_cc = email_cc;
    }

    public int getEmail_required_cc() {
        return email_required_cc;
    }

    public void setEmail_required_cc(int email_required_cc) {
        this.email_required_cc = email_required_cc;
    }

    public String getEmail_cc_tousers() {
        return email_cc_tousers;
    }

    public void setEmail_cc_tousers(String email_cc_tousers) {
        this.email_cc_tousers = email_cc_tousers;
    }

    public String getEmail_cc_toroles() {
        return email_cc_toroles;
    }

    public void setEmail_cc_toroles(String email_cc_toroles) {
        this.email_cc_toroles = email_cc_toroles;
    }

    public String getEmail_bcc() {
        return email_bcc;
    }

    public void setEmail_bcc(String email_bcc) {
        this.email_bcc = email_bcc;
    }

    public int getEmail_required_bcc() {
        return email_required_bcc;
    }

    public void setEmail_required_bcc(int email_required_bcc) {
        this.email_required_bcc = email_required_bcc;
    }

    public String getEmail_bcc_tousers() {
        return email_bcc_tousers;
    }

    public void setEmail_bcc_tousers(String email_bcc_tousers) {
        this.email_bcc_tousers = email_bcc_tousers;
    }

    public String getEmail_bcc_toroles() {
        return email_bcc_toroles;
    }

    public void setEmail_bcc_toroles(String email_bcc_toroles) {
        this.email_bcc_toroles = email_bcc_toroles;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getOnSuccessNextJobId() {
        return onSuccessNextJobId;
    }

    public void setOnSuccessNextJobId(int onSuccessNextJobId) {
        this.onSuccessNextJobId = onSuccessNextJobId;
    }

    public int getOnFailNextJobId() {
        return onFailNextJobId;
    }

    public void setOnFailNextJobId(int onFailNextJobId) {
        this.onFailNextJobId = onFailNextJobId;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getApprovalRequired() {
        return approvalRequired;
    }

    public void setApprovalRequired(int approvalRequired) {
        this.approvalRequired = approvalRequired;
    }

    public int getGroupApprovalRequired() {
        return groupApprovalRequired;
    }

    public void setGroupApprovalRequired(int groupApprovalRequired) {
        this.groupApprovalRequired = groupApprovalRequired;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPrivilegeTemplateId() {
        return privilegeTemplateId;
    }

    public void setPrivilegeTemplateId(String privilegeTemplateId) {
        this.privilegeTemplateId = privilegeTemplateId;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    /**
     * Returns the stored Date instance, not a copy, so mutating the result also changes this
     * request.
     */
    public Date getPriority() {
        return priority;
    }

    public void setPriority(Date priority) {
        this.priority = priority;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public Date getCreated_on() {
        return created_on;
    }

    public void setCreated_on(Date created_on) {
        this.created_on = created_on;
    }

    public String getLast_updated_by() {
        return last_updated_by;
    }

    public void setLast_updated_by(String last_updated_by) {
        this.last_updated_by = last_updated_by;
    }

    public Date getLast_updated_on() {
        return last_updated_on;
    }

    public void setLast_updated_on(Date last_updated_on) {
        this.last_updated_on = last_updated_on;
    }

    /**
     * Returns the same map that was last passed to setParameterObject, or null if none was, so
     * changes made through the result show up here too.
     */
    public Map<String, Object> getParameterObject() {
        return parameterObject;
    }

    /**
     * Stores the caller's map reference as-is; later edits the caller makes to that map are
     * visible through this object.
     */
    public void setParameterObject(Map<String, Object> parameterObject) {
        this.parameterObject = parameterObject;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getOutput_path() {
        return output_path;
    }

    public void setOutput_path(String output_path) {
        this.output_path = output_path;
    }

    public String getOutput_name() {
        return output_name;
    }

    public void setOutput_name(String output_name) {
        this.output_name = output_name;
    }

    public String getOutput_format() {
        return output_format;
    }

    public void setOutput_format(String output_format) {
        this.output_format = output_format;
    }

    public int getOutput_id() {
        return output_id;
    }

    public void setOutput_id(int output_id) {
        this.output_id = output_id;
    }

    public String getDelivery_path() {
        return delivery_path;
    }

    public void setDelivery_path(String delivery_path) {
        this.delivery_path = delivery_path;
    }

    public String getEmail_address() {
        return email_address;
    }

    public void setEmail_address(String email_address) {
        this.email_address = email_address;
    }

    /**
     * Read alongside email_address and the to-users and to-roles fields, but no logic here ties
     * the int to whether those are filled.
     */
    public int getEmail_required() {
        return email_required;
    }

    public void setEmail_required(int email_required) {
        this.email_required = email_required;
    }

    public int getNo_of_try_runReport() {
        return no_of_try_runReport;
    }

    public void setNo_of_try_runReport(int no_of_try_runReport) {
        this.no_of_try_runReport = no_of_try_runReport;
    }

    public int getNo_of_try_approval() {
        return no_of_try_approval;
    }

    public void setNo_of_try_approval(int no_of_try_approval) {
        this.no_of_try_approval = no_of_try_approval;
    }

    public int getNo_of_try_groupApproval() {
        return no_of_try_groupApproval;
    }

    public void setNo_of_try_groupApproval(int no_of_try_groupApproval) {
        this.no_of_try_groupApproval = no_of_try_groupApproval;
    }

    public int getNo_of_try_email() {
        return no_of_try_email;
    }

    public void setNo_of_try_email(int no_of_try_email) {
        this.no_of_try_email = no_of_try_email;
    }

    public String getTry_frequency_runReport() {
        return try_frequency_runReport;
    }

    public void setTry_frequency_runReport(String try_frequency_runReport) {
        this.try_frequency_runReport = try_frequency_runReport;
    }

    public String getTry_frequency_approval() {
        return try_frequency_approval;
    }

    public void setTry_frequency_approval(String try_frequency_approval) {
        this.try_frequency_approval = try_frequency_approval;
    }

    public String getTry_frequency_groupApproval() {
        return try_frequency_groupApproval;
    }

    public void setTry_frequency_groupApproval(String try_frequency_groupApproval) {
        this.try_frequency_groupApproval = try_frequency_groupApproval;
    }

    public String getTry_frequency_email() {
        return try_frequency_email;
    }

    public void setTry_frequency_email(String try_frequency_email) {
        this.try_frequency_email = try_frequency_email;
    }

    public String getServedBy() {
        return servedBy;
    }

    public void setServedBy(String servedBy) {
        this.servedBy = servedBy;
    }

    public String getGroupRunType() {
        return groupRunType;
    }

    public void setGroupRunType(String groupRunType) {
        this.groupRunType = groupRunType;
    }

    public String getGroupExecution() {
        return groupExecution;
    }

    public void setGroupExecution(String groupExecution) {
        this.groupExecution = groupExecution;
    }

    /**
     * Returns the stored String as-is; nothing here parses or checks the pattern.
     */
    public String getSched_pattern() {
        return sched_pattern;
    }

    public void setSched_pattern(String sched_pattern) {
        this.sched_pattern = sched_pattern;
    }

    public String getApprovalTo_id() {
        return approvalTo_id;
    }

    public void setApprovalTo_id(String approvalTo_id) {
        this.approvalTo_id = approvalTo_id;
    }

    public String getApprovalTo_entity() {
        return approvalTo_entity;
    }

    public void setApprovalTo_entity(String approvalTo_entity) {
        this.approvalTo_entity = approvalTo_entity;
    }

    public String getGroupApprovalTo_id() {
        return groupApprovalTo_id;
    }

    public void setGroupApprovalTo_id(String groupApprovalTo_id) {
        this.groupApprovalTo_id = groupApprovalTo_id;
    }

    public String getGroupApprovalTo_entity() {
        return groupApprovalTo_entity;
    }

    public void setGroupApprovalTo_entity(String groupApprovalTo_entity) {
        this.groupApprovalTo_entity = groupApprovalTo_entity;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public String getGroupApprovedBy() {
        return groupApprovedBy;
    }

    public void setGroupApprovedBy(String groupApprovedBy) {
        this.groupApprovedBy = groupApprovedBy;
    }

    public int getApprovalNotificationId() {
        return approvalNotificationId;
    }

    public void setApprovalNotificationId(int approvalNotificationId) {
        this.approvalNotificationId = approvalNotificationId;
    }

    public int getGrpApprovalNotificationId() {
        return grpApprovalNotificationId;
    }

    public void setGrpApprovalNotificationId(int grpApprovalNotificationId) {
        this.grpApprovalNotificationId = grpApprovalNotificationId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getReportEndUser() {
        return reportEndUser;
    }

    public void setReportEndUser(String reportEndUser) {
        this.reportEndUser = reportEndUser;
    }

    public String getEmail_toUsers() {
        return email_toUsers;
    }

    public void setEmail_toUsers(String email_toUsers) {
        this.email_toUsers = email_toUsers;
    }

    public String getEmail_toRoles() {
        return email_toRoles;
    }

    public void setEmail_toRoles(String email_toRoles) {
        this.email_toRoles = email_toRoles;
    }

    public String getRequestFor() {
        return requestFor;
    }

    public void setRequestFor(String requestFor) {
        this.requestFor = requestFor;
    }

    public String getOutput_privileges() {
        return output_privileges;
    }

    public void setOutput_privileges(String output_privileges) {
        this.output_privileges = output_privileges;
    }

    public String getOutput_visibility() {
        return output_visibility;
    }

    public void setOutput_visibility(String output_visibility) {
        this.output_visibility = output_visibility;
    }

    public String getOutput_suffix() {
        return output_suffix;
    }

    public void setOutput_suffix(String output_suffix) {
        this.output_suffix = output_suffix;
    }

    public int getEmail_templateId() {
        return email_templateId;
    }

    public void setEmail_templateId(int email_templateId) {
        this.email_templateId = email_templateId;
    }

    /**
     * Reads 0 until setRecurringId has run.
     */
    public int getRecurringId() {
        return recurringId;
    }

    public void setRecurringId(int recurringId) {
        this.recurringId = recurringId;
    }

    /**
     * An int with no accessor logic; it stays 0 on a new object until setNextCreated runs.
     */
    public int getNextCreated() {
        return nextCreated;
    }

    public void setNextCreated(int nextCreated) {
        this.nextCreated = nextCreated;
    }
     
}
