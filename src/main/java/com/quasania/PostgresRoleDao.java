package com.quasania;

import java.util.Map;

/**
 * PostgreSQL form of RoleDaoImpl: MySqlRoleDao's statements, which run unchanged on PostgreSQL
 * (its schema has a dual view), but for the upsert of an external role, in the ON CONFLICT form.
 */
public class PostgresRoleDao extends MySqlRoleDao {

	/** updateSet is "description=:description,..." (the PostgreSQL form AppBootstrap builds). */
	@Override
	public int countRoleRecords(Map<String, Object> sqlParams, String updateSet) {
		// ON CONFLICT (name, department) needs a unique index or constraint on exactly those two
		// columns, or PostgreSQL rejects the statement. An insert and an update both report one
		// row.
		sqlText = "INSERT INTO ai_role (description,email,name,dashboardOption,alertsOption,reportOption,mergeReportOption,adhocOption,resourceOption,quickRunOption,mappingOption,messageOption,datasetOption,parameterOption,annotationOption,notificationOption,requestOption,adminOption,scheduleOption,department) VALUES (:description,:email,:name,:dashboardOption,:alertsOption,:reportOption,:mergeReportOption,:adhocOption,:resourceOption,:quickRunOption,:mappingOption,:messageOption,:datasetOption,:parameterOption,:annotationOption,:notificationOption,:requestOption,:adminOption,:scheduleOption,:department) ON CONFLICT (name, department) DO UPDATE SET " + updateSet;
		return namedJdbc.update(sqlText, sqlParams);
	}
}
