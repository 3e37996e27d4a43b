package com.quasania;

/**
 * PostgreSQL form of SessionDaoImpl; it adds nothing and inherits all behaviour.
 */
public class PostgresSessionDao extends SessionDaoImpl {

}
