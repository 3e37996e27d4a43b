/*
 * One-off tool that appends version suffixes to repository file names on disk. It queries the file
 * and category tables for each default, non-folder entry, building its relative path and a
 * ";version" suffix. It then renames the file under the repository root to that path plus the
 * suffix, printing entries it cannot find.
 */
package com.quasania;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;

public class RepositoryFileRenamer {

	public static void main(String args[]) {
		String rp = "/home/appuser/drepository";
		String driver = "com.mysql.jdbc.Driver";
		String url = "jdbc:mysql://localhost:3306/ais_load";
		String username = "root";
		String password = "<db-password>";
		// Picks which SQL dialect below is used; any other value leaves query null and the tool
		// does nothing.
		String dbtype = "MYSQL";
		try {
			Class.forName(driver);
			Connection con = DriverManager.getConnection(url, username, password);
			String query = null;
			if ("MYSQL".equals(dbtype)) {
				// The path is the root folder, or /owner when there is none, left out for APPROVAL
				// and RESOURCES, followed by the category folder path, file path, name and .type.
				// With no root folder, owner u1, folderpath /reports/, empty path, name sales,
				// type pdf and version 3, the row gives /u1/reports/sales.pdf and ;3. The join
				// keeps only isDefault 1 rows, so RESOURCES files always get an empty version.
				query = "SELECT CONCAT( "
						+ "IF(f.category IN ('APPROVAL','RESOURCES'),'',COALESCE(f.rootFolder,CONCAT('/',f.owner)) ), "
						+ "c.folderpath,f.path,f.name, "
						+ "IF(f.type='folder','',CONCAT('.',f.type)) ) AS path,"
						+ "IF(f.type='folder' OR (f.category='RESOURCES' AND f.isDefault=1),'',CONCAT(';',f.versionNo)) AS version "
						+ "FROM ai_fileandfolder f JOIN ai_category c ON f.category = c.category AND f.isDefault='1' AND f.type NOT IN('folder') ";
			} else if ("ORACLE".equals(dbtype)) {
				query = "select case when f.category in ('APPROVAL','RESOURCES') then '' else NVL(f.rootFolder,CONCAT('/',f.owner) ) end "
						+ "||c.folderpath ||f.path ||f.name ||case when f.type='folder' then '' else CONCAT('.',f.type) end "
						+ "as path, case when f.type='folder' or (f.category='RESOURCES' and f.isDefault=1) then '' else CONCAT(';',f.versionNo) end  AS version from ai_fileandfolder f "
						+ "join ai_category c on f.category = c.category AND f.isDefault='1' AND f.type NOT IN('folder')";
			} else if ("POSTGRESQL".equals(dbtype)) {
				query = "select CONCAT(case when f.category in ('APPROVAL','RESOURCES') then '' "
						+ "else coalesce(f.rootFolder,CONCAT('/',f.owner)) end, c.folderpath,f.path,f.name,case when f.type='folder' then '' "
						+ "else CONCAT('.',f.type) end) AS path,case when f.type='folder' or (f.category='RESOURCES' and f.isDefault='1') "
						+ "then '' else CONCAT(';',f.versionNo) end as version from ai_fileandfolder f join ai_category c on f.category = c.category and f.isDefault='1' AND f.type NOT IN('folder')";
			}
			if (query != null) {
				Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(query);
				ResultSetMetaData rsmd = rs.getMetaData();

				while (rs.next()) {
					String versionNo = rs.getString(rsmd.getColumnName(2));
					// Blank versions, such as those RESOURCES rows, are skipped and keep their
					// name.
					if (StringUtils.isNotBlank(versionNo)) {
						String path = rp + rs.getObject(rsmd.getColumnName(1));
						if (Paths.get(path).toFile().exists()) {
							try {
								// Renames in place: .../sales.pdf becomes .../sales.pdf;3 in the
								// same directory.
								Paths.get(path).toFile().renameTo(Paths.get(path + versionNo).toFile());
							} catch (Exception exp) {
								System.out.println("Error:" + path);
							}
						} else {
							System.out.println("Not found:" + path);
						}
					}
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

}
