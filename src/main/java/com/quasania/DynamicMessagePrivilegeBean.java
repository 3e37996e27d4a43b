/*
 * Ties a dm_id to one user or role name under a privilegeType, with an acknowledgement marker and
 * an owner count. Every value is stored exactly as given.
 */
package com.quasania;

public class DynamicMessagePrivilegeBean 
{
	private int id;
	private int dm_id;
	private String privilegeType;
	private String user_roleName;
	/**
	 * A String rather than a boolean, so callers must compare against the marker's exact text.
	 */
	private String isAcknowledged;
	private int ownerCount;
	
	public DynamicMessagePrivilegeBean() {
	}
	/**
	 * Sets four fields; id and ownerCount stay 0 until their setters are called.
	 */
	public DynamicMessagePrivilegeBean(int dm_id, String privilegeType, String user_roleName,
			 String isAcknowledged) {
		super();
		this.dm_id = dm_id;
		this.privilegeType = privilegeType;
		this.user_roleName = user_roleName;
		this.isAcknowledged = isAcknowledged;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getDm_id() {
		return dm_id;
	}
	public void setDm_id(int dm_id) {
		this.dm_id = dm_id;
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
	public String getIsAcknowledged() {
		return isAcknowledged;
	}
	public void setIsAcknowledged(String isAcknowledged) {
		this.isAcknowledged = isAcknowledged;
	}
	public int getOwnerCount() {
		return ownerCount;
	}
	public void setOwnerCount(int ownerCount) {
		this.ownerCount = ownerCount;
	}
}
