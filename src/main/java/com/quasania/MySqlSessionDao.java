package com.quasania;

/**
 * MySQL form of SessionDaoImpl; it adds nothing and inherits all behaviour.
 */
public class MySqlSessionDao extends SessionDaoImpl {

}
