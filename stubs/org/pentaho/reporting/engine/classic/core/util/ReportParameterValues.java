// Stand-in for the Pentaho reporting engine class ReportParameterValues, not the real library.
package org.pentaho.reporting.engine.classic.core.util;

import java.util.HashMap;
import java.util.Map;

/** Parameter values set on a report, by parameter name. */
public class ReportParameterValues {

	private final Map<String, Object> values = new HashMap<>();

	public void put(String name, Object value) {
		values.put(name, value);
	}

	public Object get(String name) {
		return values.get(name);
	}

	public java.util.Set<String> getNames() {
		return values.keySet();
	}
}
