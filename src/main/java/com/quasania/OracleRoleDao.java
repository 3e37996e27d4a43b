/*
 * Oracle role storage built on MERGE ... USING dual upserts and LISTAGG aggregates. User-to-role
 * links live in ai_user_role, and external database keys in the deptPrefix-prefixed ai_external_db
 * and ai_extdb_priv tables; lookupRoleAlias reads across all of them. Each method first writes its
 * statement into the inherited sqlText field, which every call on the instance shares.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class OracleRoleDao extends RoleDaoImpl {
    @Override
    public int countRoleRecords(Map<String, Object> sqlParams, String updateSet) {
        // Upsert keyed by name: updateSet is spliced in as raw SQL and must be a SET list whose
        // parameters sqlParams supplies, and an insert needs every listed column's key.
        sqlText = "MERGE INTO ai_role USING dual ON (name=:name) WHEN MATCHED THEN UPDATE SET " + updateSet + " WHEN NOT MATCHED THEN INSERT (description,email,name,dashboardOption,alertsOption,reportOption,mergeReportOption,adhocOption,resourceOption,quickRunOption,mappingOption,messageOption,datasetOption,parameterOption,annotationOption,notificationOption,requestOption,adminOption,scheduleOption,department) VALUES (:description,:email,:name,:dashboardOption,:alertsOption,:reportOption,:mergeReportOption,:adhocOption,:resourceOption,:quickRunOption,:mappingOption,:messageOption,:datasetOption,:parameterOption,:annotationOption,:notificationOption,:requestOption,:adminOption,:scheduleOption,:department)";
        int size = 0;
        try {
            // Only EmptyResultDataAccessException is caught and logged, leaving 0; other data
            // access errors reach the caller.
            size = namedJdbc.update(sqlText, sqlParams);
        } catch (EmptyResultDataAccessException ex) {
            AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, OracleUserDao.class, ex.getMessage(), ex);
        }
        return size;
    }


    @Override
    public int saveRoleOptions(Map<String, Object> sqlParams) {
        // The matched branch sets id to itself, so an existing userName/roleName pair stays
        // unchanged and only a missing pair is inserted.
        sqlText = "MERGE INTO ai_user_role USING dual ON (userName=:userName and roleName=:roleName) WHEN MATCHED THEN Update SET id = id  WHEN NOT MATCHED THEN INSERT (userName,roleName) VALUES (:userName,:roleName)";
        int size = 0;
        try {
            size = namedJdbc.update(sqlText, sqlParams);
        } catch (EmptyResultDataAccessException ex) {
            AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, OracleUserDao.class, ex.getMessage(), ex);
        }
        return size;
    }

    @Override
    public String buildRoleKey(String userName, String departmentName, String tableprefix) {
        String tablePrefix = (tableprefix.equalsIgnoreCase("Default") ? "" : tableprefix + "_");

        // Joins the user's roles in id order, e.g. admin (id 3) and viewer (id 7) give
        // "admin,viewer"; with no roles GROUP BY yields no row, so the catch returns an empty
        // string.
        sqlText = "select LISTAGG(roleName,',')  WITHIN GROUP (ORDER BY id)  AS roles from ai_user_role where userName=:userName GROUP BY userName";
        SqlParameterSource parameters = null;
        String role = "";
        try {
            parameters = new MapSqlParameterSource("userName", userName);
            role = namedJdbc.queryForObject(sqlText, parameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            role = "";
        }
        return role;
    }

    @Override
    public String lookupRoleValue(String userName) {
        sqlText = "select LISTAGG(userName,',')  WITHIN GROUP (ORDER BY id)  AS users from ai_user_role where roleName=:roleName GROUP BY roleName";
        SqlParameterSource parameters = null;
        String role = "";
        try {
            // The argument is bound as roleName, so this returns the users holding that role,
            // comma-separated, or an empty string.
            parameters = new MapSqlParameterSource("roleName", userName);
            role = namedJdbc.queryForObject(sqlText, parameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            role = "";
        }
        return role;
    }

    @Override
    public int checkRolePrivilege(String roleNameKey, String roleNameValue) {
        int addedRole = 0;
        try {
            // Inserts dbKey with dbName or renames an existing dbKey; any failure is logged and
            // returned as -1.
            sqlText = "MERGE INTO " + deptPrefix + "ai_external_db USING dual ON ( dbKey=:dbKey) WHEN MATCHED THEN UPDATE SET dbName=:dbName WHEN NOT MATCHED THEN INSERT (dbKey,dbName) VALUES (:dbKey,:dbName)";
            addedRole = namedJdbc.update(sqlText, new MapSqlParameterSource("dbKey", roleNameKey).addValue("dbName", roleNameValue));
        } catch (Exception e) {
            AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, this, e.getMessage(), e);
            return -1;
        }
        return addedRole;
    }

    @Override
    public String lookupRoleAlias(String dbname, String username) {
        try {
            // An unknown dbName comes back as itself, e.g. "sales" gives "sales". Otherwise the
            // result is one matching dbKey reachable through a USER privilege naming the user or a
            // ROLE privilege naming one of their roles; with no such privilege the subquery gives
            // NULL.
            sqlText = "SELECT (CASE WHEN (SELECT COUNT(*) FROM " + deptPrefix + "ai_external_db WHERE dbName=:dbName) > 0 THEN (SELECT d.dbKey FROM " + deptPrefix + "ai_external_db d JOIN " + deptPrefix + "ai_extdb_priv p ON d.dbKey=p.dbKey AND ((p.privilegeType='USER' AND p.user_roleName=:userName) OR (p.privilegeType='ROLE' AND p.user_roleName IN (SELECT roleName FROM ai_user_role WHERE userName=:userName)) ) AND d.dbName=:dbName where ROWNUM=1) ELSE :dbName  END ) AS \"dbKey\" from dual";
            return namedJdbc.queryForObject(sqlText, new MapSqlParameterSource("dbName", dbname).addValue("userName", username), String.class);
        } catch (Exception e) {
            AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, OracleRoleDao.class, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public List<Map<String, Object>> listRoleSummaries() {
        try {
            // The LEFT JOIN keeps databases without privileges, and quoted aliases keep the map
            // keys in this mixed case.
            sqlText = "Select d.dbKey AS \"dbKey\",d.dbName AS \"dbName\",listagg(CASE WHEN p.privilegeType='USER' THEN p.user_roleName ELSE NULL END, ',') within group (order by 1) as \"users\", listagg(CASE WHEN p.privilegeType='ROLE' THEN p.user_roleName ELSE NULL END, ',') within group (order by 1) as \"roles\" from " + deptPrefix + "ai_external_db d LEFT JOIN " + deptPrefix + "ai_extdb_priv p ON p.dbKey=d.dbKey group by d.dbKey,d.dbName";
            return jdbc.queryForList(sqlText);
        } catch (Exception e) {
            AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, OracleRoleDao.class, e.getMessage(), e);
        }
        return null;
    }

}
