package com.quasania;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Runs before every REST route (RestRouteBuilder interceptFrom). Not built yet.
 */
public class InterceptorProcessor implements Processor {

	@Override
	public void process(Exchange exchange) throws Exception {
		throw new UnsupportedOperationException(
				"The server starts on MariaDB from one README command, and a user logs in, stays in and logs out");
	}
}
