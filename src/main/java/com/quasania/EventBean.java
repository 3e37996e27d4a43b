/*
 * Describes one event with its description, type, number, owner and email template id. A list of
 * EventMail entries can be attached after construction.
 */
package com.quasania;

import java.util.List;

public class EventBean {
	
	private int id;
	private String description;
	private String type;
	/**
	 * Held as a String, so any formatting in the number, such as leading zeros, is kept.
	 */
	private String event_number;
	private String owner;
	private int email_templateId;
	/**
	 * Null until setEventMails is called, because neither constructor creates a list.
	 */
	private List<EventMail> eventMails;

	public EventBean() {
		super();
	}
	
	
	
	/**
	 * Leaves id at 0 and eventMails null.
	 */
	public EventBean(String description, String type, String event_number,
			String owner, int email_templateId) {
		super();
		this.description = description;
		this.type = type;
		this.event_number = event_number;
		this.owner = owner;
		this.email_templateId = email_templateId;
	}



	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getEvent_number() {
		return event_number;
	}
	public void setEvent_number(String event_number) {
		this.event_number = event_number;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public int getEmail_templateId() {
		return email_templateId;
	}
	public void setEmail_templateId(int email_templateId) {
		this.email_templateId = email_templateId;
	}
	/**
	 * Returns the stored list itself, not a copy, so changes made through it alter this bean.
	 */
	public List<EventMail> getEventMails() {
		return eventMails;
	}
	public void setEventMails(List<EventMail> eventMails) {
		this.eventMails = eventMails;
	}



	/**
	 * Includes eventMails through List.toString, which calls each EventMail's toString, and prints
	 * null when no list has been set.
	 */
	@Override
	public String toString() {
		return "EventBean [id=" + id + ", description=" + description
				+ ", type=" + type + ", event_number=" + event_number
				+ ", owner=" + owner + ", email_templateId=" + email_templateId
				+ ", eventMails=" + eventMails + "]";
	}

}
