package com.quasania;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class DatasetQuery {
    public static Map<String,Object> previewDataset(Map<String, Object> details, Map<String,Object> requestedContent, String proxyOwner, String dbUrl, String dbLogin, String userName) {
        try {
            final Map<String, Object> result = new HashMap<String, Object>();
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final List<Map<String, Object>> headerColumns = new ArrayList<Map<String, Object>>();
            final ArrayList headers = new ArrayList();
            String sqlQueryStr = buildSql((Map<String, Object>) requestedContent.get("queryColumns"), details);
            if (StringUtils.isBlank((String) details.get("dataSourceName"))) {
                AppLogger.log(0, 2, (Class)DatasetPreviewer.class, "\"dataSourceName\" not found in the details while previewing dataset", (Exception)null);
                return null;
            }
            final String dbName = DaoFactory.getRoleDao(AppConfig.DATABASE, dbUrl, dbLogin).lookupRoleAlias((String) details.get("dataSourceName"), userName);
            if (StringUtils.isBlank(dbName)) {
                AppLogger.log(0, 2, (Class)DatasetPreviewer.class, "USER access denied for external dataset mapping:dbName=" + dbName + ",userName=" + userName, (Exception)null);
                return null;
            }
            if (!details.get("dataSourceName").toString().equals(dbName)) {
                details.put("dataSourceName", dbName);
            }
            DataSource dataSource = (DataSource)SpringContextHolder.getBean(details.get("dataSourceName").toString());

            if (dataSource == null) {
                AppLogger.log(0, 2, (Class)DatasetPreviewer.class, "No external JDBC datasource configured:dsName=" + details.get("dataSourceName").toString(), (Exception)null);
                return null;
            }
            if ("NormalDataset".equals(details.get("type").toString())) {
                final JdbcTemplate template = new JdbcTemplate(dataSource);
                final List data = (List)template.query(sqlQueryStr.trim(), (RowMapper)new RowMapper<Object>() {
                            public Object mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                                try {
                                    final HashMap<String, Object> values = new HashMap<String, Object>();
                                    final List<Map<String, Object>> columnInfo = new ArrayList<Map<String, Object>>();
                                    final Map<String, Object> column = new HashMap<String, Object>();
                                    final ResultSetMetaData metaData = rs.getMetaData();
                                    final int columns = metaData.getColumnCount();
                                    final List rowData = new ArrayList();
                                    for (int i = 1; i <= columns; ++i) {
                                        final String key = metaData.getColumnLabel(i);
                                        final Object value = rs.getObject(i);
                                        if (value instanceof Date) {
                                            rowData.add(format.format(value));
                                        } else {
                                            rowData.add(value);
                                        }
                                        if (rowNum == 0) {
                                            final Map<String, Object> headerColumns = new HashMap<String, Object>();
                                            headerColumns.put("key", metaData.getColumnName(i));
                                            headerColumns.put("isAutoIncremented", metaData.isAutoIncrement(i));
                                            
                                            headerColumns.put("colDbType", metaData.getColumnTypeName(i));
                                            headerColumns.put("colSqlType", metaData.getColumnType(i));
                                            headerColumns.put("alias", metaData.getColumnLabel(i));
                                            columnInfo.add(headerColumns);
                                        }
                                    }

                                    if (rowNum == 0) {
                                        headers.addAll(columnInfo);
                                    }
                                    return rowData;
                                } catch (Exception e) {
                                    AppLogger.log(0, 2, (Class)DatasetPreviewer.class, e.getMessage(), (Exception)e);
                                    return null;
                                }
                            }
                        });
                data.add(0, headers);
                result.put("data", data);
                result.put("format", "sjson");
                return result;
            }
            if ("ParameterDataset".equals(details.get("type").toString())){
                if (details.containsKey("paramValues")) {
                    final Iterator<Map.Entry<String, List>> it = ((Map<String, List>) details.get("paramValues")).entrySet().iterator();
                    final Map<String, List> paramValues = (Map<String, List>) details.get("paramValues");
                    while (it.hasNext()) {
                        final Map.Entry<String, List> pair = it.next();
                        if (pair.getValue().size() > 0 && "getOwner()".equals(pair.getValue().get(0).toString())) {
                            paramValues.put(pair.getKey(), Arrays.asList((proxyOwner != null) ? proxyOwner : userName));
                        } else if (pair.getValue().size() > 0 && "getRoles()".equals(pair.getValue().get(0).toString())) {
                            paramValues.put(pair.getKey(), Arrays.asList(DaoFactory.getRoleDao(AppConfig.DATABASE, dbUrl, dbLogin).buildRoleKey((proxyOwner != null) ? proxyOwner : userName, "Default", "Default").split(",")));
                        } else if (pair.getValue().size() > 0 && "now()".equals(pair.getValue().get(0).toString())) {
                            paramValues.put(pair.getKey(), Arrays.asList(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime())));
                        }
                    }
                    details.put("paramValues", paramValues);
                }
                JdbcTemplate template = null;
                final Map<String, Object> sqlParams;
                if (details.containsKey("paramValues")) {
                    sqlParams = (Map<String, Object>) details.get("paramValues");
                } else {
                    sqlParams = new HashMap<String, Object>();
                }
                final Pattern p = Pattern.compile("\\{\\{(.*?)}}");
                final Matcher m = p.matcher(sqlQueryStr);
                while (m.find()) {
                    if (!sqlParams.containsKey(m.group(1))) {
                        sqlParams.put(m.group(1), null);
                    }
                }
                //put null if this key is no there
                final NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
                sqlQueryStr = sqlQueryStr.replaceAll("\\{\\{(.*?)}}", ":$1");
                final List data2 = (List)namedParameterJdbcTemplate.query(sqlQueryStr, (Map)sqlParams, (RowMapper)new RowMapper<Object>() {
                            public Object mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                                try {
                                    final HashMap<String, Object> values = new HashMap<String, Object>();
                                    final List<Map<String, Object>> columnInfo = new ArrayList<Map<String, Object>>();
                                    final Map<String, Object> column = new HashMap<String, Object>();
                                    final ResultSetMetaData metaData = rs.getMetaData();
                                    final int columns = metaData.getColumnCount();
                                    final List rowData = new ArrayList();
                                    for (int i = 1; i <= columns; ++i) {
                                        final String key = metaData.getColumnLabel(i);
                                        final Object value = rs.getObject(i);
                                        if (value instanceof Date) {
                                            rowData.add(format.format(value));
                                        } else {
                                            rowData.add(value);
                                        }
                                        if (rowNum == 0) {
                                            final Map<String, Object> headerColumns = new HashMap<String, Object>();
                                            headerColumns.put("key", metaData.getColumnName(i));
                                            headerColumns.put("isAutoIncremented", metaData.isAutoIncrement(i));
                                            headerColumns.put("colDbType", metaData.getColumnTypeName(i));
                                            headerColumns.put("colSqlType", metaData.getColumnType(i));
                                            headerColumns.put("alias", metaData.getColumnLabel(i));
                                            columnInfo.add(headerColumns);
                                        }
                                    }
                                    if (rowNum == 0) {
                                        headers.addAll(columnInfo);
                                    }
                                    return rowData;
                                } catch (Exception e) {
                                    AppLogger.log(0, 2, (Class)DatasetPreviewer.class, e.getMessage(), (Exception)e);
                                    return null;
                                }
                            }
                        });
                data2.add(0, headers);
                result.put("data", data2);
                result.put("format", "sjson");
                return result;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildSql(Map<String, Object> reqColumns, Map<String, Object> details) {
        try {
            String sql = null;
            Set<String>tbKeys = reqColumns.keySet();
            Map<String, Object> availableCols = (Map<String, Object>) details.get("tables");
            String aliasSplit = details.get("aliasSep").toString();
            for (String tuple : tbKeys) {
                if (availableCols.containsKey(tuple)) {
                    List<Map<String, Object>> colMapping = (List<Map<String, Object>>)availableCols.get(tuple);
                    List<Object> selAliases = (List<Object>)reqColumns.get(tuple);
                    String columns = (String)colMapping.stream().filter(c -> selAliases.stream().anyMatch(s -> s.equals(c.get("alias").toString()))).map(c -> tuple.split("_TABLE|_VIEW")[0]+"." + c.get("key").toString() + " as " + aliasSplit + c.get("alias").toString() + aliasSplit).collect(Collectors.joining(","));
                    if(sql==null) {
                        sql = "Select " + columns ;
                    }
                    else {

                        sql = sql + "," + columns + " ";
                    }
                }
            }
            if(details.containsKey("fromClause")  && !details.get("fromClause").toString().isEmpty())
            {
                sql = sql + " " + details.get("fromClause").toString();
                System.out.println(sql);
            }
            else {
                String joinClout = null;
                List<Map<String, Object>> rules = (List<Map<String, Object>>) details.get("rules");

                List<Object> tables = new ArrayList<Object>();
                for (Map<String, Object> r : rules) {
                    String[] tb1 = null;
                    String[] tb2 = null;
                  if(r.containsKey("table1") && !r.get("table1").toString().isEmpty())
                  {
                      tb1 = r.get("table1").toString().split("\\|\\|");
                      tables.add(tb1[0]);
                  }
                  if(r.containsKey("table2") && !r.get("table2").toString().isEmpty())
                  {
                       tb2 = r.get("table2").toString().split("\\|\\|");
                      tables.add(tb2[0]);
                  }
                    if (joinClout == null) {
                        joinClout = tb1[0] + " " + r.get("join").toString() + " " + tb2[0] + " on " + tb1[0] + "." + tb1[1] + " = " + tb2[0]+"."+tb2[1];
                        sql = sql + " from " + joinClout;
                    } else {
                        joinClout =  " " + r.get("join").toString() + " " + tb2[0] + " on " + tb1[0] + "." + tb1[1] + " = " + tb2[0]+"."+tb2[1];
                        sql = sql + " " + joinClout;
                    }
                    if(r.containsKey("condition") && !r.get("condition").toString().isEmpty())
                    {
                        String cndClause = null;
                        List<Map<String, Object>> conditions = (List<Map<String, Object>>) r.get("condition");
                        int indx = 0;
                        for (Map<String, Object> c : conditions) {
                            if(indx==0)
                            {
                                cndClause = " "+ c.get("type").toString() + " " + c.get("field").toString() + " ";
                            }
                            else
                            {
                                cndClause = " "+ c.get("type").toString() + " " + c.get("field").toString() + " ";
                            }
                            if(c.get("operator").toString().equals("equal") )
                            {
                                cndClause = cndClause + " = " +c.get("value").toString();
                            }
                            else if (c.get("operator").toString().equals("notequal")) {
                                cndClause = cndClause + " != " +c.get("value").toString();;

                            } else if (c.get("operator").toString().equals("in")) {
                                cndClause = cndClause + " in(" + c.get("value").toString()+")";

                            } else if (c.get("operator").toString().equals("notin")) {
                                cndClause = cndClause + " notin(" + c.get("value").toString()+")";

                            } else if (c.get("operator").toString().equals("like")) {
                                cndClause = cndClause + " like %" + c.get("value").toString()+"%";
                            } else if (c.get("operator").toString().equals("notlike")) {
                                cndClause = cndClause + " not like %" + c.get("value").toString()+"%";
                            }
                            else if (c.get("operator").toString().equals("null")) {
                                cndClause = cndClause + " IS NULL " + c.get("value").toString()+ " ";
                            }
                            else if (c.get("operator").toString().equals("notlike")) {
                                cndClause = cndClause + " Is Not NULL" + c.get("value").toString()+ " ";
                            }
                            else if (c.get("operator").toString().equals("between")) {
                                cndClause = cndClause + " Between " + c.get("value").toString()+ " and " +c.get("value1").toString() + " ";
                            }
                            else if (c.get("operator").toString().equals("notbetween")) {
                                cndClause = cndClause + " Not Between " + c.get("value").toString()+ " and " + c.get("value1").toString()+ " ";
                            }
                            else if (c.get("operator").toString().equals("gt")) {
                                cndClause = cndClause + " > " + c.get("value").toString() + " ";
                            }
                            else if (c.get("operator").toString().equals("lt")) {
                                cndClause = cndClause + " < " + c.get("value").toString() + " ";
                            }
                            else if (c.get("operator").toString().equals("gte")) {
                                cndClause = cndClause + " >= " + c.get("value").toString()+ " ";
                            }
                            else if (c.get("operator").toString().equals("lte")) {
                                cndClause = cndClause + " <= " + c.get("value").toString()+ " ";
                            }
                            indx++;                        }
                        sql = sql + " " + cndClause;
                    }
                }
                System.out.println(sql);
            }
            if(details.containsKey("condition") && !details.get("condition").toString().isEmpty())
            {
                String cndClause = null;
                List<Map<String, Object>> conditions = (List<Map<String, Object>>) details.get("condition");
                int indx = 0;
                for (Map<String, Object> c : conditions) {
                    if(indx==0)
                    {
                        cndClause = " where  " + c.get("field").toString() + " ";
                    }
                    else
                    {
                        cndClause =  " "+ c.get("type").toString() + " " + c.get("field").toString() + " ";
                    }
                    if(c.get("operator").toString().equals("equal") )
                    {
                        cndClause = cndClause + " = " +c.get("value").toString();
                    }
                    else if (c.get("operator").toString().equals("notequal")) {
                        cndClause = cndClause + " != " +c.get("value").toString();

                    } else if (c.get("operator").toString().equals("in")) {
                        cndClause = cndClause + " in(" + c.get("value").toString()+")";

                    } else if (c.get("operator").toString().equals("notin")) {
                        cndClause = cndClause + " notin(" + c.get("value").toString()+")";

                    } else if (c.get("operator").toString().equals("like")) {
                        cndClause = cndClause + " like %" + c.get("value").toString()+"%";
                    } else if (c.get("operator").toString().equals("notlike")) {
                        cndClause = cndClause + " not like %" + c.get("value").toString()+"%";
                    }
                    else if (c.get("operator").toString().equals("null")) {
                        cndClause = cndClause + " IS NULL " + c.get("value").toString()+ " ";
                    }
                    else if (c.get("operator").toString().equals("notlike")) {
                        cndClause = cndClause + " Is Not NULL" + c.get("value").toString()+ " ";
                    }
                    else if (c.get("operator").toString().equals("between")) {
                        cndClause = cndClause + " Between " + c.get("value").toString()+ " and " +c.get("value1").toString() +" ";
                    }
                    else if (c.get("operator").toString().equals("notbetween")) {
                        cndClause = cndClause + " Not Between " + c.get("value").toString()+ " and " + c.get("value1").toString()+ " ";
                    }
                    else if (c.get("operator").toString().equals("gt")) {
                        cndClause = cndClause + " > " + c.get("value").toString() + " ";
                    }
                    else if (c.get("operator").toString().equals("lt")) {
                        cndClause = cndClause + " < " + c.get("value").toString() + " ";
                    }
                    else if (c.get("operator").toString().equals("gte")) {
                        cndClause = cndClause + " >= " + c.get("value").toString()+ " ";
                    }
                    else if (c.get("operator").toString().equals("lte")) {
                        cndClause = cndClause + " <= " + c.get("value").toString()+ " ";
                    }
                }
                sql = sql + " " + cndClause;

            }
            if(details.containsKey("groupBy")  && !details.get("groupBy").toString().isEmpty())
            {
                sql = sql + " group by " + details.get("groupBy").toString();

                System.out.println(sql);
            }
            if(details.containsKey("orderBy") && !details.get("orderBy").toString().isEmpty()) {
                sql = sql + " order by " + details.get("orderBy").toString();
                System.out.println(sql);
            }



            return sql;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
