/*
 * Holds one scheduled job: its interval or cron expression, planned and actual start and end
 * times, status, job type, name, extra info and a req_rec_id. The getters and setters expose every
 * field bean-style. Jackson writes the four Date fields through DateSerializer2 and all other
 * fields with its default handling. A full constructor sets everything but id, and a no-argument
 * constructor leaves every field at its default.
 */
package com.quasania;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class TimeScheduler {

	/**
	 * Package-private, unlike the other fields, and set only through setId, since the full
	 * constructor skips it.
	 */
	int id;
	private String interval_time;
	
	/**
	 * Each annotated date is written through DateSerializer2 instead of Jackson's default Date
	 * output.
	 */
	@JsonSerialize(using = DateSerializer2.class)
	private Date start_time;
	
	@JsonSerialize(using = DateSerializer2.class)
	private Date end_time;
	
	@JsonSerialize(using = DateSerializer2.class)
	private Date actual_start_time;
	
	@JsonSerialize(using = DateSerializer2.class)
	private Date actual_end_time;
	
	private String cron_expression;
	private String extra_info;
	private String status;
	private String type_of_job;
	private String name;
	/**
	 * An int, so an unset value reads as 0 rather than null.
	 */
	private int req_rec_id;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getInterval_time() {
		return interval_time;
	}

	public void setInterval_time(String interval_time) {
		this.interval_time = interval_time;
	}

	public Date getStart_time() {
		return start_time;
	}

	public void setStart_time(Date start_time) {
		this.start_time = start_time;
	}

	public Date getEnd_time() {
		return end_time;
	}

	public void setEnd_time(Date end_time) {
		this.end_time = end_time;
	}

	public Date getActual_start_time() {
		return actual_start_time;
	}

	public void setActual_start_time(Date actual_start_time) {
		this.actual_start_time = actual_start_time;
	}

	public Date getActual_end_time() {
		return actual_end_time;
	}

	public void setActual_end_time(Date actual_end_time) {
		this.actual_end_time = actual_end_time;
	}

	public String getCron_expression() {
		return cron_expression;
	}

	public void setCron_expression(String cron_expression) {
		this.cron_expression = cron_expression;
	}

	public String getExtra_info() {
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		this.extra_info = extra_info;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType_of_job() {
		return type_of_job;
	}

	public void setType_of_job(String type_of_job) {
		this.type_of_job = type_of_job;
	}

	public int getReq_rec_id() {
		return req_rec_id;
	}

	public void setReq_rec_id(int req_rec_id) {
		this.req_rec_id = req_rec_id;
	}
	
	
	/**
	 * The argument order is interval, the two planned times, the two actual times, cron, extra
	 * info, status, job type, name, then req_rec_id. Because the Dates are stored as passed, the
	 * caller and this object share them.
	 */
	public TimeScheduler(String interval_time, Date start_time, Date end_time, Date actual_start_time,
			Date actual_end_time, String cron_expression, String extra_info, String status, String type_of_job,
			String name, int req_rec_id) {
		super();
		this.interval_time = interval_time;
		this.start_time = start_time;
		this.end_time = end_time;
		this.actual_start_time = actual_start_time;
		this.actual_end_time = actual_end_time;
		this.cron_expression = cron_expression;
		this.extra_info = extra_info;
		this.status = status;
		this.type_of_job = type_of_job;
		this.name = name;
		this.req_rec_id = req_rec_id;
	}
		
	/**
	 * Gives an instance with null references and zero ints, to be filled through the setters.
	 */
	public TimeScheduler() {
		super();
	}

	
	
}
