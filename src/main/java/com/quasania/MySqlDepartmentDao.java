/*
 * Lists departments as column maps joined to their users whose adminOption is '2'. A department
 * with no such user gets a null userName, and one with several such users gives one row each. Any
 * failure is logged and returns null.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public class MySqlDepartmentDao extends DepartmentDaoImpl{
	
	@Override
	public List<Map<String, Object>> findAllAsMaps() {
		try
		{
			lastSql = "select d.id as id, d.deptName as deptName,d.deptCode as deptCode,u.userName as userName "+
				"from ai_department d left join ai_user u on d.deptcode=u.department and u.adminOption='2'";
			return jdbc.queryForList(lastSql);
		}
		catch(Exception e)
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DepartmentDao.class, e.getMessage(), e);
			return null;
		}
		
	}
	
}
