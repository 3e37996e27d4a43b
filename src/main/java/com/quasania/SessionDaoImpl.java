/*
 * Stores and checks login sessions in ai_session and appends user activity rows to a
 * department-prefixed ai_userlog_details table, using Spring JDBC objects built in initialize,
 * which must run before any other call. Sessions are looked up by user name or by token, and
 * findSession also drops expired ones. refreshSession pushes a live session's expiry to one hour
 * ahead and saves it through updateSession. Creating and deleting sessions writes audit entries
 * tagged with the two codes kept from initialize, and params and sqlText are scratch fields
 * overwritten by the methods that use them.
 */
package com.quasania;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class SessionDaoImpl implements SessionDao 
{
	DataSource dataSource;
	NamedParameterJdbcTemplate namedJdbc;
	JdbcTemplate jdbc;
	SimpleJdbcInsert sessionInsert;
	SimpleJdbcInsert userLogInsert;
	Map<String, Object> params = new HashMap<String, Object>();
	String sqlText;
	String userPrefix = null;
	String deptPrefix = null;
	/**
	 * Holds initialize's first argument, and tenantCode holds the second; both are passed to each
	 * audit entry.
	 */
	String departmentCode=null;
	String tenantCode=null;
	
	public void initialize(DataSource ds, String usercode, String deptcode) 
	{
		this.departmentCode = usercode;
		this.tenantCode = deptcode;
		this.userPrefix = usercode.equalsIgnoreCase("Default") ? "" : usercode.toString() + "_";
		this.deptPrefix = deptcode.toString().equalsIgnoreCase("Default") ? "" : deptcode.toString() + "_";
	    this.dataSource = ds;
		this.namedJdbc = new NamedParameterJdbcTemplate(dataSource);
		this.jdbc = new JdbcTemplate(dataSource);
	    this.sessionInsert = new SimpleJdbcInsert(dataSource).withTableName("ai_session").usingGeneratedKeyColumns("id");
	    // The user-log table name carries deptPrefix, e.g. "HR_ai_userlog_details", while
	    // ai_session keeps its plain name.
	    this.userLogInsert = new SimpleJdbcInsert(dataSource).withTableName(deptPrefix+"ai_userlog_details").usingGeneratedKeyColumns("id");
	}
	
	@Override
	public SessionBean getSessionByUserName2(String userName) 
	{
		params.clear();
		params.put("userName", userName);	
		try 
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, SessionDaoImpl.class, "get session details :", null);
			sqlText="select * from ai_session where userName=:userName";
			// One row is expected per user: none gives null, and more than one throws
			// IncorrectResultSizeDataAccessException, which is not caught here.
			SessionBean session = (SessionBean) namedJdbc.queryForObject(sqlText, params,new BeanPropertyRowMapper(SessionBean.class));
			return session;
		} catch (EmptyResultDataAccessException e) 
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, SessionDaoImpl.class,"getSessionByUserName(): No session exists for user:" + userName, e);
			return null;
		}
	}
	
	public SessionBean findSessionByKey(String sid) 
	{
		try 
		{
			sqlText="select * from ai_session where token=:token";
			// Matches the argument against the token column without checking expiry; no row gives
			// null.
			return namedJdbc.queryForObject(sqlText, new MapSqlParameterSource("token", sid), new BeanPropertyRowMapper<SessionBean>(SessionBean.class));
		} catch (EmptyResultDataAccessException e) 
		{
			return null;
		}
	}
    
	/**
	 * The session with this token while it has not expired; null otherwise.
	 */
	@Override
	public SessionBean findSession(String sid) 
	{
		SessionBean session = findSessionByKey(sid);
		// after is strict, so a session whose expiry equals the current instant counts as expired.
		return (session != null && session.getExpireTime().after(new Date())) ? session : null;
	}	
	
	@Override
	public int addSession2(SessionBean session) 
	{
			int id = this.sessionInsert.execute(new BeanPropertySqlParameterSource(session));
			AppLogger.audit(String.valueOf(id), "SESSION",AppLogger.AuditAction.CREATE, session.getUserName(), "Session added",null, null,departmentCode,tenantCode);
			AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, SessionDaoImpl.class, "addSession() :", null);
			return  id;
	}

	@Override
	public int updateSession(SessionBean session) 
	{
		sqlText="update ai_session set expireTime=:expireTime where id=:id";
		// Only expireTime is written, with the row located by the bean's id; returns the rows
		// changed.
		return namedJdbc.update(sqlText, new BeanPropertySqlParameterSource(session));
	}

	@Override
	public int deleteSession(String userName) 
	{
		 try 
		 {
		      AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, SessionDaoImpl.class, "deleteSession :", null);
		      sqlText="Delete from ai_session where userName=:userName";  
		      // Every session row for the user is removed, and the audit entry is written even
		      // when none existed.
		      int stat = namedJdbc.update(sqlText, new MapSqlParameterSource("userName",userName));
		      AppLogger.audit(userName, "SESSION",AppLogger.AuditAction.DELETE, userName, "Session deleted for user:"+userName,null, null,departmentCode,tenantCode);
		      AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, SessionDaoImpl.class, "session deleted :", null);
		      return stat;
		 } catch (EmptyResultDataAccessException e) 
		   {
		      AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, SessionDaoImpl.class, "No session exists for user:" + userName, e);
		      return 0;
		   }
	}

	@Override
	public int refreshSession(SessionBean session) 
	{
		    Calendar cal = Calendar.getInstance();
		    Date currentTime = cal.getTime();
		    cal.add(Calendar.HOUR_OF_DAY, 1);  // 1 hour from now
		    Date cutoffDate = cal.getTime();
		    // Example: at 10:00 an expiry of 10:20 becomes 11:00 and is saved, and an expiry of
		    // 13:00 also becomes 11:00; an expiry at or before 10:00 changes nothing and returns
		    // 0.
		    if (session.getExpireTime().compareTo(currentTime) > 0)
		    {
		      session.setExpireTime(cutoffDate);
		      return updateSession(session);
		    }
		    return 0;
	}

	@Override
	public int addUserLog(int sid,String details,String section,String fileId,java.util.Date atTime) 
	{
		params.clear();
		params.put("sid", sid);
		params.put("details",details);
		params.put("sectionIn",section);
		params.put("fileId",fileId);
		params.put("atTime",atTime);
		// The map keys must match ai_userlog_details column names for SimpleJdbcInsert to bind
		// them, and section goes to column sectionIn. Returns the generated id.
		int stat = userLogInsert.executeAndReturnKey(params).intValue();
		AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, SessionDaoImpl.class,"addUserInfo() :"+details,null);	                  
		return stat;
	}	

	@Override
	public boolean validateToken(String userName,String token) 
	{
			params.clear();
			params.put("userName", userName);
			try 
			{
				AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, SessionDaoImpl.class, "get token for the userName:",null);
				sqlText="select token from ai_session where userName=:userName";
				// Reads the stored token from the user's session row; several rows for one user
				// raise an exception that is not caught here.
				String dbToken = namedJdbc.queryForObject(sqlText, params,String.class);
				AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, this,"UserDAO validateToken for user:"+userName,null);						
				// An exact, case-sensitive match is required, and a user with no stored row gets
				// false through the catch below.
				if(!token.equals(dbToken))
				{
					return false;
				}
				return true;
			} catch (EmptyResultDataAccessException e) 
			{
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, SessionDaoImpl.class,"No token exists for user:" + userName, e);
				return false;
			}
	}
}
