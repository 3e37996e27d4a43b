package com.quasania;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Arrays;
import java.util.Iterator;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Static helpers that rewrite uploaded file content so that the files it refers to point at ids,
 * paths and owners in this repository. Each helper returns the rewritten JSON, "missing:..."
 * naming the first file not found, "invalid" for malformed content, or null when the content or
 * user is blank.
 */
public class ConditionUtils{

	/**
	 * Method to check whether dataset uploaded along with analytics exists or not.
	 * If it does not exists, it will return missing:[datasetName] where datasetName
	 * is the path, name and type of the missing dataset.
	 * @param fileBean analytics content
	 * @param user current logged-in user
	 * @return modified content of analytics, if it goes well(i.e. If the dataset the analytics is associated with is found).
	 * 					Otherwise returns "missing:..." or "invalid", or null for empty content or owner.
	 */

	private static String modifyAnalytic(String fileBean, String user, String conUsername, String conPassword)
	{
		
	
		try {
			// isBlank also rejects whitespace-only content, so a content of spaces returns null
			// and no lookup is made.
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyAnalytic: Empty content for analytics", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyAnalytic: Analytic owner not input", null);
				return null;
			}
			JSONObject obj = new JSONObject(fileBean);
			if (!obj.has("datasetName") || !obj.has("datasetDetails") || !obj.getJSONObject("datasetDetails").has("datasetId")) {
				AppLogger.log(0, 2, ConditionUtils.class, "Invalid analytics contents."
						+ "\"datasetName\" or \"datasetDetails\" or \"datasetId\" not found in uploaded analytics", null);
				return "invalid";
			}
			// Ids in the uploaded content are replaced with the id of the dataset found by path,
			// name and type. Path defaults to "/" and type defaults to "ds".
			int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("DATASETS", obj.has("datasetPath") ? obj.getString("datasetPath") : "/",
					obj.getString("datasetName"), obj.has("artifactType") ? obj.getString("artifactType") : "ds", user);
			if (fileId > 0) {
				// The owner written into the content comes from the record actually found, which
				// may not belong to the uploading user.
				FileBean analFileBean = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileById(fileId, "SYSTEM");
				// The id is stored as a string here, whereas the mapping and LOV rewrites store
				// numeric ids.
				obj.getJSONObject("datasetDetails").put("datasetId", String.valueOf(fileId));
				obj.put("datasetOwner", analFileBean.getOwner());
				fileBean = obj.toString();
			} else {
				// The path is joined to the name without a separator. For example, datasetPath
				// "/sales/", datasetName "q1" and no artifactType give "/sales/q1.ds".
				String datasetName = (obj.has("datasetPath") ? obj.getString("datasetPath") : "/") + obj.getString("datasetName") + "."
						+ (obj.has("artifactType") ? obj.getString("artifactType") : "ds");
				AppLogger.log(0, 2, ConditionUtils.class, "dataset " + datasetName + " not found in repository or DB while uploading Analytics", null);
				return "missing:" + datasetName;
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}

	/**
	 * Method to check dataset and report exists or not in repository. If any uploaded
	 * along with mapping does not exists, it will return missing:[filename].
	 *
	 * @param fileBean mapping
	 * @param user current logged-in user
	 * @return modified content of mapping, if it goes well(i.e. dataset and report in to whom mapping is associated found) else returns "missing" or in case if error occurs, it will return "invalid".
	 */

	private static String modifyMapping(String fileBean, String user, String conUsername, String conPassword)
	{

		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyMapping: Empty content for dataset", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyMapping: Dataset owner not input", null);
				return null;
			}
			JSONObject obj = new JSONObject(fileBean);
			if (obj.has("reportPath") && obj.has("reportName") && obj.has("LovPath")) {
				String reportName = ConditionUtils.getFileComponent(obj.getString("reportName"), "name");
				String reportType = ConditionUtils.getFileComponent(obj.getString("reportName"), "type");
				String lovName = ConditionUtils.getFileComponent(obj.getString("LovPath"), "name");
				int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("REPORTS", obj.getString("reportPath"), reportName, reportType, user);
				// Both lookups run before either result is checked. When both are absent, only the
				// missing report is reported. The LOV is always searched under "/" with type "ds",
				// and only the name part of LovPath is used.
				int lovFileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("DATASETS", "/", lovName, "ds", user);
				if (fileId <= 0) {
					AppLogger.log(0, 2, ConditionUtils.class, "ModifyMapping: Record not found in application metadata for details (" + "Owner=" + user + "," + "Category=" + "REPORTS" + "," + "Path=" + obj.getString("reportPath")
							+ "," + "Name=" + reportName + "," + "Type=" + reportType + ")" + " in mapping", null);
					// The report path is left out of the returned name, so only the name and type
					// identify the missing report.
					return "missing:" + reportName + "." + reportType;
				} else if (lovFileId <= 0) {
					AppLogger.log(0, 2, ConditionUtils.class, "ModifyMapping: Record not found in application metadata for details (" + "Owner=" + user + "," + "Category=" + "DATASETS"
									+ "," + "Path=" + "/" + "," + "Name=" + lovName + "," + "Type=" + "ds" + ")" + " in mapping", null);
					return "missing:" + lovName + "." + "ds";
				} else {

					FileBean analFileBean = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileById(fileId, "SYSTEM");
					obj.put("reportId", fileId);
					obj.put("LovId", lovFileId);
					// reportPath is replaced by the stored path of the report found, along with
					// its owner.
					obj.put("reportPath", analFileBean.getPath());
					obj.put("reportOwner", analFileBean.getOwner());
					fileBean = obj.toString();
				}
			} else {
				AppLogger.log(0, 2, ConditionUtils.class, "Invalid mapping contents.One of the " + "attribute from (reportPath,reportName,LovPath) not found in contents", null);
				return "invalid";
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}


	/**
	 * Method to modify merge content in merge file. Useful when merged file not
	 * owned by the user that uploaded merge file.
	 * 
	 * @param fileBean	merge content
	 * @param user		Username of the user for whom particular file data is considered
	 * @return modified content of Merge, if it goes well(i.e. If all merged reports are found).
	 * 					Otherwise returns "missing:..." or "invalid", or null for empty content or owner.
	 */



	private static String modifyMerge(String fileBean, String user, String conUsername, String conPassword)
	{

		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyMerge: Empty content for mergeReport", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyMerge: Merge owner not input", null);
				return null;
			}
			JSONObject obj = new JSONObject(fileBean);
			int fileId = 0;
			String fileName = "";
			String fileType = "";
			if (obj.has("fileNames") && obj.has("filePath") && obj.has("fileId")) {
				String mergeFileNames = obj.getString("fileNames");
				// The three comma-separated lists are matched by position: name i, path i and id i
				// describe one merged report. A name or path that itself contains a comma shifts
				// the alignment, and the length check below then rejects the content.
				String[] allFileNamesUnderMerge = mergeFileNames.split(",");
				String mergeFileIds = obj.getString("fileId");
				String[] allFileIdsUnderMerge = mergeFileIds.split(",");
				String mergeFilePaths = obj.getString("filePath");
				String[] allFilePathUnderMerge = mergeFilePaths.split(",");
				// The first test always holds because split returns at least one element. The real
				// condition is that all three lists have equal length.
				if (allFileIdsUnderMerge.length > 0 && allFileIdsUnderMerge.length == allFileNamesUnderMerge.length && allFileNamesUnderMerge.length == allFilePathUnderMerge.length) {
					// The loop stops at the first report that is not found. Ids already replaced
					// in the arrays are discarded because the JSON is only updated after the loop,
					// so the content is rewritten all-or-nothing.
					for (int i = 0; i < allFileNamesUnderMerge.length; i++) {
						fileName = ConditionUtils.getFileComponent(allFileNamesUnderMerge[i], "name");
						fileType = ConditionUtils.getFileComponent(allFileNamesUnderMerge[i], "type");
						fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("REPORTS", allFilePathUnderMerge[i], fileName, fileType, user);
						if (fileId != 0) {
							allFileIdsUnderMerge[i] = Integer.toString(fileId);
						} else {
							AppLogger.log(0, 2, ConditionUtils.class, "ModifyingMerge: Record not found in application metadata for details (" + "Owner=" + user + "," + "Category=" + "REPORTS" + "," + "Path="
									+ allFilePathUnderMerge[i] + "," + "Name=" + fileName + "," + "Type=" + fileType + ")" + " in merge", null);
							return "missing:" + fileName + "." + fileType;
						}
						FileBean analFileBean = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileById(fileId, "SYSTEM");
						allFilePathUnderMerge[i] = analFileBean.getPath();
					}
					// The lists are joined back in the same order, so position i still matches
					// fileNames[i]. For example, ids "7,9" become "41,52" if those reports exist
					// here with ids 41 and 52.
					obj.put("fileId", StringUtils.join(allFileIdsUnderMerge, ","));
					obj.put("filePath", StringUtils.join(allFilePathUnderMerge, ","));
					fileBean = obj.toString();
				} else {
					AppLogger.log(0, 2, ConditionUtils.class,
							"ModifyingMerge:Invalid Merge contents.Inconsistent data in " + "\"fileNames\" and \"filePath\" and \"fileId\" properties. All " + "three(array) not have same length", null);
					return "invalid";
				}
			} else {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyingMerge:Invalid Merge contents. \"fileNames\" or \"filePath\" or \"fileId\" property not found", null);
				return "invalid";
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}

	/**
	 * Method to check whether Dataset or CSV file uploaded along with ListOfValues exists
	 * or not. If not it will return missing:[name-of-csv-or-dataset] where suffix of name
	 * is .csv or the dataset type.
	 * @param fileBean ListOfValues content
	 * @param user current logged-in user
	 * @return modified content of Lov, if it goes well(i.e. If the CSV or dataset is found), the unchanged content for
	 * 					non-dynamic LOVs. Otherwise returns "missing:..." or "invalid", or null for empty content or owner.
	 */

	private static String modifyLov(String fileBean, String user, String conUsername, String conPassword)
	{

		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyLOV: Empty content for ListOfValues", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyLOV: LOV owner not input", null);
				return null;
			}

			JSONObject obj = new JSONObject(fileBean);
			// Only dynamic LOVs whose source is "DATASET" or "CSV" are looked up. Every other LOV
			// skips the block and is returned unchanged at the end, so a non-dynamic LOV never
			// yields "missing" or "invalid" unless it fails to parse.
			if (obj.has("source") && obj.has("dynamicFlag") && "true".equals(obj.getString("dynamicFlag")) && Arrays.asList("DATASET","CSV").contains(obj.getString("source"))) {
				if ("CSV".equals(obj.getString("source"))) {
					if (obj.has("category") && obj.has("path") && obj.has("name") && obj.has("source")) {
						int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath(obj.getString("category"), obj.getString("path"), obj.getString("name"),
								"csv", user);
						// If the CSV is not found in the given category, the other one is tried:
						// "REPORTS" falls back to "RESOURCES", and any other category, "RESOURCES"
						// included, falls back to "REPORTS". The category written back at the end
						// is wherever the file was actually found.
						if (fileId < 1) {
							fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath((obj.getString("category").equals("REPORTS")?"RESOURCES" : "REPORTS"),
									obj.getString("path"), obj.getString("name"), "csv", user);
						}
						if (fileId > 0) {
							FileBean analFileBean = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileById(fileId, "SYSTEM");
							obj.put("csvid", fileId);
							obj.put("owner", analFileBean.getOwner());
							obj.put("path", analFileBean.getPath());
							obj.put("category", analFileBean.getCategory());
							fileBean = obj.toString();
						} else {
							AppLogger.log(0, 2, ConditionUtils.class, "ModifyingLOV: Record not found in application metadata for details (" + "Owner=" + user
									+ "," + "Category=" + "REPORTS" + "/"+ "RESOURCES" + "," + "Path=" + obj.getString("path")
									+ "," + "Name=" + obj.getString("name") + "," + "Type=" + "csv" + ")" + " in LOV(dynamic CSV)", null);
							// The result is the name plus ".csv" with no path, e.g.
							// "missing:regions.csv".
							return "missing:" + obj.getString("name") + "" + "." + "csv";
						}

					} else {
						AppLogger.log(0, 2, ConditionUtils.class,
								"ModifyingLOV: Invalid LOV(dynamic CSV) contents. " + "\"category\" or \"path\" or \"name\" or \"source\" property not found",
								null);
						return "invalid";
					}
				} else {
					// modify Dataset
					if (obj.has("datasetName")) {
						String datasetpath = "/";
						String datasetType = "ds";
						// The defaults are written back below, so the rewritten content always
						// carries an explicit datasetPath and datasetType.
						datasetpath = obj.has("datasetPath") ? obj.getString("datasetPath") : datasetpath;
						datasetType = obj.has("datasetType") ? obj.getString("datasetType") : datasetType;
						int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("DATASETS", datasetpath, obj.getString("datasetName"),
								datasetType, user);
						if (fileId > 0) {
							obj.put("datasetId", fileId);
							obj.put("datasetPath", datasetpath);
							obj.put("datasetType", datasetType);
							fileBean = obj.toString();
						} else {
							AppLogger.log(0, 2, ConditionUtils.class, "ModifyingLOV: Record not found in application metadata for details (" + "Owner=" + user
									+ "," + "Category=" + "DATASETS" + "," + "Path=" + datasetpath + "," + "Name=" + obj.getString("datasetName") + "," + "Type=" + datasetType + ")"
									+ " in LOV(dynamic DATASETS)", null);
							return "missing:" + datasetpath + obj.getString("datasetName") + "." + datasetType;
						}
					} else {
						AppLogger.log(0, 2, ConditionUtils.class,
								"ModifyingLOV: Invalid LOV(dynamic DATASET) contents. " + "\"datasetName\" property not found", null);
						return "invalid";
					}
				}
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}

	/**
	 * Method to check whether Dataset uploaded along with FlyReport exists
	 * or not. If not it will return missing Dataset- :[path-name-and-type-of-dataset].
	 * @param fileBean FlyReport content
	 * @param user current logged-in user
	 * @return modified content of Fly Report, if it goes well(i.e. If dataset is found).
	 * 					Otherwise returns "missing Dataset- :..." or "invalid", or null for empty content or owner.
	 */
	private static String modifyFlyReport(String fileBean, String user, String conUsername, String conPassword){
		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Empty content for FlyReport", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: FlyReport owner not input", null);
				return null;
			}

			ObjectMapper objectMapper = new ObjectMapper();
			// A top-level JSON array fails this cast. The exception is caught and returns
			// "invalid".
			ObjectNode obj = (ObjectNode) objectMapper.readTree(fileBean);
			// Content without report.dataSourceSettings is returned re-serialised with no lookup.
			if (obj.has("report") && obj.get("report").has("dataSourceSettings")) {
				if (!obj.get("report").get("dataSourceSettings").has("dataSourceDetails")) {
					return "invalid";
				}
				JsonNode dsDetails = obj.get("report").get("dataSourceSettings").get("dataSourceDetails");

				// sourcePath, sourceName and sourceType are required. If one is absent, get()
				// returns null, and the resulting exception is caught below and turned into
				// "invalid".
				int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("DATASETS", dsDetails.get("sourcePath").asText(), dsDetails.get("sourceName").asText(),
							dsDetails.get("sourceType").asText(), user);
				// Both "sourceId" and "id" are set to the same repository id.
				if (fileId > 0) {
					((ObjectNode) obj.path("report").path("dataSourceSettings").path("dataSourceDetails")).put("sourceId", fileId);
					((ObjectNode) obj.path("report").path("dataSourceSettings").path("dataSourceDetails")).put("id", fileId);
				} else {
					AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Record not found in application metadata for details (" + "Owner=" + user
									+ "," + "Category=" + "Dataset" + "," + "Path=" + dsDetails.get("sourcePath").asText() + "," + "Name=" + dsDetails.get("sourceName").asText() + "," + "Type=" + dsDetails.get("sourceType").asText()
									+ ")" + " in FlyReport", null);
					// This failure uses the prefix "missing Dataset- :" rather than "missing:", so
					// callers must accept both forms.
					return "missing Dataset- :" + dsDetails.get("sourcePath").asText() + dsDetails.get("sourceName").asText() + "." + dsDetails.get("sourceType").asText();
				}
			}
			fileBean = obj.toString();
		} catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}

	/**
	 * Method to check whether report template and dataset object i.e. dependencies uploaded along with FlyReportTemplate file exists
	 * or not. If not it will return missing:[name-of-report-template](or/and)missing Dataset- :[name-of-dataset]
	 * @param fileBean FlyReportTemplates file content
	 * @param user current logged-in user
	 * @return modified content of FlyReportTemplates, if it goes well(i.e. If dependencies file associated with FlyReportTemplate is found)
	 * 					Otherwise returns "invalid"(can be due to incorrect json format or due to invalid contents).
	 */
        private static String modifyFlyReportTemplates(String fileBean, String user, String conUsername, String conPassword){
		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Empty content for FlyReport", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: FlyReport owner not input", null);
				return null;
			}

			ObjectMapper objectMapper = new ObjectMapper();
			ObjectNode root = (ObjectNode) objectMapper.readTree(fileBean);

			// Modify main report file name
			if (!root.has("rofTemplate") || root.path("rofTemplate").size() <= 0) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Invalid FlyReport contents. "
						+ "\"rofTemplate\" property not found or doesn't contains any data", null);
				return "invalid";
			} else {
				// Only the first entry of "rofTemplate" is resolved. Any further entries keep
				// their uploaded values.
				if (!root.path("rofTemplate").path(0).has("path") || !root.path("rofTemplate").path(0).has("name")) {
					AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Invalid FlyReport contents. "
							+ "\"path\" or \"name\" property not found for report template", null);
					return "invalid";
				}
				String rptTemplateName = root.path("rofTemplate").path(0).get("name").asText();
				String rptTemplatePath = root.path("rofTemplate").path(0).get("path").asText();
				// Template types are fixed: "rpttemplate" under RESOURCES here, and "template"
				// under ADHOC below.
				String rptTemplateType = "rpttemplate";
				int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("RESOURCES", rptTemplatePath, rptTemplateName, rptTemplateType, user);
				if (fileId > 0) {
					((ObjectNode) root.path("rofTemplate").path(0)).put("id", fileId);
				} else {
					AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Record not found in application metadata for details (" + "Owner=" + user
							+ "," + "Category=" + "RESOURCES" + "," + "Path=" + rptTemplatePath + "," + "Name=" + rptTemplateName + "," + "Type=" + rptTemplateType + ")" + " in FlyReport", null);
					return "missing:" + rptTemplatePath + rptTemplateName + "." + rptTemplateType;
				}
			}
			// End report file name modification

			// Modify report template name
			if (!root.has("reportTemplate") || root.path("reportTemplate").size() <= 0) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Invalid FlyReport contents. "
						+ "\"rofTemplate\" property not found or doesn't contains any data", null);
				return "invalid";
			} else {
				if (!root.path("reportTemplate").path(0).has("path") || !root.path("reportTemplate").path(0).has("name")) {
					AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Invalid FlyReport contents. "
							+ "\"path\" or \"name\" property not found for report template", null);
					return "invalid";
				}
				String rpTemplateName = root.path("reportTemplate").path(0).get("name").asText();
				String rpTemplatePath = root.path("reportTemplate").path(0).get("path").asText();
				String rpTemplateType = "template";
				// The report template is optional. An empty name keeps the entry as uploaded, but
				// the "reportTemplate" array itself must still exist with a path and a name.
				if (!rpTemplateName.isEmpty()) {
					int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("ADHOC", rpTemplatePath, rpTemplateName, rpTemplateType, user);
					if (fileId > 0) {
						((ObjectNode) root.path("reportTemplate").path(0)).put("id", fileId);
					} else {
						AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Record not found in application metadata for details (" + "Owner=" + user
								+ "," + "Category=" + "ADHOC" + "," + "Path=" + rpTemplatePath + "," + "Name=" + rpTemplateName + "," + "Type=" + rpTemplateType + ")" + " in FlyReport", null);
						return "missing:" + rpTemplatePath + rpTemplateName + "." + rpTemplateType;
					}
				}
			}
			// End report template modification

			// Modify dataset and library references
			if (root.has("tabs")) {
				// Each field under "tabs" is a page holding an array of components. A component
				// without a "type" field throws here, which makes the whole content "invalid".
				Iterator<String> pages = root.path("tabs").fieldNames();
				while (pages.hasNext()) {
					String pageName = pages.next();
					for (int i = 0; i < root.path("tabs").path(pageName).size(); i++) {
						if (root.path("tabs").path(pageName).get(i).get("type").asText().equalsIgnoreCase("Table") 
							|| root.path("tabs").path(pageName).get(i).get("type").asText().equalsIgnoreCase("Chart")
							|| root.path("tabs").path(pageName).get(i).get("type").asText().equalsIgnoreCase("Text") ) {
							// A "dataset" that is explicitly null is skipped, so that component is
							// left untouched.
							if (root.path("tabs").path(pageName).get(i).has("dataset") && root.path("tabs").path(pageName).get(i).hasNonNull("dataset")) {
								if (!root.path("tabs").path(pageName).get(i).path("dataset").has("path") || !root.path("tabs").path(pageName).get(i).path("dataset").has("name")) {
									AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Invalid FlyReport contents. "
											+ "\"path\" or \"name\" property not found for report template", null);
									return "invalid";
								}
								String datasetName = root.path("tabs").path(pageName).get(i).path("dataset").get("name").asText();
								String datasetPath = root.path("tabs").path(pageName).get(i).path("dataset").get("path").asText();
								// "type" is not checked above. If it is absent, get() returns null
								// and the content becomes "invalid".
								String datasetType = root.path("tabs").path(pageName).get(i).path("dataset").get("type").asText();
								int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("DATASETS", datasetPath, datasetName, datasetType, user);
								if (fileId > 0) {
									((ObjectNode) root.path("tabs").path(pageName).get(i).path("dataset")).put("id", fileId);
									// "datasetId" is only refreshed when the component already
									// carries it. It is never added.
									if (root.path("tabs").path(pageName).get(i).has("datasetId")) {
										((ObjectNode) root.path("tabs").path(pageName).get(i)).put("datasetId", fileId);
									}
								} else {
									AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Record not found in application metadata for details (" + "Owner=" + user
											+ "," + "Category=" + "Dataset" + "," + "Path=" + datasetPath + "," + "Name=" + datasetName + ","
											+ "Type=" + datasetType + ")" + " in FlyReport", null);
									return "missing Dataset- :" + datasetPath + datasetName + "." + datasetType;
								}
							}
						}else if (root.path("tabs").path(pageName).get(i).get("type").asText().equalsIgnoreCase("Library") && root.path("tabs").path(pageName).get(i).has("libraryId")) {
							String libName =root.path("tabs").path(pageName).get(i).get("libraryName").asText();
							String libPath=root.path("tabs").path(pageName).get(i).get("libraryPath").asText();
							String libType="rptlibrary";
							int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, conUsername, conPassword).getFileIdByNameOrPath("RESOURCES", libPath,libName, libType, user);
							if (fileId > 0) {
								((ObjectNode) root.path("tabs").path(pageName).get(i)).put("libraryId", fileId);
							} else {
								AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Record not found in application metadata for details (" + "Owner=" + user
										+ "," + "Category=" + "Resources" + "," + "Path=" + libPath + "," + "Name=" + libName + ","
										+ "Type=" + libType + ")" + " in FlyReport", null);
								// A missing library is returned with the same "missing Dataset- :"
								// prefix and the suffix ".rptlibrary".
								return "missing Dataset- :" + libPath + libName + "." + libType;
							}
						}
					}
				}
			}
			// end dataset and library modification
			fileBean = root.toString();
		}
		catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return fileBean;
	}

	// Only checks that the content parses as JSON: returns "invalid" if it does not, null otherwise.
	private static String validateJson(String fileBean, String user) {
		try {
			if (StringUtils.isBlank(fileBean)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: Empty content for FlyReport", null);
				return null;
			}
			if (StringUtils.isBlank(user)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyFlyReport: FlyReport owner not input", null);
				return null;
			}
			// Only a JSON object passes. A top-level array or plain text returns "invalid".
			// Success returns null, the same value as blank content or a blank user.
			new JSONObject(fileBean);
		} catch (Exception e) {
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			return "invalid";
		}
		return null;
	}

}
