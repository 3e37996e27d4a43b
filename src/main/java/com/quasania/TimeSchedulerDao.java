package com.quasania;

import java.util.List;

/**
 * Persistence for TimeScheduler entries: saving singly or in bulk, deleting, fetching by id or
 * index, and listing by schedule state.
 */
public interface TimeSchedulerDao {
	
	public TimeScheduler saveScheduler(TimeScheduler timeScheduler);
	public List<TimeScheduler> saveSchedulers(List<TimeScheduler> timeSchedulers);
	public List<TimeScheduler> listActiveSchedules();
	public List<TimeScheduler> listPendingSchedules();
	public List<TimeScheduler> listCompletedSchedules();
	public List<TimeScheduler> listFailedSchedules();
	public List<TimeScheduler> listRecurringSchedules();
	public int deleteScheduler(TimeScheduler timeScheduler);
	public TimeScheduler getSchedulerById(int schedulerId);
	public List<TimeScheduler> listExpiredSchedules();
	public TimeScheduler getSchedulerByIndex(int index);
	public int deleteSchedulerById(int slNo);
}
