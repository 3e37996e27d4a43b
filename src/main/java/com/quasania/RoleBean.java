/*
 * Describes one role: an id, name, description and email, a department, and sixteen String option
 * fields covering areas such as dashboards, reports, datasets, scheduling and administration. The
 * option values are stored exactly as given, with no checking of what they contain. Three
 * constructors fill different subsets of fields and setters fill the rest. Instances are
 * Java-serializable, so all these fields travel together when an object is written to a stream.
 */
package com.quasania;

import java.io.Serializable;

/**
 * Standard Java serialization writes every non-static, non-transient field. serialVersionUID is
 * fixed at 1L, so older streams still load after fields are added, with the new fields read as
 * null or 0, as long as existing field types stay compatible.
 */
public class RoleBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private String description;
    private String email;

    /**
     * Sixteen String options are declared here; which String values they hold is left entirely to
     * callers.
     */
    private String dashboardOption;
    private String alertsOption;
    private String reportOption;
    private String mergeReportOption;
    private String adhocOption;
    private String resourceOption;
    private String quickRunOption;
    private String mappingOption;
    private String messageOption;
    private String datasetOption;
    private String parameterOption;
    private String annotationOption;
    private String notificationOption;
    private String requestOption;
    private String adminOption;
    private String scheduleOption;

    private String department;

    /**
     * Leaves every field null or 0, for code that fills the bean through setters.
     */
    public RoleBean() {
    }

    /**
     * Sets only name, description and email; id, department and all sixteen options stay null or
     * 0.
     */
    public RoleBean(String name, String description, String email) {
        this.name = name;
        this.description = description;
        this.email = email;
    }

    /**
     * Parameters come in a different order from the field declarations: dashboard, dataset,
     * parameter, admin, alerts, message, resource, report, annotation. All are Strings, so a swap
     * compiles and stores the value under the wrong option. It sets nine options and leaves
     * mergeReport, adhoc, quickRun, mapping, notification, request and schedule, plus id and
     * department, at null or 0.
     */
    public RoleBean(String name, String description, String email, String dashboardOption, String datasetOption,
            String parameterOption, String adminOption,
            String alertsOption, String messageOption, String resourceOption, String reportOption,
            String annotationOption) {
        this.name = name;
        this.description = description;
        this.email = email;
        this.dashboardOption = dashboardOption;
        this.datasetOption = datasetOption;
        this.parameterOption = parameterOption;
        this.adminOption = adminOption;
        this.alertsOption = alertsOption;
        this.messageOption = messageOption;
        this.resourceOption = resourceOption;
        this.reportOption = reportOption;
        this.annotationOption = annotationOption;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDashboardOption() {
        return dashboardOption;
    }

    public void setDashboardOption(String dashboardOption) {
        this.dashboardOption = dashboardOption;
    }

    public String getDatasetOption() {
        return datasetOption;
    }

    public void setDatasetOption(String datasetOption) {
        this.datasetOption = datasetOption;
    }

    public String getParameterOption() {
        return parameterOption;
    }

    public void setParameterOption(String parameterOption) {
        this.parameterOption = parameterOption;
    }

    public String getAdminOption() {
        return adminOption;
    }

    public void setAdminOption(String adminOption) {
        this.adminOption = adminOption;
    }

    public String getAlertsOption() {
        return alertsOption;
    }

    public void setAlertsOption(String alertsOption) {
        this.alertsOption = alertsOption;
    }

    public String getMessageOption() {
        return messageOption;
    }

    public void setMessageOption(String messageOption) {
        this.messageOption = messageOption;
    }

    public String getResourceOption() {
        return resourceOption;
    }

    public void setResourceOption(String resourceOption) {
        this.resourceOption = resourceOption;
    }

    public String getReportOption() {
        return reportOption;
    }

    public void setReportOption(String reportOption) {
        this.reportOption = reportOption;
    }

    public String getAnnotationOption() {
        return annotationOption;
    }

    public void setAnnotationOption(String annotationOption) {
        this.annotationOption = annotationOption;
    }

    /**
     * From here down, each getter reads an option that neither non-default constructor sets, so it
     * returns null unless its setter has run.
     */
    public String getMergeReportOption() {
        return mergeReportOption;
    }

    public void setMergeReportOption(String mergeReportOption) {
        this.mergeReportOption = mergeReportOption;
    }

    public String getAdhocOption() {
        return adhocOption;
    }

    public void setAdhocOption(String adhocOption) {
        this.adhocOption = adhocOption;
    }

    public String getQuickRunOption() {
        return quickRunOption;
    }

    public void setQuickRunOption(String quickRunOption) {
        this.quickRunOption = quickRunOption;
    }

    public String getMappingOption() {
        return mappingOption;
    }

    public void setMappingOption(String mappingOption) {
        this.mappingOption = mappingOption;
    }

    public String getNotificationOption() {
        return notificationOption;
    }

    public void setNotificationOption(String notificationOption) {
        this.notificationOption = notificationOption;
    }

    public String getRequestOption() {
        return requestOption;
    }

    public void setRequestOption(String requestOption) {
        this.requestOption = requestOption;
    }

    public String getScheduleOption() {
        return scheduleOption;
    }

    public void setScheduleOption(String scheduleOption) {
        this.scheduleOption = scheduleOption;
    }

    /**
     * Set only through setDepartment, since no constructor takes a department.
     */
    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

}
