/*
 * Cancels a report engine task once the configured maximum execution time has passed, unless the
 * thread is interrupted first.
 */
package com.quasania;

import java.util.concurrent.TimeUnit;

import org.eclipse.birt.report.engine.api.IEngineTask;

public class ReportTimeoutThread extends Thread {
private IEngineTask engineTask;
	
	public ReportTimeoutThread (String threadName,IEngineTask engineTask) {
		 super(threadName);
		 this.engineTask=engineTask;
	}
	
	 /**
     * Cancels the task after the configured maximum execution time
     */
	@Override
	public void run() {
		try{
		// The limit is read in minutes; for example, a setting of "5" sleeps 300000 ms.
		Thread.currentThread().sleep(TimeUnit.MINUTES.toMillis(Integer.valueOf(AppConfig.allConfiguration.get("birt_config-execution_maxtime").toString())));
		if(null!=engineTask)
		engineTask.cancel();
		} catch (InterruptedException e) {
			// the report ended in time
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportTimeoutThread.class, e.getMessage(), e);
		}
	}
	  
}
