package com.quasania;

/**
 * PostgreSQL form of RoleDaoImpl; it adds nothing and inherits all behaviour.
 */
public class PostgresRoleDao extends RoleDaoImpl {

}
