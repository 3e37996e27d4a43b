/*
 * Returns the local IP address by delegating to ConditionUtils.getLocalIpAddress.
 */
package com.quasania;

public class CommonUtil {
	public static String getIp() {
		return ConditionUtils.getLocalIpAddress();
	}
}
