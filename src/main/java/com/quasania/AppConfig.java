/*
 * Holds process-wide state in static fields: plain settings filled by the bootstrap, a
 * configuration map keyed "section-name", shared result caches, the datasource registries and the
 * single sign-on hook. setDefaultValues seeds the configuration map and ends with the three
 * security default methods, which are public so one section can also be reset on its own.
 * getCategory turns a category name into a repository folder, and setLicense with getEnvMesage
 * carries the licence limits and message. Only the maps wrapped by Collections.synchronizedMap
 * guard each call; the lists, the set, confidential and the plain fields do not.
 */
package com.quasania;

import com.activeintelligence.external.sso.SSOSecurity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Application-wide settings and shared registries. AppBootstrap.create() fills them at start-up:
 * setDefaultValues() first, then settings.properties and, when it exists, Config/config.json,
 * whose entries are stored in allConfiguration as "section-name".
 */
public class AppConfig {

	/**
	 * Action codes for isActionUserPrivileged; ArtifactService.saveArtifactFile requires
	 * ACTION_MODIFY on the category and returns -4 without it.
	 */
	public static final int ACTION_VIEW = 1;
	public static final int ACTION_MODIFY = 2;

	// settings.properties
	public static String DATABASE;
	public static String REPOSITORYLOCATION_PATH;
	public static String DELIVERY_PATH;
	public static String LOGS_PATH;
	public static String EmbedKey;
	/** AES keys (hex) of /file/security and of MultiFileZipServlet, from settings crypto.ekey and zip.ekey. */
	public static String CryptoKey, ZipKey;
	public static Properties USER_LOGS_MSG;
	public static JSONObject AIS_ERRORS_101;
	public static JSONObject AIS_ERRORS_102;
	public static JSONObject AIS_ERRORS_103;
	public static JSONObject AIS_ERRORS_104;

	// servlet context and licence
	public static String IMG_PATH;
	public static String SERVER_CONTEXTPATH;
	public static String LIBRARIES_PATH;
	public static String LF;
	public static String LicenseMesage;

	/**
	 * Values keep the type they were put with: Integer, Boolean or String. Readers cast
	 * accordingly, e.g. ArtifactService.getLovContents casts general-data_preview_limit to int, so
	 * storing "100" as a String there would throw ClassCastException, while previewLimit, which
	 * parses toString(), would still work.
	 */
	public static final Map<String, Object> allConfiguration = Collections.synchronizedMap(new HashMap<String, Object>());
	public static Map<String, Object> confidential = new HashMap<String, Object>();

	public static ScheduledThreadPoolExecutor executor;
	/**
	 * The synchronized wrapper makes single get and put calls atomic, but iterating over the map,
	 * or checking and then putting, still needs a synchronized block on the map itself.
	 */
	public static final Map<String, Object> storeObj = Collections.synchronizedMap(new HashMap<String, Object>());
	public static final Map<String, Object> dsResult = Collections.synchronizedMap(new HashMap<String, Object>());
	// a plain HashMap underneath: lookups are made with a null token too
	public static final Map<String, Map<String, String>> ssoHeaders = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	public static SSOSecurity ssoSecurity;

	/**
	 * Each entry carries a "name" and may carry a "deptCode"; getAllDataSources and
	 * getOlapDataSources show an entry with no deptCode to every department and otherwise only to
	 * the matching vdc. ArtifactService.deleteDatasource removes entries from these lists and from
	 * EXT_DS_KEYS by name, and getAllExtDbs returns an empty list while EXT_DS_KEYS is empty.
	 */
	public static List<Map<String, String>> EXT_DATASOURCES = new ArrayList<Map<String, String>>();
	public static List<Map<String, String>> OLAP_DATASOURCES = new ArrayList<Map<String, String>>();
	public static Set<String> EXT_DS_KEYS = new HashSet<String>();

	/**
	 * Stay -1 and 0 until setLicense replaces both; the getters return them unchanged.
	 */
	private static int cpuOrUserLimit = -1;
	private static int userLimit = 0;

	/**
	 * Sixteen privilege options; each yields two keys set to 0, e.g. "adminOption" gives
	 * security-user_default-adminOption and security-role_default-adminOption.
	 */
	private static final String[] OPTIONS = { "dashboardOption", "alertsOption", "reportOption", "mergeReportOption",
			"adhocOption", "resourceOption", "quickRunOption", "mappingOption", "messageOption", "datasetOption",
			"parameterOption", "annotationOption", "notificationOption", "requestOption", "adminOption",
			"scheduleOption" };

	/**
	 * Folder of a repository category, relative to the department folder; "" for a category that
	 * has no folder.
	 */
	public static String getCategory(String category) {
		if (category == null)
			return "";
		// Upper-casing first makes the match case-insensitive, e.g. "temp" returns
		// /Documents/Reports/Output/Temp, a folder below the REPORTS one.
		switch (category.toUpperCase()) {
		case "RESOURCES": return "/Resources";
		case "APPROVAL": return "/Approval";
		case "REPORTS": return "/Documents/Reports";
		case "TEMP": return "/Documents/Reports/Output/Temp";
		case "QUICKRUN": return "/Documents/QuickRun";
		case "MAPPING": return "/Documents/Mapping";
		case "MERGE": return "/Documents/Merge";
		case "ADHOC": return "/Documents/ADHOC";
		case "PARAMETERS": return "/Data/Parameters";
		case "DATASETS": return "/Data/DataSets";
		case "DATASOURCES": return "/Data/DataSources";
		case "ALERTS": return "/Data/Alerts";
		// Both spellings map to the same folder.
		case "DASHBOARD":
		case "DASHBOARDS": return "/Dashboard/Dashboards";
		case "DASHBOARD_REPORTS": return "/Dashboard/Reports";
		default: return "";
		}
	}

	/**
	 * Every allConfiguration key the code reads, so that a first start without config.json runs.
	 */
	public static void setDefaultValues() {
		allConfiguration.put("general-session_timeout", Integer.valueOf(30));
		allConfiguration.put("general-data_preview_limit", Integer.valueOf(100));
		allConfiguration.put("general-date_format", "yyyy-MM-dd");
		allConfiguration.put("general-share_url", "http://localhost:8080/activei");
		allConfiguration.put("general-param_message", "");
		allConfiguration.put("general-param_message_date", "");
		allConfiguration.put("general-kernel_ip", "://localhost:8888/api/");
		allConfiguration.put("general-auth_token", "");
		allConfiguration.put("general-external_url", "");
		allConfiguration.put("general-temp_store", "");
		// Flags differ in type: sso-enabled, email-enabled and security-enabled are Boolean false,
		// while email-tls, email-ssl and email-auth_req are the String "false", so a reader must
		// test the form stored here.
		allConfiguration.put("sso-enabled", false);
		allConfiguration.put("sso-sso_class_name", "");
		allConfiguration.put("sso-sso_error_msg", "Single sign-on failed");
		allConfiguration.put("email-enabled", false);
		allConfiguration.put("email-smtp_host", "localhost");
		allConfiguration.put("email-smtp_port", "25");
		allConfiguration.put("email-tls", "false");
		allConfiguration.put("email-ssl", "false");
		allConfiguration.put("email-username", "");
		allConfiguration.put("email-password", "");
		allConfiguration.put("email-auth_req", "false");
		allConfiguration.put("email-sender_email", "noreply@localhost");
		allConfiguration.put("email-sender_name", "Report Server");
		allConfiguration.put("housekeeping-notification_clear", 30);
		allConfiguration.put("housekeeping-temp_clear", 1);
		// Fourteen output types, each with an archive- and a purge- key set to 0, e.g. archive-pdf
		// and purge-pdf, 28 keys in all.
		for (String type : new String[] { "cds", "csv", "docx", "html", "json", "pdf", "phtml", "pptx", "prptdocument",
				"rptdocument", "rtf", "txt", "xls", "xlsx" }) {
			allConfiguration.put("archive-" + type, 0);
			allConfiguration.put("purge-" + type, 0);
		}
		allConfiguration.put("birt_config-log_level", "SEVERE");
		allConfiguration.put("birt_config-execution_maxtime", 30);
		allConfiguration.put("security-enabled", false);
		setSecurityDefaults();
		setSecurityUserDefaults();
		setSecurityRoleDefaults();
	}

	public static void setSecurityDefaults() {
		allConfiguration.put("security-class_name", "");
		allConfiguration.put("security-admin_users", "");
		allConfiguration.put("security-admin_roles", "");
		allConfiguration.put("security-load_on_startup", false);
		allConfiguration.put("security-refresh_time", "0");
		allConfiguration.put("security-user_access", "Editable");
		allConfiguration.put("security-role_access", "Editable");
	}

	public static void setSecurityUserDefaults() {
		allConfiguration.put("security-user_default-default_Dashboard", "");
		allConfiguration.put("security-user_default-landing_Page", "");
		allConfiguration.put("security-user_default-locale", "en");
		allConfiguration.put("security-user_default-timezone", "SYSTEM");
		allConfiguration.put("security-user_default-notification", 0);
		allConfiguration.put("security-user_default-userType", "INT");
		allConfiguration.put("security-user_default-department", "Default");
		for (String option : OPTIONS)
			allConfiguration.put("security-user_default-" + option, 0);
	}

	public static void setSecurityRoleDefaults() {
		for (String option : OPTIONS)
			allConfiguration.put("security-role_default-" + option, 0);
	}

	public static void setLicense(int cpuOrUser, int limit) {
		cpuOrUserLimit = cpuOrUser;
		userLimit = limit;
	}

	public static int getUserLimit() {
		return userLimit;
	}

	public static int getCpuOrUserLimit() {
		return cpuOrUserLimit;
	}

	/**
	 * Appended right after the user JSON in the login answer: "" or a fragment that starts with a
	 * comma.
	 */
	public static String getEnvMesage() {
		// JSONObject escapes the text, so the message Licence ends soon gives the fragment
		// ,{"licenseMsg":"Licence ends soon"}; with no message the user JSON is sent unchanged.
		return LicenseMesage == null ? "" : "," + new JSONObject().put("licenseMsg", LicenseMesage).toString();
	}
}
