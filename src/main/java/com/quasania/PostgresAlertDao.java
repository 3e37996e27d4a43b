package com.quasania;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PostgreSQL form of AlertSuccessDao: the MySQL queries with dateExecuted shown in the caller's
 * timezone through timezone() and an ::interval cast ('SYSTEM' keeps the stored value).
 */
public class PostgresAlertDao extends AlertSuccessDao {

	/**
	 * The inner timezone() reads the stored value as server-local time, and the outer one renders
	 * it at the offset in :timezone. With a UTC server, a stored 10:00 and '+05:30' show 15:30. A
	 * null timezone fails the <> test and keeps the stored value. The join limits rows to :owner.
	 */
	static final String COLUMNS = "select als.id as \"id\",fo.name as \"alertName\",als.status as \"status\","
			+ "to_char(CASE when 'SYSTEM'<>:timezone then timezone(:timezone::interval,timezone(current_setting('TIMEZONE'),als.dateExecuted))"
			+ " else als.dateExecuted END,'YYYY-MM-DD HH24:MI:SS') as \"dateExecuted\",als.owner as \"owner\",als.actualValue as \"actualValue\","
			+ "als.conditionName as \"conditionName\",als.valOne as \"valOne\",als.valTwo as \"valTwo\" "
			+ "from ai_alertSuccess als join ai_fileandfolder fo on als.alertId=fo.id and als.owner=:owner";

	@Override
	public List<Map<String, Object>> findAlerts(String timezone, String userName) {
		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("timezone", timezone);
		queryParams.put("owner", userName);
		return namedJdbc.queryForList(COLUMNS, queryParams);
	}

	@Override
	public List<Map<String, Object>> findAlertsByFilter(Map<String, Object> filter, String timezone, String userName) {
		// as in MySQL, the caller's map (alertid, limit, offset) supplies the params, here as a copy
		Map<String, Object> queryParams = new HashMap<>(filter);
		queryParams.put("timezone", timezone);
		queryParams.put("owner", userName);
		String sql = COLUMNS + " and als.alertId=:alertid order by als.id desc LIMIT :limit OFFSET :offset";
		return namedJdbc.queryForList(sql, queryParams);
	}
}
