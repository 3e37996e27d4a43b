/*
 * Holds one comment record attached to a notification: the comment text, two counters and the
 * notification id. NotificationDaoImpl.findMessageComments also fills owner with the sender of the
 * joined notification row. BeanPropertyRowMapper matches result columns to these setters by name.
 */
package com.quasania;

public class MessageComments {
	private int id;
	private int notification_id;
	private String comments;
	private int owner_count;
	private int user_count;
	
	
	
	private String owner;

	public MessageComments(){}
	
	/**
	 * Leaves id at 0 and owner null, because both are set only when a row is read back.
	 */
	public MessageComments(int notification_id, String comments, int owner_count, int user_count){
		this.notification_id = notification_id;
		this.comments = comments;
		this.owner_count = owner_count;
		this.user_count = user_count;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNotification_id() {
		return notification_id;
	}

	public void setNotification_id(int notification_id) {
		this.notification_id = notification_id;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getOwner_count() {
		return owner_count;
	}

	public void setOwner_count(int owner_count) {
		this.owner_count = owner_count;
	}

	public int getUser_count() {
		return user_count;
	}

	public void setUser_count(int user_count) {
		this.user_count = user_count;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	
}
