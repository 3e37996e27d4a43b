/*
 * Adds nothing to QuickLinkDaoImpl; all behavior comes from that parent class.
 */
package com.quasania;

public class OracleQuickLinkDao extends QuickLinkDaoImpl {

}
