/*
 * Carries one task of a request as a mutable bean: its request id, name, status, comments, user,
 * trial count, start and end times and error log. The six-argument constructor sets everything but
 * id, the two times and the error log, and the setters fill those later.
 */
package com.quasania;

import java.util.Date;

/**
 * One task of a request, a row of ai_request_task.
 */
public class RequestTaskBean {

	private int id;
	private int requestId;
	private String name;
	private String status;
	private String comments;
	private String userName;
	/**
	 * An int, so it is 0 when never set; the six-argument constructor takes it explicitly.
	 */
	private int trial;
	/**
	 * The getters return the same Date objects the setters stored, with no copy, so changing a
	 * returned Date changes this bean's times.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * Null until set, because the constructor leaves it out.
	 */
	private String errorLog;

	public RequestTaskBean() {
	}

	/**
	 * id stays 0; startTime, endTime and errorLog stay null.
	 */
	public RequestTaskBean(int requestId, String name, String status, String comments,
			String userName, int trial) {
		this.requestId = requestId;
		this.name = name;
		this.status = status;
		this.comments = comments;
		this.userName = userName;
		this.trial = trial;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getTrial() {
		return trial;
	}

	public void setTrial(int trial) {
		this.trial = trial;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getErrorLog() {
		return errorLog;
	}

	public void setErrorLog(String errorLog) {
		this.errorLog = errorLog;
	}
}
