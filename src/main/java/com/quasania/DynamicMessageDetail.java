/*
 * Carries one detail row linked by dm_id to a parent record, with the acknowledging user,
 * comments, owner, chosen option and timestamp, plus two counts. Jackson writes the timestamp
 * through DateTimeZoneSerializer.
 */
package com.quasania;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class DynamicMessageDetail 
{
	private int id;
	private int dm_id;
	private String acknowledging_user;
	private String comments;
	private String owner;
	private String optionselected;
	@JsonSerialize(using = DateTimeZoneSerializer.class)	
	private Date datetime;
	/**
	 * owner_count and user_count are filled only through their setters; neither constructor sets
	 * them.
	 */
	private int owner_count;
	private int user_count;
	
	public DynamicMessageDetail() {
	}	
		
	/**
	 * Fills the six descriptive fields but leaves id, owner_count and user_count at 0 until they
	 * are set.
	 */
	public DynamicMessageDetail(int dm_id, String acknowledging_user, String comments, String owner,
			String optionselected, Date datetime) {
		super();
		this.dm_id = dm_id;
		this.acknowledging_user = acknowledging_user;
		this.comments = comments;
		this.owner = owner;
		this.optionselected = optionselected;
		// The Date is kept by reference, so later changes to the caller's object also show up
		// here.
		this.datetime = datetime;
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
	public String getAcknowledging_user() {
		return acknowledging_user;
	}
	public void setAcknowledging_user(String acknowledging_user) {
		this.acknowledging_user = acknowledging_user;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getOptionselected() {
		return optionselected;
	}
	public void setOptionselected(String optionselected) {
		this.optionselected = optionselected;
	}
	/**
	 * Returns the stored Date itself, so a caller that mutates it also changes this bean.
	 */
	public Date getDatetime() {
		return datetime;
	}
	public void setDatetime(Date datetime) {
		this.datetime = datetime;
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
}
