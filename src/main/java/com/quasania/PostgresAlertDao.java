package com.quasania;

/**
 * PostgreSQL form of AlertSuccessDao; it adds nothing and inherits all behaviour.
 */
public class PostgresAlertDao extends AlertSuccessDao {

}
