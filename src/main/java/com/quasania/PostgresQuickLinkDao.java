package com.quasania;

/**
 * Adds nothing of its own; all behaviour comes from QuickLinkDaoImpl.
 */
public class PostgresQuickLinkDao extends QuickLinkDaoImpl{

}
