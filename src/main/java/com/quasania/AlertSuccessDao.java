package com.quasania;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * Data access for ai_alertSuccess, the record of each alert evaluation. The table takes no prefix.
 * init must run before any other method. The finders format dateExecuted in the caller's
 * timezone, so only the dialect classes implement them; here they return null.
 */
public class AlertSuccessDao implements AlertDao {
	NamedParameterJdbcTemplate namedJdbc;
	/**
	 * Built once in init and reused. SimpleJdbcInsert reads the table metadata on first use and
	 * keeps it.
	 */
	SimpleJdbcInsert alertInserter;
	// Not final: the filter finders replace it with the caller's map.
	Map<String, Object> params = new HashMap<String, Object>();
	String sqlText;

	public void init(DataSource dataSource, String department, String vdc) {
		namedJdbc = new NamedParameterJdbcTemplate(dataSource);
		// The name is mixed case and is used exactly as written.
		alertInserter = new SimpleJdbcInsert(dataSource).withTableName("ai_alertSuccess")
				.usingGeneratedKeyColumns("id");
	}

	/**
	 * Bean properties are matched to columns by name. Returns the generated id.
	 */
	@Override
	public int insertAlert(AlertSuccessBean alert) {
		// Every bean property with a matching column is inserted and id is left to the database.
		// intValue narrows the key, so a key beyond int range does not come back intact.
		return alertInserter.executeAndReturnKey(new BeanPropertySqlParameterSource(alert)).intValue();
	}

	@Override
	public List<Map<String, Object>> findAlerts(String timezone, String userName) {
		return null;
	}

	@Override
	public List<Map<String, Object>> findAlertsByFilter(Map<String, Object> filter, String timezone, String userName) {
		return null;
	}

}
