package com.quasania;

import java.util.Map;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * MySQL form of RoleDaoImpl: the statements the base class leaves to each dialect, in the shape
 * of the Oracle forms (OracleRoleDao).
 */
public class MySqlRoleDao extends RoleDaoImpl {

    /**
     * Inserts the external role, or, when the role already exists in its department, updates the
     * columns named in updateSet ("col=VALUES(col),...", built by AppBootstrap).
     */
    @Override
    public int countRoleRecords(Map<String, Object> sqlParams, String updateSet) {
        // Which row counts as the same role depends on the table's unique keys. MySQL reports 1
        // affected row for an insert and 2 for an update that changes the row, so callers can tell
        // the two apart.
        sqlText = "INSERT INTO ai_role (description,email,name,dashboardOption,alertsOption,reportOption,mergeReportOption,adhocOption,resourceOption,quickRunOption,mappingOption,messageOption,datasetOption,parameterOption,annotationOption,notificationOption,requestOption,adminOption,scheduleOption,department) VALUES (:description,:email,:name,:dashboardOption,:alertsOption,:reportOption,:mergeReportOption,:adhocOption,:resourceOption,:quickRunOption,:mappingOption,:messageOption,:datasetOption,:parameterOption,:annotationOption,:notificationOption,:requestOption,:adminOption,:scheduleOption,:department) ON DUPLICATE KEY UPDATE " + updateSet;
        return namedJdbc.update(sqlText, sqlParams);
    }

    /**
     * Gives userName the role roleName unless the user has it already.
     */
    @Override
    public int saveRoleOptions(Map<String, Object> sqlParams) {
        // FROM dual lets the SELECT carry a WHERE with no real table. NOT EXISTS makes a repeat
        // call insert nothing and return 0.
        sqlText = "INSERT INTO ai_user_role (userName,roleName) SELECT :userName,:roleName FROM dual WHERE NOT EXISTS (SELECT 1 FROM ai_user_role WHERE userName=:userName AND roleName=:roleName)";
        return namedJdbc.update(sqlText, sqlParams);
    }

    /**
     * The key of an external database named dbname that the user may use, directly or through a
     * role; dbname itself when no external database has that name; null when none is allowed.
     */
    @Override
    public String lookupRoleAlias(String dbname, String username) {
        try {
            // deptPrefix is concatenated because table names cannot be bound as parameters;
            // ai_user_role stays unprefixed. LIMIT 1 keeps the subquery to one row when user and
            // role privileges both match. The outer FROM dual always yields one row.
            sqlText = "SELECT (CASE WHEN (SELECT COUNT(*) FROM " + deptPrefix + "ai_external_db WHERE dbName=:dbName) > 0 THEN (SELECT d.dbKey FROM " + deptPrefix + "ai_external_db d JOIN " + deptPrefix + "ai_extdb_priv p ON d.dbKey=p.dbKey AND ((p.privilegeType='USER' AND p.user_roleName=:userName) OR (p.privilegeType='ROLE' AND p.user_roleName IN (SELECT roleName FROM ai_user_role WHERE userName=:userName)) ) AND d.dbName=:dbName LIMIT 1) ELSE :dbName END) AS dbKey FROM dual";
            return namedJdbc.queryForObject(sqlText, new MapSqlParameterSource("dbName", dbname).addValue("userName", username), String.class);
        } catch (Exception e) {
            // Any failure is logged and ends in null, the same answer as no access.
            AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, MySqlRoleDao.class, e.getMessage(), e);
        }
        return null;
    }
}
