package com.quasania;

/**
 * Oracle form of UserLicenseDaoImpl; it adds nothing and inherits all behaviour.
 */
public class OracleUserDao extends UserLicenseDaoImpl {

}
