package com.quasania;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Runs before every route (RestRouteBuilder interceptFrom). Timers, log-in, the notebook callback
 * and the build version pass; every other call needs the token of a live session of its owner,
 * which is then kept alive. Otherwise the call is answered with 401, unless single sign-on is on
 * and signs the caller of a call without token in: that call is answered with the log-in answer.
 */
public class InterceptorProcessor implements Processor {

	private static final String[] OPEN_PATHS = { "/user/authenticate", "/endpoint/executed", "/aivverion" };

	@Override
	public void process(Exchange exchange) throws Exception {
		// Timer routes have no HTTP caller, so they skip every check.
		if (exchange.getFromEndpoint() != null && exchange.getFromEndpoint().getEndpointUri().startsWith("timer:"))
			return;
		// A missing URI reads as empty, matches no open path and so falls through to the token
		// check.
		String path = exchange.getIn().getHeader(Exchange.HTTP_URI, "", String.class);
		// Matched by suffix, so any context path before an open path still passes.
		for (String open : OPEN_PATHS)
			if (path.endsWith(open))
				return;
		String token = exchange.getIn().getHeader("token", String.class);
		String owner = exchange.getIn().getHeader("owner", String.class);
		String dc = exchange.getIn().getHeader("dc", "Default", String.class);
		// vdc falls back to dc, and dc to Default.
		String vdc = exchange.getIn().getHeader("vdc", dc, String.class);
		// Only a call without token tries single sign-on; a sso-enabled value other than true, in
		// any case, skips it.
		if (token == null && Boolean.valueOf(AppConfig.allConfiguration.get("sso-enabled").toString())) {
			Map<String, Object> sso = ConditionUtils.authenticateSso(
					exchange.getIn().getHeader(Exchange.HTTP_SERVLET_REQUEST, ServletRequest.class),
					exchange.getIn().getHeader(Exchange.HTTP_SERVLET_RESPONSE, ServletResponse.class),
					exchange.getIn().getHeader("Authorization", String.class));
			if (sso != null) {
				exchange.getIn().setBody(ConditionUtils.buildLoginResponse(sso.get("userName").toString(), dc,
						Arrays.asList(exchange.getIn().getHeader("User-Agent", String.class)), sso));
				exchange.setProperty(Exchange.ROUTE_STOP, Boolean.TRUE);
				return;
			}
		}
		// The checks stop at the first failure, so refreshSession, which keeps the session alive,
		// runs only for a token that validateToken accepts.
		if (token == null || owner == null
				|| !DaoFactory.getSessionDao(AppConfig.DATABASE, dc, vdc).validateToken(owner, token)
				|| LicenseManager.refreshSession(token, owner,
						Arrays.asList(exchange.getIn().getHeader("User-Agent", String.class)), dc, vdc) == null) {
			exchange.getIn().setHeader(Exchange.HTTP_RESPONSE_CODE, 401);
			exchange.getIn().setBody("{\"error\":\"Unauthorized\"}");
			exchange.setProperty(Exchange.ROUTE_STOP, Boolean.TRUE);
		}
	}
}
