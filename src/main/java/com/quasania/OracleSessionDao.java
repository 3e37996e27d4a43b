package com.quasania;

/**
 * Oracle form of SessionDaoImpl; it adds nothing and inherits all behaviour.
 */
public class OracleSessionDao extends SessionDaoImpl {

}
