/*
 * Inherits all behaviour of WidgetPrivilegeDao2 unchanged and adds no members.
 */
package com.quasania;

public class MySqlWidgetPrivilegeDao extends WidgetPrivilegeDao2 {

}
