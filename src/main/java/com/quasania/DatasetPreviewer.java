/*
 * Turns a dataset definition, a map read from JSON, into rows. The static previewDataset handles
 * JDBC: it resolves the data source name through the role DAO, takes that DataSource bean from the
 * Spring context and runs either the stored query (NormalDataset) or a query whose {{name}}
 * placeholders become named parameters (ParameterDataset), answering with a header list followed
 * by one value list per row. buildSql writes that query from query-designer selections when
 * queryColumns is present. The instance previewDataset picks the reader by dataSourceType, falls
 * back to that JDBC path, and reshapes the file, script and JDBC results into alias-keyed maps
 * through aliasOf, selected and the row limit, optionally writing them to a file; loadFromArtifact
 * and callDataset resolve paths and owners before calling it.
 */
package com.quasania;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import au.com.bytecode.opencsv.CSVReader;

/**
 * Reads dataset definitions and runs them: over a JDBC datasource (a query, or the tables and
 * joins of the query designer), a CSV, Excel or JSON file of the repository, BigQuery, or a
 * script run in the Python kernel.
 */
public class DatasetPreviewer {
    /**
     * Returns {"data": [headers, row1, row2, ...], "format": "sjson"}, where each row is a list of
     * column values in select order and headers holds one descriptor per column taken from the
     * first row. Null comes back when dataSourceName is blank, the role lookup yields no name, no
     * bean is found, type is neither NormalDataset nor ParameterDataset, or anything throws.
     * details is changed in place: dataSourceName becomes the looked-up name and paramValues
     * receives substituted and null-filled entries.
     */
    public static Map<String,Object> previewDataset(Map<String, Object> details, Map<String,Object> requestedContent, String proxyOwner, String dbUrl, String dbLogin, String userName) {
        try {
            final Map<String, Object> result = new HashMap<String, Object>();
            // One formatter serves both row mappers; java.util.Date values, which include
            // java.sql.Date and Timestamp, become text in the pattern year-month-day
            // hour:minute:second in the JVM's default time zone.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final List<Map<String, Object>> headerColumns = new ArrayList<Map<String, Object>>();
            // Filled only while row 0 is mapped, then inserted as element 0 of the data, so a
            // query with no rows yields data holding just an empty header list.
            final ArrayList headers = new ArrayList();
            // A dataset built with the query designer has "queryColumns"; any other runs its own "query".
            String sqlQueryStr = requestedContent.containsKey("queryColumns") ? buildSql((Map<String, Object>) requestedContent.get("queryColumns"), details) : (String) details.get("query");
            if (StringUtils.isBlank((String) details.get("dataSourceName"))) {
                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, (Class)DatasetPreviewer.class, "\"dataSourceName\" not found in the details while previewing dataset", (Exception)null);
                return null;
            }
            // The role DAO's answer for this name and user replaces the requested name from here
            // on; a blank answer is logged as access denied and the method returns null.
            final String dbName = DaoFactory.getRoleDao(AppConfig.DATABASE, dbUrl, dbLogin).lookupRoleAlias((String) details.get("dataSourceName"), userName);
            if (StringUtils.isBlank(dbName)) {
                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, (Class)DatasetPreviewer.class, "USER access denied for external dataset mapping:dbName=" + dbName + ",userName=" + userName, (Exception)null);
                return null;
            }
            // Written back into details so the bean lookup below, and any caller that reuses
            // details, see the resolved name.
            if (!details.get("dataSourceName").toString().equals(dbName)) {
                details.put("dataSourceName", dbName);
            }
            // The Spring bean with that name supplies the connections; a null result is logged
            // below, while an exception from the lookup lands in the outer catch.
            DataSource dataSource = (DataSource)SpringContextHolder.getBean(details.get("dataSourceName").toString());

            if (dataSource == null) {
                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, (Class)DatasetPreviewer.class, "No external JDBC datasource configured:dsName=" + details.get("dataSourceName").toString(), (Exception)null);
                return null;
            }
            // NormalDataset runs the SQL with no parameters; trim removes surrounding whitespace
            // before it is sent.
            if ("NormalDataset".equals(details.get("type").toString())) {
                final JdbcTemplate template = new JdbcTemplate(dataSource);
                // Each row maps to a list of column values rather than a map, so values are later
                // matched to headers by position.
                final List data = template.query(sqlQueryStr.trim(), (RowMapper)new RowMapper<Object>() {
                            public Object mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                                try {
                                    final HashMap<String, Object> values = new HashMap<String, Object>();
                                    final List<Map<String, Object>> columnInfo = new ArrayList<Map<String, Object>>();
                                    final Map<String, Object> column = new HashMap<String, Object>();
                                    final ResultSetMetaData metaData = rs.getMetaData();
                                    final int columns = metaData.getColumnCount();
                                    final List rowData = new ArrayList();
                                    // JDBC column indexes run from 1 to the column count,
                                    // inclusive.
                                    for (int i = 1; i <= columns; ++i) {
                                        final String key = metaData.getColumnLabel(i);
                                        final Object value = rs.getObject(i);
                                        if (value instanceof Date) {
                                            rowData.add(format.format(value));
                                        } else {
                                            rowData.add(value);
                                        }
                                        // Descriptors are built only on the first row: key is the
                                        // underlying column name, alias the select label (the as
                                        // name), colDbType the database's type name and colSqlType
                                        // the java.sql.Types code; fromSjson reads alias and
                                        // colDbType.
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

                                    // Adding only on row 0 keeps one descriptor per column however
                                    // many rows follow.
                                    if (rowNum == 0) {
                                        headers.addAll(columnInfo);
                                    }
                                    return rowData;
                                } catch (Exception e) {
                                    // A row that fails to map is logged and stored as null instead
                                    // of aborting the whole query.
                                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, (Class)DatasetPreviewer.class, e.getMessage(), e);
                                    return null;
                                }
                            }
                        });
                // Headers go in front so fromSjson can read index 0 as headers and the rest as
                // rows.
                data.add(0, headers);
                result.put("data", data);
                result.put("format", "sjson");
                return result;
            }
            // ParameterDataset first swaps token values for runtime values, then turns each
            // {{name}} into a named parameter.
            if ("ParameterDataset".equals(details.get("type").toString())){
                if (details.containsKey("paramValues")) {
                    // The loop only overwrites keys that already exist, so the entry set being
                    // iterated is not structurally changed.
                    final Iterator<Map.Entry<String, List>> it = ((Map<String, List>) details.get("paramValues")).entrySet().iterator();
                    final Map<String, List> paramValues = (Map<String, List>) details.get("paramValues");
                    while (it.hasNext()) {
                        final Map.Entry<String, List> pair = it.next();
                        // A list whose first element is a token is replaced whole: with no proxy
                        // owner and user u1, {region: [getOwner()]} becomes {region: [u1]}. Empty
                        // lists and other values are left as they are.
                        if (pair.getValue().size() > 0 && "getOwner()".equals(pair.getValue().get(0).toString())) {
                            paramValues.put(pair.getKey(), Arrays.asList((proxyOwner != null) ? proxyOwner : userName));
                        } else if (pair.getValue().size() > 0 && "getRoles()".equals(pair.getValue().get(0).toString())) {
                            // The role key text is split on commas into one list element per role,
                            // so a key of r1,r2 gives [r1, r2].
                            paramValues.put(pair.getKey(), Arrays.asList(DaoFactory.getRoleDao(AppConfig.DATABASE, dbUrl, dbLogin).buildRoleKey((proxyOwner != null) ? proxyOwner : userName, "Default", "Default").split(",")));
                        } else if (pair.getValue().size() > 0 && "now()".equals(pair.getValue().get(0).toString())) {
                            // now() becomes the current time in the default time zone, formatted
                            // like the Date columns above.
                            paramValues.put(pair.getKey(), Arrays.asList(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime())));
                        }
                    }
                    // paramValues is the same map object, so this put leaves details as it was;
                    // the replacements already happened in place.
                    details.put("paramValues", paramValues);
                }
                JdbcTemplate template = null;
                final Map<String, Object> sqlParams;
                // sqlParams is the details' own map when present, so the null entries added below
                // also appear in details.
                if (details.containsKey("paramValues")) {
                    sqlParams = (Map<String, Object>) details.get("paramValues");
                } else {
                    sqlParams = new HashMap<String, Object>();
                }
                // The reluctant group stops at the first closing braces: in {{a}} = {{b}} it
                // captures a and b separately instead of one span from a to b.
                final Pattern p = Pattern.compile("\\{\\{(.*?)}}");
                final Matcher m = p.matcher(sqlQueryStr);
                // NamedParameterJdbcTemplate refuses to run when a :name in the SQL has no entry
                // in the map, which is why every placeholder must be present, even if only as
                // null.
                while (m.find()) {
                    if (!sqlParams.containsKey(m.group(1))) {
                        sqlParams.put(m.group(1), null);
                    }
                }
                //put null if this key is no there
                final NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
                // Each {{name}} becomes :name, e.g. region = {{region}} becomes region = :region.
                // A list value is expanded by NamedParameterJdbcTemplate into one placeholder per
                // element, so in ({{ids}}) with [1, 2] binds two values and a one-element list
                // binds a single value.
                sqlQueryStr = sqlQueryStr.replaceAll("\\{\\{(.*?)}}", ":$1");
                // The mapper repeats the NormalDataset one, filling the same headers list from the
                // first row.
                final List data2 = namedParameterJdbcTemplate.query(sqlQueryStr, (Map)sqlParams, (RowMapper)new RowMapper<Object>() {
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
                                    AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, (Class)DatasetPreviewer.class, e.getMessage(), e);
                                    return null;
                                }
                            }
                        });
                data2.add(0, headers);
                result.put("data", data2);
                result.put("format", "sjson");
                return result;
            }
            // Any other dataset type produces no result.
            return null;
        } catch (Exception e) {
            // Every exception, SQL errors included, is printed and reported to the caller only as
            // null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a SELECT from query-designer input: reqColumns maps a table key such as orders_TABLE
     * to the aliases chosen from it, and details supplies tables (that key to its column
     * descriptors with key and alias), aliasSep, then either fromClause or join rules, and
     * optionally condition, groupBy and orderBy, appended in that order. Field names and values
     * are copied into the SQL text as written. Returns null when any step throws, for example when
     * aliasSep is missing.
     */
    public static String buildSql(Map<String, Object> reqColumns, Map<String, Object> details) {
        try {
            String sql = null;
            // Columns appear in the iteration order of reqColumns' keys, and within a table in the
            // order of its descriptors, not of the chosen aliases.
            Set<String>tbKeys = reqColumns.keySet();
            Map<String, Object> availableCols = (Map<String, Object>) details.get("tables");
            String aliasSplit = details.get("aliasSep").toString();
            for (String tuple : tbKeys) {
                // Table keys absent from tables add no columns and raise no error.
                if (availableCols.containsKey(tuple)) {
                    List<Map<String, Object>> colMapping = (List<Map<String, Object>>)availableCols.get(tuple);
                    List<Object> selAliases = (List<Object>)reqColumns.get(tuple);
                    // A descriptor is kept when its alias is among the chosen ones. The prefix is
                    // the text before the first _TABLE or _VIEW: orders_TABLE with {key: amt,
                    // alias: Amount} and a double-quote aliasSep gives orders.amt as "Amount".
                    String columns = colMapping.stream().filter(c -> selAliases.stream().anyMatch(s -> s.equals(c.get("alias").toString()))).map(c -> tuple.split("_TABLE|_VIEW")[0]+"." + c.get("key").toString() + " as " + aliasSplit + c.get("alias").toString() + aliasSplit).collect(Collectors.joining(","));
                    // The first table opens the select list; each later one is appended after a
                    // comma.
                    if(sql==null) {
                        sql = "Select " + columns ;
                    }
                    else {

                        sql = sql + "," + columns + " ";
                    }
                }
            }
            // A non-empty fromClause replaces the join rules entirely; only a space is added, so
            // it must carry the from keyword itself.
            if(details.containsKey("fromClause")  && !details.get("fromClause").toString().isEmpty())
            {
                sql = sql + " " + details.get("fromClause").toString();
                System.out.println(sql);
            }
            else {
                String joinClause = null;
                // Each rule names table1 and table2 as table||column plus a join keyword. The
                // first rule opens the from clause with both tables, later rules add only their
                // join and table2: orders||cust_id, customers||id with inner join gives from
                // orders inner join customers on orders.cust_id = customers.id.
                List<Map<String, Object>> rules = (List<Map<String, Object>>) details.get("rules");

                List<Object> tables = new ArrayList<Object>();
                for (Map<String, Object> r : rules) {
                    String[] tb1 = null;
                    String[] tb2 = null;
                  if(r.containsKey("table1") && !r.get("table1").toString().isEmpty())
                  {
                      // split takes a regular expression, so the pipes are escaped; element 0 is
                      // the table and element 1 the join column.
                      tb1 = r.get("table1").toString().split("\\|\\|");
                      tables.add(tb1[0]);
                  }
                  if(r.containsKey("table2") && !r.get("table2").toString().isEmpty())
                  {
                       tb2 = r.get("table2").toString().split("\\|\\|");
                      tables.add(tb2[0]);
                  }
                    // Both tb1 and tb2 are needed here; a rule lacking either table throws, and
                    // the catch makes buildSql return null.
                    if (joinClause == null) {
                        joinClause = tb1[0] + " " + r.get("join").toString() + " " + tb2[0] + " on " + tb1[0] + "." + tb1[1] + " = " + tb2[0]+"."+tb2[1];
                        sql = sql + " from " + joinClause;
                    } else {
                        joinClause =  " " + r.get("join").toString() + " " + tb2[0] + " on " + tb1[0] + "." + tb1[1] + " = " + tb2[0]+"."+tb2[1];
                        sql = sql + " " + joinClause;
                    }
                    // Rule conditions extend this join's on clause; unlike the where conditions
                    // below, even the first one is prefixed by its type, such as and, so it chains
                    // onto the equality.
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
                                cndClause = cndClause + " "+ c.get("type").toString() + " " + c.get("field").toString() + " ";
                            }
                            // Operator names map to SQL: equal =, notequal !=, in and notin wrap
                            // the value in parentheses, like and notlike wrap it as '%value%',
                            // between and notbetween use value and value1, and gt, lt, gte, lte
                            // the comparison signs. An unknown operator leaves just the field.
                            if(c.get("operator").toString().equals("equal") )
                            {
                                cndClause = cndClause + " = " +c.get("value").toString();
                            }
                            else if (c.get("operator").toString().equals("notequal")) {
                                cndClause = cndClause + " != " +c.get("value").toString();;

                            } else if (c.get("operator").toString().equals("in")) {
                                cndClause = cndClause + " in(" + c.get("value").toString()+")";

                            } else if (c.get("operator").toString().equals("notin")) {
                                cndClause = cndClause + " not in(" + c.get("value").toString()+")";

                            } else if (c.get("operator").toString().equals("like")) {
                                cndClause = cndClause + " like '%" + c.get("value").toString()+"%'";
                            } else if (c.get("operator").toString().equals("notlike")) {
                                cndClause = cndClause + " not like '%" + c.get("value").toString()+"%'";
                            }
                            else if (c.get("operator").toString().equals("null")) {
                                // value is appended after IS NULL too, so it must be present in
                                // the condition map.
                                cndClause = cndClause + " IS NULL " + c.get("value").toString()+ " ";
                            }
                            else if (c.get("operator").toString().equals("notnull")) {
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
            // Top-level conditions form the where clause: the first ignores its type and opens
            // with where, later ones are joined by theirs. For example status equal 'A' followed
            // by type or, amt gt 10 yields where status = 'A' or amt > 10, with extra spaces.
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
                        cndClause = cndClause + " "+ c.get("type").toString() + " " + c.get("field").toString() + " ";
                    }
                    // Operators are translated exactly as for join conditions above, so a change
                    // to one table must be mirrored in the other.
                    if(c.get("operator").toString().equals("equal") )
                    {
                        cndClause = cndClause + " = " +c.get("value").toString();
                    }
                    else if (c.get("operator").toString().equals("notequal")) {
                        cndClause = cndClause + " != " +c.get("value").toString();

                    } else if (c.get("operator").toString().equals("in")) {
                        cndClause = cndClause + " in(" + c.get("value").toString()+")";

                    } else if (c.get("operator").toString().equals("notin")) {
                        cndClause = cndClause + " not in(" + c.get("value").toString()+")";

                    } else if (c.get("operator").toString().equals("like")) {
                        cndClause = cndClause + " like '%" + c.get("value").toString()+"%'";
                    } else if (c.get("operator").toString().equals("notlike")) {
                        cndClause = cndClause + " not like '%" + c.get("value").toString()+"%'";
                    }
                    else if (c.get("operator").toString().equals("null")) {
                        cndClause = cndClause + " IS NULL " + c.get("value").toString()+ " ";
                    }
                    else if (c.get("operator").toString().equals("notnull")) {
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
                    indx++;
                }
                sql = sql + " " + cndClause;

            }
            // groupBy and orderBy are raw SQL fragments added after the where clause, in that
            // order, with only their keywords in front.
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

	/**
	 * Reads the dataset file at path.
	 */
	public Map<String, Object> readDataset(String path) {
		return loadDatasetDefinition(path);
	}

	/**
	 * Reads the dataset definition file (JSON) at path; null when it can't be read.
	 */
	public Map<String, Object> loadDatasetDefinition(String path) {
		try {
			// Jackson's parse errors are IOExceptions too, so malformed JSON, like an unreadable
			// file, yields null after logging.
			return new ObjectMapper().readValue(Files.readAllBytes(Paths.get(path)), new TypeReference<Map<String, Object>>() {
			});
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, DatasetPreviewer.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Runs the dataset and returns its rows (maps keyed by alias), or with meta its columns (key,
	 * alias, type). limit -1 takes every row, columns (aliases, comma-separated) null every column.
	 * When outputPath is given the rows are also written there as {"format":"json","metaData",
	 * "data"}. Null when the dataset can't be run.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> previewDataset(Map<String, Object> dataset, boolean meta, int limit,
			String owner, String columns, String outputPath, String dc, String vdc, String logsCategory) {
		try {
			// No dataSourceType means a JDBC dataset; the value is lower-cased, so CSV and csv
			// both match.
			String sourceType = dataset.get("dataSourceType") == null ? "jdbc" : dataset.get("dataSourceType").toString().toLowerCase();
			// metaData may be stored as JSON text or already as a list of column maps; text is
			// parsed so both forms index the same way.
			Object metaData = dataset.get("metaData") instanceof String ? new ObjectMapper().readValue(dataset.get("metaData").toString(),
					new TypeReference<List<Map<String, Object>>>() {
					}) : dataset.get("metaData");
			// Maps column key to descriptor; aliasOf and the readers use it for renaming and
			// types.
			Map<String, Map<String, Object>> aliasMeta = metaData == null ? null : toAliasMap((List<Map<String, Object>>) metaData);
			List<Map<String, Object>> rows;
			switch (sourceType) {
			case "bigquery":
				// BigQuery handles meta, limit, columns and the output file itself, so its answer
				// skips the write below.
				return BigQueryUtils.previewBigQuery(dataset, meta, limit, columns, outputPath, dc, owner, outputPath);
			case "csv":
				// existingFileId picks the repository file; with meta only the CSV header line is
				// read.
				byte[] csv = Files.readAllBytes(Paths.get(sourceFile(dataset, dc, vdc)));
				rows = meta ? csvColumns(csv, aliasMeta, columns)
						: toRows(ConditionUtils.convertCsvToJson(csv, aliasMeta, limit, columns, null, null, dataset));
				break;
			case "excel":
			case "xls":
			case "xlsx":
				// The Excel reader produces either columns or rows depending on meta.
				rows = (List<Map<String, Object>>) ConditionUtils.readExcelFile(sourceFile(dataset, dc, vdc), meta, aliasMeta, limit, columns,
						null, null, dataset);
				break;
			case "json":
				Object json = ConditionUtils.convertJsonFile(sourceFile(dataset, dc, vdc), meta, aliasMeta, limit, columns, null, null, dataset);
				// The JSON reader may answer with a JSONArray, turned into maps through its text,
				// or with a ready list.
				rows = json instanceof JSONArray ? toRows((JSONArray) json) : (List<Map<String, Object>>) json;
				break;
			case "python":
				// Script results are filtered and limited here because the kernel returns every
				// record.
				rows = selectRows(runScript(dataset), meta, limit, columns, aliasMeta);
				break;
			default:
				// Only a map is normalized; any other paramValues value is passed on unchanged.
				if (dataset.get("paramValues") instanceof Map) {
					Map<String, Object> values = new HashMap<>();
					// the query takes every value as a list (one element for a single value)
					((Map<String, Object>) dataset.get("paramValues")).forEach((k, v) -> values.put(k, v instanceof List ? v : Arrays.asList(v)));
					// The new map replaces the old one in dataset, so the caller's value map
					// itself is left as it was.
					dataset.put("paramValues", values);
				}
				// The dataset map serves as both details and requestedContent, so a queryColumns
				// entry in the definition switches to buildSql; dc and vdc fill the dbUrl and
				// dbLogin arguments and owner both the proxy owner and the user name.
				Map<String, Object> sjson = previewDataset(dataset, dataset, owner, dc, vdc, owner);
				// The sjson list is reshaped into alias-keyed rows or, with meta, column
				// descriptors; a null answer stays null.
				rows = sjson == null ? null : fromSjson((List<Object>) sjson.get("data"), meta, limit, columns, aliasMeta);
			}
			// The file is written only for row results with a non-blank outputPath; without stored
			// metaData the columns come from the first row's keys.
			if (rows != null && !meta && StringUtils.isNotBlank(outputPath)) {
				Map<String, Object> out = new LinkedHashMap<>();
				out.put("format", "json");
				out.put("metaData", metaData != null ? metaData : columnsOf(rows));
				out.put("data", rows);
				// writeValue creates or overwrites the file at outputPath.
				new ObjectMapper().writeValue(new File(outputPath), out);
			}
			return rows;
		} catch (Exception e) {
			// Any failure, the file write included, is logged under logsCategory and returned as
			// null.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, DatasetPreviewer.class, logsCategory + ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Runs the dataset and writes the result to outputPath. proxyOwner, when given, runs it for
	 * that user (getOwner()/getRoles() parameters); the dataset's files are read in dc.
	 */
	public void callDataset(Map<String, Object> dataset, boolean meta, int limit, String owner, String columns,
			String outputPath, String proxyOwner, String dc, String logsCategory, String token, String userName) {
		// The result is not returned and only reaches outputPath; dc fills both the dc and vdc
		// arguments, so file sources resolve under the repository's dc folder.
		previewDataset(dataset, meta, limit, proxyOwner != null ? proxyOwner : owner, columns, outputPath, dc, dc, logsCategory);
	}

	/**
	 * Loads the artifact with parameters "id" for owner in dc/vdc and returns {"format","data"}:
	 * a dataset definition (extension ds...) is run with the parameters' "paramValues",
	 * "recordLimit", "columns" and "outputPath"; a cached result is read as it was stored.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> loadFromArtifact(Map<String, Object> parameters, String appPath, String destPath,
			String whichKey, String user, String tenantId) {
		// The id must parse as an int; a missing or non-numeric id throws out of this method, as
		// nothing here catches it.
		String file = DaoFactory.getFileFolderDao(AppConfig.DATABASE, destPath, whichKey).getAbsoluteFilePath(Integer.parseInt(parameters.get("id").toString()));
		if (StringUtils.isBlank(file)) {
			return null;
		}
		// The stored path is appended right after whichKey with no separator added.
		String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + whichKey + file;
		// Without recordLimit the limit is -1, every row.
		int limit = parameters.get("recordLimit") != null ? Integer.parseInt(parameters.get("recordLimit").toString()) : -1;
		// Only extensions starting with ds are dataset definitions; anything else is loaded by
		// JsonDataLoader with the same limit and columns.
		if (!FilenameUtils.getExtension(path).startsWith("ds")) {
			return (Map<String, Object>) JsonDataLoader.loadFile(path, false, null, limit, (String) parameters.get("columns"), parameters);
		}
		Map<String, Object> dataset = loadDatasetDefinition(path);
		if (dataset == null) {
			return null;
		}
		// Request paramValues replace those in the loaded definition; the file on disk is not
		// rewritten.
		if (parameters.get("paramValues") != null) {
			dataset.put("paramValues", parameters.get("paramValues"));
		}
		// appPath fills the owner argument and destPath, whichKey the dc and vdc arguments, with
		// DATASETS as log category.
		List<Map<String, Object>> rows = previewDataset(dataset, false, limit, appPath, (String) parameters.get("columns"),
				(String) parameters.get("outputPath"), destPath, whichKey, "DATASETS");
		if (rows == null) {
			return null;
		}
		Map<String, Object> result = new HashMap<>();
		result.put("format", "json");
		result.put("data", rows);
		return result;
	}

	/**
	 * Indexes dataset metadata entries by column name.
	 */
	public static Map<String, Map<String, Object>> toAliasMap(List<Map<String, Object>> metaData) {
		return indexByKey(metaData);
	}

	/**
	 * Indexes metadata entries by their key.
	 */
	public static Map<String, Map<String, Object>> indexByKey(List<Map<String, Object>> metaData) {
		// With duplicate keys the later entry wins; a missing key is indexed under the text null.
		Map<String, Map<String, Object>> index = new HashMap<>();
		for (Map<String, Object> entry : metaData)
			index.put(String.valueOf(entry.get("key")), entry);
		return index;
	}

	/**
	 * Applies the indexed metadata (for example its "TYPE") to every row.
	 */
	public static List<Map<String, Object>> applyMappings(List<Map<String, Object>> data,
			Map<String, Map<String, Object>> metaIndex, String mapping) {
		// Rows are changed in place and the same list returned. Only mapping TYPE converts; cells
		// with null values or no metadata entry stay as they are.
		for (Map<String, Object> row : data) {
			for (Map.Entry<String, Object> cell : row.entrySet()) {
				Map<String, Object> meta = metaIndex.get(cell.getKey());
				if (meta != null && cell.getValue() != null && "TYPE".equals(mapping))
					cell.setValue(toType(cell.getValue(), String.valueOf(meta.get("type"))));
			}
		}
		return data;
	}

	/**
	 * Integer, Float, Boolean and String values are converted; any other type keeps the value.
	 */
	private static Object toType(Object value, String type) {
		// Integer gives a Long and Float a Double: 3.7 as a Number becomes 3, text 42 becomes 42.
		// Text that does not parse throws NumberFormatException. Boolean is true only for the text
		// true in any case, so yes gives false.
		String text = value.toString().trim();
		switch (type) {
		case "Integer": return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
		case "Float": return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
		case "Boolean": return Boolean.valueOf(text);
		case "String": return value.toString();
		default: return value;
		}
	}

	/**
	 * Resolves existingFileId through the file DAO for dc and vdc and prefixes the repository root
	 * and vdc; a blank answer throws, which previewDataset logs and turns into null.
	 */
	private static String sourceFile(Map<String, Object> dataset, String dc, String vdc) throws IOException {
		String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(Integer.parseInt(dataset.get("existingFileId").toString()));
		if (StringUtils.isBlank(path)) {
			throw new IOException("No file with id " + dataset.get("existingFileId"));
		}
		return AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + path;
	}

	/**
	 * The JSONArray's text is parsed again by Jackson to get plain maps and lists; null stays
	 * null.
	 */
	private static List<Map<String, Object>> toRows(JSONArray array) throws IOException {
		return array == null ? null : new ObjectMapper().readValue(array.toString(), new TypeReference<List<Map<String, Object>>>() {
		});
	}

	/**
	 * The metadata alias wins when present and not blank, otherwise the key is used: amt with
	 * alias Amount gives Amount, amt with no entry gives amt.
	 */
	private static String aliasOf(String key, Map<String, Map<String, Object>> aliasMeta) {
		Map<String, Object> column = aliasMeta == null ? null : aliasMeta.get(key);
		return column != null && StringUtils.isNotBlank((String) column.get("alias")) ? column.get("alias").toString() : key;
	}

	/**
	 * null columns selects everything; otherwise the match is exact and case-sensitive with no
	 * trimming, so a, b does not select b because of its leading space.
	 */
	private static boolean selected(String alias, String columns) {
		return columns == null || Arrays.asList(columns.split(",")).contains(alias);
	}

	/**
	 * Reads only the header line, decoding the bytes as UTF-8. Each selected header becomes key,
	 * alias and type, the type coming from metadata or else String. An empty CSV gives an empty
	 * list.
	 */
	private static List<Map<String, Object>> csvColumns(byte[] csv, Map<String, Map<String, Object>> aliasMeta, String columns)
			throws IOException {
		List<Map<String, Object>> result = new ArrayList<>();
		try (CSVReader reader = new CSVReader(new StringReader(new String(csv, StandardCharsets.UTF_8)))) {
			String[] headers = reader.readNext();
			for (String key : headers == null ? new String[0] : headers) {
				if (selected(aliasOf(key, aliasMeta), columns)) {
					Map<String, Object> column = new LinkedHashMap<>();
					column.put("key", key);
					column.put("alias", aliasOf(key, aliasMeta));
					column.put("type", aliasMeta != null && aliasMeta.get(key) != null ? aliasMeta.get(key).get("type") : "String");
					result.add(column);
				}
			}
		}
		return result;
	}

	/**
	 * Descriptors come from the first row's keys, with alias equal to key and no type; no rows
	 * means no columns.
	 */
	private static List<Map<String, Object>> columnsOf(List<Map<String, Object>> rows) {
		List<Map<String, Object>> result = new ArrayList<>();
		if (!rows.isEmpty()) {
			for (String key : rows.get(0).keySet()) {
				Map<String, Object> column = new LinkedHashMap<>();
				column.put("key", key);
				column.put("alias", key);
				result.add(column);
			}
		}
		return result;
	}

	/** Turns the header list and value lists of the JDBC query into columns or rows. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> fromSjson(List<Object> data, boolean meta, int limit, String columns,
			Map<String, Map<String, Object>> aliasMeta) {
		// data must hold the header list at index 0, as the static previewDataset builds it; with
		// meta each selected header is copied with its alias replaced and colDbType repeated as
		// type.
		List<Map<String, Object>> headers = (List<Map<String, Object>>) data.get(0);
		List<Map<String, Object>> result = new ArrayList<>();
		if (meta) {
			for (Map<String, Object> header : headers) {
				String alias = aliasOf(header.get("alias").toString(), aliasMeta);
				if (selected(alias, columns)) {
					Map<String, Object> column = new LinkedHashMap<>(header);
					column.put("alias", alias);
					column.put("type", header.get("colDbType"));
					result.add(column);
				}
			}
			return result;
		}
		// limit counts rows kept, and zero or negative keeps all: limit 2 over five rows yields
		// two. Values are taken by position, header i to value i.
		for (Object values : data.subList(1, data.size())) {
			if (limit > 0 && result.size() >= limit) {
				break;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < headers.size(); i++) {
				String alias = aliasOf(headers.get(i).get("alias").toString(), aliasMeta);
				if (selected(alias, columns)) {
					row.put(alias, ((List<Object>) values).get(i));
				}
			}
			result.add(row);
		}
		return result;
	}

	/** Renames, filters and limits rows keyed by column name. */
	private static List<Map<String, Object>> selectRows(List<Map<String, Object>> rows, boolean meta, int limit, String columns,
			Map<String, Map<String, Object>> aliasMeta) {
		// Each row is renamed through aliasOf and filtered through selected, and limit works as in
		// fromSjson. With meta the columns are derived from the first resulting row, so a script
		// with no records gives no columns.
		if (rows == null) {
			return null;
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> source : rows) {
			if (limit > 0 && result.size() >= limit) {
				break;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			source.forEach((key, value) -> {
				if (selected(aliasOf(key, aliasMeta), columns)) {
					row.put(aliasOf(key, aliasMeta), value);
				}
			});
			result.add(row);
		}
		return meta ? columnsOf(result) : result;
	}

	/**
	 * Runs the dataset's "query" as code in the kernel named by "kernelName" (python3 by default)
	 * and reads its result, a JSON list of records (e.g. df.to_json(orient='records')).
	 */
	private static List<Map<String, Object>> runScript(Map<String, Object> dataset) throws Exception {
		// An existing kernel with this name is reused, otherwise one is started; if no channel
		// opens the result is null.
		String kernelName = dataset.get("kernelName") != null ? dataset.get("kernelName").toString() : "python3";
		String kernelId = KernelClient.findKernelId(kernelName);
		KernelWebSocketClient client = KernelClient.connectChannel(kernelId != null ? kernelId : KernelClient.startKernel(kernelName), null);
		if (client == null) {
			return null;
		}
		// The random message id pairs this request with its entry in AppConfig.dsResult.
		String msgId = UUID.randomUUID().toString();
		try {
			client.send(KernelClient.buildExecuteRequest(msgId, dataset.get("query").toString()));
			// waitTime is in seconds, 60 by default: waitTime 5 puts the deadline 5000 ms ahead.
			// The loop polls every 100 ms until the entry appears or the deadline passes.
			long end = System.currentTimeMillis() + 1000L * (dataset.get("waitTime") != null ? Integer.parseInt(dataset.get("waitTime").toString()) : 60);
			while (!AppConfig.dsResult.containsKey(msgId) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			// remove takes the entry out of the shared map; after a timeout it is null, which
			// counts as a failure just like text beginning with Error.
			Object result = AppConfig.dsResult.remove(msgId);
			if (result == null || result.toString().startsWith("Error")) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, DatasetPreviewer.class, "Script dataset failed: " + result, null);
				return null;
			}
			// text/plain is the repr of the value: a returned string stands in quotes
			return new ObjectMapper().readValue(result.toString().replaceAll("^'|'$", ""), new TypeReference<List<Map<String, Object>>>() {
			});
		} finally {
			// Closing in finally releases the channel whether the script succeeded, failed or the
			// wait was interrupted.
			client.close();
		}
	}
}
