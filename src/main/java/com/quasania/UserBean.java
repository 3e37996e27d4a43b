/*
 * Carries one user's row as a mutable bean whose property names double as map keys. addUser turns
 * it into a map with Jackson, lets the configured defaults fill the gaps and converts it back, and
 * updateUser turns it into a map for the access update, so renaming a getter or setter changes the
 * key that reaches the DAO.
 */
package com.quasania;

/**
 * A user, a row of ai_user, and the body of /user/add and /user/update. updateUser2 binds the bean
 * through a Jackson map, so property names must equal its named parameters.
 */
public class UserBean {

	/**
	 * addUser refuses a name that userExists reports as taken, and enableBackupUser rejects a
	 * backup equal to this name.
	 */
	private String userName;
	private String firstName;
	private String lastName;
	private String email;
	/**
	 * getUser and getAllUsers set this to null before returning a bean. changeUserPassword sets it
	 * and then forces the write with the flag true.
	 */
	private String password;
	private String status;
	private String userType;
	/**
	 * enableBackupUser sets this only after checking that the backup user exists and differs from
	 * this user, then saves with the password flag false.
	 */
	private String backupUserId;
	private String managerUserId;
	/**
	 * When security is enabled, updateUser converts the whole bean to a map, adds deptcode set to
	 * vdc and passes it to updateUserAccess instead of updateUser2.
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
	/**
	 * The underscore belongs to the property name: getLanding_page gives Jackson the key
	 * landing_page, the same key savePersonalSettings uses, so renaming it would change that key.
	 */
	private String landing_page;
	/**
	 * Id of the default dashboard file, kept as text.
	 */
	private String default_dashboard;
	// the other columns of ai_user that adding a user and its personal settings fill
	private String department;
	/**
	 * savePersonalSettings copies locale, timezone and notification, with default_dashboard and
	 * landing_page, into a map, lays the requested changes over it and writes all five, so
	 * changing one setting keeps the others.
	 */
	private String locale;
	private String timezone;
	/**
	 * An Integer rather than an int, so a user with no setting reads null; savePersonalSettings
	 * passes that null on unchanged.
	 */
	private Integer notification;
	private String homeFolder;

	/**
	 * addUser's convertValue needs this to rebuild the bean from the defaulted map; the mapper
	 * drops keys that match no property instead of failing on them.
	 */
	public UserBean() {
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getBackupUserId() {
		return backupUserId;
	}

	public void setBackupUserId(String backupUserId) {
		this.backupUserId = backupUserId;
	}

	public String getManagerUserId() {
		return managerUserId;
	}

	public void setManagerUserId(String managerUserId) {
		this.managerUserId = managerUserId;
	}

	public String getDashboardOption() {
		return dashboardOption;
	}

	public void setDashboardOption(String dashboardOption) {
		this.dashboardOption = dashboardOption;
	}

	public String getAlertsOption() {
		return alertsOption;
	}

	public void setAlertsOption(String alertsOption) {
		this.alertsOption = alertsOption;
	}

	public String getReportOption() {
		return reportOption;
	}

	public void setReportOption(String reportOption) {
		this.reportOption = reportOption;
	}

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

	public String getResourceOption() {
		return resourceOption;
	}

	public void setResourceOption(String resourceOption) {
		this.resourceOption = resourceOption;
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

	public String getMessageOption() {
		return messageOption;
	}

	public void setMessageOption(String messageOption) {
		this.messageOption = messageOption;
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

	public String getAnnotationOption() {
		return annotationOption;
	}

	public void setAnnotationOption(String annotationOption) {
		this.annotationOption = annotationOption;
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

	public String getAdminOption() {
		return adminOption;
	}

	public void setAdminOption(String adminOption) {
		this.adminOption = adminOption;
	}

	public String getScheduleOption() {
		return scheduleOption;
	}

	public void setScheduleOption(String scheduleOption) {
		this.scheduleOption = scheduleOption;
	}

	public String getLanding_page() {
		return landing_page;
	}

	public void setLanding_page(String landing_page) {
		this.landing_page = landing_page;
	}

	public String getDefault_dashboard() {
		return default_dashboard;
	}

	public void setDefault_dashboard(String default_dashboard) {
		this.default_dashboard = default_dashboard;
	}

	public String getDepartment() {
		return department;
	}

	/**
	 * addUser calls this with vdc before the defaults are applied, so any department in the
	 * request body is replaced.
	 */
	public void setDepartment(String department) {
		this.department = department;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public Integer getNotification() {
		return notification;
	}

	public void setNotification(Integer notification) {
		this.notification = notification;
	}

	public String getHomeFolder() {
		return homeFolder;
	}

	public void setHomeFolder(String homeFolder) {
		this.homeFolder = homeFolder;
	}
}
