package com.quasania;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.json.JSONArray;
import org.json.JSONObject;

// Reads library, report, alert and dashboard files from the repository, and creates or updates them.
public class FileFolderService {
	public List<Map<String, Object>> getAllLibraryDetails(String userName, String schemaName, String tenantFolder) {
		try {
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			if (DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder).isActionUserPrivileged(userName, AppConstants.ACTION_VIEW,
					"ADHOC") == 1) {
				List<Map<String, Object>> libList = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder).getVisibleLibraries();
				// get library structure from each visible library file
				if (libList != null && !libList.isEmpty()) {
					ReportDesigner rd = new ReportDesigner();
					LibraryHandle lib = null;
					String filePath;
					Map<String, Object> temp;
					for (Map<String, Object> obj : libList) {
						filePath = AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + obj.get("absolutePath").toString();
						if (Paths.get(filePath).toFile().exists()) {
							temp = new HashMap<String, Object>();
							lib = rd.openLibrary(filePath, schemaName, tenantFolder);
							temp.put("LibraryName", obj.get("name").toString());
							temp.put("LibraryId", obj.get("id").toString());
							temp.put("LibraryPath", obj.get("path").toString());
							temp.put("Elements", rd.getLibraryElementNames(lib));
							temp.put("Parameters", rd.listParameterNames(lib));
							result.add(temp);
						} else {
							AppLogger.log(0, 2, FileFolderService.class,
									"File not found in repository: path=" + filePath, null);
						}
					}
				}
			} else {
				AppLogger.log(0, 2, FileFolderService.class,
						"User action denied: USER=" + userName + " ACTION=VIEW CATEGORY=ADHOC", null);
			}
			return result;
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
			return null;
		}
	}

	public Map<String, Object> getRofLibraryParams(String userName, Map<String, Object> libMap, String schemaName, String tenantFolder) {
		try {
			AppLogger.logUserAction(userName, "Requested to get all libraries parameters" + libMap.get("id"), schemaName, tenantFolder, "QUICKRUN", libMap.get("id").toString());

			Map<String, Object> libraryrof;
			FileFolderDAO dao = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder);
			// resolve the library file location
			String filePath = AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + dao.getAbsoluteFilePath(Integer.parseInt(libMap.get("id").toString()));
			ReportDesigner rd = new ReportDesigner();
			libraryrof = ReportDesigner.renderLibraryElement(libMap, filePath, schemaName, tenantFolder);
			return libraryrof;
		} catch (Exception e1) {
			AppLogger.log(0, 2, FileFolderService.class, e1.getMessage(), e1);
			return null;
		}
	}

	public Map<String, Object> getReportDetails(int objectId, String userName, String schemaName, String tenantFolder) {
		try {
			AppLogger.logUserAction(userName, "Requested to get report details", schemaName, tenantFolder, "REPORTS", String.valueOf(objectId));
			if (ConditionUtils.isArtifactLinked(objectId, objectId, userName, schemaName, tenantFolder)) {
				String filePath = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder)
						.getAbsoluteFilePath(objectId);
				if (StringUtils.isBlank(filePath)) {
					AppLogger.log(0, 2, FileFolderService.class, "File record not found in DB: id=" + objectId, null);
					return null;
				} else if (!Paths.get(AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath).toFile().exists()) {
					AppLogger.log(0, 2, FileFolderService.class,
							"File not found in Repository: path=" + AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder
									+ filePath, null);
					return null;
				} else {
					ReportDesigner rd = new ReportDesigner();
					return rd.describeDesign(AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath);

				}
			} else {
				AppLogger.log(0, 2, FileFolderService.class, "User access denied: USER=" + userName + " ARTIFACT_ID=" + objectId, null);

				return null;
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
			return null;
		}
	}

	public Map<String, Object> getAlertFileDetails(int objectId, String userName, String schemaName, String tenantFolder) {
		try {
			Map<String, Object> result = null;
			AppLogger.logUserAction(userName, "Requested to get alert " + objectId, schemaName, tenantFolder, "ALERTS", String.valueOf(objectId));
			if (ConditionUtils.isArtifactLinked(objectId, objectId, userName, schemaName, tenantFolder)) {
				String filePath = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder).getAbsoluteFilePath(objectId);
				if (StringUtils.isNotBlank(filePath)) {
					filePath = AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath;
					if (Paths.get(filePath).toFile().exists()) {
						ObjectMapper mapper = new ObjectMapper();
						result = mapper.readValue(Files.readAllBytes(Paths.get(filePath)), new TypeReference<Map<String, Object>>() {
						});
					} else {
						AppLogger.log(0, 2, FileFolderService.class,
								"File not found in Repository: path=" + filePath, null);
					}
				}
			}
			return result;
		} catch (IOException e) {
			AppLogger.log(0, 2, FileFolderService.class, "", e);
			return null;
		}
	}

	public List<Map<String, Object>> getAllSuccessAlerts(String userName, String schemaUser, String schemaName, String tenantFolder) {
		try {
			return DaoFactory.getAlertDao(AppConstants.DATABASE, schemaName, tenantFolder).findAlerts(userName, schemaUser);
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, "", e);
			return null;
		}
	}

	public List<Map<String, Object>> getLimitedAlerts(Map<String, Object> filter, String userName, String schemaUser, String schemaName, String tenantFolder) {
		try {
			return DaoFactory.getAlertDao(AppConstants.DATABASE, schemaName, tenantFolder).findAlertsByFilter(filter, userName, schemaUser);
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, "", e);
			return null;
		}
	}

	public int addEditAlerts(Map<String, Object> fileJSON, String userName, String schemaName, String tenantFolder) {
		try {
			AppLogger.logUserAction(userName, "Requested to create new alert" + fileJSON.get("name"), schemaName, tenantFolder, "ALERTS", null);
			int fileid = 0, updateFlag;
			FileBean filebean;
			String filePath, pathToSave;
			FileFolderDAO fileFolderDAO = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder);
			if (fileFolderDAO.isActionUserPrivileged(userName, AppConstants.ACTION_MODIFY, "ALERTS") == 1) {
				updateFlag = (fileJSON.get("updateFlag") != null) ? (Integer) fileJSON.get("updateFlag") : 0;
				// if update flag 0 - add new entry in FILE table and proceed
				if (updateFlag == 0) {
					filebean = new FileBean(fileJSON.get("name").toString(), "", "/", "alert", "ALERTS", userName,
							"PVT", userName, Calendar.getInstance().getTime(), Calendar.getInstance().getTime(),
							userName);
					filebean.setIsArchivable(1);
					filebean.setIsPurgeable(1);
					fileid = addFileNewVersion(filebean, userName, schemaName, tenantFolder);
				} else { // not to add new entry in FILE table but check for
							// existence of file, and proceed to add
					if (fileJSON.get("id") != null) { // if id not null - get id
						fileid = Integer.valueOf(fileJSON.get("id").toString());
					} else if (AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + "/" + userName + AppConstants.getCategory("ALERTS") != null
							&& fileJSON.get("name") != null) { // else get path from fileJSON and get id from FILE
						fileid = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder).getFileIdByPath("ALERTS",
								AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + "/" + userName + AppConstants.getCategory("ALERTS"),
								fileJSON.get("name").toString(), "alert", userName);
					}
				}
				if (fileid > 0) {
					// getting the file location
					filePath = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder).getAbsoluteFilePath(fileid);
					if (StringUtils.isNotBlank(filePath)) {
						if (updateFlag == 1 && !Paths.get(AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath).toFile().exists()) {
							AppLogger.log(0, 2, FileFolderService.class,
									"File not found in Repository: path=" + AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder
											+ filePath, null);
							return -3;
						} else {
							try {
								pathToSave = AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath;
								String json = fileJSON.get("data") != null ?
										new ObjectMapper().writeValueAsString((Map) fileJSON.get("data")) : "{}";
								Files.write(Paths.get(pathToSave), new JSONObject(json).toString().getBytes("utf-8"),
										StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);
								AppLogger.logUserAction(userName, "New Alerts created", schemaName, tenantFolder, null,
										null);
								return fileid;
							} catch (Exception e) {
								AppLogger.log(0, 2, FileFolderService.class,
										e.getMessage(), e);
								return -1;
							}
						}
					} else {
						return -2;
					}
				} else {
					AppLogger.log(0, 2, FileFolderService.class,
							"Id not found(updateFlag=1) or error while adding file(updateFlag=0)", null);
					return -5;
				}
			} else {
				return -4;
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
			return -1;
		}
	}

	public int addScratchDashboard(Map<String, Object> fileJSON, String userName, String schemaName, String tenantFolder, String ownerName) {
		try {
			String filePath;
			FileFolderDAO fileFolderDAO = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder);
			if (fileFolderDAO.isActionUserPrivileged(ownerName, AppConstants.ACTION_MODIFY, "DASHBOARD") == 1) {
				// the scratch pad is a single fixed file in the owner's dashboard folder
				filePath = AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + "/" + ownerName
						+ "/Dashboard/Dashboards/ScratchPad.dash";
				try {
					String json = fileJSON.get("data") != null ? new ObjectMapper().writeValueAsString((Map) fileJSON.get("data")) : "{}";
					Files.write(Paths.get(filePath), new JSONObject(json).toString().getBytes("utf-8"), StandardOpenOption.CREATE,
							StandardOpenOption.TRUNCATE_EXISTING);
					return 1;
				} catch (Exception e) {
					AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
					return -1;
				}
			} else {
				return -4;
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
			return -1;
		}
	}

	public Map<String, Object> getScratchPadData(String userName, String schemaName, String tenantFolder, String ownerName) {
		Map<String, Object> result = null;
		try {
			FileFolderDAO fileFolderDAO = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder);
			if (fileFolderDAO.isActionUserPrivileged(ownerName, AppConstants.ACTION_MODIFY, "DASHBOARD") == 1) {
				String filePath = AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + "/" + ownerName
						+ "/Dashboard/Dashboards/ScratchPad.dash";
				if (Paths.get(filePath).toFile().exists()) {
					result = new ObjectMapper().readValue(Files.readAllBytes(Paths.get(filePath)), new TypeReference<Map<String, Object>>(){});
				} else {
					// create an empty scratch pad first
					Files.write(Paths.get(filePath), "{\"filters\": {}, \"widgetList\": []}".toString().getBytes("utf-8"),
							StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
					result = new ObjectMapper().readValue(Files.readAllBytes(Paths.get(filePath)), new TypeReference<Map<String, Object>>(){});
				}
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, "", e);
		}
		return result;
	}

	public int updateFileLastUpdate(int id, String schemaName, String tenantFolder) {
		try {
			FileBean file = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder).getFileById(id, "SYSTEM");
			file.setLastUpdatedOn(Calendar.getInstance().getTime());
			return updateFile(file, schemaName, tenantFolder);
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, "", e);
			return -1;
		}
	}

	public int addDashboard(Map<String, Object> fileJSON, String userName, String schemaName, String tenantFolder, String type) {
		try {
			FileBean filebean;
			int updateFlag;
			FileFolderDAO fileFolderDAO = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder);
			if (fileFolderDAO.isActionUserPrivileged(userName, AppConstants.ACTION_MODIFY, "DASHBOARD") == 1) {
				int fileid = 0;
				updateFlag = (fileJSON.get("updateFlag") != null) ? (Integer) fileJSON.get("updateFlag") : 0;
				// if update flag 0 - add new entry in FILE table and proceed
				if (updateFlag == 0) {
					filebean = new FileBean(fileJSON.get("name").toString(), "", fileJSON.get("path").toString(), type,
							"DASHBOARD", userName, "PVT", userName, Calendar.getInstance().getTime(), Calendar.getInstance().getTime(),
							userName);
					filebean.setIsArchivable(1);
					filebean.setIsPurgeable(1);
					fileid = addFileNewVersion(filebean, userName, schemaName, tenantFolder);
				} else { // not to add new entry in FILE table but check for
							// existence of file, and proceed to add
					if (fileJSON.get("id") != null) { // if id not null - get id
						fileid = Integer.valueOf(fileJSON.get("id").toString());
					} else if (fileJSON.get("path") != null && fileJSON.get("name") != null) { // else get path from fileJSON and get id from FILE
						fileid = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder).getFileIdByPath("DASHBOARD",
								fileJSON.get("path").toString(), fileJSON.get("name").toString(), "dash", userName);
					}
					// update the file last update date.
					updateFileLastUpdate(fileid, schemaName, tenantFolder);
				}
				if (fileid > 0) {
					// getting the file location
					String filePath = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder)
							.getAbsoluteFilePath(fileid);
					if (StringUtils.isNotBlank(filePath)) {
						if (updateFlag == 1 && !Paths.get(AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath)
								.toFile().exists()) {
							AppLogger.log(0, 2, FileFolderService.class,
									"File not found in Repository: path=" + AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath, null);
							return -3;
						} else {
							JsonFileStore store = new JsonFileStore();
							filePath = AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath;
							store.writeJsonFile(filePath, fileJSON);
							AppLogger.logUserAction(userName, AppConstants.USER_LOGS_MSG.getProperty("newdashboard").toString(), schemaName, tenantFolder, "DASHBOARD", String.valueOf(fileid));
							return fileid;
						}
					} else {
						return -2;
					}
				} else {
					AppLogger.log(0, 2, FileFolderService.class,
							"Id not found(updateFlag=1) or error while adding file(updateFlag=0)", null);
					return -5;
				}
			} else {
				return -4;
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, e.getMessage(), e);
			return -1;
		}
	}

	public Map<String, Object> getNotebookParameters(int objectId, String userName, String schemaName, String tenantFolder) {
		try {
			String filePath;
			AppLogger.logUserAction(userName, AppConstants.USER_LOGS_MSG.getProperty("dashboard").toString(), schemaName, tenantFolder, "DASHBOARD", String.valueOf(objectId));
			if (ConditionUtils.isArtifactLinked(objectId, objectId, userName, schemaName, tenantFolder)) {
				filePath = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder).getAbsoluteFilePath(objectId);
				if (StringUtils.isNotBlank(filePath)) {
					filePath = AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath;
					if (Paths.get(filePath).toFile().exists()) {
						List<String> pagenames = new ArrayList<String>();
						Map<String, Object> pageparams = new HashMap<String, Object>();
						JSONArray cells = new JSONObject(new String(Files.readAllBytes(Paths.get(filePath))))
								.getJSONArray("cells");
						// collect name=value lines of cells tagged "parameters"
						for (int i = 0; i < cells.length(); i++) {
							if (cells.getJSONObject(i).has("metadata")
									&& cells.getJSONObject(i).getJSONObject("metadata").has("tags")
									&& Arrays.asList(cells.getJSONObject(i).getJSONObject("metadata").getJSONArray("tags").join(",")
											.replaceAll("\"", "").split(",")).contains("parameters")) {
								JSONArray parameters = cells.getJSONObject(i).getJSONArray("source");
								for (int j = 0; j < parameters.length(); j++) {
									pageparams.put(parameters.get(j).toString().split("=")[0].trim(),
											parameters.get(j).toString().split("=")[1].trim().replaceAll("'", ""));
								}
							}
						}
						return pageparams;
					} else {
						AppLogger.log(0, 2, FileFolderService.class,
								"File not found in Repository: path=" + filePath, null);
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			AppLogger.log(0, 2, FileFolderService.class, "", e);
			return null;
		}
	}

	public Map<String, Object> getDashboard(int objectId, String userName, String schemaName, String tenantFolder) {
		try {
			String filePath;
			AppLogger.logUserAction(userName, AppConstants.USER_LOGS_MSG.getProperty("dashboard").toString(), schemaName, tenantFolder, "DASHBOARD", String.valueOf(objectId));
			if (ConditionUtils.isArtifactLinked(objectId, objectId, userName, schemaName, tenantFolder)) {
				filePath = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder).getAbsoluteFilePath(objectId);
				if (StringUtils.isNotBlank(filePath)) {
					filePath = AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + filePath;
					if (Paths.get(filePath).toFile().exists()) {
						JsonFileStore store = new JsonFileStore();
						return store.readJsonFile(filePath);
					} else {
						AppLogger.log(0, 2, FileFolderService.class,
								"File not found in Repository: path=" + filePath, null);
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (IOException e) {
			AppLogger.log(0, 2, FileFolderService.class, "", e);
			return null;
		}
	}

	public Map<String, Object> getDefaultDashboard(String userName, String tenantUser, String schemaName, String tenantFolder) {
		AppLogger.logUserAction(userName, "Requested to get default dashbaord", schemaName, tenantFolder, "DASHBOARD", null);
		UserBean user = DaoFactory.getUserDao(AppConstants.DATABASE, schemaName, tenantFolder).findUserByName(userName);
		if (user != null && StringUtils.isNotBlank(user.getDefault_dashboard())) {
			FileBean dashboard = DaoFactory.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder)
					.getFileById(Integer.valueOf(user.getDefault_dashboard()), "SYSTEM");
			if (dashboard != null && (userName.equals(dashboard.getOwner())
					|| ConditionUtils.hasFilePrivilege(userName, Integer.valueOf(user.getDefault_dashboard()).intValue(), schemaName, tenantFolder))) {
				Map<String, Object> response = new HashMap<String, Object>();
				response.put("name", dashboard.getName() + "." + dashboard.getType());
				response.put("id", user.getDefault_dashboard());
				return response;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public Map<String, Object> getWidget(int id, String schemaName, String tenantFolder) throws IOException {
		Map temp = new HashMap();
		temp.put("data", new JsonFileStore().readTextFile(AppConstants.REPOSITORYLOCATION_PATH + "/" + tenantFolder + DaoFactory
				.getFileFolderDao(AppConstants.DATABASE, schemaName, tenantFolder).getAbsoluteFilePath(id)));
		return temp;
	}
}
