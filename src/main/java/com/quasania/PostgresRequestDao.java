package com.quasania;

/**
 * PostgreSQL form of AiRequestDao; it adds nothing and inherits all behaviour.
 */
public class PostgresRequestDao extends AiRequestDao {

}
