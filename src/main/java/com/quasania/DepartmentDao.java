/*
 * Declares department inserts and updates from a column map, lookup by id with a data-access type,
 * and listing as beans or as plain maps.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

/**
 * Departments (ai_department).
 */
public interface DepartmentDao {

	public int insert(Map<String, Object> deptData);

	public DepartmentBean findDepartment(int deptId, String dataAccessType);

	public List<DepartmentBean> findAll();

	public int update(String dataAccessType, Map<String, Object> deptData);

	public List<Map<String, Object>> findAllAsMaps();

}
