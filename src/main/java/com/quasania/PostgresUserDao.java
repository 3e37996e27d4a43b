package com.quasania;

import java.util.Map;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * PostgreSQL form of UserLicenseDaoImpl: the upsert of an external user takes PostgreSQL's
 * ON CONFLICT form; the rest is inherited.
 */
public class PostgresUserDao extends UserLicenseDaoImpl {

	/** filter is "status=:status,..." (the PostgreSQL form AppBootstrap builds). */
	@Override
	public int updateUserField(Map<String, Object> userValues, String filter) {
		MapSqlParameterSource source = new MapSqlParameterSource(userValues);
		// Every USER_FIELDS column missing from the map is bound as null, so the fixed column list
		// always finds its parameter. Such columns are inserted as null, not as their default.
		for (String column : USER_FIELDS)
			if (!source.hasValue(column))
				source.addValue(column, null);
		// With USER_FIELDS [userName, status] this gives "insert into ai_user (userName,status)
		// values (:userName,:status)".
		lastSql = "insert into ai_user (" + String.join(",", USER_FIELDS) + ") values (:" + String.join(",:", USER_FIELDS)
				+ ") on conflict (userName, department) do update set " + filter;
		return namedJdbc.update(lastSql, source);
	}
}
