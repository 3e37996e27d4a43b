/*
 * Stores scheduled jobs as rows of ai_time_scheduler_cron through Spring JDBC and starts a
 * JobLauncher for each newly inserted row. init must run before any other method, because it
 * builds the JDBC templates and the inserter that every query and insert uses. Saving goes through
 * the inserter, which returns the generated id; that id is written back onto the bean before the
 * bean is handed to JobLauncher. The lookups map result columns onto TimeScheduler properties by
 * name. Each query records its SQL in the shared lastSql field, so that field holds only the most
 * recent statement.
 */
package com.quasania;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Service;

@Service
public class TimeSchedulerDaoImpl implements TimeSchedulerDao{
	NamedParameterJdbcTemplate namedJdbc;
	JdbcTemplate jdbc;
	SimpleJdbcInsert insertTemplate;
	String lastSql;
	Map<String, Object> params = new HashMap<String, Object>();
	SqlParameterSource[] sources;
	BeanPropertySqlParameterSource beanSource;
	String dPrefix = null;
	String ePrefix = null;
	String dKey = null;
	String eKey = null;
	
	public void init(DataSource dataSource, String dKey, String eKey){
		// A key equal to "Default" in any letter case gives an empty prefix; any other key gets an
		// underscore appended, so "sales" becomes "sales_". A null key throws NullPointerException
		// here.
		dPrefix = dKey.equalsIgnoreCase("Default") ? "" : dKey.toString() + "_";
		ePrefix = eKey.toString().equalsIgnoreCase("Default") ? "" : eKey.toString() + "_";
		this.dKey = dKey;
		this.eKey = eKey;
		this.namedJdbc = new NamedParameterJdbcTemplate(dataSource);
		this.jdbc = new JdbcTemplate(dataSource);
		
		// Because "id" is declared as the generated key column, executeAndReturnKey returns the
		// database-assigned id. The other inserted values are read from bean properties whose
		// names match the table's columns.
		this.insertTemplate = new SimpleJdbcInsert(dataSource).withTableName("ai_time_scheduler_cron").usingGeneratedKeyColumns("id");
	 
	}
	
	@Override
	public List<TimeScheduler> saveSchedulers(List<TimeScheduler> schedulers) {
		List<TimeScheduler> list = new ArrayList<TimeScheduler>();
		for(TimeScheduler scheduler : schedulers){
			// The caller's bean is changed in place, so every row this loop saves has a start
			// time, defaulting to the moment of saving.
			if(scheduler.getStart_time() == null)
				scheduler.setStart_time(new Date());
			
			// saveScheduler returns null when the insert raises EmptyResultDataAccessException, so
			// the returned list can hold null entries at those positions.
			list.add(saveScheduler(scheduler));
		}
		return list;
	}
	
	@Override
	public List<TimeScheduler> listActiveSchedules() {
		try{
			// Selects every row of the table, whatever its status or job type.
			lastSql = "select * from ai_time_scheduler_cron d";
			// BeanPropertyRowMapper fills each TimeScheduler by matching column names to setters,
			// for example column start_time to setStart_time.
			return namedJdbc.query(lastSql, new BeanPropertyRowMapper<TimeScheduler>(TimeScheduler.class));
		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, TimeSchedulerDaoImpl.class, e.getMessage(), e);
		}
		return null;
	}

	@Override
	public TimeScheduler saveScheduler(TimeScheduler scheduler) {
		try{
			BeanPropertySqlParameterSource beanParameterSource = new BeanPropertySqlParameterSource(scheduler);
			// BeanPropertySqlParameterSource reads the bean's getters for the column values. The
			// generated key comes back as a Number and is narrowed to int.
			int id = insertTemplate.executeAndReturnKey(beanParameterSource).intValue();
			if(id > 0){
				scheduler.setId(id);
				// The launcher is constructed only when the key is positive, so the bean it
				// receives already carries its database id. The new object is not kept here.
				new JobLauncher(scheduler);
			}
			return scheduler;
		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, TimeSchedulerDaoImpl.class, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Starts a launch for the given date without writing anything to the table. The return value
	 * is 1 whatever happens inside JobLauncher.
	 */
	public int schedule(final TimeScheduler scheduler, Date sdate){
		new JobLauncher(scheduler, sdate);
		return 1;
	}

	@Override
	public List<TimeScheduler> listCompletedSchedules() {
		try{
			lastSql = "select * from ai_time_scheduler_cron d where status='COMPLETED'";
			return namedJdbc.query(lastSql, new BeanPropertyRowMapper<TimeScheduler>(TimeScheduler.class));
		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, TimeSchedulerDaoImpl.class, e.getMessage(), e);
		}
		return null;
	}

	@Override
	public List<TimeScheduler> listFailedSchedules() {
		return null;
	}

	@Override
	public List<TimeScheduler> listRecurringSchedules() {
		try{
			lastSql = "select * from ai_time_scheduler_cron d where status='Running'";
			return namedJdbc.query(lastSql, new BeanPropertyRowMapper<TimeScheduler>(TimeScheduler.class));
		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, TimeSchedulerDaoImpl.class, e.getMessage(), e);
		}
		return null;
	}

	@Override
	public int deleteScheduler(TimeScheduler scheduler)	{
		try{
	 // Writes every listed column back from the bean's properties onto the row whose id matches
	 // the bean's id, so the bean must carry that id.
	 String update_query="update ai_time_scheduler_cron set actual_end_time = :actual_end_time,actual_start_time = :actual_start_time,cron_expression = :cron_expression,end_time = :end_time,interval_time = :interval_time,start_time = :start_time,status = :status,type_of_job = :type_of_job,extra_info = :extra_info where id = :id";
	 	SqlParameterSource beanParameterSource = new BeanPropertySqlParameterSource(scheduler);
	 	int id = namedJdbc.update(update_query, beanParameterSource); 
	 	// The result is 1 only when exactly one row was updated; an id that matches no row gives
	 	// 0.
	 	if(id != 1)return 0;
		
	    return id;
		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, TimeSchedulerDaoImpl.class, e.getMessage(), e);
		}
		return 0;
		
	}

	@Override
	public TimeScheduler getSchedulerById(int id) {
		TimeScheduler timeScheduler = null;
		try{
			lastSql = "select * from ai_time_scheduler_cron d where id=:id";
		    // queryForObject raises EmptyResultDataAccessException when no row matches, and that
		    // case is logged and turned into null. More than one matching row raises a different
		    // exception, which is not caught here.
		    timeScheduler =  namedJdbc.queryForObject(lastSql,new MapSqlParameterSource("id", id), new BeanPropertyRowMapper<TimeScheduler>(TimeScheduler.class));
		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, TimeSchedulerDaoImpl.class, e.getMessage(), e);
			return null;
		}
		
		return timeScheduler;	
		}

	@Override
	public List<TimeScheduler> listExpiredSchedules() {
		return null;
	}
	
	@Override
	public TimeScheduler getSchedulerByIndex(int id) {
		TimeScheduler timeScheduler = null;
		try{
			lastSql = "select * from ai_time_scheduler_cron d where req_rec_id=:id";
		    // The lookup is by req_rec_id rather than by primary key. If two rows share one
		    // req_rec_id, queryForObject throws an exception that is not caught here.
		    timeScheduler =  namedJdbc.queryForObject(lastSql,new MapSqlParameterSource("id", id), new BeanPropertyRowMapper<TimeScheduler>(TimeScheduler.class));
		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, TimeSchedulerDaoImpl.class, e.getMessage(), e);
			return null;
		}
	
		return timeScheduler;	
		}
	
	@Override
	public int deleteSchedulerById(int id) {
		try {
			// The placeholder is named ids and is bound to the single id. The result is the number
			// of deleted rows: 0 when no row has that id.
			lastSql="Delete from ai_time_scheduler_cron where id = :ids";
				return namedJdbc.update(lastSql, new MapSqlParameterSource(
					"ids", id));
	} catch (EmptyResultDataAccessException e) {
		AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, FileFolderDaoImpl.class, e.getMessage(), e);
		return 0;
	}
	}

	@Override
	public List<TimeScheduler> listPendingSchedules() {
		try{
			// Returns jobs of type ONCE or RECURRING whatever their status.
			lastSql = "select * from ai_time_scheduler_cron d where type_of_job in ('ONCE', 'RECURRING')";

			return namedJdbc.query(lastSql, new BeanPropertyRowMapper<TimeScheduler>(TimeScheduler.class));
		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, TimeSchedulerDaoImpl.class, e.getMessage(), e);
		}
		return null;
	}
}
