package com.quasania;

/**
 * A saved quick run of a report, a row of ai_quickrun.
 */
public class QuickRunBean {

	/**
	 * Left at 0 by the four-argument constructor; a stored row's id replaces it.
	 */
	private int id;
	private String name;
	/**
	 * Integer rather than int, so an absent report id stays null instead of reading as 0.
	 */
	private Integer reportId;
	private String userName;
	/**
	 * Name of the report file; not a column of ai_quickrun.
	 */
	private String reportName;

	public QuickRunBean() {
	}

	/**
	 * id stays 0.
	 */
	public QuickRunBean(String name, Integer reportId, String userName, String reportName) {
		this.name = name;
		this.reportId = reportId;
		this.userName = userName;
		this.reportName = reportName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
}
