/*
 * Stores datasource definitions in the ai_datasource table through Spring JDBC templates, tests
 * connection settings for several protocols, and mirrors saved definitions into shared runtime
 * registries. init must run before any other call, because it builds the templates and the insert
 * helper from one DataSource and records the department and deptCode that later filtering and file
 * paths depend on. After a successful database write, insertDatasource and createFromMap call
 * registerInContext or updateInContext. Those methods add or replace beans through
 * SpringContextHolder and entries in the static lists AppConfig.EXT_DATASOURCES,
 * AppConfig.OLAP_DATASOURCES and AppConfig.EXT_DS_KEYS. resolveUrl does not touch the table: it
 * takes a parameter map, tries to connect, and returns an HTML fragment describing the outcome.
 */
package com.quasania;

import com.activeintelligence.external.data.CustomData;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.BigqueryScopes;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCursor;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.pivot4j.datasource.SimpleOlapDataSource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jndi.JndiObjectFactoryBean;

/**
 * Each query method writes its statement into the shared sql field just before running it, so that
 * field only reflects the most recent call on this instance.
 */
public class DatasourceDao2 implements DatasourceDao {

	/**
	 * Built in init and used by every query, update and delete here; it binds the :name
	 * placeholders from a map or parameter source.
	 */
	NamedParameterJdbcTemplate namedJdbc;
	JdbcTemplate jdbcTemplate;
	/**
	 * Bound in init to ai_datasource with id as the generated key column, so inserts return the
	 * new row id.
	 */
	SimpleJdbcInsert insertJob;
	String sql;
	Map<String, Object> params = new HashMap<String, Object>();
	SqlParameterSource[] paramSources;
	BeanPropertySqlParameterSource beanParams;
	/**
	 * The prefixes are the empty string when the value is "Default" in any case, and otherwise the
	 * value followed by an underscore. All four stay null until init runs.
	 */
	String departmentPrefix=null, deptCodePrefix=null, department=null, deptCode=null;

	/**
	 * Calls equalsIgnoreCase on both arguments, so a null department or deptCode throws
	 * NullPointerException here. For example, department "Sales" gives departmentPrefix "Sales_",
	 * while "default" gives "".
	 */
	public void init(DataSource dataSource , String department , String deptCode) {
		this.departmentPrefix=department.equalsIgnoreCase("Default") ? "": department.toString()+"_";
		this.deptCodePrefix= deptCode.toString().equalsIgnoreCase("Default") ? "": deptCode.toString()+"_";
		this.department=department;
		this.deptCode=deptCode;
		namedJdbc = new NamedParameterJdbcTemplate(dataSource);
		jdbcTemplate = new JdbcTemplate(dataSource);
		insertJob = new SimpleJdbcInsert(dataSource).withTableName("ai_datasource")
			.usingGeneratedKeyColumns("id");
	}

	@Override
	public List<DatasourceBean> findAllDatasources() {
		try {
			// The department column is compared against a value derived from deptCode, not from
			// department.
			sql = "select * from ai_datasource d where department=:deptcode";
			// The parameter is deptCodePrefix with its trailing underscore removed. For example,
			// deptCode "HR" gives the prefix "HR_" and the filter value "HR". A "Default" deptCode
			// gives the prefix "", so the literal "Default" is bound instead.
			return namedJdbc.query(sql,
					new MapSqlParameterSource("deptcode", (deptCodePrefix.equals("") || deptCodePrefix==null) ? "Default" :deptCodePrefix.substring(0, deptCodePrefix.length()-1)),
					new BeanPropertyRowMapper(DatasourceBean.class));
		} catch (EmptyResultDataAccessException e) {
			// On this exception the method logs it and returns null, so callers must handle null
			// as well as an empty list.
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Returns every row regardless of department. It follows the same
	 * null-on-EmptyResultDataAccessException rule as findAllDatasources.
	 */
	public List<DatasourceBean> listAllDatasources() {
		try {
			sql = "select * from ai_datasource d";
			
			return namedJdbc.query(
					sql, new BeanPropertyRowMapper(DatasourceBean.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, e.getMessage(), e);
		}

		return null;
	}

	/**
	 * The dbTables argument is bound as an exact match on the name column. Several rows can come
	 * back when different departments use the same name.
	 */
	public List<DatasourceBean> findDatasourcesByName(String dbTables) {
		try {
			sql = "select * from ai_datasource d where d.name = :name";
			
			return namedJdbc.query(
					sql, new MapSqlParameterSource("name", dbTables), new BeanPropertyRowMapper(DatasourceBean.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, e.getMessage(), e);
		}

		return null;
	}

	@Override
	public List<DatasourceTypeBean> findAllDatasourceTypes() {
		try {
			sql = "select * from ai_datasource_type dt";
			return namedJdbc.query(sql,
					new BeanPropertyRowMapper(DatasourceTypeBean.class));
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, e.getMessage(), e);
		}

		return null;
	}

	@Override
	public String resolveUrl(Map<String, Object> params, String code) {
		String msg = null;
		Connection con = null;
		
		if (params.get("protocol").equals("jdbc")) {
			try {
				// The jndi flag is compared as the string "1"; any other value takes the
				// direct-connection path.
				if (params.get("jndi").toString().equals("1")) {
					// Under JDBC, both branches look up the url as a JNDI DataSource and open a
					// connection, so a mongodb database type is handled the same way as any other
					// here.
					if("mongodb".equals(params.get("type_database"))){
						javax.sql.DataSource ds = (javax.sql.DataSource) new InitialContext().lookup(params.get("url").toString());
						if(ds != null) {
							con = ds.getConnection();
						}
					} else {
						javax.sql.DataSource ds = (javax.sql.DataSource) new InitialContext().lookup(params.get("url").toString());
						if(ds != null) {
							con = ds.getConnection();
						}
					}
					if(con != null) {
						msg = "<h4>Connection Successfully</h4>";
					} else {
						msg = "<h4>Connection Failed</h4> <br>";
					}
					con.close();
				} else {
					// The direct path checks MongoDB by listing its databases, and any other
					// database type through DriverManager. Every password first passes through
					// encryptDSPass.
					MongoClient mongo = null;
					List<String> dbList = null;
					MongoClientURI uri = null;
					String URL = null, password = null;
					AsymmetricCryptography ac = new AsymmetricCryptography();
					
					if("mongodb".equals(params.get("type_database"))){
						MongoCursor<String> dbsCursor = null;
						URL = params.get("url").toString();
						
						try {
							if(params.get("username") != null && params.get("password") != null) {
								password = ac.encryptDSPass((String)params.get("password"));
								String mongoDBStr = "mongodb://" + params.get("username") + ":" + password + "@" 
										+ URL.split("/")[2]
												+ "/" + URL.substring(URL.lastIndexOf("/") + 1);
								
								uri = new MongoClientURI(mongoDBStr);
								// getDatabase is null when the URI has no database path, which
								// yields "Database not found" without contacting the server.
								if(uri.getDatabase() != null) {
									mongo = new MongoClient(uri);
									dbList = new ArrayList<>();
									
									// Listing database names both proves the server is reachable
									// and lets the code confirm that the database named after the
									// url's last slash exists.
									dbsCursor = mongo.listDatabaseNames().iterator();
									while(dbsCursor.hasNext()) {
									    dbList.add(dbsCursor.next());
									}
									
									if(dbList.contains(URL.substring(URL.lastIndexOf("/") + 1))) {
										msg = "<h4>Connection Successfully</h4>";
									} else {
										msg = "<h4>Connection Failed</h4> <br> " + URL.substring(URL.lastIndexOf("/") + 1) + " database does not exist";
									}
								} else {
									msg = "<h4>Connection Failed</h4> <br> Database not found";
								}
							} else {
								// Without both credentials, the url is parsed exactly as given.
								uri = new MongoClientURI(URL);
								if(uri.getDatabase() != null) {
									mongo = new MongoClient(uri);
									dbList = new ArrayList<>();
									
									dbsCursor = mongo.listDatabaseNames().iterator();
									while(dbsCursor.hasNext()) {
									    dbList.add(dbsCursor.next());
									}
									
									if(dbList.contains(URL.substring(URL.lastIndexOf("/") + 1))) {
										msg = "<h4>Connection Successfully</h4>";
									} else {
										msg = "<h4>Connection Failed</h4> <br> " + URL.substring(URL.lastIndexOf("/") + 1) + " database does not exist";
									}
								} else {
									msg = "<h4>Connection Failed</h4> <br> Database not found";
								}
							}
						} finally{
							if(mongo != null)
								mongo.close();
						}
					} else {
						// Loading the driver class first lets DriverManager find it, and a missing
						// class is reported separately by the ClassNotFoundException catch.
						Class.forName((String)params.get("driver_class_name"));
						con = DriverManager.getConnection((String) params.get("url"),
								(String) params.get("username"),
								ac.encryptDSPass((String) params.get("password")));
						
						if(con != null) {
							msg = "<h4>Connection Successfully</h4>";
						} else {
							msg = "<h4>Connection Failed</h4> <br>";
						}
						con.close();
					}
				}
			} catch (ClassNotFoundException c) {
				// This catch comes before the general Exception catch so that a missing driver
				// gets its own "Class not found" message.
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, c.getMessage(), c);
				msg = "<h4>Class not found</h4> <br> <p>" + c + "</p>";
			} catch (Exception e) {
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, e.getMessage(), e);
				msg = "<h4>Connection Failed</h4> <br> <p>" + e + "</p>";
			}
		}  else if (params.get("protocol").equals("nosql")) {
			try {
				// In the nosql protocol, a JNDI mongodb entry must resolve to a MongoClient
				// object, not a DataSource. Any other bound type fails the cast, and the general
				// catch below reports it.
				if (params.get("jndi").toString().equals("1")) {
					if("mongodb".equals(params.get("type_database"))){
						Context initContext = new InitialContext();
						String jndiUrl = params.get("url").toString();
						MongoClient mongoclient = (MongoClient) initContext.lookup(jndiUrl);
						
						MongoCursor<String> dbsCursor = null;
						List < String > dbList = new ArrayList<String>();
						
						dbsCursor = mongoclient.listDatabaseNames().iterator();
						while(dbsCursor.hasNext()) {
						    dbList.add(dbsCursor.next());
						}
						
						// The expected database is the text after the JNDI name's last slash. For
						// example, "java:comp/env/mongo/sales" gives "sales".
						if(dbList.contains(jndiUrl.substring(jndiUrl.lastIndexOf("/") + 1))) {
							msg = "<h4>Connection Successfully</h4>";
						} else {
							msg = "<h4>Connection Failed</h4> <br> " + jndiUrl.substring(jndiUrl.lastIndexOf("/") + 1) + " database does not exist";
						}
					} else {
						javax.sql.DataSource ds = (javax.sql.DataSource) new InitialContext().lookup(params.get("url").toString());
						if(ds != null) {
							con = ds.getConnection();
						}
					}
				} else {
					
					MongoClient mongo = null;
					List<String> dbList = null;
					MongoCursor<String> dbsCursor = null;
					MongoClientURI uri = null;
					String URL = null, password = null;
					AsymmetricCryptography ac = new AsymmetricCryptography();
					
					if("mongodb".equals(params.get("type_database"))){
						URL = params.get("url").toString();
						// This check differs from the jdbc branch. It needs a non-empty username
						// and a non-empty encryptDSPass result. A missing username throws
						// NullPointerException from toString, which the outer catch turns into a
						// failure message.
						if(params.get("username").toString().length() > 0 && ac.encryptDSPass((String)params.get("password")).length() > 0) {
							password = ac.encryptDSPass((String)params.get("password"));
							String mongoDBStr = "mongodb://" + params.get("username") + ":" + password + "@" 
									+ URL.split("/")[2]
											+ "/" + URL.substring(URL.lastIndexOf("/") + 1);
							
							uri = new MongoClientURI(mongoDBStr);
							// The client is created before the database check, and the inner
							// finally closes it only when getDatabase is non-null.
							mongo = new MongoClient(uri);
							if(uri.getDatabase() != null) {
								try {
									dbList = new ArrayList<>();
									
									dbsCursor = mongo.listDatabaseNames().iterator();
									while(dbsCursor.hasNext()) {
									    dbList.add(dbsCursor.next());
									}
									
									if(dbList.contains(URL.substring(URL.lastIndexOf("/") + 1))) {
										msg = "<h4>Connection Successfully</h4>";
									} else {
										msg = "<h4>Connection Failed</h4> <br> " + URL.substring(URL.lastIndexOf("/") + 1) + " database does not exist";
									}
								} catch(Exception e){
									// Errors while listing databases become a message here without
									// being logged.
									msg = "<h4>Connection Failed : </h4> <br>" + e.getMessage();
								} finally {
									mongo.close();
								}
							} else {
								msg = "<h4>Connection Failed</h4> <br> Database not found";
							}
						} else {
							try {
								// Without credentials the url is used unchanged. Construction and
								// listing errors are caught below without logging.
								uri = new MongoClientURI(URL);
								mongo = new MongoClient(uri);
								if(uri.getDatabase() != null) {
									try {
										dbList = new ArrayList<>();
										
										dbsCursor = mongo.listDatabaseNames().iterator();
										while(dbsCursor.hasNext()) {
										    dbList.add(dbsCursor.next());
										}
										
										if(dbList.contains(URL.substring(URL.lastIndexOf("/") + 1))) {
											msg = "<h4>Connection Successfully</h4>";
										} else {
											msg = "<h4>Connection Failed</h4> <br> " + URL.substring(URL.lastIndexOf("/") + 1) + " database does not exist";
										}
									} finally {
										mongo.close();
									}
								} else {
									msg = "<h4>Connection Failed</h4> <br> Database not found";
								}
							} catch (Exception e) {
								msg = "<h4>Connection Failed </h4> <br>" + e.getMessage();
							}
						}
					} else {
						// Non-mongodb nosql sources are tested over JDBC by running "show
						// databases".
						ResultSet resultSet = null;
						Class.forName((String)params.get("driver_class_name"));
						con = DriverManager.getConnection((String) params.get("url"),
								(String) params.get("username"),
								ac.encryptDSPass((String) params.get("password")));
						
						try {
							Statement statement = con.createStatement();
							resultSet = statement.executeQuery("show databases");
							
							while(resultSet.next()) {
								for(int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
								}
							}
							// Success depends only on the statement executing. The finally clause
							// closes the connection before this value is returned.
							return "<h4>Connection Successfully</h4>";
						} catch (Exception e) {
							msg = "<h4>Connection Failed</h4> <br>" + e.getMessage();
						} finally{
							con.close();
						}
					}
				}
			} catch (ClassNotFoundException c) {
				msg = "<h4>Connection Failed</h4> <br>" + c.getMessage();
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, c.getMessage(), c); 
			} catch (SQLException s) {
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, s.getMessage(), s); 
				msg = "<h4>Connection Failed</h4> <br>" + s.getMessage();
			}catch (Exception e) {
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, e.getMessage(), e); 
				msg = "<h4>Connection Failed</h4> <br>" + e.getMessage();
			}
		} else if(params.get("protocol").equals("custom")) {
			CustomData cds = null;
			
			try {
				// Instantiates driver_class_name through its no-argument constructor and casts it
				// to CustomData, whose testConnection supplies the message. Only the three
				// reflective exceptions below are caught, so a ClassCastException or an exception
				// from testConnection reaches the caller.
				cds = (CustomData) Class.forName(params.get("driver_class_name").toString()).newInstance();
				msg = cds.testConnection(params, null);
			} catch (ClassNotFoundException e) {
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, e.getMessage(), e);
				msg = "<h4>Class not Found </h4> <br> <p>" + e + "</p>";
			} catch (InstantiationException e) {
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, e.getMessage(), e);
				msg = "<h4>Connection Failed</h4> <br> <p>" + e + "</p>";
			} catch (IllegalAccessException e) {
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, DatasourceDao2.class, e.getMessage(), e);
				msg = "<h4>Connection Failed</h4> <br> <p>" + e + "</p>";
			}
		} else if(params.get("protocol").equals("bigquery")) {
			NetHttpTransport transport = new NetHttpTransport();
			JacksonFactory jsonFactory = new JacksonFactory();
			
			// The key file path is REPOSITORYLOCATION_PATH + "/" + deptCode + the RESOURCES
			// category + "/Datasources/" + g_filename. A g_key_type other than json or p12 leaves
			// msg null.
			if(params.get("g_key_type").equals("json")) {
				try {
			      GoogleCredential credential = GoogleCredential.fromStream(
			    		  		new FileInputStream(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + AppConfig.getCategory("RESOURCES") + "/Datasources/" + params.get("g_filename")));
			      
			      // Scopes are added only when the loaded credential reports that it needs them.
			      if (credential.createScopedRequired()) {
			        credential = credential.createScoped(BigqueryScopes.all());
			      }
			      
			      Bigquery bigquery = new Bigquery.Builder(transport, jsonFactory, credential).setApplicationName("AIS").build();
			      // Runs a constant one-row query in project g_project_id. The json path then
			      // fetches the results by the returned job reference, so success means the query
			      // was accepted and its results could be read.
			      QueryResponse queryResponse = bigquery.jobs().query( params.get("g_project_id").toString(),
			  			new QueryRequest().setQuery("SELECT * " +
			  							"FROM (" +
			  							"SELECT \"apple\" AS fruit)")).execute();
			      
			      GetQueryResultsResponse queryResults = bigquery.jobs().getQueryResults(
			  			queryResponse.getJobReference().getProjectId(),
			  			queryResponse.getJobReference().getJobId()).execute();
			      msg = "<h4>Connection Successfully</h4>";
			    } catch (Exception e) {
			    	// Failures are printed to standard error rather than logged through AppLogger.
			    	// The early return gives the same msg that falling through would.
			    	msg = "<h4>Connection Failed</h4> <br> <p>" + e + "</p>";
					e.printStackTrace();
					return msg;
			    }
			} else if (params.get("g_key_type").equals("p12")) {
				try {		    	  
			    	// A p12 key needs the service account id and the key file at the same
			    	// repository path as the json case, limited to the BigQuery scope.
			    	GoogleCredential credential = new GoogleCredential.Builder()
				  		.setTransport(transport)
						.setJsonFactory(jsonFactory)
				  		.setServiceAccountId(params.get("g_service_account_id").toString())
				  		.setServiceAccountPrivateKeyFromP12File(
				  				new File(AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode +
				  						AppConfig.getCategory("RESOURCES") + "/Datasources/" + params.get("g_filename")))
				  		.setServiceAccountScopes(Collections.singleton("https://www.googleapis.com/auth/bigquery"))
				  		.build();
				  	
				  	if(credential.createScopedRequired()) {
				  		credential = credential.createScoped(BigqueryScopes.all());
				  	}
				    
				    Bigquery bigquery = new Bigquery.Builder(transport, jsonFactory,credential)
				    			.setApplicationName("AIS")
				    			.build();
				    // The p12 path only submits the query and does not fetch its results.
				    bigquery.jobs().query(params.get("g_project_id").toString(),
				    		new QueryRequest().setQuery("SELECT * " +
				    						"FROM (" +
				    						"SELECT \"apple\" AS fruit)")).execute();
				    msg = "<h4>Connection Successfully</h4>";
				} catch (Exception e) {
					msg = "<h4>Connection Failed</h4> <br> <p>" + e + "</p>";
				    e.printStackTrace();
				    return msg;
				}
			}
		} else if (params.get("protocol").equals("olap")) {
			try {
				// Loads olapDriver first, so a missing class fails before the data source is
				// configured. Each property below is set only when its key is present.
				Class.forName(params.get("olapDriver").toString());
		    	SimpleOlapDataSource ds = new SimpleOlapDataSource();
		    	Properties prop = new Properties();
		    	if(params.containsKey("g_filename")) {
		    		prop.put("Catalog", AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + AppConfig.getCategory("RESOURCES") + "/Datasources/" + params.get("g_filename"));
		    	}
		    	
		    	if(params.containsKey("driver_class_name")) {
		    		prop.put("JdbcDrivers", params.get("driver_class_name"));
		    	}
		    	
		    	// When jndi is 1, the url is passed as a DataSource name. Otherwise the Jdbc,
		    	// JdbcUser and JdbcPassword properties are used, with the password passed through
		    	// encryptDSPass. A non-numeric jndi value throws NumberFormatException, which is
		    	// reported like any other failure.
		    	if(params.containsKey("jndi") && Integer.parseInt(params.get("jndi").toString()) == 1) {
		    		prop.put("DataSource", params.get("url"));
			    } else {
			    	if(params.containsKey("url")) {
			    		prop.put("Jdbc", params.get("url"));
			    	}
			    	
			    	if(params.containsKey("username")) {
			    		prop.put("JdbcUser", params.get("username"));
			    	}
			    	
			    	AsymmetricCryptography ac = new AsymmetricCryptography();
			    	if(params.containsKey("password")) {
			    		prop.put("JdbcPassword", ac.encryptDSPass((String)params.get("password")));
					}
			    }
			    
			    ds.setConnectionProperties(prop);
			    if(params.containsKey("olapConnStr")) {
			    	ds.setConnectionString(params.get("olapConnStr").toString());
			    }
			    
			    // Success means the returned connection is open. Every exception in this branch
			    // becomes a message without being logged.
			    con = ds.getConnection();
			    if(!con.isClosed()) {
			    	msg = "<h4>Connection Successfully</h4>";
			    	con.close();
			    } else {
			    	msg = "<h4>Connection Failed</h4>";
			    	con.close();
			    }
		    } catch (Exception e) {
		    	msg = "<h4>Connection Failed</h4> <br> <p>" + e + "</p>";
		    }
		}
		return msg;
	}

	@Override
	public int insertDatasource(DatasourceBean dsBean) {
		// Columns are filled from bean properties with matching names, and the generated id is
		// returned. Registration runs only for a positive id. The bean's own department is passed
		// as the deptCode argument, so the OLAP catalog path is built from it.
		int id = insertJob.executeAndReturnKey(new BeanPropertySqlParameterSource(dsBean)).intValue();
		if (id > 0)
			this.registerInContext(dsBean, this.department, dsBean.getDepartment()); 
		return id;
	}

	@Override
	public int createFromMap(Map<String, Object> params) {

		try {
			if (params.get("protocol").toString().equals("jdbc")) {
				// Missing credentials become empty strings so the :username and :password
				// placeholders always have values.
				if (params.get("username") == null)
					params.put("username", "");
				if (params.get("password") == null)
					params.put("password", "");
				
				sql = "update ai_datasource set protocol=:protocol,type_database=:type_database,name=:name,jndi=:jndi,driver_class_name=:driver_class_name,"
						+ "url=:url,username=:username,password=:password where id=:id";
			} else if(params.get("protocol").toString().equals("olap")){
				sql = "update ai_datasource set protocol=:protocol,g_key_type=:g_key_type,g_filename=:g_filename,type_database=:type_database,"
						+ "name=:name,jndi=:jndi,olapDriver=:olapDriver,olapConnStr=:olapConnStr,driver_class_name=:driver_class_name,url=:url,username=:username,password=:password where id=:id";
			} else if(params.get("protocol").toString().equals("bigquery")){
				sql = "update ai_datasource set protocol=:protocol,g_credential=:g_credential,g_project_id=:g_project_id,g_key_type=:g_key_type,g_filename=:g_filename,"
						+ "name=:name,g_service_account_id=:g_service_account_id,waitTime=:waitTime where id=:id";
			} else if(params.get("protocol").toString().equals("custom")){
				sql = "update ai_datasource set protocol=:protocol,name=:name,"
						+ "driver_class_name=:driver_class_name where id=:id";
			} else if (params.get("protocol").toString().equals("nosql")) {
				if (params.get("username") == null)
					params.put("username", "");
				if (params.get("password") == null)
					params.put("password", "");
				
				sql = "update ai_datasource set protocol=:protocol,type_database=:type_database,name=:name,jndi=:jndi,driver_class_name=:driver_class_name,"
						+ "url=:url,username=:username,password=:password where id=:id";
			} 
			
			// The result is the affected row count, not an id. The registries are refreshed only
			// when exactly one row changed, and updateInContext finds the old entry through params
			// "oldName".
			int updatedEntryId = namedJdbc.update(sql, params);
			if (updatedEntryId == 1)
				updateInContext(params, this.department, this.deptCode);
			return updatedEntryId;
		} catch (EmptyResultDataAccessException e) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, e.getMessage(), e);
		}
		return 0;
	}

	@Override
	public int deleteByIds(List<Integer> dsIds) {
		try {
			sql = "delete from ai_datasource where id in (:ids)";
			// The named template expands the list into one placeholder per id. For example, [3, 7]
			// becomes "in (?, ?)". Only table rows are removed; the registries and Spring beans
			// are not touched here.
			return namedJdbc.update(sql, new MapSqlParameterSource("ids", dsIds));
		} catch (EmptyResultDataAccessException r) {
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, r.getMessage(), r);
		}
		return 0;
	}

	/**
	 * Replaces the registry entry and Spring bean previously registered under params "oldName"
	 * with ones built from the new values. Non-OLAP protocols are searched in EXT_DATASOURCES, and
	 * olap in OLAP_DATASOURCES. A replaced entry is removed at its index and the new one is
	 * appended at the end of the same list.
	 */
	public void updateInContext(Map<String, Object> params, String department, String deptCode) {
		Map<String, String> tempMap = null;
		try {
			List<Map<String, String>> extDatasources = AppConfig.EXT_DATASOURCES;
			tempMap = null;
			String olapDriverClass = null;
			List<Map<String, String>> olapDatasources = AppConfig.OLAP_DATASOURCES;
			if (!params.get("protocol").toString().equals("olap")) {

				for (int i = 0; i < extDatasources.size(); i++) {
					if (params.get("oldName").toString().equals(extDatasources.get(i).get("name"))) {
						
						// For jdbc and nosql, the old bean is removed before the new one is added
						// under params "name", so a rename moves the bean to the new key.
						if (params.get("protocol").toString().equals("jdbc") || params.get("protocol").toString().equals("nosql")) {
							AppConfig.EXT_DATASOURCES.remove(i);
							SpringContextHolder.removeBeanFromContext(params.get("oldName").toString());
							if (params.containsKey("jndi") && Integer.parseInt(params.get("jndi").toString()) == 1) {
								Map<String, String> propertyMap = new HashMap<>();
								propertyMap.put("jndiName", params.get("url").toString());
								// With jndi 1, the bean is a JndiObjectFactoryBean that resolves
								// the url as a JNDI name.
								SpringContextHolder.addBeanToContext(JndiObjectFactoryBean.class,params.get("name").toString(), (Map) propertyMap, null, null);
								
								Map<String, String> dsPro = new HashMap<>();
								dsPro.put("dataSourceType", params.get("protocol").toString());
								dsPro.put("databaseType", params.get("type_database").toString());
								dsPro.put("name", params.get("name").toString());
								dsPro.put("deptCode", deptCode);
								AppConfig.EXT_DS_KEYS.add(params.get("name").toString());
								extDatasources.add(dsPro);
							} else if (Integer.parseInt(params.get("jndi").toString()) == 0) {
								Map<String, String> propertyMap = new HashMap<>();
								propertyMap.put("driverClassName", params.get("driver_class_name").toString());
								propertyMap.put("url", params.get("url").toString());
								propertyMap.put("username", params.get("username").toString());
								// The password passes through encryptDSPass only when it is
								// non-empty; otherwise the bean gets "". The bean uses maxWait
								// 10000 and "close" as its destroy method.
								propertyMap.put("password", (params.get("password").toString() != null && !params.get("password").toString().isEmpty()) ? new AsymmetricCryptography().encryptDSPass(params.get("password").toString()): "");
								propertyMap.put("maxWait", "10000");
								SpringContextHolder.addBeanToContext(BasicDataSource.class, params.get("name").toString(), (Map) propertyMap, null, "close");
								
								Map<String, String> dsPro = new HashMap<>();
								dsPro.put("dataSourceType", params.get("protocol").toString());
								dsPro.put("databaseType", params.get("type_database").toString());
								dsPro.put("name", params.get("name").toString());
								dsPro.put("deptCode", deptCode);
								AppConfig.EXT_DS_KEYS.add(params.get("name").toString());
								extDatasources.add(dsPro);
							}
						} else if ("bigquery".equals(params.get("protocol").toString())) {
							// BigQuery entries get no Spring bean; the map alone carries the
							// settings. waitTime is stored only when positive, and the service
							// account id only for p12 keys.
							AppConfig.EXT_DATASOURCES.remove(i);
							tempMap = new HashMap<String, String>();
							tempMap.put("g_credential", params.get("g_credential").toString());
							tempMap.put("g_filename", params.get("g_filename").toString());
							tempMap.put("g_key_type", params.get("g_key_type").toString());
							tempMap.put("g_project_id", params.get("g_project_id").toString());
							tempMap.put("dataSourceType", params.get("protocol").toString());
							tempMap.put("name", params.get("name").toString());
							tempMap.put("deptCode", deptCode);
							if(Integer.parseInt(params.get("waitTime").toString()) > 0)
								tempMap.put("waitTime", params.get("waitTime").toString());
							if("p12".equals(params.get("g_key_type").toString()))
								tempMap.put("g_service_account_id", params.get("g_service_account_id").toString());
							AppConfig.EXT_DS_KEYS.add(params.get("name").toString());
							extDatasources.add(tempMap);
						} else if("custom".equals(params.get("protocol").toString())){
							// Custom entries record the class name under "className" and, unlike
							// the other protocols, are not added to EXT_DS_KEYS.
							AppConfig.EXT_DATASOURCES.remove(i);
							tempMap = new HashMap<String, String>();
							tempMap.put("dataSourceType", params.get("protocol").toString());
							tempMap.put("name", params.get("name").toString());
							tempMap.put("className", params.get("driver_class_name").toString());
							tempMap.put("deptCode", deptCode);
							extDatasources.add(tempMap);
						}
					}
				}
			} else {
				for (int i = 0; i < olapDatasources.size(); i++) {
					if (AppConfig.OLAP_DATASOURCES.get(i).get("name").toString().equals(params.get("oldName").toString())
							&& ("olap".equals(params.get("protocol").toString()))) {

						Map<String, String> olapConnectionMap = new HashMap<>();
						olapConnectionMap.put("name", params.get("name").toString());
						olapConnectionMap.put("olapDriver", params.get("olapDriver").toString());
						olapConnectionMap.put("Conn_String", params.get("olapConnStr").toString());
						// The catalog path uses this method's deptCode argument. For the JDBC
						// variant, JdbcPassword below is stored as given in params, while the bean
						// receives the encryptDSPass result.
						olapConnectionMap.put("Catalog", AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + AppConfig.getCategory("RESOURCES") + "/Datasources/" + params.get("g_filename").toString());
						olapConnectionMap.put("JdbcDrivers", params.get("driver_class_name").toString());
						
						AppConfig.OLAP_DATASOURCES.remove(i);
						SpringContextHolder.removeBeanFromContext(params.get("oldName").toString());
						if (params.containsKey("jndi") && Integer.parseInt(params.get("jndi").toString()) == 1) {
							Map<String, String> propertyMap = new HashMap<>();
							propertyMap.put("jndiName", params.get("url").toString());
							SpringContextHolder.addBeanToContext(JndiObjectFactoryBean.class,params.get("name").toString(), (Map) propertyMap, null, null);
							
							olapConnectionMap.put("jndiName", params.get("url").toString());
							olapConnectionMap.put("dataSourceType", params.get("protocol").toString());
							olapConnectionMap.put("databaseType", params.get("type_database").toString());
							olapConnectionMap.put("deptCode", deptCode);
							AppConfig.EXT_DS_KEYS.add(params.get("name").toString());
							olapDatasources.add(olapConnectionMap);
						} else if (params.containsKey("jndi") && Integer.parseInt(params.get("jndi").toString()) == 0) {
							Map<String, String> propertyMap = new HashMap<>();
							propertyMap.put("driverClassName", params.get("driver_class_name").toString());
							propertyMap.put("url", params.get("url").toString());
							propertyMap.put("username", params.get("username").toString());
							propertyMap.put("password", (params.get("password").toString() != null && !params.get("password").toString().isEmpty()) ? new AsymmetricCryptography().encryptDSPass(params.get("password").toString()) : "");
							propertyMap.put("maxWait", "10000");
							SpringContextHolder.addBeanToContext(BasicDataSource.class, params.get("name").toString(), (Map) propertyMap, null, "close");
							
							olapConnectionMap.put("Jdbc", params.get("url").toString());
							olapConnectionMap.put("dataSourceType", params.get("protocol").toString());
							olapConnectionMap.put("databaseType", params.get("type_database").toString());
							olapConnectionMap.put("JdbcUser", params.get("username").toString());
							olapConnectionMap.put("JdbcPassword", params.get("password").toString());
							olapConnectionMap.put("name", params.get("name").toString());
							olapConnectionMap.put("maxWait", "10000");
							olapConnectionMap.put("deptCode", deptCode);
							AppConfig.EXT_DS_KEYS.add(params.get("name").toString());
							olapDatasources.add(olapConnectionMap);
						} 
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed. Because the old entry and bean are removed
			// before the new ones are built, a failure partway through can leave the name
			// unregistered.
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, e.getMessage(), e);
		}
	}

	/**
	 * Counts EXT_DATASOURCES entries whose name, dataSourceType and databaseType match the bean,
	 * ignoring case, and registers only when the count is zero. The check reads EXT_DATASOURCES
	 * even when the bean is olap.
	 */
	public void registerInContext(DatasourceBean dsBean, String department, String deptCode) {
		try {
			List<Map<String, String>> extDatasources = AppConfig.EXT_DATASOURCES;
			Map<String, String> tempMap = null;
			String olapDriverClass = null;
			
			List<Map<String, String>> olapDatasources = AppConfig.OLAP_DATASOURCES;
			int count = 0;
			for (int i = 0; i < extDatasources.size(); i++) {
				if (dsBean.getName().equalsIgnoreCase(extDatasources.get(i).get("name")) &&
						extDatasources.get(i).get("dataSourceType").equalsIgnoreCase(dsBean.getProtocol()) &&
						extDatasources.get(i).get("databaseType").equalsIgnoreCase(dsBean.getType_database()))
					count++;
			}
			
			if (count == 0) {
				if ("jdbc".equals(dsBean.getProtocol()) || "nosql".equals(dsBean.getProtocol())) {
					// getJndi is compared to 1 and 0; any other value registers nothing for jdbc
					// or nosql.
					if (dsBean.getJndi() == 1) {
						Map<String, String> propertyMap = new HashMap<>();
						propertyMap.put("jndiName", dsBean.getUrl());
						SpringContextHolder.addBeanToContext(JndiObjectFactoryBean.class, dsBean.getName(), (Map) propertyMap, null, null);
						
						tempMap = new HashMap<String, String>();
						tempMap.put("dataSourceType", dsBean.getProtocol());
						tempMap.put("databaseType", dsBean.getType_database());
						tempMap.put("name", dsBean.getName());
						tempMap.put("deptCode", dsBean.getDepartment());
						AppConfig.EXT_DS_KEYS.add(dsBean.getName());
						extDatasources.add(tempMap);
					} else if (dsBean.getJndi() == 0) {
						Map<String, String> propertyMap = new HashMap<>();
						propertyMap.put("driverClassName", dsBean.getDriver_class_name());
						propertyMap.put("url", dsBean.getUrl());
						propertyMap.put("username", dsBean.getUsername());
						// Same bean settings as in updateInContext: encryptDSPass only for a
						// non-empty password, maxWait 10000, and "close" on destroy.
						propertyMap.put("password", (dsBean.getPassword() != null && !dsBean.getPassword().isEmpty()) ? new AsymmetricCryptography().encryptDSPass(dsBean.getPassword()) : "");
						propertyMap.put("maxWait", "10000");
						SpringContextHolder.addBeanToContext(BasicDataSource.class, dsBean.getName(), (Map) propertyMap, null, "close");
						
						tempMap = new HashMap<String, String>();
						tempMap.put("dataSourceType", dsBean.getProtocol());
						tempMap.put("databaseType", dsBean.getType_database());
						tempMap.put("name", dsBean.getName());
						tempMap.put("deptCode", dsBean.getDepartment());
						AppConfig.EXT_DS_KEYS.add(dsBean.getName());
						extDatasources.add(tempMap);
					}
				} else if("bigquery".equals(dsBean.getProtocol())) {
					tempMap = new HashMap<String, String>();
					tempMap.put("g_credential", dsBean.getG_credential());
					tempMap.put("g_filename", dsBean.getG_filename());
					tempMap.put("g_key_type", dsBean.getG_key_type());
					tempMap.put("g_project_id", dsBean.getG_project_id());
					tempMap.put("dataSourceType", dsBean.getProtocol()); 
					tempMap.put("name", dsBean.getName());
					tempMap.put("deptCode", dsBean.getDepartment());
					if(dsBean.getWaitTime() > 0)
						tempMap.put("waitTime", String.valueOf(dsBean.getWaitTime()));
					if("p12".equals(dsBean.getG_key_type()))
						tempMap.put("g_service_account_id", dsBean.getG_service_account_id());
					AppConfig.EXT_DS_KEYS.add(dsBean.getName());
					extDatasources.add(tempMap);
				} else if("olap".equals(dsBean.getProtocol())){
					tempMap = new HashMap<String, String>();
					tempMap.put("name", dsBean.getName());
					tempMap.put("olapDriver", dsBean.getOlapDriver());
					tempMap.put("Conn_String", dsBean.getOlapConnStr());
					// The catalog path uses the deptCode argument, which insertDatasource sets to
					// the bean's department.
					tempMap.put("Catalog", AppConfig.REPOSITORYLOCATION_PATH + "/" + deptCode + AppConfig.getCategory("RESOURCES") + "/Datasources/" + dsBean.getG_filename());
					tempMap.put("JdbcDrivers", dsBean.getDriver_class_name());
					
					if (dsBean.getJndi() == 1) {	
						Map<String, String> propertyMap = new HashMap<>();
						propertyMap.put("jndiName", dsBean.getUrl());
						SpringContextHolder.addBeanToContext(JndiObjectFactoryBean.class, dsBean.getName(), (Map) propertyMap, null, null);
						
						tempMap.put("jndiName", dsBean.getUrl());
						tempMap.put("dataSourceType", dsBean.getProtocol());
						tempMap.put("databaseType", dsBean.getType_database());
						tempMap.put("deptCode", dsBean.getDepartment());
						AppConfig.EXT_DS_KEYS.add(dsBean.getName());
						olapDatasources.add(tempMap);
					} else if (dsBean.getJndi() == 0) {
						Map<String, String> propertyMap = new HashMap<>();
						propertyMap.put("driverClassName", dsBean.getDriver_class_name());
						propertyMap.put("url", dsBean.getUrl());
						propertyMap.put("username", dsBean.getUsername());
						propertyMap.put("password", (dsBean.getPassword() != null && !dsBean.getPassword().isEmpty()) ? new AsymmetricCryptography().encryptDSPass(dsBean.getPassword()) : "");
						propertyMap.put("maxWait", "10000");
						SpringContextHolder.addBeanToContext(BasicDataSource.class, dsBean.getName(), (Map) propertyMap, null, "close");
						
						tempMap.put("Jdbc", dsBean.getUrl());
						tempMap.put("dataSourceType", dsBean.getProtocol());
						tempMap.put("databaseType", dsBean.getType_database());
						tempMap.put("JdbcUser", dsBean.getUsername());
						// The OLAP map keeps the bean's password as given, while the
						// BasicDataSource above receives the encryptDSPass result.
						tempMap.put("JdbcPassword", dsBean.getPassword());
						tempMap.put("name", dsBean.getName());
						tempMap.put("maxWait", "10000");
						tempMap.put("deptCode", dsBean.getDepartment());
						AppConfig.EXT_DS_KEYS.add(dsBean.getName());
						olapDatasources.add(tempMap);
					}
				} else if("custom".equals(dsBean.getProtocol())){
					tempMap = new HashMap<String, String>();
					tempMap.put("dataSourceType", dsBean.getProtocol());
					tempMap.put("name", dsBean.getName());
					tempMap.put("className", dsBean.getDriver_class_name());
					tempMap.put("deptCode", dsBean.getDepartment());
					extDatasources.add(tempMap);
				}
			}
			// These reassign the same list objects read at the start, so additions were already
			// visible through AppConfig.
			AppConfig.EXT_DATASOURCES = extDatasources;
			AppConfig.OLAP_DATASOURCES = olapDatasources;
		} catch (Exception e) {
			// Errors are logged and not rethrown, so insertDatasource still returns the new id
			// when registration fails.
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, e.getMessage(), e);
		}
	}
}
