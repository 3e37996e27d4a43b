/*
 * String constants naming the states a job can be in.
 */
package com.quasania;

public class JobStatus {
	
	public static final String PENDING = "PENDING";
	public static final String IN_PROGRESS = "IN_PROGRESS";
	public static final String COMPLETED = "COMPLETED";
	public static final String CANCELED = "CANCELED";

}
