/*
 * A plain mutable holder with a public no-argument constructor and one getter and setter per
 * field, so that AlertSuccessDao.insertAlert can hand it to BeanPropertySqlParameterSource, which
 * reads each property by name and lets SimpleJdbcInsert match it to a column of the table.
 */
package com.quasania;

import java.util.Date;

/**
 * One evaluation of an alert, a row of ai_alertSuccess.
 */
public class AlertSuccessBean {

	/**
	 * An int, so an unset value goes in as 0, never null.
	 */
	private int alertId;
	/**
	 * SATISFIED or NOTSATISFIED.
	 */
	private String status;
	private String conditionName;
	/**
	 * The setter keeps the Date it is given and the getter returns that same object, so a caller
	 * that changes it afterwards changes this bean too.
	 */
	private Date dateExecuted;
	private String mailedTo;
	private String owner;
	private String actualValue;
	private String valOne;
	private String valTwo;

	public AlertSuccessBean() {
	}

	public int getAlertId() {
		return alertId;
	}

	public void setAlertId(int alertId) {
		this.alertId = alertId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getConditionName() {
		return conditionName;
	}

	public void setConditionName(String conditionName) {
		this.conditionName = conditionName;
	}

	public Date getDateExecuted() {
		return dateExecuted;
	}

	public void setDateExecuted(Date dateExecuted) {
		this.dateExecuted = dateExecuted;
	}

	public String getMailedTo() {
		return mailedTo;
	}

	public void setMailedTo(String mailedTo) {
		this.mailedTo = mailedTo;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getActualValue() {
		return actualValue;
	}

	public void setActualValue(String actualValue) {
		this.actualValue = actualValue;
	}

	public String getValOne() {
		return valOne;
	}

	public void setValOne(String valOne) {
		this.valOne = valOne;
	}

	public String getValTwo() {
		return valTwo;
	}

	public void setValTwo(String valTwo) {
		this.valTwo = valTwo;
	}
}
