/*
 * Reads and writes department rows in the ai_department table through Spring JDBC. init must run
 * first, because it builds the named-parameter template, the plain template and the insert helper
 * that the other methods use. Inserts return the generated id, and queries map rows onto
 * DepartmentBean or plain maps. The sql and lastSql fields hold the statement last built and are
 * overwritten on each call.
 */
package com.quasania;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class DepartmentDaoImpl implements DepartmentDao{
	
	NamedParameterJdbcTemplate namedJdbc;
	JdbcTemplate jdbc;
	SimpleJdbcInsert insertDepartment;
	String sql;
	String lastSql;
	Map<String, Object> params=new HashMap<String, Object>();
	SqlParameterSource[] batchSources;
	BeanPropertySqlParameterSource beanSource;
	
	String dcPrefix = null;
	String vdcPrefix = null;
	
	/**
	 * Builds the prefixes and JDBC helpers; for example a vdc of "Sales" gives the prefix
	 * "Sales_", while "default" in any letter case gives the empty prefix.
	 */
	public void init(DataSource dataSource,String department,String vdc)
	{
		// "Default" means no table prefix
		dcPrefix = department.equalsIgnoreCase("Default")? "":department.toString()+"_";
		vdcPrefix  = vdc.toString().equalsIgnoreCase("Default")? "":vdc.toString()+"_";
		
		
		namedJdbc=new NamedParameterJdbcTemplate(dataSource);
		jdbc=new JdbcTemplate(dataSource);
		// The insert helper reads the table's columns from database metadata and asks the driver
		// for the key generated in id.
		insertDepartment=new SimpleJdbcInsert(dataSource).withTableName("ai_department").usingGeneratedKeyColumns("id");
	}
		
	@Override
	public int insert(Map<String, Object> deptData) {
		int deptId=0;
		// Map keys are matched to column names, and the returned Number is the generated id.
		Number newId=insertDepartment.executeAndReturnKey(deptData);
		deptId=newId.intValue();
		return deptId;
	}

	@Override
	public DepartmentBean findDepartment(int deptId, String dataAccessType) {
		return null;
	}

	@Override
	public List<DepartmentBean> findAll() {
		List<DepartmentBean> deptList=null;
		try{
			sql="select * from ai_department";
			deptList= namedJdbc.query(sql, new BeanPropertyRowMapper<DepartmentBean>(DepartmentBean.class));
		}catch(EmptyResultDataAccessException emptyResultEx){
			
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DepartmentDaoImpl.class, emptyResultEx.getMessage(), emptyResultEx);
			
		}
		return deptList;
	}

	@Override
	public int update(String dataAccessType,Map<String, Object> deptData) {
		int deptId=0;




		try{
		sql="Delete from ai_department where id in (:deptId)";
		// The deptId entry is expanded into the IN list, so a collection of ids gives one
		// placeholder per id; the int returned is the number of rows affected.
		deptId=namedJdbc.update(sql, deptData);
		}catch(EmptyResultDataAccessException emptyResultEx){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DepartmentDaoImpl.class, emptyResultEx.getMessage(), emptyResultEx);
		}
		return deptId;
	}

	@Override
	public List<Map<String, Object>> findAllAsMaps() {
		// each department with its administrators (adminOption '2'), one row per administrator
		lastSql = "select d.id, d.deptName, d.deptCode, u.userName from ai_department d"
				+ " left join ai_user u on d.deptCode=u.department and u.adminOption='2'";
		// The left join keeps a department that has no administrator as a single row with a null
		// userName.
		return jdbc.queryForList(lastSql);
	}
}
