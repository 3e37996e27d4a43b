/*
 * Holds one privilege record with a file id, privilege type, user or role name, privilege value
 * and an int edit flag. The id is set only through setId.
 */
package com.quasania;

public class PrivilegeBean {

	private int id;
	private int fileId;
	private String privilegeType;
	private String user_roleName;
	private String privilegeValue;
	/**
	 * Stored as an int with no range check, so any value is kept.
	 */
	private int canedit;

	public PrivilegeBean() {
	}

	/**
	 * Leaves id at 0 until setId is called.
	 */
	public PrivilegeBean(int fileId, String privilegeType, String user_roleName, String privilegeValue, int canedit) {
		this.fileId = fileId;
		this.privilegeType = privilegeType;
		this.user_roleName = user_roleName;
		this.privilegeValue = privilegeValue;
		this.canedit = canedit;
	}

	/**
	 * Leaves both fileId and id at 0, so setFileId must be called before the record refers to a
	 * file.
	 */
	public PrivilegeBean(String privilegeType, String user_roleName, String privilegeValue, int canedit) {
		this.privilegeType = privilegeType;
		this.user_roleName = user_roleName;
		this.privilegeValue = privilegeValue;
		this.canedit = canedit;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public String getPrivilegeType() {
		return privilegeType;
	}

	public void setPrivilegeType(String privilegeType) {
		this.privilegeType = privilegeType;
	}

	public String getUser_roleName() {
		return user_roleName;
	}

	public void setUser_roleName(String user_roleName) {
		this.user_roleName = user_roleName;
	}

	public String getPrivilegeValue() {
		return privilegeValue;
	}

	public void setPrivilegeValue(String privilegeValue) {
		this.privilegeValue = privilegeValue;
	}

	public int getCanedit() {
		return canedit;
	}

	public void setCanedit(int canedit) {
		this.canedit = canedit;
	}

}
