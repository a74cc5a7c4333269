/*
 * Creates a MySqlTableSource from a table's options. Flink's factory helper first checks the
 * options against the required and optional sets. Then the physical schema, without computed or
 * metadata columns, and every MySqlSourceOptions value go to the source constructor, together with
 * the 'jdbc.properties.' options. Flink picks this factory when the table's 'connector' option
 * equals factoryIdentifier().
 */
package com.ververica.cdc.connectors.mysql.table;

import com.ververica.cdc.connectors.mysql.source.config.MySqlSourceOptions;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;

/**
 * Factory of the change-capture scan source {@link MySqlTableSource}. Options starting with
 * 'jdbc.properties.' are handed to its JDBC connection as properties, without the prefix.
 */
public class MySqlTableSourceFactory implements DynamicTableSourceFactory {

    private static final String IDENTIFIER = "mysql-cdc";

    private static final String JDBC_PROPERTIES_PREFIX = "jdbc.properties.";

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        // A subclass factory reaches here too: the helper then knows its options as well.
        final FactoryUtil.TableFactoryHelper helper =
                FactoryUtil.createTableFactoryHelper(this, context);
        // Keys with these prefixes are exempt from the unknown-key check, so 'jdbc.properties.*',
        // 'debezium.*' and any key starting with '__internal' are accepted. Any other unknown key,
        // or a missing required option, makes this call throw.
        helper.validateExcept(JDBC_PROPERTIES_PREFIX, "debezium.", "__internal");
        ReadableConfig config = helper.getOptions();

        TableSchema physicalSchema =
                TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());
        // Arguments are positional and must follow the MySqlTableSource constructor. Unset PORT
        // gives 3306 and an unset sharding flag gives false.
        return new MySqlTableSource(
                physicalSchema,
                config.get(MySqlSourceOptions.HOSTNAME),
                config.get(MySqlSourceOptions.PORT),
                config.get(MySqlSourceOptions.USERNAME),
                config.get(MySqlSourceOptions.PASSWORD),
                config.get(MySqlSourceOptions.DATABASE_NAME),
                config.get(MySqlSourceOptions.TABLE_NAME),
                getJdbcProperties(context),
                config.get(MySqlSourceOptions.INTERNAL_IS_SHARDING_TABLE));
    }

    /** The table's options that start with 'jdbc.properties.', without the prefix. */
    protected static Properties getJdbcProperties(Context context) {
        // Reads the raw catalog options rather than the helper's, so options that skipped
        // validation are still seen.
        Properties jdbcProperties = new Properties();
        for (Map.Entry<String, String> option :
                context.getCatalogTable().getOptions().entrySet()) {
            // The prefix match is case-sensitive. For example, 'jdbc.properties.useSSL'='false'
            // becomes useSSL=false.
            if (option.getKey().startsWith(JDBC_PROPERTIES_PREFIX)) {
                jdbcProperties.setProperty(
                        option.getKey().substring(JDBC_PROPERTIES_PREFIX.length()),
                        option.getValue());
            }
        }
        return jdbcProperties;
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // Each option here has no default, so leaving any of them out fails validation.
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(MySqlSourceOptions.HOSTNAME);
        options.add(MySqlSourceOptions.USERNAME);
        options.add(MySqlSourceOptions.PASSWORD);
        options.add(MySqlSourceOptions.DATABASE_NAME);
        options.add(MySqlSourceOptions.TABLE_NAME);
        return options;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(MySqlSourceOptions.PORT);
        // The sharding flag set by the catalog passes validation here, and its key also starts
        // with the exempt '__internal' prefix.
        options.add(MySqlSourceOptions.INTERNAL_IS_SHARDING_TABLE);
        return options;
    }
}
