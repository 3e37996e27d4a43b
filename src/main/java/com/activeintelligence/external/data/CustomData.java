package com.activeintelligence.external.data;

import java.util.Map;

/**
 * Custom datasource driver; the deployer supplies the implementation, named by the datasource's "driver_class_name".
 */
public interface CustomData {

	// DatasourceDao2 passes null as code; String mirrors its own resolveUrl(params, code), the type is not certain.
	String testConnection(Map<String, Object> params, String code);
}
