package com.quasania;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.eclipse.birt.report.engine.api.IReportDocument;

public class FileLastUpdater {

	public Map<String, Object> getExportColumns(int fileId, String user, String schemaName, String accountId) {
		IReportDocument reportDocument = null;

		try {
			// Fetch path from the DB for the provided file ID
			String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
					.getAbsoluteFilePath(fileId);

			if (StringUtils.isBlank(path)) {
				AppLogger.log(0, 2, FileLastUpdater.class, "File record not found in the application metadata:id=" + fileId, null);
				return null;
			}
			// Check the existence of the file path by joining root Path, tenant path and DB
			// Path
			if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
				AppLogger.log(0, 2, FileLastUpdater.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
				return null;
			}

			ReportRenderer reportRenderer = new ReportRenderer(schemaName, accountId);
			reportDocument = reportRenderer.openDocument(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);
			Map<String, Object> columnsMap = new HashMap<>();
			columnsMap.put("columns", reportRenderer.getResultSetOptions(reportDocument));
			return columnsMap;
		} catch (Exception e) {
			AppLogger.log(0, 2, FileLastUpdater.class, "Error while opening report document",e);
			return null;
		} finally {
			if (reportDocument != null)
				reportDocument.close();
		}
	}

	public Map<String, Object> getExportColumnsNew(int fileId, String user, String schemaName, String accountId) {
		IReportDocument reportDocument = null;

		try {
			// Fetch path from the DB for the provided file ID
			String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
					.getAbsoluteFilePath(fileId);

			if (StringUtils.isBlank(path)) {
				AppLogger.log(0, 2, FileLastUpdater.class, "File record not found in the application metadata:id=" + fileId, null);
				return null;
			}
			// Check the existence of the file path by joining root Path, tenant path and DB
			// Path
			if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
				AppLogger.log(0, 2, FileLastUpdater.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
				return null;
			}

			ReportRenderer reportRenderer = new ReportRenderer(schemaName, accountId);
			reportDocument = reportRenderer.openDocument(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);
			Map<String, Object> columnsMap = null;
			
			columnsMap = reportRenderer.getResultSetMap(reportDocument);
			return columnsMap;
		} catch (Exception e) {
			AppLogger.log(0, 2, FileLastUpdater.class, "Error while opening report document",e);
			return null;
		} finally {
			if (reportDocument != null)
				reportDocument.close();
		}
	}

	public Map<String, Object> getFileData(int fileId, String user, String schemaName, String accountId) {
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("requestfiledata").toString(), schemaName,
				accountId, "FILE", String.valueOf(fileId));

		if (!ConditionUtils.isArtifactLinked(fileId, fileId, user, schemaName, accountId))
			return null;

		String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
				.getAbsoluteFilePath(fileId);

		if (StringUtils.isBlank(path)) {
			AppLogger.log(0, 2, FileLastUpdater.class, "File record not found in the application metadata:id=" + fileId, null);
			return null;
		}
		if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
			AppLogger.log(0, 2, FileLastUpdater.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
			return null;
		}

		return ConditionUtils.readFileAsMap(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);
	}

	public Map<String, Object> getGroupReportFileData(int fileId, String user, String schemaName, String accountId) {
		try {
		
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("requestfiledata").toString(), schemaName,
				accountId, "FILE", String.valueOf(fileId));

		if (!ConditionUtils.isArtifactLinked(fileId, fileId, user, schemaName, accountId))
			return null;
		FileBean file = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getFileById(fileId,
				"SYSTEM");
		String absolutePath  = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getAbsoluteFilePath(fileId);
		String path =  absolutePath + "/" +file.getName() + ".br".toString();
		

		if (StringUtils.isBlank(path)) {
			AppLogger.log(0, 2, FileLastUpdater.class, "File record not found in the application metadata:id=" + fileId, null);
			return null;
		}
		if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
			AppLogger.log(0, 2, FileLastUpdater.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
			return null;
		}

		return new ObjectMapper().readValue(Files.readAllBytes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path)),
				new TypeReference<Map<String, Object>>() {
				});

		} catch(Exception e) {
			AppLogger.log(0, 2, FileLastUpdater.class, e.getMessage(), e);
			return null;
		}
		
	}
	
	public Map<String, Object> getGroupStashFileData(int fileId, String user, String schemaName, String accountId) {
		try {
		
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("requestfiledata").toString(), schemaName,
				accountId, "FILE", String.valueOf(fileId));

		if (!ConditionUtils.isArtifactLinked(fileId, fileId, user, schemaName, accountId))
			return null;
		
		 FileBean file = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getFileById(fileId,
				"SYSTEM");
		 
		String path  = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getAbsoluteFilePath(fileId) + "/" +file.getName() + ".gds".toString();
			

		if (StringUtils.isBlank(path)) {
			AppLogger.log(0, 2, FileLastUpdater.class, "File record not found in the application metadata:id=" + fileId, null);
			return null;
		}
		if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
			AppLogger.log(0, 2, FileLastUpdater.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
			return null;
		}

		return new ObjectMapper().readValue(Files.readAllBytes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path)),
				new TypeReference<Map<String, Object>>() {
				});

		} catch(Exception e) {
			AppLogger.log(0, 2, FileLastUpdater.class, e.getMessage(), e);
			return null;
		}
		
	}


	public int createMerge(Map<String, Object> data, String user, String schemaName, String accountId) {
		int updateFlag = 0;

		try {
			AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("createmerge").toString(), schemaName,
					accountId, "MERGE", data.get("id").toString());
			if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).isActionUserPrivileged(user,
					AppConfig.ACTION_MODIFY, "MERGE") != 1)
				return -4;

			if (data.get("updateFlag") != null)
				updateFlag = (int) data.get("updateFlag");

			int id = 0;

			if (updateFlag == 0) {
				FileLastUpdater obj = (FileLastUpdater) ServiceLocator.getBean("f");
				FileBean file = new FileBean(data.get("name").toString(), null, data.get("filePath").toString(),
						"merge", "MERGE", user, "PVT", user,
						Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), user);
				file.setIsArchivable(1);
				file.setIsPurgeable(1);
				id = obj.addFileNewVersion(file, user, schemaName, accountId);
			} else {
				id = (int) data.get("id");
				updateFileLastUpdate(id, schemaName, accountId);
			}

			if (id > 0) {
				String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
						.getAbsoluteFilePath(id);
				if (StringUtils.isBlank(path)) {
					AppLogger.log(0, 2, FileLastUpdater.class, "File record not found in the application metadata:id=" + id, null);
					return -2;
				}
				if (updateFlag == 1
						&& !Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
					AppLogger.log(0, 2, FileLastUpdater.class, "File not found in the application repository:path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
					return -3;
				}

				ConditionUtils.writeJsonFile((Map<String, Object>) data.get("data"),
						AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);
				AppLogger.audit(String.valueOf(id), "FILE", updateFlag == 1 ? AppLogger.AuditAction.UPDATE : AppLogger.AuditAction.CREATE , user, updateFlag == 1 ? "Merge Updated" : "Merge created", null, null, schemaName, accountId);

				return id;
			}
			AppLogger.log(0, 2, FileLastUpdater.class, "Id not found(updateFlag=1) or error while adding file(updateFlag=0)", null);

			return -5;
		} catch (Exception e) {
			AppLogger.log(0, 2, FileLastUpdater.class, e.getMessage(), e);
			return -1;
		}
	}

	public List<Map<String, Object>> getDeliveryFolders(String user, String schemaName, String accountId) {
		if (Files.isDirectory(Paths.get(AppConfig.DELIVERY_PATH))) {
			final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

			/*
			 * Fetching both the folder and its sub-folders using simpleFileVisitor; each
			 * folder is added to the list after it has been visited
			 */
			try {
				Files.walkFileTree(Paths.get(AppConfig.DELIVERY_PATH), new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult postVisitDirectory(Path d, IOException exc) {
						try {
							// Check whether path of the root directory and folder are same or not, if they
							// are not same then only fetch the details of the folder.
							if (!Files.isSameFile(Paths.get(AppConfig.DELIVERY_PATH), d)) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("name", d.getFileName().toString());
								// Normalize separators and make the parent path relative to the delivery root
								map.put("path",
										d.getParent().toString().replace("\\", "/")
												.substring(Paths.get(AppConfig.DELIVERY_PATH).toString()
														.replace("\\", "/").length())
												+ "/");
								map.put("type", "folder");
								list.add(map);
							}
						} catch (IOException e) {
							AppLogger.log(0, 2, FileLastUpdater.class, e.getMessage(), e);
						}
						// Always continue
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException e) {
				AppLogger.log(0, 2, FileLastUpdater.class, e.getMessage(), e);
			}
			return list;
		} else {

			AppLogger.log(0, 2, FileLastUpdater.class, "Directory not found in the application repository:path=" + AppConfig.DELIVERY_PATH, null);
			return null;
		}
	}

	public int markLibrariesVisible(Map<String, Object> data, String user, String schemaName, String accountId) {
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("markvisiblelibs").toString(), schemaName,
				accountId, "RESOURCES", String.valueOf(data.get("ids")));
		if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).isActionUserPrivileged(user,
				AppConfig.ACTION_MODIFY, "RESOURCES") == 1) {
			if (data.get("ids") != null)
				return DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
						.markVisibleLibraries((List) data.get("ids"));
			return 0;
		}

		return -1;
	}

	public int hideLibraries(Map<String, Object> data, String user, String schemaName, String accountId) {
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("markhidelibs").toString(), schemaName,
				accountId, "RESOURCES", String.valueOf(data.get("ids")));
		if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).isActionUserPrivileged(user,
				AppConfig.ACTION_MODIFY, "RESOURCES") == 1) {
			if (data.get("ids") != null)
				return DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
						.hideLibsFromEditReports((List) data.get("ids"));

			return 0;
		}

		return -1;
	}

	public Map<String, Object> getCryptographic(Map<String, Object> data, String user, String accountId) {
		boolean toEncrypt = data.containsKey("toEncrypt") ? Boolean.valueOf(data.get("toEncrypt").toString()) : false;
		Map<String, Object> result = new HashMap<>();

		try {
			if (toEncrypt)
				result.put("result", new AesCipher().encrypt(data.get("query").toString(), "CRYPTO_KEY_PLACEHOLDER"));
			else
				result.put("result", new AesCipher().decrypt(data.get("query").toString(), "CRYPTO_KEY_PLACEHOLDER"));
		} catch (Exception e) {
			result.put("result", "");
			AppLogger.log(0, 2, FileLastUpdater.class, e.getMessage(), e);
		}

		return result;
	}

	public int addAuditEntry(AuditBean bean, String user, String accountId) {
		if (bean != null) {
			bean.setStartTime(Calendar.getInstance().getTime());
			return DaoFactory.getAuditDao(AppConfig.DATABASE, user, accountId).insert(bean);
		}
		return -1;
	}

	public List<EmbedBean> getExtLinks(Map<String, Object> data, String user, String schemaName, String accountId) {
		try {
			return DaoFactory.getEmbedDao(AppConfig.DATABASE, user, schemaName).findExtLinks(data, accountId);
		} catch (Exception e) {
			AppLogger.log(0, 2, FileLastUpdater.class, e.getMessage(), e);
			return null;
		}
	}

	public int deleteEmbededLink(Map<String, Object> data, String user, String schemaName, String accountId) {
		try {
			return DaoFactory.getEmbedDao(AppConfig.DATABASE, user, schemaName).deleteEmbed(data, accountId);
		} catch (Exception e) {
			AppLogger.log(0, 2, FileLastUpdater.class, e.getMessage(), e);
			return -1;
		}
	}

	public int addFlyReport(Map<String, Object> data, String user, String schemaName, String accountId) {
		int updateFlag = 0;

		try {
			// Check whether user has modify privilege on selected application or not
			if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).isActionUserPrivileged(user,
					AppConfig.ACTION_MODIFY, "ADHOC") != 1)
				return -4;

			// Check for record update(1)/record create(0)
			if (data.get("updateFlag") != null)
				updateFlag = (int) data.get("updateFlag");

			int id = 0;

			String fileExt = data.get("rofType").toString();// Reports On the Fly - UI selected type

			if (updateFlag == 0) {
				// Creating FileBean object to update the data in repository
				FileBean file = new FileBean(data.get("name").toString(),
						"", data.get("path").toString(), fileExt,
						"ADHOC", user, "PVT", user, Calendar.getInstance().getTime(),
						Calendar.getInstance().getTime(), user);
				file.setIsArchivable(1);
				file.setIsPurgeable(1);
				id = addFileNewVersion(file, user, schemaName, accountId);
				AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("addadhocrequest").toString(),
						schemaName, accountId, "ADHOC", String.valueOf(id));
			} else {
				id = data.get("id") != null ? (int) data.get("id")
						: data.get("name") != null ? DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getFileIdByPath("ADHOC", "/", data.get("name").toString(), fileExt, user) : 0;
				updateFileLastUpdate(id, schemaName, accountId);
				AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("updateadhocrequest").toString(),
						schemaName, accountId, "ADHOC", String.valueOf(id));
			}

			if (id > 0) {
				String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId)
						.getAbsoluteFilePath(id);
				if (StringUtils.isBlank(path)) {
					return -2;
				}
				if (updateFlag == 1
						&& !Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
					AppLogger.log(0, 2, FileLastUpdater.class, "File not found in Repository: path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
					return -3;
				}
				// Writing total data to the file path
				ReportDesigner.writeDataToFile(data, AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);

				return id;
			}
			AppLogger.log(0, 2, FileLastUpdater.class, "Id not found(updateFlag=1) or error while adding file(updateFlag=0)", null);
			return -5;
		} catch (Exception e) {
			AppLogger.log(0, 2, FileLastUpdater.class, e.getMessage(), e);
			return -1;
		}
	}

	public String getFlyReport(int id, String user, String schemaName, String accountId) {
		String path = null;
		try {
			// Checking whether the file is linked to the group or not
			if (!ConditionUtils.isArtifactLinked(id, id, user, schemaName, accountId))
				return null;

			// Get the file path from record inside the db
			path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, accountId).getAbsoluteFilePath(id);
			if (StringUtils.isBlank(path)) {
				return null;
			}
			if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path).toFile().exists()) {
				AppLogger.log(0, 2, FileLastUpdater.class, "File not found in Repository: path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path, null);
				return null;
			}
			return ReportDesigner.readFileText(AppConfig.REPOSITORYLOCATION_PATH + "/" + accountId + path);
		} catch (Exception e) {
			AppLogger.log(0, 2, FileLastUpdater.class, e.getMessage(), e);
			return null;
		}
	}

	public int previewReportOnFlyDirect(Map<String, Object> data, String user, String schemaName, String accountId, String source, String locale) {
		AppLogger.logUserAction(user, AppConfig.USER_LOGS_MSG.getProperty("previewadhoc").toString(), schemaName,
				accountId, "ADHOC", null);
		int recordLimit = (data.containsKey("recordLimit") ? Integer.valueOf(data.get("recordLimit").toString()) : -1);

		return ReportDesigner.renderReport((Map<String, Object>)data.get("data"), user, data.get("outputType").toString(), recordLimit, null, schemaName, accountId, source, locale);
	}

}
