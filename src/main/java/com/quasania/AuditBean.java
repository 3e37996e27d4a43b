/*
 * Holds one audit record as plain bean properties. AuditDaoImpl.insert reads them by property name
 * through BeanPropertySqlParameterSource, so each property name must match an ai_audit column.
 */
package com.quasania;

import java.util.Date;

/**
 * One audit entry, a row of ai_audit.
 */
public class AuditBean {

	/**
	 * The generated key of the row; 0 until set. AuditDaoImpl.insert returns the new key but does
	 * not write it back here.
	 */
	private int id;
	private String resourceId;
	private String resourceType;
	private String actionType;
	private String userName;
	private Date startTime;
	private String comments;
	/**
	 * Free-form text of the state before the action; the bean does not parse or check it.
	 */
	private String oldValues;
	private String newValues;

	/**
	 * The no-argument constructor lets bean-based row mappers such as BeanPropertyRowMapper build
	 * an instance and then fill it through the setters.
	 */
	public AuditBean() {
	}

	/**
	 * id stays 0.
	 */
	public AuditBean(String resourceId, String resourceType, String actionType, String userName,
			Date startTime, String comments, String oldValues, String newValues) {
		this.resourceId = resourceId;
		this.resourceType = resourceType;
		this.actionType = actionType;
		this.userName = userName;
		this.startTime = startTime;
		this.comments = comments;
		this.oldValues = oldValues;
		this.newValues = newValues;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getOldValues() {
		return oldValues;
	}

	public void setOldValues(String oldValues) {
		this.oldValues = oldValues;
	}

	public String getNewValues() {
		return newValues;
	}

	public void setNewValues(String newValues) {
		this.newValues = newValues;
	}
}
