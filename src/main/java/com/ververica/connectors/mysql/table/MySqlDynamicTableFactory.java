/*
 * Builds the sink and source for tables using the "mysql" connector identifier. The sink path
 * rejects sharding tables, validates options, then wraps a JDBC sink built from the table's
 * physical schema. The source path lets the parent CDC factory build the scan source, then wraps
 * it with lookup and JDBC options in MySqlDynamicTableSource. Both paths run the MySqlOptions
 * range checks before building anything. optionalOptions adds this class's lookup and sink options
 * to the parent's set, so that option validation accepts them.
 */
package com.ververica.connectors.mysql.table;

import com.alibaba.ververica.connectors.jdbc.dim.VervericaJdbcLookupOptions;
import com.ververica.cdc.connectors.mysql.source.config.MySqlSourceOptions;
import com.ververica.cdc.connectors.mysql.table.MySqlTableSource;
import com.ververica.cdc.connectors.mysql.table.MySqlTableSourceFactory;
import com.ververica.connectors.mysql.utils.MySqlUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.connector.jdbc.internal.options.JdbcOptions;
import org.apache.flink.connector.jdbc.table.JdbcDynamicTableSink;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;

public class MySqlDynamicTableFactory extends MySqlTableSourceFactory
        implements DynamicTableSinkFactory {
    /**
     * Shared with MySqlDynamicTableSource, which throws the same message when a lookup is asked of
     * a sharding table.
     */
    @VisibleForTesting
    public static final String SHARDING_TABLE_EXCEPTION_MESSAGE = "The specified table in Flink is "
                    + "sharding tables in the external database. "
                    + "It only supports to scan the sharding table in Flink now.";

    private static final String IDENTIFIER = "mysql";

    @Override
    public DynamicTableSink createDynamicTableSink(DynamicTableFactory.Context context) {
        final FactoryUtil.TableFactoryHelper helper =
                FactoryUtil.createTableFactoryHelper(this, context);
        ReadableConfig config = helper.getOptions();
        // Writing to a sharding table is refused outright, before any other option is checked.
        if (config.get(MySqlSourceOptions.INTERNAL_IS_SHARDING_TABLE)) {
            throw new UnsupportedOperationException(SHARDING_TABLE_EXCEPTION_MESSAGE);
        }
        // Keys starting with these prefixes are exempt from the unknown-option check; every other
        // key must appear in requiredOptions or optionalOptions.
        helper.validateExcept("debezium.", "__internal", "jdbc.properties.");
        MySqlOptions.validateConfigOptions(config);
        // Connection settings come from the table options plus extra properties taken from the
        // context.
        JdbcOptions jdbcOptions = MySqlUtils.getJdbcOptions(config, getJdbcProperties(context));
        // The physical schema leaves out computed and metadata columns, so DML is built only for
        // stored columns.
        TableSchema physicalSchema =
                TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());
        return new JdbcDynamicTableSink(
                jdbcOptions,
                MySqlUtils.getJdbcSinkOptions(config),
                MySqlUtils.getJdbcDmlOptions(jdbcOptions, physicalSchema),
                physicalSchema);
    }

    @Override
    public DynamicTableSource createDynamicTableSource(DynamicTableFactory.Context context) {
        final FactoryUtil.TableFactoryHelper helper =
                FactoryUtil.createTableFactoryHelper(this, context);
        helper.validateExcept("debezium.", "__internal", "jdbc.properties.");
        ReadableConfig config = helper.getOptions();
        helper.validate();
        MySqlOptions.validateConfigOptions(config);
        TableSchema physicalSchema =
                TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());

        // lookup and jdbc options
        VervericaJdbcLookupOptions lookupOptions = MySqlUtils.getJdbcLookupOptions(config);
        JdbcOptions jdbcOptions = MySqlUtils.getJdbcOptions(config, getJdbcProperties(context));
        // The parent factory builds the CDC scan source from the same context; the cast fails with
        // ClassCastException if it returns any other source type.
        MySqlTableSource source = (MySqlTableSource) super.createDynamicTableSource(context);

        // The sharding flag is kept so that scans still work while lookups on such a table are
        // refused.
        return new MySqlDynamicTableSource(
                source,
                physicalSchema,
                lookupOptions,
                jdbcOptions,
                config.get(MySqlSourceOptions.INTERNAL_IS_SHARDING_TABLE));
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        return super.requiredOptions();
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // The parent's set is copied before adding, so the set it returned is left unchanged.
        Set<ConfigOption<?>> options = new HashSet<>(super.optionalOptions());
        options.add(MySqlOptions.LOOKUP_CACHE_STRATEGY);
        options.add(MySqlOptions.LOOKUP_CACHE_MAX_ROWS);
        options.add(MySqlOptions.LOOKUP_CACHE_TTL);
        options.add(MySqlOptions.LOOK_MAX_RETRIES);

        options.add(MySqlOptions.SINK_BUFFER_FLUSH_MAX_ROWS);
        options.add(MySqlOptions.SINK_BUFFER_FLUSH_INTERVAL);
        options.add(MySqlOptions.SINK_MAX_RETRIES);
        return options;
    }
}
