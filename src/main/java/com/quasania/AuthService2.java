/*
 * Contract for logging a user in and for checking a session token against roles.
 */
package com.quasania;

import java.util.List;

public interface AuthService2 {

	public String login(String userName, String secret, String url, List<String> syncTimeFromServer);
	public boolean verifyToken(String token, String roles, List<String> syncTimeFromServer);
}
