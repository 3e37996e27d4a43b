package com.quasania;

/**
 * Adds nothing and inherits all behaviour from ParameterDaoImpl.
 */
public class PostgresParameterDao extends ParameterDaoImpl {

}
