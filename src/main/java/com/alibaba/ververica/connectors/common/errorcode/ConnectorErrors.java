/*
 * Builds the connectors' error message strings with String.format; the methods keep no state, so
 * the single INST instance serves every caller. Each method places its arguments into a fixed
 * English sentence. The connector argument names the failing connector, and sql, when given, is
 * the statement text. The overloads of rdsCreateTableError differ only in whether that text is
 * added.
 */
package com.alibaba.ververica.connectors.common.errorcode;

/** Error messages of the connectors. Each message carries its arguments. */
public class ConnectorErrors {
    public static final ConnectorErrors INST = new ConnectorErrors();

    public String rdsCreateTableError(String connector) {
        return String.format("Failed to create the table of %s.", connector);
    }

    public String rdsCreateTableError(String connector, String sql) {
        return String.format("Failed to create the table of %s with sql: %s", connector, sql);
    }

    public String rdsGetConnectionError(String connector) {
        return String.format("Failed to get a connection to %s.", connector);
    }

    public String rdsWriteError(String connector, String sql) {
        return String.format("Failed to write to %s with sql: %s", connector, sql);
    }

    /**
     * The statement argument is printed after sql, so a batch error shows both the SQL template
     * and the statement that failed.
     */
    public String rdsBatchWriteError(String connector, String sql, String statement) {
        return String.format(
                "Failed to write a batch to %s with sql: %s, statement: %s",
                connector, sql, statement);
    }

    public String rdsBatchDeleteError(String connector, String sql, String statement) {
        return String.format(
                "Failed to delete a batch from %s with sql: %s, statement: %s",
                connector, sql, statement);
    }

    public String initConnectionPoolError(String connector) {
        return String.format("Failed to initialize the connection pool of %s.", connector);
    }
}
