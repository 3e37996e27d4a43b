/*
 * Holds one data source's connection settings as a mutable bean with no validation: identity,
 * protocol, database type, driver class, URL and login, five g_-prefixed settings, an OLAP driver
 * and connection string, a wait time and a department. Callers either use the empty constructor
 * and then setters, or pass all eighteen values by position to the full constructor. Every getter
 * returns whatever was last stored, null or zero included.
 */
package com.quasania;

/**
 * There are no equals or hashCode overrides, so two beans with the same id are still distinct
 * objects to sets and maps.
 */
public class DatasourceBean {

	private int id;
	private String protocol;
	private String type_database;
	private String name;
	/**
	 * Stored as an int, not a boolean, so any number a caller sets is kept as it is.
	 */
	private int jndi;
	private String driver_class_name;
	private String url;
	private String username;
	/**
	 * Kept and returned as the plain string it was given; nothing in this class encodes or hides
	 * it.
	 */
	private String password;
	private String g_credential;
	private String g_key_type;
	private String g_project_id;
	private String g_filename;
	private String g_service_account_id;
	private String olapDriver;
	private String olapConnStr;
	/**
	 * A long whose unit this class does not fix; it stays 0 when the empty constructor is used and
	 * no setter runs.
	 */
	private long waitTime;
	private String department;
	
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public long getWaitTime() {
		return waitTime;
	}
	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}
	public String getOlapDriver() {
		return olapDriver;
	}
	public void setOlapDriver(String olapDriver) {
		this.olapDriver = olapDriver;
	}
	public String getOlapConnStr() {
		return olapConnStr;
	}
	public void setOlapConnStr(String olapConnStr) {
		this.olapConnStr = olapConnStr;
	}
	public String getG_credential() {
		return g_credential;
	}
	public void setG_credential(String g_credential) {
		this.g_credential = g_credential;
	}
	public String getG_key_type() {
		return g_key_type;
	}
	public void setG_key_type(String g_key_type) {
		this.g_key_type = g_key_type;
	}
	public String getG_project_id() {
		return g_project_id;
	}
	public void setG_project_id(String g_project_id) {
		this.g_project_id = g_project_id;
	}
	public String getG_filename() {
		return g_filename;
	}
	public void setG_filename(String g_filename) {
		this.g_filename = g_filename;
	}
	public String getG_service_account_id() {
		return g_service_account_id;
	}
	public void setG_service_account_id(String g_service_account_id) {
		this.g_service_account_id = g_service_account_id;
	}
	/**
	 * Leaves every String field null and every number 0 until the matching setters run.
	 */
	public DatasourceBean() {
	}
	/**
	 * Takes all eighteen fields in declaration order. Most neighbouring parameters are Strings, so
	 * swapping two of them, for example url and username, still compiles and silently stores each
	 * value in the wrong field.
	 */
	public DatasourceBean(int id, String protocol, String type_database,
			String name, int jndi, String driver_class_name, String url,
			String username, String password, String g_credential,
			String g_key_type, String g_project_id, String g_filename,
			String g_service_account_id,String olapDriver,String olapConnStr,long waitTime,String department) {
		super();
		this.id = id;
		this.protocol = protocol;
		this.type_database = type_database;
		this.name = name;
		this.jndi = jndi;
		this.driver_class_name = driver_class_name;
		this.url = url;
		this.username = username;
		this.password = password;
		this.g_credential = g_credential;
		this.g_key_type = g_key_type;
		this.g_project_id = g_project_id;
		this.g_filename = g_filename;
		this.g_service_account_id = g_service_account_id;
		this.olapDriver=olapDriver;
		this.olapConnStr=olapConnStr;
		this.waitTime=waitTime;
		this.department=department;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getType_database() {
		return type_database;
	}
	public void setType_database(String type_database) {
		this.type_database = type_database;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getJndi() {
		return jndi;
	}
	public void setJndi(int jndi) {
		this.jndi = jndi;
	}
	public String getDriver_class_name() {
		return driver_class_name;
	}
	public void setDriver_class_name(String driver_class_name) {
		this.driver_class_name = driver_class_name;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	
	
}
