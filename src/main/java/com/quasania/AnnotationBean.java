/*
 * Filled by AnnotationDaoImpl through BeanPropertyRowMapper, which creates it with the no-argument
 * constructor and calls the setter whose name matches each selected column alias, so renaming a
 * property needs the matching alias in every query.
 */
package com.quasania;

import java.util.Date;

/**
 * An annotation, a row of ai_annotation.
 */
public class AnnotationBean {

	/**
	 * Stays 0 unless a mapped row sets it.
	 */
	private int id;
	private String annotationKey;
	private String groupName;
	/**
	 * A column left out of a query keeps its default here: findAnnotations selects no description,
	 * so it stays null in those beans.
	 */
	private String description;
	private String shortDescription;
	private Date startDate;
	private Date endDate;
	private String owner;
	/**
	 * The DAO queries compare it with PVT, INT and PUB.
	 */
	private String visibilityType;

	public AnnotationBean() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAnnotationKey() {
		return annotationKey;
	}

	public void setAnnotationKey(String annotationKey) {
		this.annotationKey = annotationKey;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getVisibilityType() {
		return visibilityType;
	}

	public void setVisibilityType(String visibilityType) {
		this.visibilityType = visibilityType;
	}
}
