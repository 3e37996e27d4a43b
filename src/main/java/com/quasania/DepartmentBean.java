/*
 * Holds one department as a mutable bean whose id, name and code have plain getters and setters
 * with no checks; DepartmentDao.findDepartment and findAll return it.
 */
package com.quasania;

/**
 * A department, a row of ai_department.
 */
public class DepartmentBean {

	private int id;
	private String deptName;
	private String deptCode;

	public DepartmentBean() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
}
