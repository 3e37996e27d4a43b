/*
 * Carries one row version of a file or folder between the file queries and callers; each property
 * is a private field with a plain getter and setter. Jackson writes createdOn and lastUpdatedOn
 * through DateSerializer2, and the other properties use its default serialization. The empty
 * constructor serves row mapping and bean binding, and the eleven-argument one builds a new file
 * in code. absolutePath, outputTypes and privileges are not stored columns, so they keep whatever
 * the caller or the list queries put in them.
 */
package com.quasania;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import java.util.List;

/**
 * One version of a file or folder in ai_fileandfolder. Property names match the select aliases of the
 * file queries and the named parameters of addFile, which binds the bean by property name.
 */
public class FileBean {

	private int id;
	private String name;
	private String description;
	/**
	 * path and rootFolder are independent strings; nothing in this class derives absolutePath from
	 * them.
	 */
	private String path;
	private String type;
	private String category;
	private String owner;
	private String rootFolder;
	private int versionNo;
	private String visibilityType;
	private int visible;
	private String createdBy;
	/**
	 * The annotation affects only Jackson output; the named-parameter binding reads the Date
	 * object itself through getCreatedOn.
	 */
	@JsonSerialize(using = DateSerializer2.class)
	private Date createdOn;
	private int isDefault;
	@JsonSerialize(using = DateSerializer2.class)
	private Date lastUpdatedOn;
	private String lastUpdatedBy;
	/**
	 * The four is* flags are ints, not booleans; a fresh bean has all four at 0, and the class
	 * does not check their range.
	 */
	private int isArchivable;
	private int isArchived;
	private int isPurgeable;
	private int isPurged;
	/**
	 * Computed by the list queries, not a column.
	 */
	private String absolutePath;
	/**
	 * Comma-separated output types computed by the list queries, not a column.
	 */
	private String outputTypes;
	/**
	 * Not a column; carries the privileges to add with the file.
	 */
	private List<PrivilegeBean> privileges;

	/**
	 * Leaves every field at its default: 0 for the ints, null for the strings, the dates and the
	 * privileges list.
	 */
	public FileBean() {
	}

	/**
	 * id, versionNo and the int flags stay 0; rootFolder and privileges stay null.
	 */
	public FileBean(String name, String description, String path, String type, String category,
			String owner, String visibilityType, String createdBy, Date createdOn,
			Date lastUpdatedOn, String lastUpdatedBy) {
		// Each argument is copied as given with no null checks; the Date arguments are stored as
		// references, so later changes to those Date objects show through the bean.
		this.name = name;
		this.description = description;
		this.path = path;
		this.type = type;
		this.category = category;
		this.owner = owner;
		this.visibilityType = visibilityType;
		this.createdBy = createdBy;
		this.createdOn = createdOn;
		this.lastUpdatedOn = lastUpdatedOn;
		this.lastUpdatedBy = lastUpdatedBy;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public int getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(int versionNo) {
		this.versionNo = versionNo;
	}

	public String getVisibilityType() {
		return visibilityType;
	}

	public void setVisibilityType(String visibilityType) {
		this.visibilityType = visibilityType;
	}

	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public Date getLastUpdatedOn() {
		return lastUpdatedOn;
	}

	public void setLastUpdatedOn(Date lastUpdatedOn) {
		this.lastUpdatedOn = lastUpdatedOn;
	}

	public String getLastUpdatedBy() {
		return lastUpdatedBy;
	}

	public void setLastUpdatedBy(String lastUpdatedBy) {
		this.lastUpdatedBy = lastUpdatedBy;
	}

	public int getIsArchivable() {
		return isArchivable;
	}

	public void setIsArchivable(int isArchivable) {
		this.isArchivable = isArchivable;
	}

	public int getIsArchived() {
		return isArchived;
	}

	public void setIsArchived(int isArchived) {
		this.isArchived = isArchived;
	}

	public int getIsPurgeable() {
		return isPurgeable;
	}

	public void setIsPurgeable(int isPurgeable) {
		this.isPurgeable = isPurgeable;
	}

	public int getIsPurged() {
		return isPurged;
	}

	public void setIsPurged(int isPurged) {
		this.isPurged = isPurged;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public String getOutputTypes() {
		return outputTypes;
	}

	public void setOutputTypes(String outputTypes) {
		this.outputTypes = outputTypes;
	}

	/**
	 * Returns the list held, not a copy, so changes made through it change the bean; the result is
	 * null when the list was never set.
	 */
	public List<PrivilegeBean> getPrivileges() {
		return privileges;
	}

	public void setPrivileges(List<PrivilegeBean> privileges) {
		this.privileges = privileges;
	}
}
