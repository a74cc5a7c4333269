package com.ververica.cdc.connectors.mysql.schema;

import io.debezium.relational.TableId;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A table as DESC describes it: its columns in table order and its primary key. {@link #toDdl()}
 * writes it back as a CREATE TABLE statement for the DDL parser.
 */
public class MySqlTableDefinition {
    private final TableId tableId;
    private final List<MySqlFieldDefinition> fields;
    private final List<String> primaryKeys;

    public MySqlTableDefinition(
            TableId tableId, List<MySqlFieldDefinition> fields, List<String> primaryKeys) {
        this.tableId = tableId;
        this.fields = fields;
        this.primaryKeys = primaryKeys;
    }

    /**
     * Each column with its DESC type text as is and NOT NULL when not nullable, then the primary
     * key if there is one. Defaults, extras and unique keys are left out.
     */
    public String toDdl() {
        StringBuilder ddl = new StringBuilder("CREATE TABLE ");
        ddl.append(quote(tableId.catalog())).append('.').append(quote(tableId.table()));
        ddl.append(" (\n");
        ddl.append(
                fields.stream()
                        .map(
                                field ->
                                        "  "
                                                + quote(field.getColumnName())
                                                + " "
                                                + field.getColumnType()
                                                + (field.isNullable() ? "" : " NOT NULL"))
                        .collect(Collectors.joining(",\n")));
        if (!primaryKeys.isEmpty()) {
            ddl.append(",\n  PRIMARY KEY (")
                    .append(
                            primaryKeys.stream()
                                    .map(MySqlTableDefinition::quote)
                                    .collect(Collectors.joining(", ")))
                    .append(")");
        }
        return ddl.append("\n)").toString();
    }

    private static String quote(String name) {
        return "`" + name + "`";
    }

    /** One row of DESC output. */
    public static class MySqlFieldDefinition {
        private String columnName;
        private String columnType;
        private boolean nullable;
        private boolean key;
        private boolean unique;
        private String defaultValue;
        private String extra;

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnType() {
            return columnType;
        }

        public void setColumnType(String columnType) {
            this.columnType = columnType;
        }

        public boolean isNullable() {
            return nullable;
        }

        public void setNullable(boolean nullable) {
            this.nullable = nullable;
        }

        public boolean isKey() {
            return key;
        }

        public void setKey(boolean key) {
            this.key = key;
        }

        public void setUnique(boolean unique) {
            this.unique = unique;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }
    }
}
