/*
 * Reads alert execution rows for one owner, joined to their file-and-folder names, with the
 * execution time formatted in a requested zone. Both methods fill the inherited params map and
 * sqlText field, then run the query through namedJdbc. Each clears params first so keys from an
 * earlier call do not carry over.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public class OracleAlertDao extends AlertSuccessDao{

	@Override
	public List<Map<String, Object>> findAlerts(String timezone, String userName) {
		params.clear();
		params.put("timezone", timezone);
		params.put("owner", userName);
		// Quoted aliases keep camelCase map keys, since Oracle upper-cases unquoted ones. The
		// stored time is read as session-zone time and shifted to :timezone, or kept in the
		// session zone when the value is 'SYSTEM'. With session offset +00:00 and timezone
		// '+05:30', 10:00:00 is returned as 15:30:00.
		sqlText = "select als.id as \"id\",fo.name as \"alertName\",als.status as \"status\","+
				"to_char(CAST(from_tz((als.dateExecuted) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END)"+
				" AS TIMESTAMP),'yyyy-mm-dd hh24:mi:ss') as \"dateExecuted\" ,als.owner as \"owner\",als.actualValue as \"actualValue\",als.conditionName as \"conditionName\",als.valOne as \"valOne\",als.valTwo as \"valTwo\" from "+
				"ai_alertSuccess als join ai_fileandfolder fo on als.alertId=fo.id and als.owner=:owner";
		
		return namedJdbc.queryForList(sqlText, params);
	}

	@Override
	public List<Map<String, Object>> findAlertsByFilter(Map<String, Object> alertFilterSet, String timezone, String userName) {
		params.clear();
		// The caller's map is copied into params, alongside timezone and owner. It must already
		// hold alertid, offset and limit.
		params.putAll(alertFilterSet);
		params.put("timezone", timezone);
		params.put("owner", userName);
		// Rows are ranked from the newest id down and cut with an inclusive BETWEEN, so limit is
		// the last rank, not a count. For example, offset 11 and limit 20 give the 11th to 20th
		// newest alerts.
		sqlText = "select \"id\",\"alertName\",\"status\",\"dateExecuted\" "+
				" ,\"owner\",\"actualValue\",\"conditionName\",\"valOne\",\"valTwo\" from "+
				" (select als.id as \"id\",fo.name as \"alertName\",als.status as \"status\","+
				"to_char(CAST(from_tz((als.dateExecuted) ,tz_offset(SESSIONTIMEZONE)) at time zone (CASE WHEN 'SYSTEM'=:timezone then SESSIONTIMEZONE ELSE :timezone END)"+
				" AS TIMESTAMP),'yyyy-mm-dd hh24:mi:ss') as \"dateExecuted\" ,als.owner as \"owner\",als.actualValue as \"actualValue\",als.conditionName as \"conditionName\",als.valOne as \"valOne\",als.valTwo as \"valTwo\", ROW_NUMBER() OVER (order by als.id desc) as rowrank "+
				"from ai_alertSuccess als join ai_fileandfolder fo on als.alertId=fo.id and als.owner=:owner and als.alertId=:alertid order by als.id desc)"+
				" where rowrank BETWEEN :offset AND :limit "; 

		
		return namedJdbc.queryForList(sqlText, params);
	}
	
}
