/*
 * Adds nothing to ParameterDaoImpl; all behavior comes from that parent class.
 */
package com.quasania;

public class OracleParameterDao extends ParameterDaoImpl{

}
