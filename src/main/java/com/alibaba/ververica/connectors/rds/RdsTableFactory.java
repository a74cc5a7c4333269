/*
 * Creates the rds connector's lookup source and sink from a catalog table definition. Both paths
 * normalize the factory context and build Flink's factory helper. They validate the table's
 * options against the required and optional sets declared here, and strip the schema to its
 * physical columns. The source or sink is then constructed from the validated options and that
 * schema. Because one factory serves both roles, one option set covers both, so sink options on a
 * lookup table and cache options on a sink table both pass validation.
 */
package com.alibaba.ververica.connectors.rds;

import com.alibaba.ververica.connectors.common.dim.DimOptions;
import com.alibaba.ververica.connectors.common.util.ContextUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;

import static com.alibaba.ververica.connectors.rds.RdsOptions.CONNECTOR_TYPE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_ACTION_ON_INSERT_ERROR;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_BATCH_SIZE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_BUFFER_SIZE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_CONNECTION_INITIAL_SIZE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_CONNECTION_MAX_ACTIVE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_CONNECTION_MAX_WAIT;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_CONNECTION_MIN_IDLE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_CONNECTION_REMOVE_ABANDONED_TIMEOUT;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_CONNECTION_TEST_WHILE_IDLE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_CREATE_TABLE_IFNOT_EXISTS;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_EXCLUDE_UPDATE_FIELDS;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_FLUSH_INTERVAL_MS;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_IGNORE_DELETE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_JOIN_MAX_ROWS;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_MAX_RETRY_TIMES;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_MAX_SINK_TPS;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_VARCHAR_MAX_LENGTH;
import static com.alibaba.ververica.connectors.rds.RdsOptions.PASSWORD;
import static com.alibaba.ververica.connectors.rds.RdsOptions.TABLE_NAME;
import static com.alibaba.ververica.connectors.rds.RdsOptions.URL;
import static com.alibaba.ververica.connectors.rds.RdsOptions.USER_NAME;

/**
 * Built-in RDS table source and sink factory.
 */
public class RdsTableFactory implements DynamicTableSourceFactory, DynamicTableSinkFactory {
	@Override
	public DynamicTableSink createDynamicTableSink(Context context) {
		// The normalized context, not the raw one, supplies both the options and the schema below.
		Context normalizedContext = ContextUtil.normalizeContext(this, context);
		FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, normalizedContext);
		ReadableConfig config = helper.getOptions();
		// validate() fails when a required option is absent, or when a key outside requiredOptions
		// and optionalOptions is present. Any new option must therefore be added to those sets
		// before either side can be given it.
		helper.validate();

		// Computed columns are dropped here, so the sink and lookup source see only the columns
		// stored in the table.
		TableSchema physicalSchema = TableSchemaUtils.getPhysicalSchema(
				normalizedContext.getCatalogTable().getSchema());
		return new RdsTableSink(config, physicalSchema);
	}

	@Override
	public DynamicTableSource createDynamicTableSource(Context context) {
		Context normalizedContext = ContextUtil.normalizeContext(this, context);
		FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, normalizedContext);
		ReadableConfig config = helper.getOptions();
		helper.validate();
		// The lookup source turns join key indices into names using this physical schema's field
		// names.
		TableSchema physicalSchema = TableSchemaUtils.getPhysicalSchema(
				normalizedContext.getCatalogTable().getSchema());
		return new RdsLookupTableSource(config, physicalSchema);
	}

	@Override
	public String factoryIdentifier() {
		return CONNECTOR_TYPE;
	}

	@Override
	public Set<ConfigOption<?>> requiredOptions() {
		Set<ConfigOption<?>> requiredOptions = new HashSet<>();
		requiredOptions.add(USER_NAME);
		requiredOptions.add(PASSWORD);
		requiredOptions.add(TABLE_NAME);
		requiredOptions.add(URL);
		return requiredOptions;
	}

	@Override
	public Set<ConfigOption<?>> optionalOptions() {
		// The entries fall into groups: sink write and table-creation settings, Druid pool
		// settings, the shared dimension-cache options, and the lookup row limit.
		Set<ConfigOption<?>> optionalOptions = new HashSet<>();
		optionalOptions.add(OPTIONAL_MAX_RETRY_TIMES);
		optionalOptions.add(OPTIONAL_BUFFER_SIZE);
		optionalOptions.add(OPTIONAL_BATCH_SIZE);
		optionalOptions.add(OPTIONAL_FLUSH_INTERVAL_MS);
		optionalOptions.add(OPTIONAL_EXCLUDE_UPDATE_FIELDS);
		optionalOptions.add(OPTIONAL_IGNORE_DELETE);
		optionalOptions.add(OPTIONAL_CREATE_TABLE_IFNOT_EXISTS);
		optionalOptions.add(OPTIONAL_VARCHAR_MAX_LENGTH);
		optionalOptions.add(OPTIONAL_MAX_SINK_TPS);
		optionalOptions.add(OPTIONAL_ACTION_ON_INSERT_ERROR);

		optionalOptions.add(OPTIONAL_CONNECTION_MAX_ACTIVE);
		optionalOptions.add(OPTIONAL_CONNECTION_MAX_WAIT);
		optionalOptions.add(OPTIONAL_CONNECTION_INITIAL_SIZE);
		optionalOptions.add(OPTIONAL_CONNECTION_MIN_IDLE);
		optionalOptions.add(OPTIONAL_CONNECTION_TEST_WHILE_IDLE);
		optionalOptions.add(OPTIONAL_CONNECTION_REMOVE_ABANDONED_TIMEOUT);

		optionalOptions.add(DimOptions.MAX_CACHE_SIZE);
		optionalOptions.add(DimOptions.CACHE_TYPE);
		optionalOptions.add(DimOptions.CACHE_TTL);
		optionalOptions.add(DimOptions.CACHE_EMPTY);
		optionalOptions.add(DimOptions.CACHE_RELOAD_TIME_BLACKLIST);
		optionalOptions.add(DimOptions.CACHE_SCAN_LIMIT);

		optionalOptions.add(OPTIONAL_JOIN_MAX_ROWS);

		return optionalOptions;
	}
}
