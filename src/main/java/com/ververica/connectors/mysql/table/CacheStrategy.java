/*
 * Lists the lookup cache modes that MySqlOptions reads and MySqlDynamicTableSource acts on.
 */
package com.ververica.connectors.mysql.table;

public enum CacheStrategy {
    ALL,
    LRU,
    NONE
}
