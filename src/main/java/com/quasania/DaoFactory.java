/*
 * Builds database-specific data access objects on demand. Each static method matches the dialect
 * string against "mysql", "oracle" or "postgresql" to pick one of three implementation classes. It
 * then fetches the bean named "dataSource" from the Spring context through SpringContextHolder and
 * hands that pool, the schema prefix and the department to the new object's setup call before
 * returning it. Nothing is cached, so every call yields a fresh, newly set-up object.
 * SpringContextHolder must already hold the application context, or the bean lookup fails. The
 * setup call is named init, initialize or configure depending on the returned type.
 */
package com.quasania;

import javax.sql.DataSource;

public class DaoFactory {

	/**
	 * Returns a ready user object; for example, dialect "oracle" yields an OracleUserDao set up
	 * with the shared "dataSource" bean, dbPrefix and department.
	 */
	public static UserLicenseDaoImpl getUserDao(String dialect, String dbPrefix, String department) {
		UserLicenseDaoImpl userDaoImpl = null;
		// The match is case-sensitive, so "MySQL" fits no case. An unmatched dialect falls to
		// default and leaves the reference null, so the init call below throws
		// NullPointerException. A null dialect makes the switch itself throw NullPointerException.
		switch (dialect) {
		case "mysql":
			userDaoImpl = new MySqlUserDao();
			break;
		case "oracle":
			userDaoImpl = new OracleUserDao();
			break;
		case "postgresql":
			userDaoImpl = new PostgresUserDao();
			break;
		
		default:
			break;
		}
		// The lookup runs on every call, after the object is built. The cast requires the
		// "dataSource" bean to be a javax.sql.DataSource; otherwise ClassCastException is thrown.
		DataSource datasource = (DataSource) SpringContextHolder
				.getBean("dataSource");
		// Setup must happen before returning, because the object only knows its pool, schema
		// prefix and department after this call.
		userDaoImpl.init(datasource, dbPrefix, department);
		return userDaoImpl;

	}
	
	/**
	 * Uses the same selection as the user lookup, but role objects are set up through initialize
	 * rather than init; RoleService obtains a new one for almost every operation.
	 */
	public static RoleDaoImpl getRoleDao(String dialect, String dbPrefix, String department) {
		RoleDaoImpl roleDaoImpl = null;
		switch (dialect) {
		case "mysql":
			roleDaoImpl = new MySqlRoleDao();
			break;
		case "oracle":
			roleDaoImpl = new OracleRoleDao();
			break;
		case "postgresql":
			roleDaoImpl = new PostgresRoleDao();
			break;
		default:
			break;
		}
		DataSource datasource = (DataSource) SpringContextHolder
				.getBean("dataSource");
		roleDaoImpl.initialize(datasource, dbPrefix, department);
		return roleDaoImpl;
	}
	
	/**
	 * Session objects are also set up through initialize; SessionService fetches one on each
	 * logout to delete the user's session.
	 */
	public static SessionDaoImpl getSessionDao(String dialect, String dbPrefix, String department) {
		SessionDaoImpl sessionDaoImpl = null;
		switch (dialect) {
		case "mysql":
			sessionDaoImpl = new MySqlSessionDao();
			break;
		case "oracle":
			sessionDaoImpl = new OracleSessionDao();
			break;
		case "postgresql":
			sessionDaoImpl = new PostgresSessionDao();
			break;
		default:
			break;
		}
		DataSource datasource = (DataSource) SpringContextHolder
				.getBean("dataSource");
		sessionDaoImpl.initialize(datasource, dbPrefix, department);
		return sessionDaoImpl;
	}
	
	/**
	 * Parameter objects use init, with the three dialects mapping to MySqlParameterDao,
	 * OracleParameterDao and PostgresParameterDao.
	 */
	public static ParameterDaoImpl getParameterDao(String dialect, String dbPrefix, String department) {
		ParameterDaoImpl parameterImpl = null;
		switch (dialect) {
		case "mysql":
			parameterImpl = new MySqlParameterDao();
			break;
		case "oracle":
			parameterImpl = new OracleParameterDao();
			break;
		case "postgresql":
			parameterImpl = new PostgresParameterDao();
			break;
		default:
			break;
		}
		DataSource datasource = (DataSource) SpringContextHolder
				.getBean("dataSource");
		parameterImpl.init(datasource, dbPrefix, department);
		return parameterImpl;
	}
	
	/**
	 * Annotation objects follow the same pattern and are set up through init.
	 */
	public static AnnotationDaoImpl getAnnotationDao(String dialect, String dbPrefix, String department) {
		AnnotationDaoImpl annotationDaoImpl = null;
		switch (dialect) {
		case "mysql":
			annotationDaoImpl = new MySqlAnnotationDao();
			break;
		case "oracle":
			annotationDaoImpl = new OracleAnnotationDao();
			break;
		case "postgresql":
			annotationDaoImpl = new PostgresAnnotationDao();
			break;
		default:
			break;
		}
		DataSource datasource = (DataSource) SpringContextHolder
				.getBean("dataSource");
		annotationDaoImpl.init(datasource, dbPrefix, department);
		return annotationDaoImpl;
	}
	
/**
 * Quick-run objects follow the same pattern and are set up through init.
 */
public static QuickRunDaoImpl getQuickRunDao(String dialect, String dbPrefix, String department) {
		QuickRunDaoImpl quickRunDaoImpl = null;
		switch (dialect) {
		case "mysql":
			quickRunDaoImpl = new MySqlQuickRunDao();
			break;
		case "oracle":
			quickRunDaoImpl = new OracleQuickRunDao();
			break;
		case "postgresql":
			quickRunDaoImpl = new PostgresQuickRunDao();
			break;
		default:
			break;
		}
		DataSource datasource = (DataSource) SpringContextHolder
				.getBean("dataSource");
		quickRunDaoImpl.init(datasource, dbPrefix, department);
		return quickRunDaoImpl;
	}
	
/**
 * The mysql case builds a FileInfoBuilder and the oracle case a DaoLogSource, both held as
 * FileFolderDaoImpl; postgresql builds PostgresFileFolderDao. RoleService relies on the returned
 * object for its ADMIN privilege checks.
 */
public static FileFolderDaoImpl getFileFolderDao(String dialect, String dbPrefix, String department) {
		FileFolderDaoImpl fileFolderDao = null;
		switch (dialect) {
		case "mysql":
			fileFolderDao = new FileInfoBuilder();
			break;
		case "oracle":
			fileFolderDao = new DaoLogSource();
			break;
		case "postgresql":
			fileFolderDao = new PostgresFileFolderDao();
			break;
		default:
			break;
		}
		DataSource datasource = (DataSource) SpringContextHolder
				.getBean("dataSource");
		fileFolderDao.initialize(datasource, dbPrefix, department);
		return fileFolderDao;
	}
	
/**
 * Notification objects are set up through configure, the only method in this class using that
 * name.
 */
public static NotificationDaoImpl getNotificationDao(String dialect, String dbPrefix, String department) {
	NotificationDaoImpl notificationServiceImpl = null;
	switch (dialect) {
	case "mysql":
		notificationServiceImpl = new MySqlNotificationDao();
		break;
	case "oracle":
		notificationServiceImpl = new OracleNotificationDao();
		break;
	case "postgresql":
		notificationServiceImpl = new PostgresNotificationDao();
		break;
	default:
		break;
	}
	DataSource datasource = (DataSource) SpringContextHolder
			.getBean("dataSource");
	notificationServiceImpl.configure(datasource, dbPrefix, department);
	return notificationServiceImpl;
}

/**
 * The declared return type is AiRequestDao itself, and these objects are set up through
 * initialize.
 */
public static AiRequestDao getRequestDao(String dialect, String dbPrefix, String department){
	AiRequestDao requestDaoImpl = null;
	switch(dialect){
	case "mysql":
		requestDaoImpl = new MySqlRequestDao();
		break;
	case "oracle":
		requestDaoImpl = new OracleRequestDao();
		break;
	case "postgresql":
		requestDaoImpl = new PostgresRequestDao();
		break;
	default:
		break;
	}
	DataSource datasource = (DataSource) SpringContextHolder
			.getBean("dataSource");
	requestDaoImpl.initialize(datasource, dbPrefix, department);
	return requestDaoImpl;
}

/**
 * Audit objects follow the same pattern and are set up through init.
 */
public static AuditDaoImpl getAuditDao(String dialect, String dbPrefix, String department){
	AuditDaoImpl auditImpl = null;
	switch (dialect) {
	case "mysql":
		auditImpl = new MySqlAuditDao();
		break;
	case "oracle":
		auditImpl = new OracleAuditDao();
		break;
	case "postgresql":
		auditImpl = new PostgresAuditDao();
		break;
	default:
		break;
	}
	DataSource datasource = (DataSource) SpringContextHolder
			.getBean("dataSource");
	auditImpl.init(datasource, dbPrefix, department);
	return auditImpl;
}

/**
 * This switch has no default branch, but the outcome matches the others: an unmatched dialect
 * leaves the reference null before init is called.
 */
public static QuickLinkDaoImpl getQuickLinkDao(String dialect, String dbPrefix, String department){
	QuickLinkDaoImpl quickLinkDaoImpl=null;
	switch(dialect){
	case "mysql":
		quickLinkDaoImpl=new MySqlQuickLinkDao();
		break;
	case "oracle":
		quickLinkDaoImpl=new OracleQuickLinkDao();
		break;
	case "postgresql":
		quickLinkDaoImpl=new PostgresQuickLinkDao();
		break;
	}
	DataSource dataSource = (DataSource) SpringContextHolder.getBean("dataSource");
	quickLinkDaoImpl.init(dataSource, dbPrefix, department);
	return quickLinkDaoImpl;
}

/**
 * Like the quick-link method, this has no default branch, so an unmatched dialect leaves the
 * reference null.
 */
public static DynamicMessageDaoImpl getDynamicMessageDao(String dialect, String dbPrefix, String department){
	DynamicMessageDaoImpl dynamicMessageDaoImpl=null;
	switch(dialect){
	case "mysql":
		dynamicMessageDaoImpl=new MySqlDynamicMessageDao();
		break;
	case "oracle":
		dynamicMessageDaoImpl=new OracleDynamicMessageDao();
		break;
	case "postgresql":
		dynamicMessageDaoImpl=new PostgresDynamicMessageDao();
		break;
	}
	DataSource dataSource = (DataSource) SpringContextHolder.getBean("dataSource");
	dynamicMessageDaoImpl.init(dataSource, dbPrefix, department);
	return dynamicMessageDaoImpl;
}

/**
 * Returns a DatasourceDao2 implementation, which is a separate object from the "dataSource" pool
 * bean it is given.
 */
public static DatasourceDao2 getDatasource(String dialect, String dbPrefix, String department){
	DatasourceDao2 datasourceImpl=null;
	switch (dialect) {
	case "mysql":
		datasourceImpl=new MySqlDatasourceDao();
		break;
	case "oracle":
		datasourceImpl=new OracleDatasourceDao();
		break;
	case "postgresql":
		datasourceImpl=new PostgresDatasourceDao();
		break;
	default:
		break;
	}
	
	DataSource datasource = (DataSource) SpringContextHolder.getBean("dataSource");
	datasourceImpl.init(datasource, dbPrefix, department);
	return datasourceImpl;
}

/**
 * Department objects follow the same pattern and are set up through init.
 */
public static DepartmentDaoImpl getDepartmentDao(String dialect, String dbPrefix, String department){
	DepartmentDaoImpl departmentDaoImpl=null;
	switch (dialect) {
	case "mysql":
		departmentDaoImpl=new MySqlDepartmentDao();
		break;
	case "oracle":
		departmentDaoImpl=new OracleDepartmentDao();
		break;
	case "postgresql":
		departmentDaoImpl=new PostgresDepartmentDao();
		break;
	default:
		break;
	}
	
	DataSource datasource = (DataSource) SpringContextHolder.getBean("dataSource");
	departmentDaoImpl.init(datasource, dbPrefix, department);
	return departmentDaoImpl;
}

/**
 * The declared return type is AlertSuccessDao, and the three dialects build MySqlAlertDao,
 * OracleAlertDao or PostgresAlertDao.
 */
public static AlertSuccessDao getAlertDao(String dialect, String dbPrefix, String department){
	AlertSuccessDao alertDaoImpl=null;
	switch (dialect) {
	case "mysql":
		alertDaoImpl=new MySqlAlertDao();
		break;
	case "oracle":
		alertDaoImpl=new OracleAlertDao();
		break;
	case "postgresql":
		alertDaoImpl=new PostgresAlertDao();
		break;
	default:
		break;
	}
	
	DataSource datasource = (DataSource) SpringContextHolder.getBean("dataSource");
	alertDaoImpl.init(datasource, dbPrefix, department);
	return alertDaoImpl;
}

/**
 * Embed objects follow the same pattern and are set up through init.
 */
public static EmbedDaoImpl getEmbedDao(String dialect, String dbPrefix, String department){
	EmbedDaoImpl embedDaoImpl=null;
	switch (dialect) {
	case "mysql":
		embedDaoImpl=new MySqlEmbedDao();
		break;
	case "oracle":
		embedDaoImpl=new OracleEmbedDao();
		break;
	case "postgresql":
		embedDaoImpl=new PostgresEmbedDao();
		break;
	default:
		break;
	}
	
	DataSource datasource = (DataSource) SpringContextHolder.getBean("dataSource");
	embedDaoImpl.init(datasource, dbPrefix, department);
	return embedDaoImpl;
}

/**
 * Email-user objects follow the same pattern and are set up through init.
 */
public static EmailUsersDaoImpl getEmailUsersDao(String dialect, String dbPrefix, String department){
	EmailUsersDaoImpl emailUserDaoImpl=null;
	switch (dialect) {
	case "mysql":
		emailUserDaoImpl=new MySqlEmailUsersDao();
		break;
	case "oracle":
		emailUserDaoImpl=new OracleEmailUsersDao();
		break;
	case "postgresql":
		emailUserDaoImpl=new PostgresEmailUsersDao();
		break;
	default:
		break;
	}
	DataSource datasource = (DataSource) SpringContextHolder.getBean("dataSource");
	emailUserDaoImpl.init(datasource, dbPrefix, department);
	return emailUserDaoImpl;
}

/**
 * The declared return type is WidgetPrivilegeDao2, with dialect-specific widget privilege classes
 * behind it.
 */
public static WidgetPrivilegeDao2 getWidgetPrivilegeDao(String dialect, String dbPrefix, String department){
	WidgetPrivilegeDao2 widgetPrivilegeDao=null;
	switch(dialect){
	case "mysql":
		widgetPrivilegeDao=new MySqlWidgetPrivilegeDao();
		break;
	case "oracle":
		widgetPrivilegeDao=new OracleWidgetPrivilegeDao();
		break;
	case "postgresql":
		widgetPrivilegeDao=new PostgresWidgetPrivilegeDao();
		break;
	default:
		break;
	}
	
	DataSource datasource = (DataSource) SpringContextHolder.getBean("dataSource");
	widgetPrivilegeDao.init(datasource, dbPrefix, department);
	return widgetPrivilegeDao;
}

/**
 * All three dialects create the same TimeSchedulerDaoImpl class. The dialect therefore only
 * decides whether an object is built at all; any other value leaves it null.
 */
public static TimeSchedulerDaoImpl getSchedulerDao(String dialect, String dbPrefix, String department){
	TimeSchedulerDaoImpl schedulerDaoImpl=null;
	switch(dialect){
	case "mysql":
		schedulerDaoImpl=new TimeSchedulerDaoImpl();
		break;
	case "oracle":
		schedulerDaoImpl=new TimeSchedulerDaoImpl();
		break;
	case "postgresql":
		schedulerDaoImpl=new TimeSchedulerDaoImpl();
		break;
	default:
		break;
	}
	
	DataSource datasource = (DataSource) SpringContextHolder.getBean("dataSource");
	schedulerDaoImpl.init(datasource, dbPrefix, department);
	return schedulerDaoImpl;
}

}
