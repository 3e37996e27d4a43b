/*
 * Manages email recipients in the single ai_email_users table, where a department column, not a
 * table prefix, scopes the rows. init must run first to set the vdc prefix and build the templates
 * and the insert helper. Lookups and the list delete derive the department code from the vdc
 * prefix, while updateEmailUser and insertEmailUsers use whatever department the caller's maps
 * hold. The params map, sql string and batch arrays are fields reused by every call.
 */
package com.quasania;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class EmailUsersDaoImpl implements EmailUsersDao {
	DataSource dataSource;
	NamedParameterJdbcTemplate namedJdbc;
	SimpleJdbcInsert insertEmailUser;
	JdbcTemplate jdbc;
	Map<String, Object> params = new HashMap<String, Object>();
	String sql;
	String dcPrefix = null;
	String vdcPrefix = null;

	SqlParameterSource[] batchSources;
	MapSqlParameterSource[] mapBatchSources;

	public void init(DataSource dataSource, String department, String vdc) {
		// "Default" means no table prefix
		dcPrefix = department.equalsIgnoreCase("Default") ? ""
				: department.toString() + "_";
		vdcPrefix = vdc.toString().equalsIgnoreCase("Default") ? ""
				: vdc.toString() + "_";

		this.dataSource = dataSource;
		namedJdbc = new NamedParameterJdbcTemplate(this.dataSource);
		insertEmailUser = new SimpleJdbcInsert(this.dataSource)
				.withTableName("ai_email_users");
		jdbc = new JdbcTemplate(this.dataSource);
	}

	@Override
	public EmailUsersBean findEmailUser(String email) {
		// the recipient of this vdc's department with that address, or null
		List<EmailUsersBean> found = namedJdbc.query("select u.* from ai_email_users u where u.email=:email and u.department=:deptcode",
				new MapSqlParameterSource("email", email).addValue("deptcode",
						vdcPrefix.equals("") ? "Default" : vdcPrefix.substring(0, vdcPrefix.length() - 1)),
				new BeanPropertyRowMapper<EmailUsersBean>(EmailUsersBean.class));
		// query returns an empty list rather than throwing when nothing matches, so null here
		// means no recipient; when several rows match, only the first is returned.
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<EmailUsersBean> findEmailUsersByDept(String department) {
		// params is a shared field, so it is emptied before the single deptcode entry is added.
		params.clear();
		// The department code is the vdc prefix without its trailing "_"
		department = (!vdcPrefix.equals("") && vdcPrefix != null) ? vdcPrefix
				.substring(0, vdcPrefix.length() - 1) : "Default";
		params.put("deptcode", department);

		List<EmailUsersBean> emailUsers = null;
		try {
			AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, EmailUsersDao.class,
					"Getting all email users", null);
			
			sql = "select u.* from ai_email_users u"
					+ " where u.department=:deptcode";
			// Each row becomes an EmailUsersBean through matching property names; a department
			// with no recipients yields an empty list.
			emailUsers = namedJdbc.query(sql, params,new BeanPropertyRowMapper(
					EmailUsersBean.class));

		} catch (EmptyResultDataAccessException emptyResultEx) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, EmailUsersDao.class,
					"Error Getting all email users", emptyResultEx);
			emailUsers = null;
		}
		return emailUsers;
	}

	@Override
	public int[] insertEmailUsers(List<Map<String, Object>> emailUserList) {
		// The insert helper has no generated key column, so the batch returns only per-row counts,
		// one per map in list order.
		mapBatchSources = new MapSqlParameterSource[emailUserList.size()];
		int i = 0;

		for (Map<String, Object> emailUserBeanMap : emailUserList) {
			mapBatchSources[i] = new MapSqlParameterSource(emailUserBeanMap);
			i++;
		}
		return insertEmailUser.executeBatch(mapBatchSources);
	}

	@Override
	public int deleteEmailUsers(List<String> emailUserList) {
		int errorCount = 0;
		try {
			sql = "delete from ai_email_users where email in (:email) and department=:deptcode";
			// Deletes the listed addresses only within the current department, with each address
			// becoming one IN placeholder; the result is the number of rows removed.
			errorCount = namedJdbc
					.update(sql,
							new MapSqlParameterSource("email", emailUserList)
									.addValue("deptcode",
											(!vdcPrefix.equals("") && vdcPrefix != null) ? vdcPrefix
													.substring(0,
															vdcPrefix.length() - 1)
													: "Default"));
		} catch (EmptyResultDataAccessException emptyResultEx) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, EmailUsersDao.class,
					emptyResultEx.getMessage(), emptyResultEx);
		}
		return errorCount;
	}

	@Override
	public int updateEmailUser(Map<String, Object> emailUser) {
		int updateCount = 0;
		try {

			sql = "update ai_email_users set status=:status,displayname=:displayname where email=:email and department=:department";
			// The map must hold status, displayname, email and department; here the department
			// comes from the caller, not from the vdc prefix.
			updateCount = namedJdbc.update(sql, emailUser);
			return updateCount;
		} catch (EmptyResultDataAccessException emptyResultEx) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, EmailUsersDao.class,
					emptyResultEx.getMessage(), emptyResultEx);
			return updateCount;
		}
	}
	
	@Override
	public int deleteAllEmailUsers() {
		int deleteCount = 0;
		try {
			sql = "delete from ai_email_users";
			// There is no where clause, so rows of every department are removed and the count of
			// all deleted rows is returned.
			deleteCount = jdbc.update(sql);
			return deleteCount;
		} catch (EmptyResultDataAccessException emptyResultEx) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, EmailUsersDao.class,
					emptyResultEx.getMessage(), emptyResultEx);
			return deleteCount;
		}
	}

}
