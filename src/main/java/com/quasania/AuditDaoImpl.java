package com.quasania;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * JDBC access to the ai_audit table. init must run before any other method. The finders convert
 * startTime to the caller's timezone, so only the dialect classes implement them; here they
 * return null.
 */
public class AuditDaoImpl {
	/**
	 * These fields stay null until init, so an insert made before init fails with
	 * NullPointerException.
	 */
	NamedParameterJdbcTemplate jdbc;
	SimpleJdbcInsert auditInserter;
	Map<String, Object> params = new HashMap<String, Object>();
	String lastSql;
	String tablePrefix = null;

	/**
	 * tablePrefix must be non-null. "Default" in any case means no prefix; otherwise "TEST"
	 * becomes "TEST_", giving the table TEST_ai_audit.
	 */
	public void init(DataSource dataSource, String ownerPrefix, String tablePrefix) {
		this.tablePrefix = tablePrefix.toString().equalsIgnoreCase("Default") ? "" : tablePrefix.toString() + "_";
		this.jdbc = new NamedParameterJdbcTemplate(dataSource);
		// The insert is bound to the prefixed table once, and the database generates id.
		this.auditInserter = new SimpleJdbcInsert(dataSource).withTableName(this.tablePrefix + "ai_audit")
				.usingGeneratedKeyColumns("id");
	}

	/**
	 * Bean properties are matched to columns by name. Returns the generated id.
	 */
	public int insert(AuditBean audit) {
		// id is declared a generated key column, so the bean's 0 is never written. intValue keeps
		// only the low 32 bits of a larger key. Table metadata is read on the first insert.
		return this.auditInserter.executeAndReturnKey(new BeanPropertySqlParameterSource(audit)).intValue();
	}

	public List<AuditBean> findByOwner(String userName, String timezone) {
		return null;
	}

	public List<AuditBean> findBySourceAndRange(String resourceType, String resourceId, String timezone) {
		return null;
	}

	public List<AuditBean> findByOwnerAndRange(String startDate, String endDate, String timezone) {
		return null;
	}

}
