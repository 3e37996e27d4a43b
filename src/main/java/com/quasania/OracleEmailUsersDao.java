/*
 * Adds nothing to EmailUsersDaoImpl; all behavior comes from that parent class.
 */
package com.quasania;

public class OracleEmailUsersDao extends EmailUsersDaoImpl {
	
}
