/*
 * Builds one ZIP download from repository files and folders listed in an encrypted request. doGet
 * and doPost run the same steps: decrypt the "q" parameter into JSON, walk its comma-separated
 * file ids, and check each id against the user's privileges and the repository root. Permitted
 * content is streamed into a single in-memory ZipOutputStream, and addDirectoryToZip recurses into
 * folders. Entries of type "gbr" or "stash" are first packed into a temporary archive beside the
 * stored folder, added as one file, then deleted. The archive is sent only if at least one id
 * passed the privilege check, and any exception is logged without writing a body.
 */
package com.quasania;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

@WebServlet("/ZipFiles")
public class MultiFileZipServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Comma-separated ids that were refused, missing or outside the repository. Both handlers and
	 * addDirectoryToZip append to it, and it lives on the servlet instance rather than per
	 * request.
	 */
	private String failedFileIds = null;

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {

			// A header value wins over the query parameter for dc and vdc. Both select the DAO,
			// and vdc also names the repository subfolder.
			String dc = request.getHeader("dc") != null ? request
					.getHeader("dc") : request.getParameter("dc");
					String vdc = request.getHeader("vdc") != null ? request
							.getHeader("vdc") : request.getParameter("vdc");
			AppLogger.logUserAction(request.getHeader("owner"), "requested download multiple file ", dc,vdc,"UNKNOWN",null);

			// Only e=t proceeds. A missing e is treated as "f", so the handler returns without
			// writing a response.
			if ("t".equals(request.getParameter("e") != null ? request
					.getParameter("e") : "f")) {
				// The decrypted text must be JSON with a "fileIds" string and either "owner" or
				// "sharedBy". A missing key throws and ends in the outer catch.
				String jsonStr = new AesCipher().decrypt(
						request.getParameter("q"),
						AppConfig.ZipKey);

				JSONObject json = new JSONObject(jsonStr);

				String fileIdsStr[] = json.getString("fileIds").split(",");

				// owner takes precedence over sharedBy, and this user's privileges are checked for
				// every id and every child node.
				String query_user = json.has("owner") ? json.getString("owner") : json.getString("sharedBy");

				ByteArrayOutputStream oStream = null;
				ZipOutputStream zos = null;
				FileInputStream fis = null;
				ZipEntry zipEntry = null;
				// Holds the names already used for top-level file entries, so two files with the
				// same name do not collide in the archive.
				HashSet<String> set = new HashSet<String>();

				if (fileIdsStr.length > 0) {
					for (int i = 0; i < fileIdsStr.length; i++) {

						// Integer.valueOf throws NumberFormatException on a non-numeric id, which
						// aborts the whole download through the outer catch.
						if (ConditionUtils.hasFilePrivilege(
								query_user,
								Integer.valueOf(fileIdsStr[i]),
								dc,
								vdc)) {

							// The archive is created lazily on the first permitted id. If every id
							// is refused, oStream stays null and no response is sent.
							if (oStream == null) {
								oStream = new ByteArrayOutputStream();
								zos = new ZipOutputStream(oStream);
							}

							// The stored path is appended straight after vdc, so it is expected to
							// start with a separator. For example, "/a/b" under root "/repo" and
							// vdc "v1" becomes "/repo/v1/a/b".
							String canonicalPath = com.quasania.DaoFactory
									.getFileFolderDao(AppConfig.DATABASE,
											dc,
											vdc).getAbsoluteFilePath(
													Integer.valueOf(fileIdsStr[i]));
							
							FileBean fileBean = DaoFactory
									.getFileFolderDao(
											AppConfig.DATABASE,
											dc, vdc)
									.getFileById(
											Integer.valueOf(fileIdsStr[i]),
											"SYSTEM");
							
							// For gbr and stash, ConditionUtils.zipDirectory is called with the
							// path plus the type as extension and with the bare path, e.g.
							// "/repo/v1/a/b.gbr" and "/repo/v1/a/b". Both paths are checked
							// against the root before the call.
							if(fileBean.getType().equals("gbr") || fileBean.getType().equals("stash"))
							{
								
								if (isInsideRepository(AppConfig.REPOSITORYLOCATION_PATH +  "/" + vdc + canonicalPath)
										&& isInsideRepository(AppConfig.REPOSITORYLOCATION_PATH +  "/" +
											vdc + canonicalPath + "." + fileBean.getType()))
									ConditionUtils.zipDirectory(AppConfig.REPOSITORYLOCATION_PATH +  "/" +
											vdc + canonicalPath + "." + fileBean.getType(),
											AppConfig.REPOSITORYLOCATION_PATH +  "/" + vdc + canonicalPath );
								
								
								// From here on the entry points at the packed file, so the checks
								// below see a regular file and add it as a single entry.
								canonicalPath += "."+fileBean.getType();
							}

							if (StringUtils.isNotBlank(canonicalPath)) {
								
								// canonicalPath now holds the full filesystem path, and the delete
								// further down relies on this prefixed form.
								canonicalPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + canonicalPath;
								
								// The root check runs before the existence check, so no path
								// outside the repository is probed on disk.
								if(isInsideRepository(canonicalPath) && Paths.get(canonicalPath).toFile().exists()){
									if (Paths.get(canonicalPath).toFile().isDirectory()) {
										addDirectoryToZip(Integer.valueOf(fileIdsStr[i]),
												Paths.get(canonicalPath).getFileName().toString(), zos, query_user,
												dc, vdc);
									} else {
										String fileName = ConditionUtils.getFileComponent(canonicalPath, "fullName_wv");
										String checkName = fileName;
										// A repeated name gets the loop index inserted before its
										// extension, e.g. a second "map.pdf" at index 3 becomes
										// "map(3).pdf".
										if (set.contains(checkName)) {
											checkName = checkName.substring(0, checkName.lastIndexOf(".")) + "(" + i + ")"
													+ checkName.substring(checkName.lastIndexOf("."), checkName.length());
										}
										set.add(checkName);
										fis = new FileInputStream(canonicalPath);
										zipEntry = new ZipEntry(checkName);
										// putNextEntry closes any entry still open, so consecutive
										// files need no explicit closeEntry.
										zos.putNextEntry(zipEntry);
	
										// Copies in 1 KB chunks. read returns -1 at end of file,
										// which ends the loop.
										byte[] bytes = new byte[1024];
										int length;
										while ((length = fis.read(bytes)) > 0) {
											zos.write(bytes, 0, length);
										}
										fis.close();
									}
								}
								else
								{
									failedFileIds = StringUtils.isEmpty(failedFileIds) ? fileIdsStr[i] : failedFileIds+","+fileIdsStr[i];
								}
								
							}
							else
							{
								failedFileIds = StringUtils.isEmpty(failedFileIds) ? fileIdsStr[i] : failedFileIds+","+fileIdsStr[i];
							}
							
							// Removes the temporary gbr/stash archive, whether its bytes were
							// copied or it failed the checks.
							if(fileBean.getType().equals("gbr") || fileBean.getType().equals("stash"))
								new File(canonicalPath).delete();
						} else {
							failedFileIds = StringUtils.isEmpty(failedFileIds) ? fileIdsStr[i] : failedFileIds+","+fileIdsStr[i];
						}
					}

					// zos.close writes the ZIP central directory, so it must run before
					// toByteArray or the bytes sent are not a complete archive.
					if (oStream != null) {
						zos.closeEntry();
						zos.flush();
						oStream.flush();
						zos.close();
						oStream.close();

						response.setContentType("application/zip");
						// The attachment name is "MapZipped " followed by the current local time
						// in the pattern yyyy-MM-dd_HHmmss and ".zip".
						response.setHeader(
								"Content-Disposition",
								String.format("attachment; filename=\"%s\"",
										"MapZipped "
												+ new SimpleDateFormat(
														"yyyy-MM-dd_HHmmss")
														.format(Calendar
																.getInstance()
																.getTime())
												+ ".zip"));
						OutputStream out = response.getOutputStream();
						out.write(oStream.toByteArray());
						out.flush();
						out.close();
					}
				}

			}
		} catch (Exception e) {
			// Any failure, including decryption, JSON or id parsing, is only logged, and the
			// client gets an empty response.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, MultiFileZipServlet.class, e.getMessage(), e);
		}
	}

	/**
	 * Runs the same steps as doGet, so a change to one handler has to be mirrored in the other.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {

			String dc = request.getHeader("dc") != null ? request
					.getHeader("dc") : request.getParameter("dc");
					String vdc = request.getHeader("vdc") != null ? request
							.getHeader("vdc") : request.getParameter("vdc");
			AppLogger.logUserAction(request.getHeader("owner"), "requested download multiple file ", dc,vdc,"UNKNOWN",null);
					
			// As in doGet, a missing e counts as "f" and nothing is written.
			if ("t".equals(request.getParameter("e") != null ? request
					.getParameter("e") : "f")) {
				String jsonStr = new AesCipher().decrypt(
						request.getParameter("q"),
						AppConfig.ZipKey);

				JSONObject json = new JSONObject(jsonStr);

				String fileIdsStr[] = json.getString("fileIds").split(",");

				String query_user = json.has("owner") ? json.getString("owner") : json.getString("sharedBy");

				ByteArrayOutputStream oStream = null;
				ZipOutputStream zos = null;
				FileInputStream fis = null;
				ZipEntry zipEntry = null;
				HashSet<String> set = new HashSet<String>();

				if (fileIdsStr.length > 0) {
					for (int i = 0; i < fileIdsStr.length; i++) {

						if (ConditionUtils.hasFilePrivilege(
								query_user,
								Integer.valueOf(fileIdsStr[i]),
								dc,
								vdc)) {

							// The archive is created only once an id passes the privilege check.
							if (oStream == null) {
								oStream = new ByteArrayOutputStream();
								zos = new ZipOutputStream(oStream);
							}

							String canonicalPath = com.quasania.DaoFactory
									.getFileFolderDao(AppConfig.DATABASE,
											dc,
											vdc).getAbsoluteFilePath(
													Integer.valueOf(fileIdsStr[i]));
							
							FileBean fileBean = DaoFactory
									.getFileFolderDao(
											AppConfig.DATABASE,
											dc, vdc)
									.getFileById(
											Integer.valueOf(fileIdsStr[i]),
											"SYSTEM");
							
							// gbr and stash folders are packed into a sibling file named with the
							// type as extension, and that file is deleted after the loop step.
							if(fileBean.getType().equals("gbr") || fileBean.getType().equals("stash"))
							{
								
								if (isInsideRepository(AppConfig.REPOSITORYLOCATION_PATH +  "/" + vdc + canonicalPath)
										&& isInsideRepository(AppConfig.REPOSITORYLOCATION_PATH +  "/" +
											vdc + canonicalPath + "." + fileBean.getType()))
									ConditionUtils.zipDirectory(AppConfig.REPOSITORYLOCATION_PATH +  "/" +
											vdc + canonicalPath + "." + fileBean.getType(),
											AppConfig.REPOSITORYLOCATION_PATH +  "/" + vdc + canonicalPath );
								
								
								canonicalPath += "."+fileBean.getType();
							}

							if (StringUtils.isNotBlank(canonicalPath)) {
								
								canonicalPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + canonicalPath;
								
								if(isInsideRepository(canonicalPath) && Paths.get(canonicalPath).toFile().exists()){
									if (Paths.get(canonicalPath).toFile().isDirectory()) {
										addDirectoryToZip(Integer.valueOf(fileIdsStr[i]),
												Paths.get(canonicalPath).getFileName().toString(), zos, query_user,
												dc, vdc);
									} else {
										String fileName = ConditionUtils.getFileComponent(canonicalPath, "fullName_wv");
										String checkName = fileName;
										// A duplicate top-level name gets the loop index before
										// its extension, e.g. "map(3).pdf".
										if (set.contains(checkName)) {
											checkName = checkName.substring(0, checkName.lastIndexOf(".")) + "(" + i + ")"
													+ checkName.substring(checkName.lastIndexOf("."), checkName.length());
										}
										set.add(checkName);
										fis = new FileInputStream(canonicalPath);
										zipEntry = new ZipEntry(checkName);
										zos.putNextEntry(zipEntry);
	
										byte[] bytes = new byte[1024];
										int length;
										while ((length = fis.read(bytes)) > 0) {
											zos.write(bytes, 0, length);
										}
										fis.close();
									}
								}
								else
								{
									failedFileIds = StringUtils.isEmpty(failedFileIds) ? fileIdsStr[i] : failedFileIds+","+fileIdsStr[i];
								}
								
							}
							else
							{
								failedFileIds = StringUtils.isEmpty(failedFileIds) ? fileIdsStr[i] : failedFileIds+","+fileIdsStr[i];
							}
							
							if(fileBean.getType().equals("gbr") || fileBean.getType().equals("stash"))
								new File(canonicalPath).delete();
						} else {
							failedFileIds = StringUtils.isEmpty(failedFileIds) ? fileIdsStr[i] : failedFileIds+","+fileIdsStr[i];
						}
					}

					// Closing zos first completes the archive before its bytes are copied to the
					// response.
					if (oStream != null) {
						zos.closeEntry();
						zos.flush();
						oStream.flush();
						zos.close();
						oStream.close();

						response.setContentType("application/zip");
						response.setHeader(
								"Content-Disposition",
								String.format("attachment; filename=\"%s\"",
										"MapZipped "
												+ new SimpleDateFormat(
														"yyyy-MM-dd_HHmmss")
														.format(Calendar
																.getInstance()
																.getTime())
												+ ".zip"));
						OutputStream out = response.getOutputStream();
						out.write(oStream.toByteArray());
						out.flush();
						out.close();
					}
				}

			}
		} catch (Exception e) {
			// Errors are logged only, and the client receives no body.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, MultiFileZipServlet.class, e.getMessage(), e);
		}
	}

	/**
	 * Both sides are made absolute and normalized, so ".." segments resolve before the comparison:
	 * "/repo/v1/../../etc" becomes "/etc" and fails. Path.startsWith compares whole name elements,
	 * so "/repo2/x" does not count as inside "/repo".
	 */
	private static boolean isInsideRepository(String path) {
		Path base = Paths.get(AppConfig.REPOSITORYLOCATION_PATH).toAbsolutePath().normalize();
		return Paths.get(path).toAbsolutePath().normalize().startsWith(base);
	}

	/**
	 * Adds a folder entry, then recursively adds every child node the user may read, prefixing
	 * entry names with dirName so the folder tree is kept inside the archive. Children come from
	 * the DAO by id, not from a filesystem listing.
	 */
	private void addDirectoryToZip(int id, String dirName, ZipOutputStream zos, String userName, String dc, String vdc) {
		try {
			zos.putNextEntry(new ZipEntry(dirName + "/"));

			List<Map<String, Object>> nodes = DaoFactory
					.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getChildNodes(id, "true");
			// A null or empty child list leaves only the empty folder entry.
			if (nodes != null && !nodes.isEmpty()) {
				for (Map<String, Object> node : nodes) {
					String canonicalPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + node.get("absolutePath").toString();

					// The id value is read as a BigDecimal or an Integer. Any other type throws
					// ClassCastException, which is not caught here and reaches the handler's
					// catch.
					int node_Id = node.get("id").getClass().equals(BigDecimal.class) ? ((BigDecimal) node.get("id"))
							.intValue() : ((Integer) node.get("id")).intValue();
					// Each child is checked on its own, so a refused child is recorded in
					// failedFileIds while its siblings are still added.
					if (isInsideRepository(canonicalPath) && Paths.get(canonicalPath).toFile().exists() && ConditionUtils.hasFilePrivilege(userName, node_Id, dc, vdc)){
						if (Files.isDirectory(Paths.get(canonicalPath))) {
							// A nested folder extends the prefix, e.g. "maps" holding "2021" gives
							// the entries "maps/" and then "maps/2021/".
							addDirectoryToZip(node_Id, dirName + "/" + Paths.get(canonicalPath).getFileName().toString(), zos,
									userName, dc, vdc);
						} else {
							zos.putNextEntry(new ZipEntry(dirName + "/" + ConditionUtils.getFileComponent(canonicalPath, "fullName_wv")));
							FileInputStream fis = new FileInputStream(
									Paths.get(canonicalPath).toString());
							byte[] bytes = new byte[1024];
							int length;
							while ((length = fis.read(bytes)) > 0) {
								zos.write(bytes, 0, length);
							}
							fis.close();
						}
					}
					else
					{
						failedFileIds = StringUtils.isEmpty(failedFileIds) ? String.valueOf(node_Id) : failedFileIds+","+String.valueOf(node_Id);
					}
				}
			}
		} catch (IOException e) {
			// An IOException stops the remaining children of this folder, but the caller goes on
			// with the next requested id.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, MultiFileZipServlet.class, e.getMessage(), e);
		}
	}
}
