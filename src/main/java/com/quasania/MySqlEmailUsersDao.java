/*
 * Adds nothing to EmailUsersDaoImpl and inherits all of its behaviour.
 */
package com.quasania;

public class MySqlEmailUsersDao extends EmailUsersDaoImpl{

}
