/*
 * Declares data operations on email recipients: lookup by address or department, batch insert,
 * single update, and deletion by address list or of all rows.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public interface EmailUsersDao {
	public EmailUsersBean findEmailUser(String emailAddress);

	public List<EmailUsersBean> findEmailUsersByDept(String department);

	public int[] insertEmailUsers(List<Map<String, Object>> emailUsersList);

	public int deleteEmailUsers(List<String> emails);

	public int updateEmailUser(Map<String, Object> emailUser);
	
	public int deleteAllEmailUsers();

}
