/*
 * Holds one license record as plain mutable properties: company, project, environment, key, type,
 * a CPU limit kept as text, and start and expiry dates. Each getter returns exactly what its
 * setter last stored, and nothing is checked or derived, so the fields can be filled in any order.
 */
package com.quasania;

import java.util.Date;

public class LicenseInfo2 {
	private String company;
	private String project;
	private String environment;
	private String key;
	private String type;
	private String cpuLimit;
	private Date startDate;
	private Date expiryDate;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(String cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	@Override
	public String toString() {
		// Builds one "Label: value" line per field in declaration order, joined by "\n" with no
		// trailing newline; unset fields print as "null" and the dates use Date's own text form.
		return "Company: " + company + "\n" + "Project: " + project + "\n" + "Environment: " + environment + "\n" + "Key: " + key + "\n" + "Type: " + type
				+ "\n" + "CPU Limit: " + cpuLimit + "\n" + "Start Date: " + startDate + "\n" + "Expiry Date: " + expiryDate;
	}
}
