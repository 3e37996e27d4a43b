/*
 * Carries one dynamic message between the ai_dm queries and callers as a mutable bean. Each
 * property is a private field with a plain getter and setter and no checks, so any value, null
 * dates included, passes through unchanged. The date properties keep their snake_case names so
 * that mapping by property name finds the columns; renaming a field or its accessors breaks that
 * match. Date values are stored as the references given, so changing a Date object after setting
 * it also changes the bean.
 */
package com.quasania;

import java.util.Date;

/**
 * A dynamic message, a row of ai_dm. Property names match the ai_dm columns and the select aliases.
 */
public class DynamicMessageBean {

	/**
	 * An int, so a bean that has not been filled from a row holds 0 here.
	 */
	private int id;
	private String type;
	private String subject;
	private String description;
	private String owner;
	private String visibility;
	/**
	 * A String, not a boolean; the class does not check or limit which values it holds.
	 */
	private String active;
	private Date start_date;
	private Date end_date;
	private Date created_on;
	private Date lastupdated_on;
	/**
	 * option1 to option10 are ten free-text slots; this class gives them no fixed meaning and no
	 * checks.
	 */
	private String option1;
	private String option2;
	private String option3;
	private String option4;
	private String option5;
	private String option6;
	private String option7;
	private String option8;
	private String option9;
	private String option10;
	/**
	 * ownerCount, userCount and applicableArea are computed by the select queries, not columns.
	 */
	private int ownerCount;
	private int userCount;
	private String applicableArea;

	/**
	 * The no-argument constructor lets row mappers create the bean and then fill it through the
	 * setters.
	 */
	public DynamicMessageBean() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	/**
	 * The underscore stays in the accessor name (getStart_date) so that bean introspection reports
	 * the property as start_date; the other date accessors follow the same pattern.
	 */
	public Date getStart_date() {
		return start_date;
	}

	public void setStart_date(Date start_date) {
		this.start_date = start_date;
	}

	public Date getEnd_date() {
		return end_date;
	}

	public void setEnd_date(Date end_date) {
		this.end_date = end_date;
	}

	public Date getCreated_on() {
		return created_on;
	}

	public void setCreated_on(Date created_on) {
		this.created_on = created_on;
	}

	public Date getLastupdated_on() {
		return lastupdated_on;
	}

	public void setLastupdated_on(Date lastupdated_on) {
		this.lastupdated_on = lastupdated_on;
	}

	public String getOption1() {
		return option1;
	}

	public void setOption1(String option1) {
		this.option1 = option1;
	}

	public String getOption2() {
		return option2;
	}

	public void setOption2(String option2) {
		this.option2 = option2;
	}

	public String getOption3() {
		return option3;
	}

	public void setOption3(String option3) {
		this.option3 = option3;
	}

	public String getOption4() {
		return option4;
	}

	public void setOption4(String option4) {
		this.option4 = option4;
	}

	public String getOption5() {
		return option5;
	}

	public void setOption5(String option5) {
		this.option5 = option5;
	}

	public String getOption6() {
		return option6;
	}

	public void setOption6(String option6) {
		this.option6 = option6;
	}

	public String getOption7() {
		return option7;
	}

	public void setOption7(String option7) {
		this.option7 = option7;
	}

	public String getOption8() {
		return option8;
	}

	public void setOption8(String option8) {
		this.option8 = option8;
	}

	public String getOption9() {
		return option9;
	}

	public void setOption9(String option9) {
		this.option9 = option9;
	}

	public String getOption10() {
		return option10;
	}

	public void setOption10(String option10) {
		this.option10 = option10;
	}

	/**
	 * Returns 0, not null, when the select did not compute the count, so 0 cannot tell an unloaded
	 * count from a real zero.
	 */
	public int getOwnerCount() {
		return ownerCount;
	}

	public void setOwnerCount(int ownerCount) {
		this.ownerCount = ownerCount;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public String getApplicableArea() {
		return applicableArea;
	}

	public void setApplicableArea(String applicableArea) {
		this.applicableArea = applicableArea;
	}
}
