package com.quasania;

/**
 * MySQL form of RoleDaoImpl; it adds nothing and inherits all behaviour.
 */
public class MySqlRoleDao extends RoleDaoImpl {

}
