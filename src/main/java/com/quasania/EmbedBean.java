/*
 * Holds one embed link as a mutable bean with plain accessors and no checks. The class enforces
 * neither the -1 file marker nor the null validity meaning; those meanings hold only when callers
 * set the values that way.
 */
package com.quasania;

import java.util.Date;

/**
 * An embed link, a row of ai_embed.
 */
public class EmbedBean {

	private int id;
	/**
	 * A string key separate from the numeric id; this class neither generates nor checks it.
	 */
	private String keyinfo;
	/**
	 * -1 when the link is not tied to a file.
	 */
	private int fileid;
	private String filename;
	private String section;
	private String owner;
	/**
	 * null means the link does not expire.
	 */
	private Date validity;
	/**
	 * A String flag rather than a boolean; which values it takes is decided outside this class.
	 */
	private String bypass;
	private String department;

	public EmbedBean() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKeyinfo() {
		return keyinfo;
	}

	public void setKeyinfo(String keyinfo) {
		this.keyinfo = keyinfo;
	}

	/**
	 * A new bean starts at 0, not -1, so a link without a file needs setFileid(-1) called
	 * explicitly.
	 */
	public int getFileid() {
		return fileid;
	}

	public void setFileid(int fileid) {
		this.fileid = fileid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Date getValidity() {
		return validity;
	}

	public void setValidity(Date validity) {
		this.validity = validity;
	}

	public String getBypass() {
		return bypass;
	}

	public void setBypass(String bypass) {
		this.bypass = bypass;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}
}
