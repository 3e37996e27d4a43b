/*
 * Declares the alert store's operations: inserting one alert and listing alerts by range and
 * period, with or without a filter map.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public interface AlertDao {
	
	public int insertAlert(AlertSuccessBean alert);
	
	public List<Map<String, Object>> findAlerts(String range, String period);
	
	public List<Map<String, Object>> findAlertsByFilter(Map<String, Object> filter, String range, String period);
	
}
