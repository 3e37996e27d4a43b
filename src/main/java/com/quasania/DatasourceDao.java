/*
 * Declares the datasource operations: list datasources and datasource types, resolve a URL from a
 * parameter map and a code, insert from a bean or a map, and delete a list of ids.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

/**
 * Datasource definitions (ai_datasource) and the datasource types.
 */
public interface DatasourceDao {

	public List<DatasourceBean> findAllDatasources();

	public List<DatasourceTypeBean> findAllDatasourceTypes();

	public String resolveUrl(Map<String, Object> params, String code);

	public int insertDatasource(DatasourceBean dsBean);

	public int createFromMap(Map<String, Object> params);

	public int deleteByIds(List<Integer> dsIds);

}
