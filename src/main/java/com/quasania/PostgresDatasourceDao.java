package com.quasania;

/**
 * PostgreSQL form of DatasourceDao2; it adds nothing and inherits all behaviour.
 */
public class PostgresDatasourceDao extends DatasourceDao2 {

}
