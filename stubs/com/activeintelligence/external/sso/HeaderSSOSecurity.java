package com.activeintelligence.external.sso;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for a single sign-on service, which the deployer supplies and this build does not ship.
 * It trusts the sign-on proxy in front of the server: the user is the request's "X-Remote-User"
 * header. No user there: null (sign-on failed).
 */
public class HeaderSSOSecurity implements SSOSecurity {

	@Override
	public Map<String, Object> authenticate(ServletRequest request, ServletResponse response, String auth) {
		String user = ((HttpServletRequest) request).getHeader("X-Remote-User");
		if (user == null || user.trim().isEmpty())
			return null;
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("userName", user.trim());
		return settings;
	}
}
