/*
 * Runs the application's startup sequence and keeps its results in the static fields of AppConfig.
 * create reads settings.properties and fills AppConfig with defaults. It then applies the
 * properties: paths, database, and the repository's Config/config.json through loadConfigJson.
 * Next it registers external data sources as Spring beans, loads the license configuration,
 * imports users and roles from an ExternalSchema implementation, and finally starts the shared
 * scheduler and re-queues recurring requests. The order matters because later steps read
 * AppConfig.DATABASE and the security-* entries of AppConfig.allConfiguration that earlier steps
 * set.
 */
package com.quasania;

import com.activeintelligence.external.auth.ExternalSchema;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jndi.JndiObjectFactoryBean;

/**
 * Apart from the injected DataSource, every method here reads and writes static AppConfig state
 * rather than instance fields.
 */
public class AppBootstrap {
	private DataSource dataSource;
	/**
	 * Set together with dataSource by setDataSource, so it wraps whichever DataSource was injected
	 * last.
	 */
	JdbcTemplate jdbc;
	

	public DataSource getDataSource() {
		return this.dataSource;
	}

	/**
	 * Builds a new JdbcTemplate over the given DataSource on each call, so the template never
	 * points at an older DataSource.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		jdbc = new JdbcTemplate(dataSource);

	}

	/**
	 * setDefaultValues runs before applyProperties so that values from config.json overwrite the
	 * defaults and do not get overwritten by them. registerExternalDataSources and
	 * loadSecurityUsersAndRoles need DATABASE and allConfiguration, which applyProperties has just
	 * filled. loadConfigJson and registerExternalDataSources log their own failures and do not
	 * throw them. An exception from any other step ends create, and the steps after it do not run.
	 */
	public void create() throws Exception {
		Properties config = PropertiesLoaderUtils.loadProperties(new ClassPathResource("settings.properties"));		
		AppConfig.setDefaultValues();
		applyProperties(config);
		registerExternalDataSources(config);
		LicenseManager.loadLicenseConfig();
		loadSecurityUsersAndRoles();
		startScheduler();

	}

	/**
	 * Creates the executor only when AppConfig.executor is still null, so a second call reuses the
	 * same pool and only schedules the recurring requests again.
	 */
	public void startScheduler() {
		if (AppConfig.executor == null) {
			// The name format has no counter placeholder, so every thread in the pool carries the
			// same name. The threads are daemons, so they do not keep the JVM alive.
			AppConfig.executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(12, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("AIV Scheduler").build());
			AppConfig.executor.setMaximumPoolSize(12);
			// With a one-second keep-alive and allowCoreThreadTimeOut, even the twelve core
			// threads exit after one idle second and are re-created on demand. removeOnCancel
			// drops cancelled tasks from the work queue at once.
			AppConfig.executor.setKeepAliveTime(1, TimeUnit.SECONDS);
			AppConfig.executor.setRemoveOnCancelPolicy(true);
			AppConfig.executor.allowCoreThreadTimeOut(true);
		}

		// schedule requests
		List<RecurringRequest> recRequest=DaoFactory.getRequestDao(AppConfig.DATABASE,"Default","Default").findRecurringRequestsByUser("ALL","SYSTEM");
		// Holds the most recently looked-up request; it is reassigned for each series that has a
		// scheduler.
		Request request = null;
		for(RecurringRequest recreq:recRequest)
		{
			// Only series whose end date lies after the current time are rescheduled. A null entry
			// or a null end date skips the series. For example, an end date of yesterday gives
			// compareTo < 0, so the series is skipped.
			if(recreq !=null && recreq.getEndDate() != null && recreq.getEndDate().compareTo(new Date()) > 0 ) {
				// The scheduler is looked up by the recurring request's id; a series with no
				// scheduler row is left unscheduled.
				TimeScheduler timeScheduler=DaoFactory.getSchedulerDao(AppConfig.DATABASE,"Default","Default").getSchedulerByIndex(recreq.getId());
				if(	timeScheduler != null)
				{
					// the series' newest request, the one waiting for its next run
					request = DaoFactory.getRequestDao(AppConfig.DATABASE,"Default","Default").findOwnedRequest(recreq.getId(),"SYSTEM");
					// The next run is timed from the start date of the request that
					// findOwnedRequest returns for this series.
					DaoFactory.getSchedulerDao(AppConfig.DATABASE,"Default","Default").schedule(timeScheduler,request.getStartDate());
				}
			}
		}


	}

	/**
	 * Delegates the whole shutdown to SpringContextHolder; this class releases nothing of its own.
	 */
	public void destroy() throws Exception {
		// close the context
		SpringContextHolder.contextDestroyed();
	}

	
	/**
	 * Each top-level key names a section holding a boolean "checked" and a "properties" array of
	 * {name, defaultValue} objects. Values land in AppConfig.allConfiguration under
	 * "<section>-<name>". For example, general/session_timeout with "30" becomes
	 * "general-session_timeout" mapped to the Integer 30. Any exception is logged and printed, not
	 * rethrown, so the sections handled before the failure stay applied and the remaining ones are
	 * skipped.
	 */
	public void loadConfigJson(JSONObject object) throws Exception
	{
		try
		{
			Iterator<?> keys = object.keys();
			JSONArray propertiesArray=null;
			while (keys.hasNext()) {
				String keyName=keys.next().toString();
				// The cast requires "checked" to be a JSON boolean. A string such as "true" throws
				// a ClassCastException, which ends the walk through the outer catch.
				if (object.has(keyName) && (boolean)object.getJSONObject(keyName).get("checked")) {
					propertiesArray=object.getJSONObject(keyName).getJSONArray("properties");
					// Only this section converts a value: session_timeout becomes an Integer, and
					// a non-numeric value throws, which the outer catch handles. Every other
					// general property is stored as parsed.
					if(keyName.equalsIgnoreCase("general"))
					{		
						for (int i = 0, size = propertiesArray.length(); i < size; i++)
						{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
						if("session_timeout".equalsIgnoreCase(objectInArray.get("name").toString()))
							AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),Integer.valueOf(objectInArray.get("defaultValue").toString()));
						else
							AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
						}
					}
					else if(keyName.equalsIgnoreCase("housekeeping") ||keyName.equalsIgnoreCase("archive") || keyName.equalsIgnoreCase("purge"))
					{
						for (int i = 0, size = propertiesArray.length(); i < size; i++)
						{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
						AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
						}
					}
					else if(keyName.equalsIgnoreCase("sso"))
					{		
						for (int i = 0, size = propertiesArray.length(); i < size; i++)
						{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
						// The enabled flag is written inside the loop, so a checked sso section
						// with an empty properties array leaves "sso-enabled" as it was.
						AppConfig.allConfiguration.put("sso-enabled", true);  
							AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
						}
					}
					else if(keyName.equalsIgnoreCase("email"))
					{		
						for (int i = 0, size = propertiesArray.length(); i < size; i++)
						{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
						// As with sso, "email-enabled" is set only when the properties array has
						// at least one entry.
						AppConfig.allConfiguration.put("email-enabled", true);  
						AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
						}
					}
					else if(keyName.equals("report_messages"))
					{		
						for (int i = 0, size = propertiesArray.length(); i < size; i++)
						{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
						AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
						}
					}
					else if(keyName.equals("birt_config"))
					{		
						for (int i = 0, size = propertiesArray.length(); i < size; i++)
						{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
						AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
						}
					}
					else if(keyName.equalsIgnoreCase("security"))
					{		
						// Set before the loop, so a checked security section enables security even
						// when it has no properties.
						AppConfig.allConfiguration.put("security-enabled", true);
						for (int i = 0, size = propertiesArray.length(); i < size; i++)
						{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
						// Only the string "-1" matches here. A JSON number -1 fails equals and is
						// stored unchanged.
						if(objectInArray.get("name").toString().equals("refresh_time") && objectInArray.get("defaultValue").equals("-1") )
						{
							AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),"0"); 
						}
						else
						{
							AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
						}

						}

						// A checked security section must contain user_default and role_default
						// objects; if one is missing, getJSONObject throws and the outer catch
						// ends the walk. When a sub-block is unchecked, its properties are not
						// copied and AppConfig fills the defaults instead.
						JSONObject userDefaultObj = object.getJSONObject(keyName).getJSONObject("user_default");
						if ((boolean)userDefaultObj.get("checked")) {
							propertiesArray=userDefaultObj.getJSONArray("properties");

							for (int i = 0, size = propertiesArray.length(); i < size; i++)
							{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
							// User and role defaults get a three-part key, for example
							// "security-user_default-<name>".
							AppConfig.allConfiguration.put(keyName+"-"+"user_default"+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
							}
						}
						else
						{
							AppConfig.setSecurityUserDefaults();
						}

						JSONObject roleDefaultObj = object.getJSONObject(keyName).getJSONObject("role_default");
						if ((boolean)roleDefaultObj.get("checked")) {
							propertiesArray=roleDefaultObj.getJSONArray("properties");

							for (int i = 0, size = propertiesArray.length(); i < size; i++)
							{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
							AppConfig.allConfiguration.put(keyName+"-"+"role_default"+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
							}
						}
						else
						{
							AppConfig.setSecurityRoleDefaults();
						}

					}

				}
				else {
					// Unchecked sections still copy their properties for sso, email, housekeeping,
					// archive, purge and birt_config. An unchecked general or report_messages
					// section contributes nothing.
					propertiesArray=object.getJSONObject(keyName).getJSONArray("properties");
					if(keyName.equalsIgnoreCase("sso"))
					{
					for (int i = 0, size = propertiesArray.length(); i < size; i++)
					{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
					// Again inside the loop, so "sso-enabled" becomes false only when the array is
					// non-empty.
					AppConfig.allConfiguration.put("sso-enabled", false);  
						AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
					}
					}
					else if(keyName.equalsIgnoreCase("email"))
					{
					for (int i = 0, size = propertiesArray.length(); i < size; i++)
					{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
					AppConfig.allConfiguration.put("email-enabled", false); 
						AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
					}
					}
					else if(keyName.equalsIgnoreCase("housekeeping") ||keyName.equalsIgnoreCase("archive") || keyName.equalsIgnoreCase("purge"))
					{
					for (int i = 0, size = propertiesArray.length(); i < size; i++)
					{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
					AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
					}
					}
					else if(keyName.equals("birt_config"))
					{		
						for (int i = 0, size = propertiesArray.length(); i < size; i++)
						{	JSONObject objectInArray = propertiesArray.getJSONObject(i);
						AppConfig.allConfiguration.put(keyName+"-"+objectInArray.get("name").toString(),objectInArray.get("defaultValue"));
						}
					}
					else if(keyName.equalsIgnoreCase("security"))
					{		
						// An unchecked security section copies none of its properties; it relies
						// only on the three AppConfig default setters.
						AppConfig.allConfiguration.put("security-enabled", false);
						AppConfig.setSecurityDefaults();
						AppConfig.setSecurityUserDefaults();
						AppConfig.setSecurityRoleDefaults();
					}
				}
			}
		}
		catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
					AppBootstrap.class, e.getMessage(),e);		
			e.printStackTrace();
		}

	}
	
	/**
	 * Runs only when both security-enabled and security-load_on_startup read as "true" (ignoring
	 * case). Both keys must already be present in allConfiguration, because toString is called on
	 * them directly. Users are imported first and then roles, and each record is written through
	 * addLdapUserRoleDefaults.
	 */
	public void loadSecurityUsersAndRoles() throws Exception
	{
		if(Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString()) && Boolean.valueOf(AppConfig.allConfiguration.get("security-load_on_startup").toString()))
		{
			// The class named by security-class_name is loaded by reflection and built with its
			// no-argument constructor. It must implement ExternalSchema.
			ExternalSchema schemaImp = (ExternalSchema) Class.forName(AppConfig.allConfiguration.get("security-class_name").toString()).newInstance();


			List<Map<String,String>> allUsers = schemaImp.getAllUsers();
			// A null or empty user list skips the whole user step, including the deactivation, so
			// the stored users stay as they are.
			if(allUsers!=null && allUsers.size() > 0)
			{
				
				// Runs before any user is written, with the raw comma-separated admin list from
				// security-admin_users.
				DaoFactory.getUserDao(AppConfig.DATABASE, "Default","Default").deactivateUsersExcept(AppConfig.allConfiguration.get("security-admin_users").toString());
				// The admin names are split on commas without trimming, so "a, b" yields " b",
				// which matches no user named "b".
				List<String> adminUsers=Arrays.asList(AppConfig.allConfiguration.get("security-admin_users").toString().split(","));

				int uLimit=AppConfig.getUserLimit();
				// The import counter starts at the number of admin names, so the admins count
				// against the limit before any user is processed.
				int ulimit=adminUsers.size();
				int cpuOrUser=AppConfig.getCpuOrUserLimit();
				// When getCpuOrUserLimit returns -1 and the confidential map has entries, its
				// "cpuoruser" value is used instead.
				if(cpuOrUser==-1 && (AppConfig.confidential != null && !AppConfig.confidential.isEmpty()))
				{
					cpuOrUser = Integer.valueOf(AppConfig.confidential.get("cpuoruser").toString());
				}
				if (uLimit == 0 && (AppConfig.confidential != null && !AppConfig.confidential.isEmpty()))
				{
					uLimit=Integer.valueOf(AppConfig.confidential.get("ulimit").toString());
				}
				// A limit that is still 0 after both sources falls back to 2.
				if (uLimit == 0)
				{
					uLimit=2;
				}
				for (Map<String,String> user : allUsers) {  
					// The limit applies only when cpuOrUser is 1. For example, with uLimit 5 and
					// two admin names, the counter goes 2, 3, 4, 5 over three users, and the
					// fourth iteration breaks.
					if(uLimit == ulimit && cpuOrUser==1)
						break;
					if(adminUsers.contains(user.get("userName").toString()))
					{
						// Admin users are marked Active and get "2" for every listed option.
						// addLdapUserRoleDefaults later merges its own defaults into this map.
						user.put("status", "Active");
						user.put("dashboardOption", "2");
						user.put("datasetOption", "2");
						user.put("parameterOption", "2");
						user.put("adminOption", "2");
						user.put("alertsOption", "2");
						user.put("messageOption", "2");
						user.put("resourceOption", "2");
						user.put("reportOption", "2");
						user.put("annotationOption", "2");
						user.put("mergeReportOption", "2");
						user.put("adhocOption", "2");
						user.put("quickRunOption", "2");
						user.put("mappingOption", "2");
						user.put("notificationOption", "2");
						user.put("requestOption", "2");
						user.put("scheduleOption", "2");

					}
					// Roles are requested by user name and department, so each user map needs a
					// "department" entry. Each returned role is saved as its own userName/roleName
					// map.
					String[] LdapRoles = schemaImp.selectRolesOfUser(user.get("userName").toString(), user.get("department").toString());
					if(LdapRoles !=null && LdapRoles.length > 0)
					{
						for(String lr:LdapRoles)
						{
							Map<String,String> userRole=new HashMap<String,String>();

							userRole.put("userName",user.get("userName").toString());
							userRole.put("roleName",lr);
							
							DaoFactory.getRoleDao(AppConfig.DATABASE, "Default","Default").saveRoleOptions((Map) userRole);

						}
					}
					addLdapUserRoleDefaults("USER",user.get("userName").toString(),user,schemaImp);
					// The counter goes up for every user written, whether admin or not.
					ulimit++;
				}
			}


			// The role import runs even when the user list was empty.
			List<Map<String,String>> allRoles = schemaImp.getAllRoles();
			if(allRoles!=null && allRoles.size() > 0) {
				// Admin role names come from security-admin_roles, split on commas without
				// trimming, the same as the admin users.
				List<String> adminRoles=Arrays.asList(AppConfig.allConfiguration.get("security-admin_roles").toString().split(","));
				for (Map<String,String> role : allRoles) {  

					if(adminRoles.contains(role.get("name").toString()))
					{
						role.put("dashboardOption", "2");
						role.put("datasetOption", "2");
						role.put("parameterOption", "2");
						role.put("adminOption", "2");
						role.put("alertsOption", "2");
						role.put("messageOption", "2");
						role.put("resourceOption", "2");
						role.put("reportOption", "2");
						role.put("annotationOption", "2");
						role.put("mergeReportOption", "2");
						role.put("adhocOption", "2");
						role.put("quickRunOption", "2");
						role.put("mappingOption", "2");
						role.put("notificationOption", "2");
						role.put("requestOption", "2");
						role.put("scheduleOption", "2");
					}
					addLdapUserRoleDefaults("ROLE",role.get("name").toString(),role,schemaImp);
				}
			}
		}

	}

	/**
	 * DeliveryLocation, LogDir and Database must be present in settings.properties; a missing one
	 * fails at toString and aborts create. Backslashes are turned into forward slashes, and
	 * missing directories are created.
	 */
	private void applyProperties(Properties config) throws Exception
	{

		AppConfig.DELIVERY_PATH = config.get("DeliveryLocation")
				.toString().replace("\\", "/");
		if(AppConfig.DELIVERY_PATH != null && !AppConfig.DELIVERY_PATH.isEmpty() && !Files.exists(Paths.get(AppConfig.DELIVERY_PATH))){Files.createDirectories(Paths.get(AppConfig.DELIVERY_PATH));}
		
		AppConfig.LOGS_PATH = config.get("LogDir").toString().replace("\\", "/");
		if(AppConfig.LOGS_PATH != null && !AppConfig.LOGS_PATH.isEmpty() && !Files.exists(Paths.get(AppConfig.LOGS_PATH))){Files.createDirectories(Paths.get(AppConfig.LOGS_PATH));}
		
		// a system property Database overrides the setting, as for the db.* settings of the Spring XML
		AppConfig.DATABASE = System.getProperty("Database", config.get("Database").toString());
		
		// RepositoryLocation is optional. When it is absent or empty, the repository paths keep
		// their previous values, config.json is not read and no repository folders are created.
		if(!(config.get("RepositoryLocation") == null || config.get("RepositoryLocation").toString().isEmpty()))
		{
			// For example, "C:\repo" is stored as "C:/repo".
			AppConfig.REPOSITORYLOCATION_PATH = config.get("RepositoryLocation").toString().replace("\\", "/");
			// Report libraries that /editReport/addParameter includes by name: the Default department's resources.
			AppConfig.LIBRARIES_PATH = AppConfig.REPOSITORYLOCATION_PATH + "/Default" + AppConfig.getCategory("RESOURCES");
			
			// config.json is read only when it exists; otherwise the defaults stay.
			if(Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/Config/config.json"))){
				// read Config/config.json and populate AppConfig.allConfiguration
				ObjectMapper objectMapper = new ObjectMapper();
				// The file is parsed by Jackson and then re-serialised for org.json. A malformed
				// file makes readTree throw here, before loadConfigJson's own catch, so the
				// exception leaves applyProperties and stops create.
				byte[] jsonData = Files.readAllBytes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/Config/config.json"));
				//parse json bytes into a tree
				JsonNode config_json = objectMapper.readTree(jsonData);
				loadConfigJson(new JSONObject(config_json.toString()));
			}
			
			// The folders are created after config.json is read, so on a fresh repository the read
			// is skipped and the folders appear afterwards.
			if(!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/Default/Approval"))){Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/Default/Approval"));}		
			if(!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/Config"))){Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/Config"));}
			if(!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/Default/Resources/EmailTemplates"))){Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/Default/Resources/EmailTemplates"));}
		}
		// Uses embed.ekey only when the key exists and is not empty; otherwise it uses a fixed
		// fallback constant.
		AppConfig.EmbedKey = config
				.containsKey("embed.ekey")&& !config.get(
						"embed.ekey").toString().equals("")?	config.get(
								"embed.ekey").toString():"EMBED_KEY_PLACEHOLDER";
		// getProperty returns null for a missing key, so CryptoKey and ZipKey can stay null.
		AppConfig.CryptoKey = config.getProperty("crypto.ekey");
		AppConfig.ZipKey = config.getProperty("zip.ekey");
				// userlogmessages.properties must be on the classpath; if it is missing, the load
				// throws and stops create.
				AppConfig.USER_LOGS_MSG = PropertiesLoaderUtils.loadProperties(new ClassPathResource("userlogmessages.properties"));
				// Builds four fixed error descriptors, each carrying a code, an exception type
				// name and a message.
				AppConfig.AIS_ERRORS_101=new JSONObject().put("code", "101").put("type", "RecordNotFoundException").put("msg", "Requested record not found in the application metadata");
				AppConfig.AIS_ERRORS_102=new JSONObject().put("code", "102").put("type", "ArtifactNotFoundException").put("msg", "Requested artifact not found in the repository");
				AppConfig.AIS_ERRORS_103=new JSONObject().put("code", "103").put("type", "UserAccessDenied").put("msg", "User Access denied for requested resource");
				AppConfig.AIS_ERRORS_104=new JSONObject().put("code", "104").put("type", "UserActionDenied").put("msg", "User Action denied for requested service");
	}
	/**
	 * Collects data sources from two places. First come "external.db." entries in
	 * settings.properties, then rows listed by the datasource DAO. Each is registered as a Spring
	 * bean where it needs one and described as a map in AppConfig.EXT_DATASOURCES or
	 * OLAP_DATASOURCES. A DB row whose name matches, ignoring case, a name already collected is
	 * skipped. Any exception is logged: the two lists are then not published, while beans already
	 * added and the partly filled EXT_DS_KEYS remain.
	 */
	private void registerExternalDataSources(Properties config) 
	{
		try{
			Iterator<Object> prop = config.keySet().iterator();
			List<Map<String,String>> dataSources = new ArrayList<Map<String,String>>();
			List<Map<String,String>> olapDataSources = new ArrayList<Map<String,String>>();
			// The key set is replaced at the start, so a second run does not keep names from the
			// previous run.
			AppConfig.EXT_DS_KEYS = new HashSet<String>();
			while (prop.hasNext()) {
				String keyVal = prop.next().toString();
				// contains rather than startsWith, so any key holding "external.db." anywhere
				// matches. Properties iterates in hash order, not file order.
				if(keyVal.contains("external.db.") && !config.get(keyVal).toString().equals("") )
				{
					// jdbc layout: type, database type, name, JNDI flag, then either the JNDI name
					// or driver, URL, user, password. For example,
					// "jdbc,mysql,sales,false,Driver,URL,u,p" becomes a pooled bean named "sales".
					String[] propValues = config.get(keyVal).toString().split(",");	
					if ("jdbc".equals(propValues[0]) && propValues.length >= 5) {	
						// Register JNDI Beans
						if(Boolean.valueOf(propValues[3])){
							Map<String, Object> jndiProp_syb = new HashMap<String, Object>();
							jndiProp_syb.put("jndiName", propValues[4]);
							// JNDI lookups are registered with null as the last argument, while
							// pooled beans pass "close".
							SpringContextHolder.addBeanToContext(JndiObjectFactoryBean.class, propValues[2], jndiProp_syb, null, null);	
							Map<String, String> dataSourceProp = new HashMap<String, String>();
							dataSourceProp.put("dataSourceType", propValues[0]);
							dataSourceProp.put("databaseType", propValues[1]);
							dataSourceProp.put("name", propValues[2]);	
							AppConfig.EXT_DS_KEYS.add(propValues[2]);
							dataSources.add(dataSourceProp);	
						}else if(!Boolean.valueOf(propValues[3])){
							Map<String, Object> jdbcProp = new HashMap<String, Object>();
							jdbcProp.put("driverClassName", propValues[4]);
							jdbcProp.put("url", propValues[5]);
							if(propValues.length > 6)
								jdbcProp.put("username", propValues[6]);
							if(propValues.length > 7)
								jdbcProp.put("password", propValues[7]);					
							// maxWait is in milliseconds for commons-dbcp, so a caller waits up to
							// ten seconds for a free connection.
							jdbcProp.put("maxWait", "10000");
							SpringContextHolder.addBeanToContext(BasicDataSource.class, propValues[2], jdbcProp, null,"close");
							Map<String, String> dataSourceProp = new HashMap<String, String>();
							dataSourceProp.put("dataSourceType", propValues[0]);
							dataSourceProp.put("databaseType", propValues[1]);
							dataSourceProp.put("name", propValues[2]);
							AppConfig.EXT_DS_KEYS.add(propValues[2]);
							dataSources.add(dataSourceProp);					
						}											
					} 
					else if ("bigquery".equals(propValues[0]) && propValues.length >= 2) {
						Map<String, String> dataSourceProp = new HashMap<String, String>();
						dataSourceProp.put("dataSourceType", propValues[0]);
						dataSourceProp.put("name", propValues[1]);
						if(propValues.length > 2)
							dataSourceProp.put("waitTime", propValues[2]);		
						AppConfig.EXT_DS_KEYS.add(propValues[1]);
						dataSources.add(dataSourceProp);
					} 
					else if("xmla".equals(propValues[0]) && propValues.length >= 2){

						Map<String, String> dataSourceProp = new HashMap<String, String>();
						dataSourceProp.put("dataSourceType", propValues[0]);
						dataSourceProp.put("url", propValues[1]);
						if(propValues.length > 2)
							dataSourceProp.put("userName", propValues[2]);
						if(propValues.length > 3)
							dataSourceProp.put("password", propValues[3]);			
						dataSources.add(dataSourceProp);				
					}else if ("olap".equals(propValues[0])) {
						Map<String, String> props = new HashMap<String, String>();
						props.put("name", propValues[1]);
						props.put("olapDriver", propValues[2]);
						props.put("Conn_String", propValues[3]);
						props.put("Catalog",propValues[4]);				
						props.put("isJndi", propValues[5]);
						props.put("JdbcDrivers", propValues[6]);				
						if (Boolean.valueOf(propValues[5])) {
							props.put("jndiName", propValues[7]);
						} else {						
							props.put("Jdbc", propValues[7]);	
							if(propValues.length > 8)
								props.put("JdbcUser", propValues[8]);	
							if(propValues.length > 9)
								props.put("JdbcPassword", propValues[9]);											
						}		
						olapDataSources.add(props);											
					}
					else if ("custom".equals(propValues[0])) {
						Map<String, String> dataSourceProp = new HashMap<String, String>();
						dataSourceProp.put("dataSourceType", propValues[0]);
						dataSourceProp.put("name", propValues[1]);
						dataSourceProp.put("className", propValues[2]);
						dataSources.add(dataSourceProp);
					}
				}

				// Takes "true,jndiName" with exactly two fields, or
				// "false,driver,url,user,password" with exactly five. Any other count registers
				// nothing and logs nothing.
				if(keyVal.equalsIgnoreCase("jasper.connection") && !config.get("jasper.connection").toString().equals("")){
					String[] propValues = config.get("jasper.connection").toString().split(",");
					if (propValues.length >= 2) {

						Map<String, Object> jndiProp_syb = new HashMap<String, Object>();
						if (Boolean.valueOf(propValues[0]) && propValues.length == 2) {
							jndiProp_syb.put("jndiName", propValues[1]);
							SpringContextHolder.addBeanToContext(
									JndiObjectFactoryBean.class,
									"jasperDatasource", jndiProp_syb, null, null);
						} else if (!Boolean.valueOf(propValues[0])
								&& propValues.length == 5) {
							jndiProp_syb.put("driverClassName", propValues[1]);
							jndiProp_syb.put("url", propValues[2]);
							jndiProp_syb.put("username", propValues[3]);
							jndiProp_syb.put("password", propValues[4]);
							SpringContextHolder.addBeanToContext(
									BasicDataSource.class, "jasperDatasource",
									jndiProp_syb, null, "close");		
						}
					}
				}
			}
			// Rows come from the Default department's DAO, but each row keeps its own department
			// in "deptCode".
			List<DatasourceBean> allResourceDatasources = DaoFactory.getDatasource(AppConfig.DATABASE, "Default", "Default").listAllDatasources();
			for (DatasourceBean resourceDatasource : allResourceDatasources) {
				// dataSources grows as rows are added, so among DB rows with the same name only
				// the first that adds an entry is registered.
				int count = 0;
				for(int i = 0; i < dataSources.size(); i++)
				{
					if(dataSources.get(i).get("name") != null && dataSources.get(i).get("name").equalsIgnoreCase(resourceDatasource.getName())) {
						count++;
					}
				}
				for(int i = 0; i < olapDataSources.size(); i++)
				{
					if(olapDataSources.get(i).get("name").equalsIgnoreCase(resourceDatasource.getName())) {
						count++;
					}
				}

				if(count == 0)
				{
					// jdbc and nosql rows share one path. A JNDI flag of 1 uses the row's URL as
					// the JNDI name, 0 builds a pooled bean, and any other value adds nothing.
					if("jdbc".equals(resourceDatasource.getProtocol()) || "nosql".equals(resourceDatasource.getProtocol())) {

						if (resourceDatasource.getJndi() == 1) {		

							Map<String, Object> jndiProp_syb = new HashMap<String, Object>();
							jndiProp_syb.put("jndiName", resourceDatasource.getUrl());
							SpringContextHolder.addBeanToContext(
									JndiObjectFactoryBean.class,
									resourceDatasource.getName(), jndiProp_syb, null,
									null);	
							Map<String, String> dataSourceProp = new HashMap<String, String>();
							dataSourceProp.put("dataSourceType", resourceDatasource.getProtocol());
							dataSourceProp.put("databaseType", resourceDatasource.getType_database());
							dataSourceProp.put("name", resourceDatasource.getName());
							dataSourceProp.put("deptCode", resourceDatasource.getDepartment());
							AppConfig.EXT_DS_KEYS.add(resourceDatasource.getName());
							dataSources.add(dataSourceProp);	

						} else if (resourceDatasource.getJndi() == 0) {

							Map<String, Object> jdbcProp = new HashMap<String, Object>();
							jdbcProp.put("driverClassName",
									resourceDatasource
									.getDriver_class_name());
							jdbcProp.put("url", resourceDatasource.getUrl());
							jdbcProp.put("username",
									resourceDatasource.getUsername());
							// A non-empty stored password is passed through encryptDSPass; a null
							// one becomes an empty string.
							jdbcProp.put(
									"password",
									resourceDatasource.getPassword() != null && resourceDatasource.getPassword()!= "" ?
											new AsymmetricCryptography().encryptDSPass(resourceDatasource.getPassword()) : ""
											);
							jdbcProp.put("maxWait", "10000");
							SpringContextHolder.addBeanToContext(BasicDataSource.class, resourceDatasource.getName(), jdbcProp,
									null, "close");	
							Map<String, String> dataSourceProp = new HashMap<String, String>();
							dataSourceProp.put("dataSourceType", resourceDatasource.getProtocol());
							dataSourceProp.put("databaseType", resourceDatasource.getType_database());
							dataSourceProp.put("name", resourceDatasource.getName());
							dataSourceProp.put("deptCode", resourceDatasource.getDepartment());
							AppConfig.EXT_DS_KEYS.add(resourceDatasource.getName());
							dataSources.add(dataSourceProp);

						}
					}
					else if ("bigquery".equals(resourceDatasource.getProtocol())) {	
						Map<String, String> dataSourceProp = new HashMap<String, String>();
						dataSourceProp.put("g_credential", resourceDatasource.getG_credential());
						dataSourceProp.put("g_filename", resourceDatasource.getG_filename());
						dataSourceProp.put("g_key_type", resourceDatasource.getG_key_type());
						dataSourceProp.put("g_project_id", resourceDatasource.getG_project_id());
						dataSourceProp.put("dataSourceType", resourceDatasource.getProtocol());
						dataSourceProp.put("name", resourceDatasource.getName());
						dataSourceProp.put("deptCode", resourceDatasource.getDepartment());

						if(resourceDatasource.getWaitTime()>0)
							dataSourceProp.put("waitTime", String.valueOf(resourceDatasource.getWaitTime()));	
						if("p12".equals(resourceDatasource.getG_key_type()))
							dataSourceProp.put("g_service_account_id", resourceDatasource.getG_service_account_id());													
						AppConfig.EXT_DS_KEYS.add(resourceDatasource.getName());
						dataSources.add(dataSourceProp);
					}
					else if ("olap".equals(resourceDatasource.getProtocol())) {
						Map<String, String> props = new HashMap<String, String>();
						props.put("name", resourceDatasource.getName());
						props.put("olapDriver", resourceDatasource.getOlapDriver());
						props.put("Conn_String", resourceDatasource.getOlapConnStr());
						// For example, repository "/r", department "Default" and file "cube.xml"
						// give "/r/Default", then the RESOURCES category, then
						// "/Datasources/cube.xml".
						props.put("Catalog",(AppConfig.REPOSITORYLOCATION_PATH+'/'+resourceDatasource.getDepartment().toString())+ AppConfig.getCategory("RESOURCES") +"/Datasources"+"/"+resourceDatasource.getG_filename());				
						props.put("JdbcDrivers", resourceDatasource.getDriver_class_name());	

						// Unlike olap entries from the properties file, DB olap rows register a
						// bean and add their name to EXT_DS_KEYS.
						if (resourceDatasource.getJndi() == 1) {	
							Map<String, Object> jndiProp_syb = new HashMap<String, Object>();
							jndiProp_syb.put("jndiName", resourceDatasource.getUrl());
							SpringContextHolder.addBeanToContext(JndiObjectFactoryBean.class,resourceDatasource.getName(), jndiProp_syb, null, null);	
							props.put("jndiName", resourceDatasource.getUrl());	
							props.put("dataSourceType", resourceDatasource.getProtocol());
							props.put("databaseType", resourceDatasource.getType_database());	
							props.put("deptCode", resourceDatasource.getDepartment());							
							AppConfig.EXT_DS_KEYS.add(resourceDatasource.getName());
							olapDataSources.add(props);								
						}
						else if (resourceDatasource.getJndi() == 0) {
							Map<String, Object> jdbcProp = new HashMap<String, Object>();
							jdbcProp.put("driverClassName",resourceDatasource.getDriver_class_name());
							jdbcProp.put("url", resourceDatasource.getUrl());
							jdbcProp.put("username",resourceDatasource.getUsername());
							jdbcProp.put("password",resourceDatasource.getPassword() != null && resourceDatasource.getPassword()!= "" ?
									new AsymmetricCryptography().encryptDSPass(resourceDatasource.getPassword()) : ""
									);
							jdbcProp.put("maxWait", "10000");
							SpringContextHolder.addBeanToContext(BasicDataSource.class, resourceDatasource.getName(), jdbcProp,
									null, "close");	
							props.put("Jdbc", resourceDatasource.getUrl());	
							props.put("dataSourceType", resourceDatasource.getProtocol());
							props.put("databaseType", resourceDatasource.getType_database());			
							props.put("JdbcUser", resourceDatasource.getUsername());	
							props.put("JdbcPassword", resourceDatasource.getPassword() != null && resourceDatasource.getPassword()!= "" ?
									new AsymmetricCryptography().encryptDSPass(resourceDatasource.getPassword()) : "");	
							props.put("maxWait", "10000");
							props.put("name", resourceDatasource.getName());
							props.put("deptCode", resourceDatasource.getDepartment());
							AppConfig.EXT_DS_KEYS.add(resourceDatasource.getName());
							olapDataSources.add(props);	
						}

					}
					else if ("custom".equals(resourceDatasource.getProtocol())) {
						Map<String, String> dataSourceProp = new HashMap<String, String>();
						dataSourceProp.put("dataSourceType", resourceDatasource.getProtocol());
						dataSourceProp.put("name", resourceDatasource.getName());
						dataSourceProp.put("className", resourceDatasource.getDriver_class_name());
						dataSourceProp.put("deptCode", resourceDatasource.getDepartment());
						dataSources.add(dataSourceProp);
					}

				}
			}
			// Both lists are published only here, after every source has been processed.
			AppConfig.EXT_DATASOURCES = dataSources;		
			AppConfig.OLAP_DATASOURCES = olapDataSources;
		}
		catch(Exception exc){
			AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,ArtifactService.class,exc.getMessage(),exc);

		}

	}

	/**
	 * Tags the map with its kind and name and merges the defaults from ConditionUtils. It then
	 * builds a dialect-specific assignment list from the schema's updatable option names. For
	 * options "status,email": mysql gives "status=VALUES(status),email=VALUES(email)", oracle
	 * "status:status,email:email", and postgresql "status=:status,email=:email". Any other
	 * database yields an empty list. The map and the list go to the user or role DAO.
	 */
	void addLdapUserRoleDefaults(String roleType ,String name ,Map<String,String> user,ExternalSchema schemaImp)
	{
		if("USER".equalsIgnoreCase(roleType))
		{
			user.put("user_role", "USER");
			user.put("user_roleName",name);
			// The defaults are merged after user_role and user_roleName are set, so
			// applyUserDefaults sees them. Any key it returns replaces the value already in the
			// map, including the admin options set by the caller.
			user.putAll(ConditionUtils.applyUserDefaults((Map) user));

			String OptionsSet="";
			// The option names are split on commas and used untrimmed in the clause.
			String[] OptionsArray= schemaImp.usersUpdatableOptions().split(",");

			// build the database-specific update clause for the updatable options
			if(AppConfig.DATABASE.equalsIgnoreCase("mysql"))
			{
				for(int i=0;i<OptionsArray.length;i++)
				{
					// The first option starts the list; every later one is appended after a comma.
					if(OptionsSet.length()==0)
					{
						OptionsSet=OptionsArray[i]+"="+"VALUES("+OptionsArray[i]+")";
					}
					else
					{
						OptionsSet=OptionsSet+","+OptionsArray[i]+"="+"VALUES("+OptionsArray[i]+")";
					}
				}
			}
			else if(AppConfig.DATABASE.equalsIgnoreCase("oracle"))
			{
				for(int i=0;i<OptionsArray.length;i++)
				{
					if(OptionsSet.length()==0)
					{
						OptionsSet=OptionsArray[i]+":"+OptionsArray[i]+"";
					}
					else
					{
						OptionsSet=OptionsSet+","+OptionsArray[i]+":"+OptionsArray[i]+"";
					}
				}
			}
			else if(AppConfig.DATABASE.equalsIgnoreCase("postgresql"))
			{
				for(int i=0;i<OptionsArray.length;i++)
				{
					if(OptionsSet.length()==0)
					{
						OptionsSet=OptionsArray[i]+"=:"+OptionsArray[i]+"";
					}
					else
					{
						OptionsSet=OptionsSet+","+OptionsArray[i]+"=:"+OptionsArray[i]+"";
					}
				}
			}
			DaoFactory.getUserDao(AppConfig.DATABASE, "Default","Default").updateUserField((Map) user, OptionsSet);



		}
		else if("ROLE".equalsIgnoreCase(roleType))
		{
			// A role starts with a null default dashboard under both key spellings, and
			// applyRoleDefaults may then supply one.
			String defaultDashboard=null;
			user.put("user_role", "ROLE");
			user.put("user_roleName",name);
			user.put("defaultDashboard",defaultDashboard);
			user.put("default_dashboard",defaultDashboard);
			user.putAll(ConditionUtils.applyRoleDefaults((Map) user));
			String OptionsSet="";
			// The role clause is built from rolesUpdatableOptions with the same three dialect
			// formats as for users.
			String[] OptionsArray= schemaImp.rolesUpdatableOptions().split(",");

			if(AppConfig.DATABASE.equalsIgnoreCase("mysql"))
			{
				for(int i=0;i<OptionsArray.length;i++)
				{
					if(OptionsSet.length()==0)
					{
						OptionsSet=OptionsArray[i]+"="+"VALUES("+OptionsArray[i]+")";
					}
					else
					{
						OptionsSet=OptionsSet+","+OptionsArray[i]+"="+"VALUES("+OptionsArray[i]+")";
					}
				}
			}
			else if(AppConfig.DATABASE.equalsIgnoreCase("oracle"))
			{
				for(int i=0;i<OptionsArray.length;i++)
				{
					if(OptionsSet.length()==0)
					{
						OptionsSet=OptionsArray[i]+":"+OptionsArray[i]+"";
					}
					else
					{
						OptionsSet=OptionsSet+","+OptionsArray[i]+":"+OptionsArray[i]+"";
					}
				}
			}
			else if(AppConfig.DATABASE.equalsIgnoreCase("postgresql"))
			{
				for(int i=0;i<OptionsArray.length;i++)
				{
					if(OptionsSet.length()==0)
					{
						OptionsSet=OptionsArray[i]+"=:"+OptionsArray[i]+"";
					}
					else
					{
						OptionsSet=OptionsSet+","+OptionsArray[i]+"=:"+OptionsArray[i]+"";
					}
				}
			}
			// The role map and its clause are handed to countRoleRecords, the role-side
			// counterpart of updateUserField.
			DaoFactory.getRoleDao(AppConfig.DATABASE,"Default","Default").countRoleRecords((Map) user,OptionsSet);

		}
	}
}
