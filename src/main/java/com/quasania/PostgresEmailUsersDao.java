/*
 * Takes every email-user data access method from its parent unchanged.
 */
package com.quasania;

public class PostgresEmailUsersDao extends EmailUsersDaoImpl {
	
}
