/*
 * Inherits all QuickLinkDaoImpl behaviour as it is, overriding nothing.
 */
package com.quasania;

public class MySqlQuickLinkDao extends QuickLinkDaoImpl{
}
