package com.ververica.cdc.connectors.mysql.table;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.types.DataType;

/** Metadata that a MySQL table source can read with each row. */
public enum MySqlReadableMetadata {
    /** Name of the database that holds the row. */
    DATABASE_NAME("database_name", DataTypes.STRING().notNull()),

    /** Name of the table that holds the row. */
    TABLE_NAME("table_name", DataTypes.STRING().notNull());

    private final String key;
    private final DataType dataType;

    MySqlReadableMetadata(String key, DataType dataType) {
        this.key = key;
        this.dataType = dataType;
    }

    public String getKey() {
        return key;
    }

    public DataType getDataType() {
        return dataType;
    }
}
