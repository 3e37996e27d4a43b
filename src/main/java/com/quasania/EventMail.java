package com.quasania;

/**
 * One mail recipient of an event, a row of ai_event_mail.
 */
public class EventMail {

	private int id;
	private int event_id;
	private String recipient;
	/**
	 * EXTERNAL, USER or ROLE.
	 */
	private String entity;

	public EventMail() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getEvent_id() {
		return event_id;
	}

	public void setEvent_id(int event_id) {
		this.event_id = event_id;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * Holds one of EXTERNAL, USER or ROLE; nothing here checks the value, so any string can be
	 * set.
	 */
	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}
}
