package com.quasania;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ConditionUtils {

	public static int createUserFolders(String name, String userName, boolean isIdpUser, String tenant, String deptCode) {

		// Only IDP users are refused when their folder already exists. Other users continue, and
		// the existence checks below skip whatever is present.
		if (isIdpUser
		        && Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + name).toFile().exists()) {
		return -1;
		}

		try {
			// Create folder in file management with user as owner and mark as default
			// folder
			String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + name;
			// Add folder to database file management
			// Add subfolders
			FileBean file = new FileBean(null, null, null, "folder", null, name, "PVT", userName,
			        Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), userName);
			// The department-wide folders are recorded with no root folder and "PUB" visibility.
			// addFolder reuses and mutates this single bean, so these two values carry over to
			// every call until they are changed.
			file.setRootFolder(null);

			file.setVisibilityType("PUB");

			// Resources, EmailTemplates and Approval live under the department, not under the
			// user, so only the first user of a department creates them.
			if (!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Resources"))) {
			Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Resources"));
			addFolder("Resources", "/", "Shared resource folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Resources/EmailTemplates"))) {
			Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Resources/EmailTemplates"));
			addFolder("EmailTemplates", "/", "Email templates folder", "RESOURCES", file, tenant,
			        deptCode);
			}

			if (!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Approval"))) {
			Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + "/" + "Approval"));
			addFolder("Approval", "/", "Approval folder created", null, file, tenant, deptCode);
			}

			// From here the same bean describes the user's own folders, so root and visibility
			// switch to the user's path and "PVT". The three department folders above must be
			// created before this switch, or they would be recorded as private folders under this
			// user.
			file.setRootFolder("/" + name);
			file.setVisibilityType("PVT");

			// Each folder is recorded in the database only when its directory is newly created. A
			// directory that already exists on disk gets no record, and rerunning the method adds
			// only the missing ones.
			if (!Files.exists(Paths.get(path + "/Documents"))) {
			Files.createDirectories(Paths.get(path + "/Documents"));
			addFolder("Documents", "/", "Documents parent folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("REPORTS")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("REPORTS")));
			addFolder("Reports", "/Documents/", "Reports folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("REPORTS") + "/Output"))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("REPORTS") + "/Output"));
			addFolder("Output", "/", "Output folder", "REPORTS", file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("REPORTS") + "/Templates"))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("REPORTS") + "/Templates"));
			addFolder("Templates", "/", "Templates folder", "REPORTS", file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("TEMP")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("TEMP")));
			addFolder("Temp", "/Output/", "Temp folder", "REPORTS", file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("QUICKRUN")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("QUICKRUN")));
			addFolder("QuickRun", "/Documents/", "Quickrun folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("MAPPING")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("MAPPING")));
			addFolder("Mapping", "/Documents/", "Mapping folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("MERGE")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("MERGE")));
			addFolder("Merge", "/Documents/", "Merge folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + "/Data"))) {
			Files.createDirectories(Paths.get(path + "/Data"));
			addFolder("Data", "/", "Manage data parent folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("PARAMETERS")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("PARAMETERS")));
			addFolder("Parameters", "/Data/", "Parameter folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("DATASETS")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("DATASETS")));
			addFolder("DataSets", "/Data/", "Dataset folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("DATASOURCES")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("DATASOURCES")));
			addFolder("DataSources", "/Data/", "DataSources folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + "/Dashboard"))) {
			Files.createDirectories(Paths.get(path + "/Dashboard"));
			addFolder("Dashboard", "/", "Dashboard parent folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("DASHBOARD")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("DASHBOARD")));
			addFolder("Dashboards", "/Dashboard/", "Dashboards folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("ALERTS")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("ALERTS")));
			addFolder("Alerts", "/Data/", "Alerts folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("DASHBOARD_REPORTS")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("DASHBOARD_REPORTS")));
			addFolder("Reports", "/Dashboard/", "Dashboard Reports folder", null, file, tenant, deptCode);
			}

			if (!Files.exists(Paths.get(path + AppConfig.getCategory("ADHOC")))) {
			Files.createDirectories(Paths.get(path + AppConfig.getCategory("ADHOC")));
			addFolder("ADHOC", "/Documents/", "Fly Reports folder", null, file, tenant, deptCode);
			}

			// Scratch Pad Dash
			if (!Paths.get(path + AppConfig.getCategory("DASHBOARD") + "/ScratchPad.dash").toFile().exists())
			Files.write(Paths.get(path + AppConfig.getCategory("DASHBOARD") + "/ScratchPad.dash"),
			        "{\"filters\": {}, \"widgetList\": []}".toString().getBytes("utf-8"),
			        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			// Directories and records made before the failure remain. A later call fills in only
			// what is still missing.
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			return -1;
		}
		return 1;
	}

	/**
	 * Overwrites name, path, description, category and the flags on the caller's bean. Root
	 * folder, visibility, owner and dates are left as the caller set them. Every folder is
	 * recorded as version 1, default, visible, and not archivable or purgeable.
	 */
	private static void addFolder(String name, String path, String desc, String category, FileBean file, String tenant,
			String deptCode) {
		// Add folder to database file management
		file.setName(name);
		file.setPath(path);
		file.setDescription(desc);
		file.setCategory(category);
		file.setVersionNo(1);
		file.setIsDefault(1);
		file.setVisible(1);
		file.setIsArchivable(0);
		file.setIsArchived(0);
		file.setIsPurgeable(0);
		file.setIsPurged(0);

		int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode).addFile(file, tenant, deptCode);

		// A non-positive id from the DAO is not treated as an error here. The folder is simply not
		// logged or audited.
		if (fileId > 0) {
			AppLogger.logUserAction(file.getCreatedBy(), "requested to create folder " + fileId, tenant, deptCode,
					"UNKNOWN", String.valueOf(fileId));
			AppLogger.audit(String.valueOf(fileId), "FILE", AppLogger.AuditAction.CREATE, file.getOwner(),
					"Folder created", null, null, tenant, deptCode);
		}
	}

	/**
	 * Grants access only when the DAO returns a count above zero. Zero or a negative value logs
	 * the user and file id and returns false.
	 */
	public static boolean hasFilePrivilege(String userName, int fileId, String tenant, String deptCode) {
		if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode)
				.isFileUserPrivileged(userName, fileId) > 0)
			return true;
		else {
			AppLogger.log(0, 2, ConditionUtils.class,
					"User not privileged for file: User=" + userName + " fileId=" + fileId, null);
			return false;
		}
	}

	public void updateUserPersonalization(String userName, String tenant, String deptCode) {
		Map participant = new HashMap();
		participant.put("userName", userName);
		// Keys are joined from parts, for example "security-user_default-default_" + "Dashboard".
		// A missing key fails on toString() before any update is sent.
		participant.put("default_dashboard",
				AppConfig.allConfiguration.get("security-user_default-default_" + "Dashboard").toString());
		participant.put("landing_page",
				AppConfig.allConfiguration.get("security-user_default-landing_" + "Page").toString());
		participant.put("locale", AppConfig.allConfiguration.get("security-user_default-" + "locale").toString());
		participant.put("timezone", AppConfig.allConfiguration.get("security-user_default-" + "timezone").toString());
		participant.put("theme", null);
		// The configured value must parse as an integer, or a NumberFormatException stops the
		// update.
		participant.put("notification",
				Integer.valueOf(AppConfig.allConfiguration.get("security-user_default-" + "notification").toString()));
		participant.put("deptCode", deptCode);

		DaoFactory.getUserDao(AppConfig.DATABASE, tenant, deptCode).updatePersonalization(participant);
		AppLogger.logUserAction(userName, "requested update user personalize information " + "", tenant, deptCode, "USER",
				null);
	}

	/**
	 * Returns null for blank content or owner. Returns "invalid" for structural problems or any
	 * exception. Returns "missing:..." when a referenced file has no record. Otherwise it returns
	 * the content, re-serialized from the DOM when ids were filled in.
	 */
	private static String modifyDataset(String content, String owner, String tenant, String deptCode) {
		try {
			if (StringUtils.isBlank(content)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyDataset:Empty content for dataset", null);
				return null;
			}

			if (StringUtils.isBlank(owner)) {
				AppLogger.log(0, 2, ConditionUtils.class, "ModifyDataset: Dataset owner not input", null);
				return null;
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations to prevent external entity resolution
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(content)));

			FileFolderDao fileFolderDao = null;
			int fileId = 0;
			FileBean fileBean = null;

			// Only the first DATASOURCE and the first DATASET element are read.
			Node datasource = doc.getElementsByTagName("DATASOURCE").item(0);
			Node dataset = doc.getElementsByTagName("DATASET").item(0);
			if (datasource == null || dataset == null) {
				AppLogger.log(0, 2, ConditionUtils.class,
						"ModifyDataset:Invalid dataset content.<DATASOURCE> or <DATASET></DATASET> node not " + "found",
						null);
				return "invalid";
			}

			if (datasource.getAttributes().getNamedItem("sourcetype") != null && Arrays
					.asList("existingCsv", "existingJson", "existingExcel")
					.contains(datasource.getAttributes().getNamedItem("sourcetype").getTextContent())) {
				// Look up the file in its stored category; if not found there,
				// check REPORTS and RESOURCES the other way round

				dataset = doc.getElementsByTagName("DATASET").item(0);
				// All six attributes must be present, even though only name, type, path and
				// category are used in the lookup.
				if (dataset == null || dataset.getAttributes().getNamedItem("existingFileOwner") == null
						|| dataset.getAttributes().getNamedItem("existingFileId") == null
						|| dataset.getAttributes().getNamedItem("existingFileCategory") == null
						|| dataset.getAttributes().getNamedItem("existingFilePath") == null
						|| dataset.getAttributes().getNamedItem("existingFileName") == null
						|| dataset.getAttributes().getNamedItem("existingFileType") == null) {
					AppLogger.log(0, 2, ConditionUtils.class,
							"ModifyDataset: <DATASET></DATASET> node not found or any of the property not found from"
									+ " (existingFileOwner,existingFileId,existingFileCategory,existingFilePath,"
									+ "existingFileName,existingFileType) in dataset",
							null);
					return "invalid";
				}
				String category = dataset.getAttributes().getNamedItem("existingFileCategory").getTextContent();
				String filePath = dataset.getAttributes().getNamedItem("existingFilePath").getTextContent();
				String fileName = dataset.getAttributes().getNamedItem("existingFileName").getTextContent();
				String fileType = dataset.getAttributes().getNamedItem("existingFileType").getTextContent();

				fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode);
				fileId = fileFolderDao.getFileIdByNameOrPath(category, filePath, fileName, fileType, owner);

				// Falls back to a second category. "REPORTS" retries in "RESOURCES", and any other
				// category, such as "RESOURCES" or "DATASETS", retries in "REPORTS".
				if (fileId < 1) {
					fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode).getFileIdByNameOrPath(
							category.equals("REPORTS") ? "RESOURCES" : "REPORTS",
							filePath, fileName, fileType, owner);
				}

				if (fileId > 0) {
					// The found record is read as "SYSTEM". The dataset is then rewritten with
					// that record's id, path, owner and category, so it points at the file
					// actually found, even if that file was found in the fallback category.
					fileBean = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode).getFileById(fileId,
							"SYSTEM");
					doc.getElementsByTagName("DATASET").item(0).getAttributes().getNamedItem("existingFileId")
							.setTextContent(String.valueOf(fileId));
					doc.getElementsByTagName("DATASET").item(0).getAttributes().getNamedItem("existingFilePath")
							.setTextContent(fileBean.getPath());
					doc.getElementsByTagName("DATASET").item(0).getAttributes().getNamedItem("existingFileOwner")
							.setTextContent(fileBean.getOwner());
					doc.getElementsByTagName("DATASET").item(0).getAttributes().getNamedItem("existingFileCategory")
							.setTextContent(fileBean.getCategory());
				} else {
					AppLogger.log(0, 2, ConditionUtils.class,
							"ModifyDataset: Record not found in application metadata for details (existingFileOwner="
									+ owner + ",existingFileCategory="
									+ dataset.getAttributes().getNamedItem("existingFileCategory") + ",existingFilePath="
									+ dataset.getAttributes().getNamedItem("existingFilePath") + ",existingFileName="
									+ dataset.getAttributes().getNamedItem("existingFileName") + ",existingFileType="
									+ dataset.getAttributes().getNamedItem("existingFileType") + ") in dataset",
							null);
					// For example, existingFileName "sales" with existingFileType "csv" gives
					// "missing:sales.csv".
					return "missing:"
							+ dataset.getAttributes().getNamedItem("existingFileName").getTextContent()
							+ "."
							+ dataset.getAttributes().getNamedItem("existingFileType").getTextContent();
				}

				StringWriter stringWriter = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
						new StreamResult(stringWriter));
				content = stringWriter.toString();

			} else if (datasource.getAttributes().getNamedItem("sourcetype") != null
					&& "join".equalsIgnoreCase(datasource.getAttributes().getNamedItem("sourcetype").getTextContent())) {
				// LeftDS
				// RightDS
				if (doc.getElementsByTagName("LEFTDS").getLength() <= 0
						|| doc.getElementsByTagName("RIGHTDS").getLength() <= 0) {
					AppLogger.log(0, 2, ConditionUtils.class,
							"ModifyDataset:Invalid join dataset content.<LEFTDS> or <RIGHTDS> node not found", null);
					return "invalid";
				}

				// The JSON text is taken from the first child node of LEFTDS. An empty element or
				// malformed JSON throws, and the catch below turns that into "invalid".
				JSONObject joinDs = new JSONObject(
						doc.getElementsByTagName("LEFTDS").item(0).getChildNodes().item(0).getTextContent());

				if (!joinDs.has("name") || !joinDs.has("type")) {
					AppLogger.log(0, 2, ConditionUtils.class,
							"ModifyDataset:Invalid join dataset content.<LEFTDS> doesn't contains name or type "
									+ "property",
							null);
					return "invalid";
				}

				fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode);
				// The path defaults to "/". A name, type or path that is not a JSON string fails
				// the cast and ends as "invalid".
				fileId = fileFolderDao.getFileIdByNameOrPath("DATASETS", joinDs.has("path") ? (String)joinDs.get("path") : "/", (String)joinDs.get("name"),
						(String)joinDs.get("type"), owner);

				if (fileId > 0) {
					joinDs.put("id", fileId);
					doc.getElementsByTagName("LEFTDS").item(0).getChildNodes().item(0)
							.setTextContent(joinDs.toString());
				} else {
					AppLogger.log(0, 2, ConditionUtils.class,
							"ModifyDataset: Record not found in application metadata for details (Owner=" + owner
									+ ",Category=DATASETS,Path=" + (joinDs.has("path") ? (String)joinDs.get("path") : "/") + ",Name="
									+ joinDs.get("name") + ",Type=" + joinDs.get("type") + ") in dataset",
							null);

					// The left side uses the prefix "LeftDS " and the right side uses "RIGHTDS ",
					// for example "missing:LeftDS orders.ds".
					return "missing:LeftDS " + joinDs.get("name") + "." + joinDs.get("type");
				}

				joinDs = new JSONObject(
						doc.getElementsByTagName("RIGHTDS").item(0).getChildNodes().item(0).getTextContent());

				if (!joinDs.has("name") || !joinDs.has("type")) {
					AppLogger.log(0, 2, ConditionUtils.class,
							"ModifyDataset:Invalid join dataset content.<RIGHTDS> doesn't contains name or type "
									+ "property",
							null);
					return "invalid";
				}

				fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode).getFileIdByNameOrPath(
						"DATASETS", joinDs.has("path") ? (String)joinDs.get("path") : "/", (String)joinDs.get("name"),
						(String)joinDs.get("type"), owner);

				if (fileId > 0) {
					joinDs.put("id", fileId);
					doc.getElementsByTagName("RIGHTDS").item(0).getChildNodes().item(0)
							.setTextContent(joinDs.toString());
				} else {
					AppLogger.log(0, 2, ConditionUtils.class,
							"ModifyDataset: Record not found in application metadata for details (Owner="
									+ owner + ",Category=DATASETS,Path=" + (joinDs.has("path") ? (String)joinDs.get("path") : "/")
									+ ",Name=" + joinDs.get("name") + ",Type="
									+ joinDs.get("type") + ") in dataset",
							null);

					return "missing:RIGHTDS " + joinDs.get("name") + "." + joinDs.get("type");
				}

				StringWriter stringWriter = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
						new StreamResult(stringWriter));
				content = stringWriter.toString();
			} else if (datasource.getAttributes().getNamedItem("sourcetype") != null
					&& "union"
							.equalsIgnoreCase(datasource.getAttributes().getNamedItem("sourcetype").getTextContent())) {
				// UDS
				if (doc.getElementsByTagName("UDS").getLength() <= 0) {
					AppLogger.log(0, 2, ConditionUtils.class,
							"ModifyDataset:Invalid union dataset content.<UDS> node not found", null);
					return "invalid";
				}

				JSONArray unionDs = new JSONArray(
						doc.getElementsByTagName("UDS").item(0).getChildNodes().item(0).getTextContent());
				JSONObject ds = null;
				for (int i = 0; i < unionDs.length(); i++) {

					ds = unionDs.getJSONObject(i);

					// Only name is required. The type defaults to "ds" when subType is absent.
					if (!ds.has("name")) {
						AppLogger.log(0, 2, ConditionUtils.class,
								"ModifyDataset:Invalid union dataset content.One of ds in <UDS> doesn't contains name" + " or type property",
								null);
						return "invalid";
					}

					fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, tenant, deptCode).getFileIdByNameOrPath(
							"DATASETS", ds.has("path") ? (String)ds.get("path") : "/", (String)ds.get("name"),
							ds.has("subType") ? (String)ds.get("subType") : "ds", owner);

					// Ids are written into the parsed array. If a later entry is missing, the
					// method returns before the array is copied back, so the document keeps its
					// original text.
					if (fileId > 0) {
						unionDs.getJSONObject(i).put("id", fileId);
					} else {
						AppLogger.log(0, 2, ConditionUtils.class,
								"ModifyDataset: Record not found in application metadata for details (Owner=" + owner
										+ ",Category=DATASETS,Path=" + (ds.has("path") ? (String)ds.get("path") : "/") + ",Name=" + (String)ds.get("name")
										+ ",Type=" + (ds.has("subType") ? (String)ds.get("subType") : "ds") + ") in dataset",
								null);
						return "missing:UNIONDS record not found " + (String)ds.get("name") + "."
								+ (ds.has("subType") ? (String)ds.get("subType") : "ds");
					}
				}

				// The whole array, with every id filled in, replaces the UDS text in one step.
				doc.getElementsByTagName("UDS").item(0).getChildNodes().item(0).setTextContent(unionDs.toString());

				StringWriter stringWriter = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
						new StreamResult(stringWriter));
				content = stringWriter.toString();
			}

			// When sourcetype is absent or not one of the handled values, the content is returned
			// exactly as given.
			return content;
		} catch (Exception ex) {
			AppLogger.log(0, 2, ConditionUtils.class, ex.getMessage(), ex);
		}

		// Reached only after an exception, including XML parse, JSON, cast and transform failures.
		return "invalid";
	}

}
