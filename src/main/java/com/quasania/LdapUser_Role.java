/*
 * Serializable holder for a role's identifier, display name, default dashboard and a set of
 * per-feature option strings, read and written only through its getters and setters. The class
 * neither parses nor checks these values. The argument constructor sets twelve of the twenty
 * fields. The id and the merge-report, fly-report, quick-run, mapping, notification, request and
 * schedule options keep their defaults until their setters are called.
 */
package com.quasania;

import java.io.Serializable;

public class LdapUser_Role implements Serializable {
    /**
     * Fixing the version explicitly keeps it from being computed from the class shape, which
     * changes whenever a member is added or removed.
     */
    private static final long serialVersionUID = 1L; 
    
	/**
	 * Not set by either constructor; stays 0 until setId is called.
	 */
	private int id;
    private String user_role;    
    private String user_roleName;
    private String defaultDashboard;        
    /**
     * All option fields are plain strings copied as given, including null.
     */
    private String dashboardOption;
    private String alertsOption;
    private String reportOption;
    private String mergeReportOption;
    private String flyReportOption;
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
    
    /**
     * Leaves every field at its default (0 or null), to be filled through the setters.
     */
    public LdapUser_Role() {
    	
    }
    
    /**
     * The argument order differs from the field order (dataset, parameter and admin come before
     * alerts, message, resource, report and annotation). Callers must follow this parameter list,
     * since swapping two String arguments compiles without error.
     */
    public LdapUser_Role(String user_role, String user_roleName, String defaultDashboard, String dashboardOption, String datasetOption, String parameterOption, String adminOption, String alertsOption,
			String messageOption, String resourceOption, String reportOption, String annotationOption) {
		
		this.user_role = user_role;
		this.user_roleName = user_roleName;
		this.defaultDashboard = defaultDashboard;		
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



	public String getUser_role() {
		return user_role;
	}



	public void setUser_role(String user_role) {
		this.user_role = user_role;
	}



	public String getUser_roleName() {
		return user_roleName;
	}



	public void setUser_roleName(String user_roleName) {
		this.user_roleName = user_roleName;
	}



	public String getDefaultDashboard() {
		return defaultDashboard;
	}



	public void setDefaultDashboard(String defaultDashboard) {
		this.defaultDashboard = defaultDashboard;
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
	 * This and the six option pairs after it have no constructor argument, so a role built with
	 * the twelve-argument constructor returns null for them until the setters are called.
	 */
	public String getMergeReportOption() {
		return mergeReportOption;
	}

	public void setMergeReportOption(String mergeReportOption) {
		this.mergeReportOption = mergeReportOption;
	}

	public String getFlyReportOption() {
		return flyReportOption;
	}

	public void setFlyReportOption(String flyReportOption) {
		this.flyReportOption = flyReportOption;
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
	
	//End of Class
}
