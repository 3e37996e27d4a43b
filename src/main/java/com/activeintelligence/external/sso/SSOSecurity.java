package com.activeintelligence.external.sso;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Single sign-on check; the deployer supplies the implementation, named by "sso-sso_class_name".
 */
public interface SSOSecurity {

	/**
	 * The live request and response are passed in, so an implementation can read headers and write
	 * to the response.
	 */
	Map<String, Object> authenticate(ServletRequest request, ServletResponse response, String auth);
}
