/*
 * Declares storage for quick runs and their parameter rows: inserting with a generated key,
 * updating, deleting by id list or by user, moving and copying a user's runs, and lookups
 * returning column maps.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public interface QuickRunRepository {
	
	public int insert(QuickRunBean bean);
	
	public Map<String, Object> findDetailById(int key);
        public List<Map<String, Object>> findByUserAndReport(String user, int reportId);
        public int deleteByIds(List<Integer> keys);
        public int update(Map<String, Object> params);
        public List<Map<String, Object>> findByUser(String user);
	
	public int[] insertParameters(List<Map<String, Object>> parameters);
	public int deleteParameters(int quickRunId);
	public int reassignUser(String oldUser, String newUser);
	
	public int deleteByUser(String user);
	
	public int copyQuickRuns(String fromUser, String toUser);

}
