/*
 * Adds nothing to DatasourceDao2 and inherits all of its behaviour.
 */
package com.quasania;

public class MySqlDatasourceDao extends DatasourceDao2{

}
