package com.quasania;

/**
 * MySQL form of EmbedDaoImpl; it adds nothing and inherits all behaviour.
 */
public class MySqlEmbedDao extends EmbedDaoImpl {

}
