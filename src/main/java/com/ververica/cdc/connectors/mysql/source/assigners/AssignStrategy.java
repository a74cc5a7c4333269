/*
 * Two chunk assignment orders, each storing a lowercase name in value.
 */
package com.ververica.cdc.connectors.mysql.source.assigners;

public enum AssignStrategy {
    ASCENDING_ORDER("ascending_order"),
    DESCENDING_ORDER("descending_order");

    private final String value;

    AssignStrategy(String value) {
        this.value = value;
    }

}
