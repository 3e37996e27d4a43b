/*
 * Sends application messages to one of four named log4j loggers and writes audit records. `log`
 * picks the logger from a marker code, then either maps an integer level onto a log4j call or, for
 * the user logger, logs at that logger's own configured level. `audit` builds an `AuditBean`
 * stamped with the current time and inserts it through the audit DAO. `logUserAction` looks up the
 * user's session and, if one exists, writes a semicolon-separated line to the user logger through
 * `log`.
 */
package com.quasania;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 * Logging Class
 *
 */
public class AppLogger {

	/**
	 * Indicates a marker 
	 */
	public static final int SYSTEM = 0;
	public static final int DATABASE = 1;
	/**
	 * OTHER has no branch of its own in `log`, so it falls through to the system logger, as does
	 * any unknown marker.
	 */
	public static final int OTHER = 2;
	public static final int SECURITY = 3;
	public static final int USER = 4;
	
	/**
	 * Indicates a log level value 
	 */
	public static final int DEBUG_LEVEL = 0;
	public static final int INFO_LEVEL = 1;
	public static final int ERROR_LEVEL = 2;
	public static final int FATAL_LEVEL = 3;
	
	   private static final Logger dbLogger = Logger.getLogger("dbLogger");
	   private static final Logger systemLogger = Logger.getLogger("systemLogger");
	   private static final Logger securityLogger = Logger.getLogger("securityLogger");
	   private static final Logger userLogger = Logger.getLogger("userLogger");
	
	/**
	 * @param marker selects the logger (system, database, security, user)
	 * @param level refers the different types of levels (Debug, Info, Error, Fatal)
	 * @param source refers the java class
	 * @param mesg refers the message to log
	 * @param e refers the exception using to get the stacktrace
	 */
	public static void log(int marker, int level, Object source, String mesg, Exception e){
		// The system logger is the default, so a marker that matches none of the branches below
		// still gets logged.
		Logger logger = systemLogger;
		
		if(DATABASE == marker) { 
			logger = dbLogger;
		} else if(SYSTEM == marker) { 
			logger = systemLogger;
		}else if(SECURITY == marker) {
			logger = securityLogger;
		}else if(USER == marker){
			logger = userLogger;
		}
				
		if(USER != marker){
		
			// The caller's level applies only outside the user logger. Only DEBUG prefixes
			// `source.toString()`, INFO drops `e`, and any value other than 0, 1 or 2 is logged as
			// fatal.
			if(DEBUG_LEVEL == level){ 
				logger.debug(source.toString() + ":" + mesg);
			} else if(INFO_LEVEL == level){
				logger.info(mesg);
			} else if(ERROR_LEVEL == level){
				logger.error(mesg,e);
			} else {
				logger.fatal(mesg,e); 
			}
		}else{
			
			// The level argument is ignored here: the message is logged at whatever level the user
			// logger itself is set to. For example, a logger configured at INFO gets
			// `logger.info(mesg)`.
			if(logger.getLevel().equals(Level.TRACE))
				logger.trace(mesg);
			else if(logger.getLevel().equals(Level.DEBUG))
				logger.debug(mesg);
			else if(logger.getLevel().equals(Level.INFO))
				logger.info(mesg);
			else if(logger.getLevel().equals(Level.WARN))
				logger.warn(mesg);
			else if(logger.getLevel().equals(Level.ERROR))
				logger.error(mesg);
			else
				logger.fatal(mesg);
		}
	

	}
	
	/***
	 * Audit a user action into the database
	 */
	public static void audit(final String userName,final String sourceKey,final AuditAction action,final String sourceChannel,final String sourceValue,final String sourceValueName,final String targetKey,String tablePrefix, String schemaName) {
		// The action is stored by its enum name, and the timestamp is taken at the moment of the
		// call.
		AuditBean audit=new AuditBean(userName, sourceKey, action.toString(), sourceChannel, Calendar.getInstance().getTime(), sourceValue, sourceValueName, targetKey);
		DaoFactory.getAuditDao(AppConfig.DATABASE, tablePrefix, schemaName).insert(audit);
	}
	
	public enum AuditAction {
		CREATE, UPDATE, DELETE, REQUEST,UPLOAD,DOWNLOAD,SCHEDULE,MAIL,MAPEXECUTE,ZIPPED,APPROVAL,SHARE,UNSHARE,COPY,MOVE,ARCHIVE,PURGE,PRINT,EXECUTE,MARK_DEFAULT,MARK_VERSIONISED,EXPORT_DATA, CLONE,RETRY,TRIGGERED;

		public static AuditAction[] getValues() {
			// Returns a separate copy of the constants array, so changes made by the caller never
			// reach the enum.
			return AuditAction.values().clone();
		}

		public static AuditAction parse(final String name) {
			// Matching is exact and case-sensitive: "CREATE" gives CREATE, while "create" or an
			// unknown name throws `IllegalArgumentException`.
			return Enum.valueOf(AuditAction.class, name);
		}
	}
	
	
	public static void logUserAction(final String userName,final String userAction,String tablePrefix, String schemaName,final String section,String sourceValueName){
	SessionBean sessComp=DaoFactory.getSessionDao(AppConfig.DATABASE, tablePrefix, schemaName).getSessionByUserName2(userName);
	if(null!=sessComp){
		// The line has the form timestamp;sessionId;userAction;section;sourceValueName, with the
		// timestamp in yyyy-MM-dd HH:mm:ss. Passing DEBUG has no effect here, because the USER
		// branch of `log` ignores the level.
		AppLogger.log(AppLogger.USER, AppLogger.DEBUG_LEVEL, AppLogger.class,new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime())+";"+sessComp.getId()+";"+userAction+";"+section+";"+sourceValueName, null);
	}else
	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, AppLogger.class, "Session is null for user="+userName+"in section="+section, null);
	
	
	}
}
