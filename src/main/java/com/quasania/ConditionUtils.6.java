package com.quasania;

import com.activeintelligence.external.sso.SSOSecurity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.birt.report.engine.api.ReportParameterConverter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/*
 * Helpers that read Excel sheets into JSON, check whether an artifact is linked
 * to a file, build the login response, look up data sources, format report
 * parameters and supply the header HTML.
 */
public class ConditionUtils {
	/**
	 * Reads the sheet named by fileContent "defaultSheetName", with the header row at the cell
	 * given by "columnName" and "rowNumber". With headerOnly it returns the column list (key,
	 * alias, type). Otherwise it returns the data rows as maps keyed by alias and may also stream
	 * them to a file. It returns null when the file is missing or on any exception.
	 */
	public static Object readExcelFile(String filePath, boolean headerOnly, Map<String, Map<String, Object>> columnMaster,
			   int noOfColumns, String REQUESTED_COLUMNS, String jsonFilePath, String outputFile,
			   Map<String, Object> fileContent) {

Path fPath = Paths.get(filePath);
if (fPath.toFile().exists()) {

 JsonReader reader = null;
 boolean dummyWrite = false;
 if (!StringUtils.isBlank(outputFile)) {
  dummyWrite = true;
 }
 JsonWriter writer = null;
 Gson gson = null;
 boolean writeJson = false;
 if (!StringUtils.isBlank(jsonFilePath)) {
  writeJson = true;
 }
 JsonWriter writerm = null;
 JsonParser parser = null;
 try {
  FileInputStream fileInputStream = new FileInputStream(new File(filePath));
  Workbook workbook = null;
  if (fileContent.get("existingFileType").toString().equalsIgnoreCase("xlsx")) {
   workbook = new XSSFWorkbook(fileInputStream);
  } else {
   workbook = new HSSFWorkbook(fileInputStream);
  }

  //==========get the default sheet of exceldoc===================
  Sheet sheet = workbook
    .getSheetAt(workbook.getSheetIndex(fileContent.get("defaultSheetName").toString()));

  ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
  Iterator<Row> iterator = sheet.iterator();

  JSONArray result = new JSONArray();
  Map<String, Object> data = new HashMap<String, Object>();
  CellReference cellReference = new CellReference(fileContent.get("columnName").toString()
    + fileContent.get("rowNumber").toString());
  int cellIndex = cellReference.convertColStringToIndex(fileContent.get("columnName").toString());
  // rowNumber is 1-based and POI rows are 0-based. For columnName "B" and rowNumber "3", cellIndex
  // is 1 and rowIndex is 2.
  int rowIndex = Integer.parseInt(fileContent.get("rowNumber").toString()) - 1;

  //====================start to write data to json file===========================
  if (!headerOnly) {
   // outputFile takes precedence. When both paths are set, only outputFile is written, and it
   // holds just a "data" array with no format or metaData.
   if (dummyWrite) {
    writerm = new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(outputFile)),
      StandardCharsets.UTF_8));
    gson = new GsonBuilder().serializeNulls().create();
    parser = new JsonParser();
    writerm.beginObject();
    writerm.name("data").beginArray();
   } else if (writeJson) {
    writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(jsonFilePath)),
      StandardCharsets.UTF_8));
    gson = new GsonBuilder().serializeNulls().create();
    parser = new JsonParser();

    writer.beginObject();
    writer.name("format").value("json");
    if (fileContent.containsKey("isClientScript") && Boolean.valueOf(fileContent.get("isClientScript").toString()))
     writer.name("clientScriptInfo").value(fileContent.get("clientScriptInfo").toString());
    List<Map<String, Object>> metaInfo = null;
    if (fileContent.containsKey("metaData")) {
     if (fileContent.get("metaData") instanceof String) {
      metaInfo = (List<Map<String, Object>>) new ObjectMapper().readValue(fileContent.get("metaData").toString(),
        new TypeReference<List<Map<String, Object>>>() {});
     } else {
      metaInfo = (List<Map<String, Object>>) fileContent.get("metaData");
     }
    }

    if (fileContent.containsKey("customMetaData") && fileContent.get("customMetaData") != null && StringUtils.isNotBlank(fileContent.get("customMetaData").toString())) {
     List<Map<String, Object>> customList = null;
     if (fileContent.get("customMetaData") instanceof String) {
      customList = (List<Map<String, Object>>) new ObjectMapper().readValue(
      fileContent.get("customMetaData").toString(), new TypeReference<List<Map<String, Object>>>() {});
     } else {
      customList = (List<Map<String, Object>>) fileContent.get("customMetaData");
     }

     // A non-empty custom list replaces the existing metaData. An empty one leaves metaInfo
     // unchanged.
     if (metaInfo != null && customList.size() > 0) {
      metaInfo.clear();
     } else if (metaInfo == null) {
      metaInfo = new ArrayList<Map<String, Object>>();
     }

     for (Map<String, Object> currentColumn : customList) {
      // REQUESTED_COLUMNS is a comma-separated list of aliases matched exactly, so spaces after
      // commas prevent a match.
      if (REQUESTED_COLUMNS != null) {
       if (REQUESTED_COLUMNS != null && Arrays.asList(REQUESTED_COLUMNS.split(",")).contains(currentColumn.get("alias").toString())) {
        metaInfo.add(currentColumn);
       }
      } else {
       metaInfo.add(currentColumn);
      }
     }
    }
    writer.name("metaData");
    gson.toJson((JsonArray) parser.parse(new ObjectMapper().writeValueAsString(metaInfo)), writer);
    writer.name("data").beginArray();
   }
  }

  //====================end to write data to json file===========================

  if (headerOnly) {
   // only the header row and the first data row are read to detect the column types
   int rowmerge = 0;
   // Header detection stops once the iterator has returned two rows.
   while (iterator.hasNext()) {
    Row currentRow = iterator.next();
    // Rows above the header are skipped. The header row must be seen first, because list.size()
    // bounds the column loop; before that, list is empty and no cells are read.
    if (currentRow.getRowNum() > rowIndex) {
     JSONObject obj = new JSONObject();
     FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
     DataFormatter fmt = new DataFormatter();
     // List entry i - cellIndex stands for sheet column i. This holds only while no header cell
     // between them was skipped as blank or filtered out by REQUESTED_COLUMNS.
     for (int i = cellIndex; i < list.size() + cellIndex; i++) {
      if (currentRow.getCell(i) != null) {
       if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_STRING) {
        list.get(i - cellIndex).put("type", "String");
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_NUMERIC) {
        list.get(i - cellIndex).put("type", "Double");
        if (HSSFDateUtil.isCellDateFormatted(currentRow.getCell(i))) {
         list.get(i - cellIndex).put("type", "Date");
        }
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_BOOLEAN) {
        list.get(i - cellIndex).put("type", "Boolean");
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_BLANK) {
        list.get(i - cellIndex).put("type", "String");
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_FORMULA) {
        list.get(i - cellIndex).put("type", "String");
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_ERROR) {
        list.get(i - cellIndex).put("type", "String");
       } else {
        list.get(i - cellIndex).put("type", "String");
       }
      } else {
       // A missing cell in the sampled row still counts as a String column.
       list.get(i - cellIndex).put("type", "String");
      }
     }
    } else if (currentRow.getRowNum() == rowIndex) {
     Cell currentCell = null;
     for (int i = cellIndex; i < currentRow.getPhysicalNumberOfCells(); i++) {
      currentCell = currentRow.getCell(i);
      // Type 3 is Cell.CELL_TYPE_BLANK, so blank header cells add no column.
      if (currentCell.getCellType() == 3) {
       continue;
      }
      Map<String, Object> map = new HashMap<String, Object>();
      // The header text is looked up in columnMaster. Its "alias" is used when non-blank,
      // otherwise the header text itself.
      String alias = columnMaster != null && columnMaster.get(currentRow.getCell(i)
        .getStringCellValue()) != null
        && StringUtils.isNotBlank((String) columnMaster.get(currentRow.getCell(i)
         .getStringCellValue()).get("alias"))
        ? columnMaster.get(currentRow.getCell(i).getStringCellValue()).get("alias").toString()
        : currentRow.getCell(i).getStringCellValue();
      // Filtering is by alias, not by the raw header key.
      if (REQUESTED_COLUMNS == null) {
       map.put("key", currentRow.getCell(i).getStringCellValue());
       map.put("alias", alias);
      } else if (REQUESTED_COLUMNS != null && Arrays.asList(REQUESTED_COLUMNS.split(",")).contains(alias)) {
       map.put("key", currentRow.getCell(i).getStringCellValue());
       map.put("alias", alias);
      }
      // A header excluded by REQUESTED_COLUMNS leaves the map empty, so no column is added.
      if (map.size() > 0)
       list.add(map);
     }
    }

    rowmerge++;
    if (rowmerge > 1)
     break;
   }
  } else {
   while (iterator.hasNext()) {
    Row currentRow = iterator.next();
    if (currentRow.getRowNum() > rowIndex) {
     JSONObject obj = new JSONObject();
     FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
     DataFormatter fmt = new DataFormatter();
     for (int i = cellIndex; i < list.size() + cellIndex; i++) {

      if (currentRow.getCell(i) != null) {
       if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_STRING) {
        obj.put(list.get(i - cellIndex).get("alias").toString(),
          evaluator.evaluate(currentRow.getCell(i)).getStringValue());
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_NUMERIC) {
        obj.put(list.get(i - cellIndex).get("alias").toString(),
          currentRow.getCell(i).getNumericCellValue());
        if (HSSFDateUtil.isCellDateFormatted(currentRow.getCell(i))) {
         // For date-formatted numerics, the raw number written just above is replaced by the text
         // DataFormatter produces.
         obj.put((list.get(i - cellIndex).get("alias").toString()),
           fmt.formatCellValue(currentRow.getCell(i), evaluator));
        }
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_BOOLEAN) {
        obj.put(list.get(i - cellIndex).get("alias").toString(),
          currentRow.getCell(i).getStringCellValue());
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_BLANK) {
        obj.put(list.get(i - cellIndex).get("alias").toString(), "");
       } else if (currentRow.getCell(i).getCellType() == Cell.CELL_TYPE_FORMULA) {
        // Formula cells are stored as their evaluated numeric value.
        obj.put(list.get(i - cellIndex).get("alias").toString(),
          evaluator.evaluate(currentRow.getCell(i)).getNumberValue());
       } else {
        obj.put(list.get(i - cellIndex).get("alias").toString(),
          currentRow.getCell(i).getDateCellValue().toLocaleString());
       }
      } else {
       obj.put(list.get(i - cellIndex).get("alias").toString(), "");
      }
     }
     // Every row is also kept in memory for the return value, even when it is streamed to a file.
     result.put(obj);
     //====================start to write data to json file===========================
     if (dummyWrite) {
      gson.toJson((JsonObject) parser.parse(obj.toString()), writerm);
     } else {
      if (writeJson) {
       gson.toJson((JsonObject) parser.parse(obj.toString()), writer);
      }
     }
     //====================end to write data to json file===========================
    } else if (currentRow.getRowNum() == rowIndex) {
     Cell currentCell = null;
     for (int i = cellIndex; i < currentRow.getPhysicalNumberOfCells(); i++) {
      currentCell = currentRow.getCell(i);
      if (currentCell.getCellType() == 3) {
       continue;
      }
      Map<String, Object> map = new HashMap<String, Object>();
      String alias = columnMaster != null && columnMaster.get(currentRow.getCell(i)
        .getStringCellValue()) != null
        && StringUtils.isNotBlank((String) columnMaster.get(currentRow.getCell(i)
         .getStringCellValue()).get("alias"))
        ? columnMaster.get(currentRow.getCell(i).getStringCellValue()).get("alias").toString()
        : currentRow.getCell(i).getStringCellValue();
      if (REQUESTED_COLUMNS == null) {
       map.put("key", currentRow.getCell(i).getStringCellValue());
       map.put("alias", alias);
      } else if (REQUESTED_COLUMNS != null && Arrays.asList(REQUESTED_COLUMNS.split(",")).contains(alias)) {
       map.put("key", currentRow.getCell(i).getStringCellValue());
       map.put("alias", alias);
      }
      if (map.size() > 0)
       list.add(map);
     }
    }
   }
  }
  fileInputStream.close();

  if (headerOnly) {
   return list;
  } else {
   // The JSONArray is turned into List<Map> through its JSON text.
   return new ObjectMapper().readValue(result.toString(),
     new TypeReference<List<Map<String, Object>>>() {});
  }
 } catch (Exception e) {
  AppLogger.log(0, 2, ConditionUtils.class,
    "ExcelFile file read error " + e.getMessage(), null);
  return null;
 } finally {

  // This also runs after an exception. The open data array and object are still closed, so the
  // file holds whatever rows were written before the failure.
  try {
   if (reader != null) {
    reader.endArray();
    reader.close();
   }
   // writer is non-null only for a data read with jsonFilePath set and no outputFile.
   if (writeJson) {
    if (writer != null) {
     writer.endArray();
     writer.endObject();
     writer.close();
    }
   }
   if (writerm != null) {
    writerm.endArray();
    writerm.endObject();
    writerm.close();
   }
  } catch (Exception e) {
   AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
  }
 }
}
AppLogger.log(0, 2, ConditionUtils.class,
  "JSON file " + filePath + " doesn't exist in repository", null);
return null;

}
	/**
	 * This returns true only if the user has privilege on fileId and one of these holds: the ids
	 * are equal, the file's artifact list contains artifactId, or the user also has privilege on
	 * artifactId. Any exception gives false.
	 */
	public static boolean isArtifactLinked(int fileId, int artifactId, String userName, String schemaName, String tenantName) {
		if (hasFilePrivilege(userName, fileId, schemaName, tenantName)) {
			if(fileId == artifactId){
				return true;
			}
			String filePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, tenantName)
					.getAbsoluteFilePath(fileId);
			if (StringUtils.isBlank(filePath)) {
				AppLogger.log(0, 2, ConditionUtils.class,
						"File record not found in DB: id=" + fileId, null);
				return false;
			}
			// The path stored in the DB is appended right after the tenant name, so it needs a
			// leading "/". For example, "/r/a.report" becomes
			// REPOSITORYLOCATION_PATH/tenant/r/a.report.
			String absolutePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + tenantName + filePath;
			try {

				Path path = Paths.get(absolutePath);
				if (path.toFile().exists()) {
					String extension_ = FilenameUtils.getExtension(absolutePath);
					// This is a prefix match on the extension, so "dash" already covers
					// "dashboard", "ana" covers "analytic", and "mapx" would also match.
					if (StringUtils.startsWithAny(extension_, new String[] { "merge", "map", "ana", "analytic",
							"dash", "dashboard", "lov", "report", "template","alert" })) {
						byte[] encoded = Files.readAllBytes(Paths.get(absolutePath));
						JSONObject fileObject = new JSONObject(new String(encoded, "UTF-8"));

						if (fileObject.has("artifacts")) {
							// The ids are compared as text. For example, [12, 15] becomes "12" and
							// "15". String ids keep their JSON quotes and never equal
							// String.valueOf(artifactId).
							String[] artifactsArray = fileObject.getJSONArray("artifacts").toString().replaceAll("\\[|\\]|\\s", "").split(",");
							if (Arrays.asList(artifactsArray).contains(String.valueOf(artifactId))) {
								return true;
							} else {
								AppLogger.log(0, 2, ConditionUtils.class,
										"artifacts[] array doesn't contains id: file=" + absolutePath + " id="
												+ artifactId,
										null);
							}
						} else {
							AppLogger.log(0, 2, ConditionUtils.class,
									"artifacts:[] array not found in the artifact: path=" + absolutePath, null);
						}
						// An artifact missing from the list is still accepted when the user has
						// privilege on it directly.
						if (hasFilePrivilege(userName, artifactId, schemaName, tenantName)) {
							return true;
						}
						return false;
					} else if (StringUtils.startsWithAny(extension_, new String[] { "ds" })) {
						DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
						// external entities are not resolved
						dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						dbFactory.setExpandEntityReferences(false);
						DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
						Document doc = dBuilder.parse(absolutePath);
						if(doc.getElementsByTagName("ARTIFACTS").getLength()>0){
							String[] artifacts = doc.getElementsByTagName("ARTIFACTS").item(0).getTextContent().split(",");
							if(Arrays.asList(artifacts).contains(String.valueOf(artifactId))){
								return true;
							}else{
								AppLogger.log(0, 2, ConditionUtils.class,
										"<ARTIFACTS></ARTIFACTS> doesn't contains id: file=" + absolutePath + " id="
												+ artifactId,
										null);
							}
						}else{
							AppLogger.log(0, 2, ConditionUtils.class,
									"<ARTIFACTS></ARTIFACTS> not found in the ds: path=" + absolutePath, null);
						}
						if (hasFilePrivilege(userName, artifactId, schemaName, tenantName)) {
							return true;
						}
						return false;
					}else{
						AppLogger.log(0, 2, ConditionUtils.class,
								extension_
								+ " OutOfValidFileTypes Exception: Available types(merge,map,ana,analytic,dash,dashboard,lov,ds) ",
								null);
						return false;
					}
				} else {
					AppLogger.log(0, 2, ConditionUtils.class,
							"File not found in Repository: path=" + absolutePath, null);
					return false;
				}
			} catch (Exception e) {
				AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
				return false;
			}
		}
		return false;
	}

	public String getHeaderHtml() {
		// Only the opening of the page is returned: the last two divs, body and html are left open
		// for the caller to fill and close. The css and image paths are relative, so the page must
		// be served one level below them.
		return "<html><head><link rel=\"stylesheet\" href=\"../css/bootstrap.css\"> <link rel=\"stylesheet\" href=\"../css/font-awesome.min.css\"></head><body><div class=\"navbar-default navbar-fixed-top\" style=\"height: 45px;display: block;\" > <div class=\"container\"> <div class=\"navbar-header\"><img alt=\"Sample Reports\" src=\"../images/aiFinalWhite.png\" class=\"responsive-img\" height=\"42px;\"></div></div></div></div><div class=\"container\"><div class=\"col-lg-12 col-md-12 col-sm-12 col-xs-12\" style=\"margin-top:87px;\">";
	}

	/**
	 * The SSO class named by "sso-sso_class_name" is instantiated on first use and cached in
	 * AppConfig.ssoSecurity. If loading fails, it is retried on the next call. The settings are
	 * returned only when they carry a non-blank userName; otherwise null.
	 */
	public static Map<String, Object> authenticateSso(ServletRequest request, ServletResponse response, String auth) {
		SSOSecurity ssoSecurityObj = AppConfig.ssoSecurity;
		if (ssoSecurityObj == null) {
			try {
				Class<?> clazz = Class.forName(AppConfig.allConfiguration.get("sso-sso_class_name").toString());
				ssoSecurityObj = (SSOSecurity) clazz.newInstance();
				AppConfig.ssoSecurity = ssoSecurityObj;
			} catch (ClassNotFoundException e) {
				AppLogger.log(0, 2, ConditionUtils.class, "SSO class not found",
						null);
			} catch (InstantiationException e) {
				AppLogger.log(0, 2, ConditionUtils.class,
						"Fail to instantiate SSO class", null);
			} catch (IllegalAccessException e) {
				AppLogger.log(0, 2, ConditionUtils.class,
						"Illegal access to SSO class", null);
			}
		}
		if (ssoSecurityObj != null) {
			Map<String, Object> ssoSettings = ssoSecurityObj.authenticate(request, response, auth);
			if (ssoSettings != null && StringUtils.isNotBlank(ssoSettings.get("userName").toString())) {
				return ssoSettings;
			} else {
				AppLogger.log(0, 2, ConditionUtils.class,
						"SSO authentication failed", null);
			}
		}
		return null;
	}

	/**
	 * This assembles the login JSON array by string concatenation. It returns "Error" if user
	 * serialization, session creation or client parameter serialization fails.
	 */
	public static String buildLoginResponse(String USERNAME, String SCHEMA, List<String> roleList,
			Map<String, Object> requestParams) {
		// SCHEMA is passed as both the schema and the tenant name.
		String ROLE = DaoFactory.getRoleDao(AppConfig.DATABASE, SCHEMA, SCHEMA).getRolesOfUser(USERNAME, SCHEMA, SCHEMA);
		UserBean userBean = DaoFactory.getUserDao(AppConfig.DATABASE, SCHEMA, SCHEMA).getUserDetails(USERNAME, ROLE);

		String LicenseMsg = AppConfig.LicenseMesage;
		String userInfo = null;
		String sessionStr = null;
		String result = "";
		try {
			userInfo = userBean != null ? new ObjectMapper().writeValueAsString(userBean) : "";
			sessionStr = LicenseManager.createSession(USERNAME, roleList, SCHEMA, SCHEMA);
		} catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			return "Error";
		}
		String secuityInfo = "{\"ext\":\""
				+ Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString()) + "\"}";
		Map<String, Object> clientParams = new HashMap<String, Object>();
		String clientParamsString = null;
		if (requestParams.containsKey("client_columns")) {
			// client_columns holds names separated by ";". Only the names present in requestParams
			// are copied, and client_columns itself is copied too.
			String[] client_columns = requestParams.get("client_columns").toString().split(";");
			for (String string : client_columns) {
				if (requestParams.containsKey(string)) {
					clientParams.put(string, requestParams.get(string));
				}
			}
			clientParams.put("client_columns", requestParams.get("client_columns"));
			try {
				clientParamsString = clientParams != null ? new ObjectMapper().writeValueAsString(clientParams) : "";
			} catch (Exception e) {
				AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
				return "Error";
			}
		}

		if (requestParams.containsKey("headerValues")) {
			// Headers are stored per session under the key "user@token".
			AppConfig.ssoHeaders.put(USERNAME + "" + "@" + sessionStr,
					(Map<String, String>) requestParams.get("headerValues"));
		}

		// Values are inserted without escaping. userInfo is "" when no user was found.
		// clientParamsString stays null when client_columns is absent, which puts a JSON null
		// element in the array.
		result = "[{\"token\":\"" + sessionStr + "\"},{\"roles\":\"" + ROLE + "\"}," + userInfo + ""
				+ AppConfig.getEnvMesage() + "," + secuityInfo + "," + "{\"userAccess\":\""
				+ AppConfig.allConfiguration.get("security-user_access").toString() + "\"},{\"roleAccess\":\""
				+ AppConfig.allConfiguration.get("security-role_access").toString() + "\"}, " + clientParamsString
				+ "," + "{\"dateFormat\":\"" + AppConfig.allConfiguration.get("general-date_format").toString()
				+ "\"}]";

		return result;
	}

	/**
	 * OLAP sources match on name only. All others must match both name and dataSourceType.
	 * Comparison ignores case, the first match wins, and null is returned when nothing matches.
	 */
	public static Map<String, String> findDataSource(String dataSource, String dataSourceType, String schemaName) {

		if ("olap".equalsIgnoreCase(dataSourceType)) {
			for (Map<String, String> dataSourceObj : AppConfig.OLAP_DATASOURCES) {
				if (dataSourceObj.containsKey("name") && dataSourceObj.get("name").equalsIgnoreCase(dataSource)) {
					return dataSourceObj;
				}
			}

		} else {
			for (Map<String, String> dataSourceObj : AppConfig.EXT_DATASOURCES) {
				if (dataSourceObj.containsKey("name") && dataSourceObj.get("name").equalsIgnoreCase(dataSource)
						&& dataSourceObj.containsKey("dataSourceType")
						&& dataSourceObj.get("dataSourceType").equalsIgnoreCase(dataSourceType)) {
					return dataSourceObj;
				}
			}
		}

		return null;
	}

	public static String formatParameter(Object value, int paramDataType, String dateFormat) {
		// 7: date, 8: time, 4: date and time; any other type uses the given format
		if (7 == paramDataType) {
			return new ReportParameterConverter("yyyy-MM-dd", new Locale("en_us")).format(value);
		} else if (8 == paramDataType) {
			return new ReportParameterConverter("hh:mm:ss", new Locale("en_us")).format(value);
		} else if (4 == paramDataType) {
			return new ReportParameterConverter("yyyy-MM-dd HH:mm:ss.SSS", new Locale("en_us")).format(value);
		} else {
			return new ReportParameterConverter(dateFormat, new Locale("en_us")).format(value);
		}

	}

}
