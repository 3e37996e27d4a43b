/*
 * Stores quick links, which are per-owner named links with a path and a shortcut key, in one table
 * through Spring named-parameter JDBC. init must run before any other method, because it resolves
 * the prefixes and builds the template and the generated-key inserter that every other method
 * uses. Every statement names the table as tablePrefix plus "ai_quicklink". Each method writes its
 * SQL into the shared sql field and then runs it. Single-row lookups return null when no row
 * matches, and updates and deletes return the number of affected rows.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class QuickLinkDaoImpl implements QuickLinkDao2{
	NamedParameterJdbcTemplate jdbcTemplate;
	SimpleJdbcInsert quickLinkInserter;
    String sql;
    /**
     * Holds either an empty string or the given owner prefix followed by an underscore.
     */
    String ownerPrefix = null;
    /**
     * Is prepended to every table name: "rpt" gives "rpt_ai_quicklink", and "Default" in any
     * letter case gives plain "ai_quicklink".
     */
    String tablePrefix = null;
	
    public void init(DataSource dataSource,String ownerPrefix, String tablePrefix) 
    {
    	 // Both prefix arguments must be non-null, because a null one throws NullPointerException
    	 // at equalsIgnoreCase.
    	 this.ownerPrefix = ownerPrefix.equalsIgnoreCase("Default") ? "" :  ownerPrefix.toString() + "_";
		 this.tablePrefix = tablePrefix.toString().equalsIgnoreCase("Default") ? "" : tablePrefix.toString() + "_";
		 this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		 // The id column is filled by the database and left out of the insert column list, so a
		 // bean's own id is never written.
		 this.quickLinkInserter = new SimpleJdbcInsert(dataSource).withTableName(this.tablePrefix + "ai_quicklink")
	    			.usingGeneratedKeyColumns("id");	
		
    }
    
	@Override
	public int insertQuickLink(QuickLinkBean link) {
		// executeAndReturnKey yields the generated key as a Number, which is narrowed to an int
		// id.
		return this.quickLinkInserter.executeAndReturnKey(new BeanPropertySqlParameterSource(link)).intValue();
	}

	
	
	@Override
	public int deleteQuickLink(int linkId) {
		try {
			// Matches on id alone, with no owner check, and returns 0 when no row has that id.
			this.sql = "Delete from " + this.tablePrefix + "ai_quicklink  where id=:id";
			 return this.jdbcTemplate.update(this.sql,
			            new MapSqlParameterSource("id",linkId));
		}
		catch(EmptyResultDataAccessException ex)
		{
			return 0;
		}
	}
    
	@Override
	public int upsertQuickLink(Map<String,Object> params) {
		try {
			 // The map must hold name, link, path, shortcutKey, id and owner. A link held by
			 // another owner stays unchanged and 0 is returned. No row is inserted when nothing
			 // matches.
			 this.sql = "update " + this.tablePrefix + "ai_quicklink set name=:name, link=:link, path=:path, shortcutKey=:shortcutKey where id=:id and owner=:owner";
			 return this.jdbcTemplate.update(this.sql,params);
		}
		catch(EmptyResultDataAccessException ex) {
			return 0;
		}
	}
	
	@Override
	public List<QuickLinkBean> getQuickLinksByUser(String user){
		try {
			// Returns an empty list when the owner has no links. Columns are copied onto
			// QuickLinkBean properties with matching names.
			this.sql = "Select q.* from " + this.tablePrefix + "ai_quicklink q where q.owner=:owner";
			 return this.jdbcTemplate.query(
		            this.sql, new MapSqlParameterSource("owner",user),
		            new BeanPropertyRowMapper(QuickLinkBean.class));
		}
		catch(EmptyResultDataAccessException ex)
		{
			return null;
		}
	}
	
	@Override
	public QuickLinkBean getQuickLink(String user, int linkId) {
		try {
			// Both id and owner must match, so asking for another user's link id yields null, not
			// that link.
			this.sql = "select q.* from " + this.tablePrefix + "ai_quicklink q where q.id=:id and q.owner=:owner";
			return this.jdbcTemplate.queryForObject(
		            this.sql, new MapSqlParameterSource("id",linkId).addValue("owner", user),
		            new BeanPropertyRowMapper<>(QuickLinkBean.class));
		}
		catch(EmptyResultDataAccessException ex)
		 {
			 return null;
		 }
	}
	
	@Override
	public QuickLinkBean findQuickLink(String user, String shortcutKey) {
		try {
			// If two rows shared this owner and shortcutKey, queryForObject would throw
			// IncorrectResultSizeDataAccessException instead of returning either row.
			this.sql = "select q.* from " + this.tablePrefix + "ai_quicklink q where q.owner=:owner and q.shortcutKey=:shortcutKey";
			return this.jdbcTemplate.queryForObject(
		            this.sql, new MapSqlParameterSource("shortcutKey",shortcutKey).addValue("owner", user),
		            new BeanPropertyRowMapper<>(QuickLinkBean.class));
		}
		catch(EmptyResultDataAccessException ex)
		 {
			 return null;
		 }
	}

	@Override
	public int setQuickLinkValue(String oldUser, String newUser) {
		MapSqlParameterSource params = new MapSqlParameterSource().addValue("oldUser", oldUser).addValue("newUser", newUser);
		try {
			// Moves all of oldUser's links to newUser, keeping their ids, and returns how many
			// moved.
			this.sql = "update " + this.tablePrefix + "ai_quicklink set owner=:newUser where owner=:oldUser";
			return this.jdbcTemplate.update(this.sql,params);
		}
		catch(EmptyResultDataAccessException ex) {
			return 0;
		}
	}
	
	@Override
	public int deleteQuickLinksByUser(String owner) {
		try {		
			// The placeholder is named oldUser but is bound to the owner argument.
			this.sql = "delete from " + this.tablePrefix + "ai_quicklink where owner=:oldUser";
			return this.jdbcTemplate.update(this.sql, new MapSqlParameterSource("oldUser", owner));
		}
		catch(EmptyResultDataAccessException ex) {
			return 0;
		}
	}

	@Override
	public int copyQuickLinks(String fromUser, String toUser) {
		// Adds a copy of every link owned by fromUser, owned by toUser, and returns how many were
		// copied. A link whose shortcutKey toUser already uses is skipped, so findQuickLink keeps
		// finding at most one row.
		try {
			// For example, if fromUser has keys "a" and "b" and toUser already has "b", one row is
			// inserted with a new generated id, and 1 is returned.
			this.sql = "insert into " + this.tablePrefix + "ai_quicklink (name, link, path, shortcutKey, owner)"
					+ " select q.name, q.link, q.path, q.shortcutKey, :toUser from " + this.tablePrefix + "ai_quicklink q where q.owner=:fromUser"
					+ " and not exists (select 1 from " + this.tablePrefix + "ai_quicklink x where x.owner=:toUser and x.shortcutKey=q.shortcutKey)";
			return this.jdbcTemplate.update(this.sql, new MapSqlParameterSource("fromUser", fromUser).addValue("toUser", toUser));
		}
		catch(EmptyResultDataAccessException ex) {
			return 0;
		}
	}

}
