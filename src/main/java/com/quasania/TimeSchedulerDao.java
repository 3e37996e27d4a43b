/*
 * Declares storage for TimeScheduler jobs: lists by state (active, pending, completed, failed,
 * expired, recurring), saving one or many schedulers and returning TimeScheduler values, lookups
 * by id or index, and deletion by object or id.
 */
package com.quasania;

import java.util.List;

public interface TimeSchedulerDao {
	/**
	 * get scheduled jobs details
	 * 
	 * @return List of TimeScheduler
	 */
	public List<TimeScheduler> listActiveSchedules();
	public List<TimeScheduler> listPendingSchedules();
	public List<TimeScheduler> listCompletedSchedules();
	public List<TimeScheduler> listFailedSchedules();
	public List<TimeScheduler> listExpiredSchedules();
	public List<TimeScheduler> listRecurringSchedules();
	public List<TimeScheduler> saveSchedulers(List<TimeScheduler> schedulers);
	public TimeScheduler saveScheduler(TimeScheduler scheduler);
	public TimeScheduler getSchedulerById(int id);
	public TimeScheduler getSchedulerByIndex(int id);
	public int deleteScheduler(TimeScheduler scheduler);
	public int deleteSchedulerById(int id);

}
