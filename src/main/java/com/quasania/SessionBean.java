/*
 * Carries one login session as a mutable bean: the user, the login and expiry times, the token,
 * the client address and the agent. It is filled through the six-argument constructor or the
 * setters.
 */
package com.quasania;

import java.util.Date;

/**
 * A login session, a row of ai_session.
 */
public class SessionBean {

	private int id;
	private String userName;
	/**
	 * Both Date fields are stored and returned by reference, so a caller that later mutates a Date
	 * it passed in or got back also changes this session's times.
	 */
	private Date loginTime;
	private Date expireTime;
	/**
	 * A plain String with no checks; any value, null included, is kept exactly as given.
	 */
	private String token;
	private String ipAddress;
	private String agent;

	public SessionBean() {
	}

	/**
	 * id stays 0.
	 */
	public SessionBean(String userName, Date loginTime, Date expireTime, String token,
			String ipAddress, String agent) {
		this.userName = userName;
		this.loginTime = loginTime;
		this.expireTime = expireTime;
		this.token = token;
		this.ipAddress = ipAddress;
		this.agent = agent;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}
}
