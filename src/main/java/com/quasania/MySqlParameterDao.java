/*
 * Uses every ParameterDaoImpl method unchanged, overriding nothing.
 */
package com.quasania;

public class MySqlParameterDao extends ParameterDaoImpl {
}
