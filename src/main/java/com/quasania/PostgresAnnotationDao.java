package com.quasania;

/**
 * PostgreSQL form of AnnotationDaoImpl; it adds nothing and inherits all behaviour.
 */
public class PostgresAnnotationDao extends AnnotationDaoImpl {

}
