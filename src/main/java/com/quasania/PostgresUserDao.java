package com.quasania;

/**
 * PostgreSQL form of UserLicenseDaoImpl; it adds nothing and inherits all behaviour.
 */
public class PostgresUserDao extends UserLicenseDaoImpl {

}
