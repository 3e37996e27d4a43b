package com.quasania;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Helpers that parse typed values from strings, work out file name components
 * and check file types, fill in default user and role options, and read JSON
 * into maps and lists.
 */
public class ConditionUtils {

	/**
	 * Parses a string into an object of the named type
	 * 
	 * @param type canonical name of the desired data type
	 * @param value String to be parsed
	 * 
	 * @return parsed Object, or null if the value is blank or cannot be parsed
	 */
	public static Object parseValue(String type, String value) {
		Object object = null;
		try {
			if (StringUtils.isNotBlank(value)) {
				if (value.startsWith("[")) {
					value = value.substring(1);
				}
				if (value.endsWith("]")) {
					value = value.substring(0, value.length() - 1);
				}
				if (String.class.getCanonicalName().equals(type)) {
					object = value;
				} else if (Byte.class.getCanonicalName().equals(type)) {
					object = Byte.valueOf(value);
				} else if (Short.class.getCanonicalName().equals(type)) {
					object = Short.valueOf(value);
				} else if (Integer.class.getCanonicalName().equals(type)) {
					object = Integer.valueOf(value);
				} else if (Long.class.getCanonicalName().equals(type)) {
					object = Long.valueOf(value);
				} else if (Float.class.getCanonicalName().equals(type)) {
					object = Float.valueOf(value);
				} else if (Double.class.getCanonicalName().equals(type)) {
					object = Double.valueOf(value);
				} else if (Boolean.class.getCanonicalName().equals(type)) {
					object = Boolean.valueOf(value);
				} else if (String[].class.getCanonicalName().equals(type)) {
					object = Arrays.asList(value.split(",")).toArray();
				} else if (Integer[].class.getCanonicalName().equals(type)) {
					List<Integer> array = new ArrayList<Integer>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(Integer.valueOf(v));
					}
					object = array.toArray(new Integer[array.size()]);
				} else if (Float[].class.getCanonicalName().equals(type)) {
					List<Float> array = new ArrayList<Float>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(Float.valueOf(v));
					}
					object = array.toArray(new Float[array.size()]);
				} else if (Long[].class.getCanonicalName().equals(type)) {
					List<Long> array = new ArrayList<Long>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(Long.valueOf(v));
					}
					object = array.toArray(new Long[array.size()]);
				} else if (Double[].class.getCanonicalName().equals(type)) {
					List<Double> array = new ArrayList<Double>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(Double.valueOf(v));
					}
					object = array.toArray(new Double[array.size()]);
				} else if (Boolean[].class.getCanonicalName().equals(type)) {
					List<Boolean> array = new ArrayList<Boolean>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(Boolean.valueOf(v));
					}
					object = array.toArray(new Boolean[array.size()]);
				} else if ("java.math.BigInteger".equals(type)) {
					object = BigInteger.valueOf(Integer.valueOf(value).intValue());
				} else if ("java.math.BigInteger[]".equals(type)) {
					List<BigInteger> array = new ArrayList<BigInteger>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new BigInteger(v));
					}
					object = array.toArray(new BigInteger[array.size()]);
				} else if ("java.math.BigDecimal".equals(type)) {
					object = BigDecimal.valueOf(Double.valueOf(value).doubleValue());
				} else if ("java.math.BigDecimal[]".equals(type)) {
					List<BigDecimal> array = new ArrayList<BigDecimal>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new BigDecimal(v));
					}
					object = array.toArray(new BigDecimal[array.size()]);
				} else if (Date.class.getCanonicalName().equals(type)) {
					object = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
				} else if (Date[].class.getCanonicalName().equals(type)) {
					List<Date> array = new ArrayList<Date>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v));
					}
					object = array.toArray(new Date[array.size()]);
				} else if ("java.sql.Date[]".equals(type)) {
					List<java.sql.Date> array = new ArrayList<java.sql.Date>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime()));
					}
					object = array.toArray(new java.sql.Date[array.size()]);
				} else if ("java.sql.Date".equals(type)) {
					object = new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime());
				} else if ("java.sql.Time".equals(type)) {
					object = new Time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime());
				} else if ("java.sql.Time[]".equals(type)) {
					List<Time> array = new ArrayList<Time>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new Time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime()));
					}
					object = array.toArray(new Time[array.size()]);
				} else if ("java.sql.Timestamp".equals(type)) {
					object = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime());
				} else if ("java.sql.Timestamp[]".equals(type)) {
					List<Timestamp> array = new ArrayList<Timestamp>();
					String[] values = value.split(",");
					for (String v : values) {
						array.add(new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime()));
					}
					object = array.toArray(new Timestamp[array.size()]);
				} else if (ArrayList.class.getCanonicalName().equals(type)) {
					object = Lists.newArrayList(Splitter.on(CharMatcher.anyOf(",")).trimResults().split(value));
				} else {
					object = value;
				}
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
		}
		return object;
	}

	/**
	 * Returns one component of a file path; a version may follow the extension
	 * after a ";".
	 * 
	 * @param url the file path
	 * @param name the component wanted: name, type, fullName, fullName_wv,
	 *             version or wv
	 * @return the component, or the path itself for any other name
	 */
	public static String getFileComponent(String url, String name) {
		if (StringUtils.isNotBlank(url)) {
			if ("name".equalsIgnoreCase(name)) {
				return FilenameUtils.getBaseName(url);
			} else if ("type".equalsIgnoreCase(name)) {
				String ext = FilenameUtils.getExtension(url);
				if (ext.contains(";")) {
					ext = ext.substring(0, ext.lastIndexOf(";"));
				}
				return ext;
			} else if ("fullName".equalsIgnoreCase(name)) {
				return FilenameUtils.getName(url);
			} else if ("fullName_wv".equalsIgnoreCase(name)) {
				String fullName = FilenameUtils.getName(url);
				if (fullName.contains(";")) {
					fullName = fullName.substring(0, fullName.lastIndexOf(";"));
				}
				return fullName;
			} else if ("version".equalsIgnoreCase(name)) {
				String ext = FilenameUtils.getExtension(url);
				if (ext.contains(";")) {
					ext = ext.substring(ext.lastIndexOf(";") + 1, ext.length());
				} else {
					ext = "";
				}
				return ext;
			} else if ("wv".equalsIgnoreCase(name)) {
				String ext = FilenameUtils.getExtension(url);
				if (ext.contains(";")) {
					url = url.substring(0, url.lastIndexOf(";"));
				}
				return url;
			} else {
				return url;
			}
		} else {
			return url;
		}
	}

	/**
	 * Checks if file type is allowed
	 * 
	 * @param stream the InputStream of the file
	 * @param fileName the name of the uploaded or imported file
	 * 
	 * @return Boolean value if file type can be uploaded or imported
	 */
	public static Boolean isAllowedFileType(InputStream stream, String fileName) {
		try {
			String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
			String[] allowedTypes = { "application/pkcs7-signature", "application/pkcs7-mime", "text/html",
					"image/png", "image/x-icon", "image/gif", "image/bmp", "image/jpeg", "image/tiff",
					"application/x-tika-msoffice", "application/vnd.ms-excel", "application/x-tika-msworks-spreadsheet",
					"application/vnd.ms-powerpoint", "application/x-tika-ooxml-protected", "application/msword",
					"application/x-tika-ooxml", "application/pdf", "text/plain", "application/xml", "image/svg+xml",
					"application/rtf", "application/octet-stream", "image/webp" };

			Tika tika = new Tika();
			Metadata metadata = new Metadata();
			tika.parse(stream, metadata);

			String fileType = metadata.get("Content-Type");

			// zip-based document formats are detected as plain zip
			if (Arrays.asList("pptx", "docx", "prpt", "xlsx", "gbr", "stash").contains(ext)
					&& fileType.equals("application/zip"))
				return true;

			boolean isAllowed = Arrays.stream(allowedTypes).anyMatch(fileType::equals);

			if (!isAllowed) {
				AppLogger.log(0, 2, ConditionUtils.class, "File type is not allowed:" + fileType, null);
			}

			return isAllowed;
		} catch (IOException e) {
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Looks up an embedded record by key and value
	 * 
	 * @param embedKey
	 * @param embedVal
	 * @param appid the application whose embed store is searched
	 * 
	 * @return the record found
	 */
	public static Map<String, Object> findEmbedRecord(String embedKey, String embedVal, String appid) {
		return DaoFactory.getEmbedDao(AppConfig.DATABASE, appid, appid).findRecord(embedKey, embedVal);
	}

	/***
	 * Replaces the sourceId of each source in the dashboard's sourceHouse array
	 * whose sourceId matches embedVal.
	 * 
	 * @param obj the dashboard
	 * @param embedVal the old sourceId
	 * @param map the new sourceId
	 */
	public static void updateDashboardSourceId(JSONObject obj, String embedVal, String map) {
		if (obj.has("sourceHouse")) {
			JSONArray arr;
			try {
				arr = obj.getJSONArray("sourceHouse");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject modelArr = arr.getJSONObject(i);
					if (modelArr.has("sourceId") && modelArr.has("sourceName") && modelArr.has("sourcePath")
							&& modelArr.has("sourceType")) {
						if (modelArr.getString("sourceId").equalsIgnoreCase(embedVal)) {
							obj.getJSONArray("sourceHouse").getJSONObject(i).put("sourceId", Integer.valueOf(map));
						}
					}
				}
			} catch (JSONException e) {
				AppLogger.log(0, 2, ConditionUtils.class,
						"ModifyDashboard: Record not found in application metadata for details"
								+ " datasourceArray object is not array in dashboard",
						null);
			}
		} else {
			AppLogger.log(0, 2, ConditionUtils.class,
					"ModifyDashboard: Record not found in application metadata for details"
							+ " datasourceArray object is not found in dashboard",
					null);
		}
	}

	/***
	 * Applies the configured user defaults to a user record.
	 * 
	 * @param map the user record
	 * @return the record, or null on error
	 */
	public static Map<String, Object> applyUserDefaults(Map<String, Object> map) {
		try {

			if (!map.containsKey("default_dashboard") && map.get("default_dashboard") != null) {
				map.put("default_dashboard",
						AppConfig.allConfiguration.get("security-user_default-default_Dashboard").toString());
			}
			if (!map.containsKey("landing_page") && map.get("landing_page") != null) {
				map.put("landing_page",
						AppConfig.allConfiguration.get("security-user_default-landing_Page").toString());
			}
			if (!map.containsKey("locale") && map.get("locale") != null) {
				map.put("locale", AppConfig.allConfiguration.get("security-user_default-locale").toString());
			}
			if (!map.containsKey("timezone") && map.get("timezone") != null) {
				map.put("timezone", AppConfig.allConfiguration.get("security-user_default-timezone").toString());
			}
			if (!map.containsKey("theme") && map.get("theme") != null) {
				map.put("theme", null);
			}
			if (!map.containsKey("homeFolder") && map.get("homeFolder") != null) {
				map.put("homeFolder", "/" + map.get("userName"));
			}
			if (!map.containsKey("dashboardOption") && map.get("dashboardOption") != null) {
				map.put("dashboardOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-dashboardOption"))
								.intValue());
			}
			if (!map.containsKey("alertsOption") && map.get("alertsOption") != null) {
				map.put("alertsOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-alertsOption"))
								.intValue());
			}
			if (!map.containsKey("reportOption") && map.get("reportOption") != null) {
				map.put("reportOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-reportOption"))
								.intValue());
			}
			if (!map.containsKey("mergeReportOption") && map.get("mergeReportOption") != null) {
				map.put("mergeReportOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-mergeReportOption"))
								.intValue());
			}
			if (!map.containsKey("adhocOption") && map.get("adhocOption") != null) {
				map.put("adhocOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-adhocOption"))
								.intValue());
			}
			if (!map.containsKey("resourceOption") && map.get("resourceOption") != null) {
				map.put("resourceOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-resourceOption"))
								.intValue());
			}
			if (!map.containsKey("quickRunOption") && map.get("quickRunOption") != null) {
				map.put("quickRunOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-quickRunOption"))
								.intValue());
			}
			if (!map.containsKey("mappingOption") && map.get("mappingOption") != null) {
				map.put("mappingOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-mappingOption"))
								.intValue());
			}
			if (!map.containsKey("messageOption") && map.get("messageOption") != null) {
				map.put("messageOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-messageOption"))
								.intValue());
			}
			if (!map.containsKey("datasetOption") && map.get("datasetOption") != null) {
				map.put("datasetOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-datasetOption"))
								.intValue());
			}
			if (!map.containsKey("parameterOption") && map.get("parameterOption") != null) {
				map.put("parameterOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-parameterOption"))
								.intValue());
			}
			if (!map.containsKey("annotationOption") && map.get("annotationOption") != null) {
				map.put("annotationOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-annotationOption"))
								.intValue());
			}
			if (!map.containsKey("notificationOption") && map.get("notificationOption") != null) {
				map.put("notificationOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-notificationOption"))
								.intValue());
			}
			if (!map.containsKey("requestOption") && map.get("requestOption") != null) {
				map.put("requestOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-requestOption"))
								.intValue());
			}
			if (!map.containsKey("adminOption") && map.get("adminOption") != null) {
				map.put("adminOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-adminOption"))
								.intValue());
			}
			if (!map.containsKey("scheduleOption") && map.get("scheduleOption") != null) {
				map.put("scheduleOption",
						((Integer) AppConfig.allConfiguration.get("security-user_default-scheduleOption"))
								.intValue());
			}
			if (!map.containsKey("userType") && map.get("userType") != null) {
				map.put("userType", AppConfig.allConfiguration.get("security-user_default-userType").toString());
			}
			if (!map.containsKey("notification") && map.get("notification") != null) {
				map.put("notification",
						((Integer) AppConfig.allConfiguration.get("security-user_default-notification"))
								.intValue());
			}
			if (!map.containsKey("department") && map.get("department") != null) {
				map.put("department",
						AppConfig.allConfiguration.get("security-user_default-department").toString());
			}

			return map;
		} catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, "Upload User Error", e);
			return null;
		}
	}

	/***
	 * Applies the configured role defaults to a role record.
	 * 
	 * @param map the role record
	 * @return the record, or null on error
	 */
	public static Map<String, Object> applyRoleDefaults(Map<String, Object> map) {
		try {
			if (!map.containsKey("dashboardOption") && map.get("dashboardOption") != null) {
				map.put("dashboardOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-dashboardOption"))
								.intValue());
			}
			if (!map.containsKey("alertsOption") && map.get("alertsOption") != null) {
				map.put("alertsOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-alertsOption"))
								.intValue());
			}
			if (!map.containsKey("reportOption") && map.get("reportOption") != null) {
				map.put("reportOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-reportOption"))
								.intValue());
			}
			if (!map.containsKey("mergeReportOption") && map.get("mergeReportOption") != null) {
				map.put("mergeReportOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-mergeReportOption"))
								.intValue());
			}

			if (!map.containsKey("adhocOption") && map.get("adhocOption") != null) {
				map.put("adhocOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-adhocOption"))
								.intValue());
			}
			if (!map.containsKey("resourceOption") && map.get("resourceOption") != null) {
				map.put("resourceOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-resourceOption"))
								.intValue());
			}
			if (!map.containsKey("quickRunOption") && map.get("quickRunOption") != null) {
				map.put("quickRunOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-quickRunOption"))
								.intValue());
			}
			if (!map.containsKey("mappingOption") && map.get("mappingOption") != null) {
				map.put("mappingOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-mappingOption"))
								.intValue());
			}
			if (!map.containsKey("messageOption") && map.get("messageOption") != null) {
				map.put("messageOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-messageOption"))
								.intValue());
			}
			if (!map.containsKey("datasetOption") && map.get("datasetOption") != null) {
				map.put("datasetOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-datasetOption"))
								.intValue());
			}
			if (!map.containsKey("parameterOption") && map.get("parameterOption") != null) {
				map.put("parameterOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-parameterOption"))
								.intValue());
			}
			if (!map.containsKey("annotationOption") && map.get("annotationOption") != null) {
				map.put("annotationOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-annotationOption"))
								.intValue());
			}
			if (!map.containsKey("notificationOption") && map.get("notificationOption") != null) {
				map.put("notificationOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-notificationOption"))
								.intValue());
			}
			if (!map.containsKey("requestOption") && map.get("requestOption") != null) {
				map.put("requestOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-requestOption"))
								.intValue());
			}
			if (!map.containsKey("adminOption") && map.get("adminOption") != null) {
				map.put("adminOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-adminOption"))
								.intValue());
			}
			if (!map.containsKey("scheduleOption") && map.get("scheduleOption") != null) {
				map.put("scheduleOption",
						((Integer) AppConfig.allConfiguration.get("security-role_default-scheduleOption"))
								.intValue());
			}
			if (!map.containsKey("department") && map.get("department") != null) {
				map.put("department",
						AppConfig.allConfiguration.get("security-user_default-department").toString());
			}
			return map;
		} catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, "Upload Role Error", e);
			return null;
		}
	}

	/***
	 * Reads the next JSON value and stores it in the map under keyName.
	 * 
	 * @param reader
	 * @param map
	 * @param keyName
	 * @param innerKeyName
	 * @throws IOException
	 */
	public static void readJsonIntoMap(JsonReader reader, Map<String, Object> map, String keyName, String innerKeyName)
			throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			map.put(keyName, JSONObject.NULL);
			reader.nextNull();
		} else if (reader.peek() == JsonToken.STRING) {
			map.put(keyName, reader.nextString());
		} else if (reader.peek() == JsonToken.BOOLEAN) {
			map.put(keyName, reader.nextBoolean());
		} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
			Map<String, Object> nestedMap = new LinkedHashMap<String, Object>();
			reader.beginObject();
			if (reader.hasNext()) {
				while (reader.hasNext()) {
					String _keyName = reader.nextName();
					readJsonIntoMap(reader, nestedMap, keyName, _keyName);
				}
			}
			reader.endObject();
			map.put(keyName, nestedMap);
		} else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
			reader.beginArray();
			List<Object> list = new LinkedList<Object>();
			if (reader.hasNext()) {
				while (reader.hasNext()) {
					readJsonIntoList(reader, list, keyName, innerKeyName);
				}
			}
			reader.endArray();
			map.put(keyName, list);
		} else if (reader.peek() == JsonToken.NUMBER) {
			String number = reader.nextString();
			try {
				map.put(keyName, (number.contains(".") ? Double.valueOf(number) : Integer.valueOf(number).doubleValue()));
			} catch (NumberFormatException e) {
				map.put(keyName, number);
			}
		} else {
			map.put(keyName, reader.nextString());
		}
	}

	/***
	 * Reads the next JSON value and appends it to the list.
	 * 
	 * @param reader
	 * @param journal
	 * @param keyName
	 * @param innerKeyName
	 * @throws IOException
	 */
	public static void readJsonIntoList(JsonReader reader, List<Object> journal, String keyName, String innerKeyName)
			throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			journal.add(JSONObject.NULL);
			reader.nextNull();
		} else if (reader.peek() == JsonToken.STRING) {
			journal.add(reader.nextString());
		} else if (reader.peek() == JsonToken.BOOLEAN) {
			journal.add(reader.nextBoolean());
		} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
			Map<String, Object> nestedMap = new HashMap<String, Object>();
			reader.beginObject();
			if (reader.hasNext()) {
				while (reader.hasNext()) {
					nestedMap.put(reader.nextName(), reader.nextString());
				}
			}
			reader.endObject();
			journal.add(nestedMap);
		} else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
			reader.beginArray();
			List<Object> array = new ArrayList<Object>();
			if (reader.hasNext()) {
				while (reader.hasNext()) {
					array.add(reader.nextString());
				}
			}
			reader.endArray();
			journal.add(array);
		} else if (reader.peek() == JsonToken.NUMBER) {
			String number = reader.nextString();
			try {
				journal.add(Double.valueOf((number.contains(".") ? Double.valueOf(number) : Integer.valueOf(number).doubleValue())));
			} catch (NumberFormatException e) {
				journal.add(number);
			}
		} else {
			journal.add(reader.nextString());
		}
	}

	public static final List<String> DATE_TYPES = Arrays.asList("Date", "DateTime", "Time");

}
