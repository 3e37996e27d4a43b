package com.quasania;

/**
 * PostgreSQL form of DepartmentDaoImpl; it adds nothing and inherits all behaviour.
 */
public class PostgresDepartmentDao extends DepartmentDaoImpl {

}
