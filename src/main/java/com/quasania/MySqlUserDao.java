package com.quasania;

/**
 * MySQL form of UserLicenseDaoImpl; it adds nothing and inherits all behaviour.
 */
public class MySqlUserDao extends UserLicenseDaoImpl {

}
