/*
 * Declares session storage for users: lookup by user name or token, create, update, delete and
 * expiry refresh, checks of a token against the stored one, and appending a user activity log row.
 */
package com.quasania;

import java.util.Date;

public interface SessionDao 
{
	  public SessionBean getSessionByUserName2(String userName);
  
	  public SessionBean findSession(String sid);

	  public int addSession2(SessionBean session);
	  
	  public int updateSession(SessionBean session);

	  public int deleteSession(String session);

	  public int refreshSession(SessionBean session);
	  
	  public boolean validateToken(String userName,String token);
	  
	  public int addUserLog(int sid,String details,String section,String fileId,java.util.Date atTime);
  
}
