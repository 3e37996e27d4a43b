/*
 * Plain mutable bean carrying a data set's id, name, record limit, owner and parameter map;
 * nothing is validated or defaulted, so recordlimit starts at 0 and every other field at null.
 */
package com.quasania;

import java.util.Map;

/**
 * A data set handed to the generated report script, which reads it through the getters.
 */
public class DatasetDTO {

	private String id;
	private String name;
	private int recordlimit;
	private String owner;
	private Map<String, Object> parameters;

	public DatasetDTO() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRecordlimit() {
		return recordlimit;
	}

	public void setRecordlimit(int recordlimit) {
		this.recordlimit = recordlimit;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * The map is kept by reference, so later changes the caller makes to it show through
	 * getParameters.
	 */
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
}
