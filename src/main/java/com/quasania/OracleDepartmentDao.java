/*
 * Lists departments as maps, each with the user name of its admin user.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public class OracleDepartmentDao extends DepartmentDaoImpl {

	@Override
	public List<Map<String, Object>> findAllAsMaps() {
		
		try {
			// The left join keeps departments that have no user with adminOption '2', giving a
			// null userName. Two such users give two rows.
			sql = 	"select d.id as \"id\", d.deptName as \"deptName\",d.deptCode as \"deptCode\",u.userName as \"userName\"" +
							" from ai_department d left join ai_user u on d.deptcode=u.department and u.adminOption='2'";
			     
			return jdbc.queryForList(sql);
		
		} catch (Exception e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DepartmentDaoImpl.class,e.getMessage(), e);
			return null;
		}
	
	}

}
