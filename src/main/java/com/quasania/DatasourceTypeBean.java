package com.quasania;

/**
 * A row of ai_datasource_type. It is only read with select *, and its columns are not known here.
 */
public class DatasourceTypeBean {

	public DatasourceTypeBean() {
	}
}
