package com.quasania;

/**
 * PostgreSQL form of DepartmentDaoImpl: OracleDepartmentDao's list, whose quoted labels keep
 * their case on PostgreSQL too; the rest is inherited.
 */
public class PostgresDepartmentDao extends OracleDepartmentDao {

}
