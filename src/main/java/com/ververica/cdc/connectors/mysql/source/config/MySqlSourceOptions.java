/*
 * Declares the Flink option keys that the MySQL CDC table factory reads: the server address and
 * credentials, database and table names or patterns, and an internal sharding flag. Only PORT and
 * the sharding flag have defaults. For the other options, config.get returns null when they are
 * unset, which is why the factory lists them as required.
 */
package com.ververica.cdc.connectors.mysql.source.config;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options of the MySQL source. */
public class MySqlSourceOptions {

    public static final ConfigOption<String> HOSTNAME =
            ConfigOptions.key("hostname")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("IP address or hostname of the MySQL database server.");

    /**
     * When the table sets no 'port' option, 3306 is used.
     */
    public static final ConfigOption<Integer> PORT =
            ConfigOptions.key("port")
                    .intType()
                    .defaultValue(3306)
                    .withDescription("Integer port number of the MySQL database server.");

    public static final ConfigOption<String> USERNAME =
            ConfigOptions.key("username")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Name of the MySQL user to use when connecting.");

    /**
     * The factory passes this value as given to both the source and the JDBC option builders.
     */
    public static final ConfigOption<String> PASSWORD =
            ConfigOptions.key("password")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Password to use when connecting to the MySQL server.");

    /**
     * Together with 'table-name', a pattern here can select several tables. The factory passes
     * both strings to the source unchanged.
     */
    public static final ConfigOption<String> DATABASE_NAME =
            ConfigOptions.key("database-name")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Database name of the MySQL server, or a pattern of them.");

    public static final ConfigOption<String> TABLE_NAME =
            ConfigOptions.key("table-name")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("Table name of the MySQL database, or a pattern of them.");

    /** Set by the catalog on a table that merges several matched tables. */
    public static final ConfigOption<Boolean> INTERNAL_IS_SHARDING_TABLE =
            ConfigOptions.key("__internal.is-sharding-table")
                    .booleanType()
                    .defaultValue(false)
                    .withDescription("Whether the table is made of several sharded tables.");
}
