package com.quasania;

/**
 * A datasource type, a row of ai_datasource_type: the protocol a datasource may have.
 */
public class DatasourceTypeBean {

	/**
	 * Key of the ai_datasource_type row; it stays 0 until it is set.
	 */
	private int id;
	private String name;

	public DatasourceTypeBean() {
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
}
