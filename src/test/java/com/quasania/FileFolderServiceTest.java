/*
 * Exercises the repository service bean directly, and through HTTP where a route is needed. It
 * covers storing files and folders in each owner's category folders, privileges, file types, audit
 * entries and the archive, purge and cleaner jobs. It also covers embed links, moves and renames
 * of versioned files, handing one owner's content to another, and encrypting a query string. Setup
 * starts the server, takes the bean and a JdbcTemplate over the same data source, and inserts a
 * viewer user with every option at 0; the tests expect this user to be refused where admin
 * succeeds. The add helper creates an entry as admin and can write content to the path its row
 * resolves to, so later calls find a real file.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Bean f, the repository, as Spring makes it; "viewer" is a user with no rights at all. */
public class FileFolderServiceTest {

	static FileFolderService f;
	static JdbcTemplate db;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		f = (FileFolderService) SpringContextHolder.getBean("f");
		db = new JdbcTemplate((DataSource) SpringContextHolder.getBean("dataSource"));
		// All three option columns are 0, and the tests below expect this user to be refused
		// deletes, audit reports and archiving.
		db.update("insert into ai_user (userName,department,password,status,userType,reportOption,adminOption,dashboardOption) "
				+ "values ('viewer','Default','viewer','Active','INT','0','0','0')");
	}

	/**
	 * Returns the id from addFileNewVersion, which the tests expect to be -1 for a refused entry.
	 * Adding the same category, path and name again creates the next version of that file, not a
	 * new entry.
	 */
	static int add(String category, String path, String name, String type, String content) throws Exception {
		FileBean b = new FileBean();
		b.setCategory(category);
		b.setPath(path);
		b.setName(name);
		b.setType(type);
		int id = f.addFileNewVersion(b, "admin", "Default", "Default");
		if (content != null) {
			// Rebuilds the disk path from the row: root, department, owner, category folder, path,
			// name, then .type and ;versionNo. For example, the first version of sales.csv in
			// /repoF/ of REPORTS becomes Default/admin/Documents/Reports/repoF/sales.csv;1.
			Path p = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default" + db.queryForObject(
					"select CONCAT('/',owner,c.folderpath,path,name,'.',type,';',versionNo) from ai_fileandfolder f join ai_category c using (category) where id=?",
					String.class, id));
			// The parent folder may not exist on disk yet, so it is created before the write.
			Files.createDirectories(p.getParent());
			Files.write(p, content.getBytes());
		}
		return id;
	}

	@Test
	public void filesAndFoldersAreKeptInTheCategoryFolders() throws Exception {
		add("REPORTS", "/", "repoF", "folder", null);
		int file = add("REPORTS", "/repoF/", "sales", "csv", "a,b\n");
		assertTrue(Files.isDirectory(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/admin/Documents/Reports/repoF")));
		// A path that climbs above the repository is refused with -1, and no folder is made.
		assertEquals(-1, add("REPORTS", "/../../../../", "out", "folder", null));
		List<Map<String, Object>> list = f.getFilesAndFolders("REPORTS", "admin", "false", "SYSTEM", "Default", "Default");
		assertTrue(list.stream().anyMatch(m -> m.get("id").equals(file) && m.get("createdOn") != null));
		assertEquals("a,b\n", f.getFileData(file, "admin", "Default", "Default").get("data"));
		String[] props = ServerTest.call("GET", "/file/properties?id=" + file + "&" + ServerTest.asAdmin(), null);
		// The size is 4 because the content written was a, comma, b and a newline.
		assertTrue(props[1], props[1].contains("\"size\" : 4") && props[1].contains("lastModifiedTime"));
	}

	@Test
	public void privilegesAreSetReadAndDeleted() throws Exception {
		int file = add("REPORTS", "/", "shared", "csv", null);
		f.updateFilePrivileges(Arrays.asList(new PrivilegeBean(file, "USER", "viewer", "read", 0)), "admin", "Default", "Default");
		assertEquals("viewer", f.getPrivileges("admin", file, "Default", "Default").get(0).getUser_roleName());
		// Deleting clears every privilege of the file, so the next read returns an empty list.
		f.deletePrivileges(file, "admin", "Default", "Default");
		assertTrue(f.getPrivileges("admin", file, "Default", "Default").isEmpty());
	}

	@Test
	public void fileTypesKeepTheirOutputTypesAndOnlyAnAdminDeletesThem() {
		Map<String, Object> type = new HashMap<>();
		type.put("fileType", "tsv");
		type.put("longDescription", "Tab separated");
		type.put("isOutputType", 0);
		type.put("className", "");
		// Output types are given as one comma-separated string and read back as a list in the same
		// order.
		type.put("outputTypes", "pdf,xlsx");
		type.put("updateFlag", 0);
		int id = f.addFileType(type, "Default", "Default");
		assertEquals(Arrays.asList("pdf", "xlsx"), f.getFileTypeOutputTypes("tsv", "Default", "Default"));
		Map<String, Object> del = new HashMap<>();
		del.put("ids", new ArrayList<>(Arrays.asList(id)));
		del.put("fileTypes", Arrays.asList("tsv"));
		// The same request returns -1 for the viewer and deletes the one type for admin.
		assertEquals(-1, f.deleteFileTypes(del, "viewer", "Default", "Default"));
		assertEquals(1, f.deleteFileTypes(del, "admin", "Default", "Default"));
	}

	@Test
	public void auditEntriesAreListedForTheirFile() throws Exception {
		int file = add("REPORTS", "/", "audited", "csv", null);
		f.addAuditEntry(new AuditBean(String.valueOf(file), "FILE", "VIEW", "admin", null, "seen", null, null), "Default", "Default");
		List<AuditBean> audit = f.getAuditReportForResource("FILE", String.valueOf(file), "SYSTEM", "admin", "Default", "Default");
		assertTrue(audit.stream().anyMatch(a -> "seen".equals(a.getComments())));
		// For the viewer the audit report is null, not an empty list.
		assertNull(f.getAuditReportForResource("FILE", String.valueOf(file), "SYSTEM", "viewer", "Default", "Default"));
	}

	@Test
	public void housekeepingArchivesPurgesAndCleansWhatTheSettingsSay() throws Exception {
		// Creates three files with content: one made ten days old, one left new, and one in
		// Output/Temp made three days old.
		int old = add("REPORTS", "/", "old", "csv", "x");
		int recent = add("REPORTS", "/", "recent", "csv", "y");
		int temp = add("REPORTS", "/Output/Temp/", "tmp", "csv", "z");
		db.update("update ai_fileandfolder set createdOn=now()-interval 10 day where id=?", old);
		db.update("update ai_fileandfolder set createdOn=now()-interval 3 day where id=?", temp);
		Object archive = AppConfig.allConfiguration.get("archive-csv"), purge = AppConfig.allConfiguration.get("purge-csv");
		// With archive and purge both at 5 for csv, only the ten-day-old file is past the limit.
		// The earlier values are saved and restored in finally so other tests keep them.
		AppConfig.allConfiguration.put("archive-csv", 5);
		AppConfig.allConfiguration.put("purge-csv", 5);
		try {
			// The viewer is refused with null. The admin call returns a request, which waitFor
			// follows until its job completes.
			assertNull(f.archiveFiles("viewer", "Default", "Default"));
			waitFor(f.archiveFiles("admin", "Default", "Default"), "Archive");
			// Rows come back ordered by id, so the old file reads 1 (archived) and the new one
			// reads 0.
			assertEquals(Arrays.asList(1, 0), db.queryForList("select isArchived from ai_fileandfolder where id in (?,?) order by id", Integer.class, old, recent));
			waitFor(f.purgeFiles("admin", "Default", "Default"), "Purge");
			waitFor(f.runCleaner("admin", "Default", "Default"), "Cleaner");
		} finally {
			AppConfig.allConfiguration.put("archive-csv", archive);
			AppConfig.allConfiguration.put("purge-csv", purge);
		}
		// After archive, purge and cleaner, only the new file's row and its file on disk remain;
		// the old and temporary files are gone from both.
		assertEquals(Arrays.asList(recent), db.queryForList("select id from ai_fileandfolder where id in (?,?,?)", Integer.class, old, recent, temp));
		assertTrue(Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/admin/Documents/Reports/recent.csv;1")));
		assertTrue(!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/admin/Documents/Reports/old.csv;1")));
		assertTrue(!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/admin/Documents/Reports/Output/Temp/tmp.csv;1")));
	}

	@Test
	public void aBadArchiveSettingFailsTheArchiveRequest() throws Exception {
		Object archive = AppConfig.allConfiguration.get("archive-csv");
		// A setting that is not a number still lets the route return a request, and that request's
		// job is expected to end FAILED.
		AppConfig.allConfiguration.put("archive-csv", "x");
		try {
			assertTrue(f.archiveFiles("admin", "Default", "Default") != null);
			String status = null;
			// Polls the newest Archive request up to 100 times, sleeping 100 ms between reads, so
			// for about ten seconds.
			for (int i = 0; i < 100 && !"FAILED".equals(status); i++, Thread.sleep(100))
				status = db.queryForObject("select status from ai_request where id=(select max(id) from ai_request where requestFor='Archive')", String.class);
			assertEquals("FAILED", status);
		} finally {
			AppConfig.allConfiguration.put("archive-csv", archive);
		}
	}

	/** Waits for the request the housekeeping route stored to be completed by its job. */
	static void waitFor(String started, String requestFor) throws Exception {
		// A null start means the route refused the job, so the wait fails at once.
		assertTrue(started != null);
		for (int i = 0; i < 100; i++) {
			// Both a completed request of this kind and a completed task of the newest such
			// request are required; the first check alone could be satisfied by an earlier test's
			// request.
			if (db.queryForObject("select count(*) from ai_request where requestFor=? and status='COMPLETED'", Integer.class, requestFor) > 0
					&& db.queryForObject("select count(*) from ai_request_task where status='COMPLETED' and requestId=(select max(id) from ai_request where requestFor=?)", Integer.class, requestFor) > 0)
				return;
			Thread.sleep(100);
		}
		// Reached after 100 polls of 100 ms, about ten seconds.
		throw new AssertionError(requestFor + " job did not complete");
	}

	@Test
	public void embedLinksAreMadeFoundUpdatedAndDeleted() throws Exception {
		int file = add("REPORTS", "/", "embedded", "csv", null);
		Map<String, Object> link = new HashMap<>();
		link.put("owner", "admin");
		link.put("fileid", file);
		link.put("section", "REPORTS");
		link.put("validity", "infinite");
		link.put("bypass", "false");
		link.put("department", "Default");
		// Each call makes its own link, so the file ends up with two. Each call gets a copy of the
		// map, so entries the service puts into one copy do not reach the next call. The second
		// link has a fixed expiry instead of infinite validity.
		String key = f.generateEbLink(new HashMap<>(link), "Default", "Default", "SYSTEM");
		link.put("validity", "2030-01-01 00:00:00");
		f.generateEbLink(new HashMap<>(link), "Default", "Default", "SYSTEM");
		// The key returned by the first call finds that link, and the link reports the added
		// file's name.
		assertEquals("embedded", f.getEbLink(key, "Default", "Default", "SYSTEM").get("filename"));
		Map<String, Object> filter = new HashMap<>();
		filter.put("fileId", file);
		filter.put("owner", "admin");
		filter.put("dept", "Default");
		filter.put("section", "REPORTS");
		List<EmbedBean> links = f.getExtLinks(filter, "Default", "Default", "SYSTEM");
		assertEquals(2, links.size());
		Map<String, Object> update = new HashMap<>();
		update.put("keyinfo", key);
		update.put("owner", "admin");
		update.put("validity", "2031-01-01 00:00:00");
		update.put("bypass", "true");
		update.put("token", null);
		// The update names the link by its key and owner, and exactly one row changes.
		assertEquals(1, f.updateEbLink(update, "Default", "Default", "SYSTEM"));
		// Deletes the first listed link through the route, which answers 1, leaving one link for
		// the file.
		String[] deleted = ServerTest.call("POST", "/file/deleteExitingLinks?" + ServerTest.asAdmin(), "{\"ids\":[" + links.get(0).getId() + "]}");
		assertEquals("1", deleted[1].trim());
		assertEquals(1, f.getExtLinks(filter, "Default", "Default", "SYSTEM").size());
	}

	@Test
	public void aMoveKeepsTheNameOfEveryVersionAndAGivenNameRenames() throws Exception {
		add("REPORTS", "/", "moveDest", "folder", null);
		// Two adds under one name make versions 1 and 2 of the same file. The second id is the one
		// moved.
		add("REPORTS", "/", "kept", "csv", "1");
		int file = add("REPORTS", "/", "kept", "csv", "2");
		Map<String, Object> move = RoleMessageSessionTest.map("category", "REPORTS", "path", "/moveDest/", "renameFlag", false,
				"copyPrivilegesAndVisibility", true, "ids", new ArrayList<>(Arrays.asList(file)));
		// With renameFlag false the name is kept, and the moved id is listed among the files moved
		// successfully.
		assertEquals(Arrays.asList(file), f.moveFile(move, "admin", null, "Default", "Default").get("successfullyMovedFiles"));
		String rows = "select concat(path,name) from ai_fileandfolder where type='csv' and name in ('kept','renamed')";
		// Both version rows follow the move, and both version files are on disk in the destination
		// folder.
		assertEquals(Arrays.asList("/moveDest/kept", "/moveDest/kept"), db.queryForList(rows, String.class));
		Path dest = Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/admin/Documents/Reports/moveDest");
		assertTrue(Files.exists(dest.resolve("kept.csv;1")) && Files.exists(dest.resolve("kept.csv;2")));
		// Reuses the move map, sending the file back to the root with renameFlag on and a new
		// name. Both rows and both files, one level above the destination, take that name.
		move.putAll(RoleMessageSessionTest.map("path", "/", "renameFlag", true, "name", "renamed", "ids", new ArrayList<>(Arrays.asList(file))));
		f.moveFile(move, "admin", null, "Default", "Default");
		assertEquals(Arrays.asList("/renamed", "/renamed"), db.queryForList(rows, String.class));
		assertTrue(Files.exists(dest.resolveSibling("renamed.csv;1")) && Files.exists(dest.resolveSibling("renamed.csv;2")));
	}

	@Test
	public void aRenamedDatasetKeepsTheContentOfEachVersion() throws Exception {
		// Each version's content differs, so the test can tell whether each renamed file kept the
		// content of its own version.
		String xml = "<DATASETS><DATASOURCE/><DATASET name=\"dsOld\">%s</DATASET></DATASETS>";
		add("DATASETS", "/", "dsOld", "ds", String.format(xml, "first"));
		int file = add("DATASETS", "/", "dsOld", "ds", String.format(xml, "second"));
		// Renames through moveFileOwner with the same owner on both sides. Afterwards the first
		// and second versions must hold the first and second contents.
		f.moveFileOwner(RoleMessageSessionTest.map("category", "DATASETS", "copyMoveFrom", "admin", "copyMoveTo", "admin", "path", "/",
				"renameFlag", true, "name", "dsNew", "copyPrivilegesAndVisibility", true, "ids", new ArrayList<>(Arrays.asList(file))), "admin", null, "Default", "Default", "admin");
		Path dir = Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/admin/Data/DataSets");
		assertTrue(new String(Files.readAllBytes(dir.resolve("dsNew.ds;1"))).contains("first"));
		assertTrue(new String(Files.readAllBytes(dir.resolve("dsNew.ds;2"))).contains("second"));
	}

	@Test
	public void migrateOwnerHandsTheFoldersAndRolesToTheNewOwner() throws Exception {
		db.update("insert into ai_user (userName,department,password,status,userType,reportOption) values ('leaver','Default','l','Active','INT','2')");
		db.update("insert into ai_user_role (userName,roleName) values ('leaver','leavers')");
		// both have the folders a new user gets (Output, Templates), which the migration merges
		ConditionUtils.createUserFolders("leaver", "admin", false, "Default", "Default");
		ConditionUtils.createUserFolders("heir", "admin", false, "Default", "Default");
		FileBean b = new FileBean();
		b.setCategory("REPORTS");
		b.setPath("/");
		b.setName("handed");
		b.setType("folder");
		// The folder is added as the leaving user, so it starts in that user's tree.
		int folder = f.addFileNewVersion(b, "leaver", "Default", "Default");
		// After migration, the folder row and its directory belong to the heir, the old directory
		// is gone, and the leaver's single role is now the heir's.
		f.migrateOwner(RoleMessageSessionTest.map("copyMoveFrom", "leaver", "copyMoveTo", "heir", "moveTo", "heir"), "admin", null, "Default", "Default", "leaver");
		assertEquals("heir", db.queryForObject("select owner from ai_fileandfolder where id=?", String.class, folder));
		assertTrue(Files.isDirectory(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/heir/Documents/Reports/handed")));
		assertTrue(!Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/leaver/Documents/Reports/handed")));
		assertEquals(Arrays.asList("leavers"), db.queryForList("select roleName from ai_user_role where userName='heir'", String.class));
	}

	@Test
	public void securityEncryptsAndDecryptsWithTheKeyFromSettings() {
		Map<String, Object> data = new HashMap<>();
		data.put("toEncrypt", true);
		data.put("query", "{\"fileIds\":\"1\"}");
		// The encrypted result replaces the query, so the second call decrypts exactly what the
		// first produced.
		data.put("query", f.getCryptographic(data, "Default", "Default").get("result"));
		data.put("toEncrypt", false);
		assertEquals("{\"fileIds\":\"1\"}", f.getCryptographic(data, "Default", "Default").get("result"));
		// Input that is not a valid encrypted value gives an empty result instead of an exception.
		data.put("query", "not hex");
		assertEquals("", f.getCryptographic(data, "Default", "Default").get("result"));
	}
}
