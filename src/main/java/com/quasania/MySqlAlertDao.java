/*
 * Reads alert-success rows for one owner, joins each to its ai_fileandfolder row by alertId to get
 * the alert name, and returns every row as a column-name map. Both methods clear and refill the
 * inherited params map and set the inherited sqlText before querying. Both render dateExecuted as
 * 'YYYY-MM-DD HH:MM:SS' text in the caller's time zone.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public class MySqlAlertDao  extends AlertSuccessDao{
	
	@Override
	public  List<Map<String ,Object>> findAlerts(String timeZone,String userName){
		// Clearing drops keys such as limit and offset that an earlier filtered call left in the
		// shared map.
		params.clear();
		params.put("timezone", timeZone);
		params.put("owner", userName);
		sqlText = "select als.id as id,fo.name as alertName,als.status as status,date_format(CONVERT_TZ(als.dateExecuted,'SYSTEM',:timezone),'%Y-%m-%d %H:%i:%S') as dateExecuted ,als.owner as owner,als.actualValue as actualValue,als.conditionName as conditionName,als.valOne as valOne,als.valTwo as valTwo from ai_alertSuccess als join ai_fileandfolder fo on als.alertId=fo.id and als.owner=:owner";
		
		return namedJdbc.queryForList(sqlText, params);
	}
	
	@Override
	public  List<Map<String ,Object>> findAlertsByFilter(Map<String ,Object> filterData,String timeZone,String userName){
		params.clear();
		// filterData is copied into params, alongside timezone and owner. The caller's
		// map must also hold alertid, limit and offset.
		params.putAll(filterData);
		params.put("timezone", timeZone);
		params.put("owner", userName);
		// Rows come newest id first, so with limit 20 and offset 40 this returns the 41st to 60th
		// newest rows of that alert.
		sqlText = "select als.id as id,fo.name as alertName,als.status as status,date_format(CONVERT_TZ(als.dateExecuted,'SYSTEM',:timezone),'%Y-%m-%d %H:%i:%S') as dateExecuted ,als.owner as owner,als.actualValue as actualValue,als.conditionName as conditionName,als.valOne as valOne,als.valTwo as valTwo  from ai_alertSuccess als join ai_fileandfolder fo on als.alertId=fo.id and als.owner=:owner and als.alertId =:alertid order by als.id desc LIMIT :limit OFFSET :offset";
				
		return namedJdbc.queryForList(sqlText, params);
	}

}
