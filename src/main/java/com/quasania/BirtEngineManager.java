/*
 * Lazily created singleton that holds one BIRT report engine and one design engine. Each engine is
 * built on first request by starting the BIRT Platform with its config and then asking the
 * Platform for the matching factory. Later calls reuse the cached engine, but getReportEngine also
 * repoints the shared engine's resource path at the given virtual data center on every call.
 * shutdown destroys only the report engine and the Platform, then clears the cached report engine
 * so the next getReportEngine builds a new one.
 */
package com.quasania;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.IDesignEngine;
import org.eclipse.birt.report.model.api.IDesignEngineFactory;

public class BirtEngineManager {

	private IReportEngine reportEngine;
	private IDesignEngine designEngine; 

	private File rootDirectory;
	private Level logLevel;
	/**
	 * @return Returns if Birt is available
	 */
	public boolean isAvailable() 
	{
		// Always true; nothing is checked.
		return true;
	}
	
	private static BirtEngineManager instance;

	private BirtEngineManager() 
	{
	}
	
	/**
	 * @return Returns the configured BirtEngineManager instance
	 */
	public static BirtEngineManager getInstance()
	{
		// Created on first call; peekInstance reads the same field without creating it.
		if ( instance == null ) 
			instance = new BirtEngineManager();
		return instance;
	}
	
	/**
	 * @return Returns the configured BirtEngineManager instance or null if it
	 *         does not exist
	 */
	public static BirtEngineManager peekInstance()
	{
		return instance;
	}

	/**
	 * Shut down the Birt Engine.
	 */
	public void shutdown() 
	{
		try 
		{
			if ( reportEngine != null ) 
			{
				// The engine is destroyed before the Platform is shut down; the field is cleared
				// only if both succeed, and any exception is logged rather than thrown.
				reportEngine.destroy();
				Platform.shutdown();
				reportEngine = null;
			}
		} 
		catch ( Exception ex ) 
		{
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL,BirtEngineManager.class,ex.getMessage(),ex);
		} 	
	}
	
	public void setLogLevel(Level level) 
	{
		logLevel = level;
	}

	public void setRootDirectory(File rootDirectory) 
	{
		// A missing directory and its parents are created before the field is set.
		if ( !rootDirectory.exists() ) rootDirectory.mkdirs();
		this.rootDirectory = rootDirectory;
	}
	
	public IReportEngine getReportEngine(String dataCenter, String virtualDc) 
	{
		if (reportEngine != null ) 
		{
			// The cached engine is shared, so each call overwrites its resource path; with
			// virtualDc "Default" it becomes REPOSITORYLOCATION_PATH + "/Default" + the RESOURCES
			// category. dataCenter is not used on this path.
			reportEngine.getConfig().setResourcePath(AppConfig.REPOSITORYLOCATION_PATH+"/"+virtualDc+AppConfig.getCategory("RESOURCES"));
			return reportEngine;
		}
		
		// Create a BIRT Configuration Manager
		IReportEngine report;
		EngineConfig config = createEngineConfig(dataCenter, virtualDc);
		try 
		{
			// A startup failure is only printed; the factory lookup below still runs.
			Platform.startup(config);
		} catch ( BirtException ex ) {
			ex.printStackTrace();
		}
		@SuppressWarnings("unchecked")
		IReportEngineFactory factory = (IReportEngineFactory) Platform
				.createFactoryObject( IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY );		
		report = factory.createReportEngine( config );
		reportEngine = report;
		return reportEngine;
	}


	/**
	 * @return Returns the Birt Configuration Object.
	 */
	@SuppressWarnings("unused")
	public EngineConfig createEngineConfig(String dataCenter, String virtualDc) 
	{
		EngineConfig config = new EngineConfig();		
		config.setResourcePath(AppConfig.REPOSITORYLOCATION_PATH+"/"+virtualDc+AppConfig.getCategory("RESOURCES"));		
		Logger logger = Logger.getLogger("birtLogger");
		// Level.parse accepts a level name such as "WARNING" or a numeric string from
		// birt_config-log_level; an unknown value throws IllegalArgumentException. Logs go under
		// LOGS_PATH with the file name "birt".
		config.setLogConfig(AppConfig.LOGS_PATH,Level.parse(AppConfig.allConfiguration.get("birt_config-log_level").toString()));
		config.setLogFile("birt");
		return config;
	}


	/**
	 * @return Returns the Class of the setup Engine
	 */
	public Class<?> getReportEngineClass() 
	{
		return IReportEngine.class;
	}

	
	public IDesignEngine getDesignEngine() 
	{
		if (designEngine != null ) {
			return designEngine;
		}

		// Create a BIRT Configuration Manager
		IDesignEngine op = null;
		DesignConfig config = createDesignConfig();
		try {
			// Follows the same startup-then-factory order as the report engine; the design engine
			// is cached and is never cleared by shutdown.
			Platform.startup( config );
		} catch ( BirtException ex ) {
			ex.printStackTrace();
		}

		IDesignEngineFactory factory = (IDesignEngineFactory) Platform
				.createFactoryObject( IDesignEngineFactory.EXTENSION_DESIGN_ENGINE_FACTORY );
		op = factory.createDesignEngine( config );		
		designEngine = op;
		return op;
	}
	
	public DesignConfig createDesignConfig() 
	{
		return new DesignConfig();
	}
}
