package com.quasania;

/**
 * Adds nothing and inherits all behaviour from QuickLinkDaoImpl.
 */
public class RequestDao extends QuickLinkDaoImpl {

}
