package com.quasania;

/**
 * PostgreSQL form of WidgetPrivilegeDao2; it adds nothing and inherits all behaviour.
 */
public class PostgresWidgetPrivilegeDao extends WidgetPrivilegeDao2 {

}
