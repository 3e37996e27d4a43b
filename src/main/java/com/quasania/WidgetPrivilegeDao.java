/*
 * Declares the widget privilege data operations: lookup by user, type and widget, a widget count,
 * a batch save returning an int array, updates from maps, and deletion by widget and user.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public interface WidgetPrivilegeDao {
	public List<Map<String, Object>> findWidgetPrivileges(String username, String type, String widget);
	public int countWidgets();
	public int[] saveWidgetPrivileges(List<WidgetPrivilegeBean> privileges);
	public int updateWidgetMaps(List<Map<String, Object>> list);
	public int deleteWidgetPrivileges(String widgetid, String username);
}
