package com.ververica.cdc.connectors.mysql.table;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.types.DataType;

/** Physical columns that a sharded table adds to tell which table each row comes from. */
public enum MySqlReadableSystemColumn {
    /** Name of the database that holds the row. */
    DATABASE_NAME("__database_name__", DataTypes.STRING().notNull()),

    /** Name of the table that holds the row. */
    TABLE_NAME("__table_name__", DataTypes.STRING().notNull());

    private final String key;
    private final DataType dataType;

    MySqlReadableSystemColumn(String key, DataType dataType) {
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
