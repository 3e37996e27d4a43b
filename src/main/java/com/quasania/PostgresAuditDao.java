package com.quasania;

/**
 * PostgreSQL form of AuditDaoImpl; it adds nothing and inherits all behaviour.
 */
public class PostgresAuditDao extends AuditDaoImpl {

}
