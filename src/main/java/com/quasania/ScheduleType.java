/*
 * String constants naming the schedule kinds.
 */
package com.quasania;

public class ScheduleType {
	
	public static final String RIGHT_NOW ="RIGHT_NOW";
	public static final String ONCE = "ONCE";
	public static final String RECURRING = "RECURRING";

}
