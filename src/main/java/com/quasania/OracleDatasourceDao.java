/*
 * Adds nothing to DatasourceDao2; all behavior comes from that parent class.
 */
package com.quasania;

@SuppressWarnings("all")

public class OracleDatasourceDao extends DatasourceDao2{

}
