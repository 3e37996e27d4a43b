package com.quasania;

/**
 * Oracle form of WidgetPrivilegeDao2; it adds nothing and inherits all behaviour.
 */
public class OracleWidgetPrivilegeDao extends WidgetPrivilegeDao2 {

}
