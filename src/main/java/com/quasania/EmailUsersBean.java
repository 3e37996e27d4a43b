/*
 * Holds one external recipient as a mutable bean: e-mail, display name, status and department are
 * plain strings with no checks, and the no-argument constructor leaves them all null until the
 * setters fill them.
 */
package com.quasania;

/**
 * An external mail recipient, a row of ai_email_users.
 */
public class EmailUsersBean {

	private String email;
	private String displayname;
	private String status;
	private String department;

	public EmailUsersBean() {
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}
}
