/*
 * Carries one notification row between callers, the database and JSON.
 * NotificationDaoImpl.insertNotification reads these getters by property name to fill matching
 * ai_notification columns, after writing default sender and createdOn values back into the bean.
 * updateNotification sends only id, readStatus and the three acknowledgement fields. The DAO
 * queries compare notifiedTo with 'ROLE' or 'USER', and that value decides whether user_roleName
 * is matched against role names or a user name. Both Date fields go to JSON through
 * DateSerializer2.
 */
package com.quasania;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class NotificationBean {

	private int id;
	private String user_roleName;
	private String notifiedTo;
	/**
	 * The DAO treats 0 as unread in its counts and sets 1 when a recipient marks rows read; a new
	 * bean starts at 0.
	 */
	private int readStatus;
	private String message;
	private String notification_type;
	@JsonSerialize(using=DateSerializer2.class)
	private Date createdOn;
	private String acknowledgement;
	private String acknowledgedBy;
	@JsonSerialize(using=DateSerializer2.class)
	private Date acknowledgedOn;
	/**
	 * NotificationDaoImpl.countByStatus writes this column as a CLOB, and getStatusLabel reads it
	 * back.
	 */
	private String comments;
	private String approvalReport_outputType;
	private int approvalReport_outputId;
	private String sender;
	private int unreadCount;
	
	
	public NotificationBean(){}
	
	/**
	 * Leaves id, readStatus and unreadCount at 0, and the acknowledgement, comments, sender and
	 * approval fields null. insertNotification later sets a null sender to System and a null
	 * createdOn to the current time.
	 */
	public NotificationBean(String user_roleName, String notifiedTo, String message, String notification_type, Date createdOn){
		this.user_roleName = user_roleName;
		this.notifiedTo = notifiedTo;
		this.message = message;
		this.notification_type = notification_type;
		this.createdOn = createdOn;
	}
	
	/**
	 * Same as the five-argument form, but also sets approvalReport_outputType and
	 * approvalReport_outputId.
	 */
	public NotificationBean(String user_roleName, String notifiedTo, String message, String notification_type, 
			Date createdOn, String approvalReport_outputType, int approvalReport_outputId){
		this.user_roleName = user_roleName;
		this.notifiedTo = notifiedTo;
		this.message = message;
		this.notification_type = notification_type;
		this.createdOn = createdOn;
		this.approvalReport_outputType = approvalReport_outputType;
		this.approvalReport_outputId = approvalReport_outputId;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUser_roleName() {
		return user_roleName;
	}
	public void setUser_roleName(String user_roleName) {
		this.user_roleName = user_roleName;
	}
	public String getNotifiedTo() {
		return notifiedTo;
	}
	public void setNotifiedTo(String notifiedTo) {
		this.notifiedTo = notifiedTo;
	}
	public int getReadStatus() {
		return readStatus;
	}
	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getNotification_type() {
		return notification_type;
	}
	public void setNotification_type(String notification_type) {
		this.notification_type = notification_type;
	}
	public Date getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}
	public String getAcknowledgement() {
		return acknowledgement;
	}
	public void setAcknowledgement(String acknowledgement) {
		this.acknowledgement = acknowledgement;
	}
	public String getAcknowledgedBy() {
		return acknowledgedBy;
	}
	public void setAcknowledgedBy(String acknowledgedBy) {
		this.acknowledgedBy = acknowledgedBy;
	}
	public Date getAcknowledgedOn() {
		return acknowledgedOn;
	}
	public void setAcknowledgedOn(Date acknowledgedOn) {
		this.acknowledgedOn = acknowledgedOn;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getApprovalReport_outputType() {
		return approvalReport_outputType;
	}

	public void setApprovalReport_outputType(String approvalReport_outputType) {
		this.approvalReport_outputType = approvalReport_outputType;
	}

	public int getApprovalReport_outputId() {
		return approvalReport_outputId;
	}

	public void setApprovalReport_outputId(int approvalReport_outputId) {
		this.approvalReport_outputId = approvalReport_outputId;
	}

	/**
	 * @return the sender
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * @param sender the sender to set
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * @return the unreadCount
	 */
	public int getUnreadCount() {
		return unreadCount;
	}

	/**
	 * @param unreadCount the unreadCount to set
	 */
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	
}
