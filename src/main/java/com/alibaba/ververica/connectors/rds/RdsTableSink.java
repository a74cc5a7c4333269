/*
 * Writes a changelog stream into an RDS MySQL table. At planning time, getSinkRuntimeProvider
 * checks the connection options and reads the write, retry, rate and error-handling settings. It
 * builds the output format that performs the writes, optionally creates the target table through
 * it, and wraps it in a sink function. The declared changelog mode tells the planner which row
 * kinds that format will receive.
 */
package com.alibaba.ververica.connectors.rds;

import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;
import com.alibaba.ververica.connectors.common.source.resolver.DirtyDataStrategy;
import com.alibaba.ververica.connectors.rds.sink.RdsOutputFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Preconditions;

import static com.alibaba.ververica.connectors.rds.RdsOptions.CONNECTOR_TYPE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_ACTION_ON_INSERT_ERROR;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_BATCH_SIZE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_BUFFER_SIZE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_CREATE_TABLE_IFNOT_EXISTS;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_EXCLUDE_UPDATE_FIELDS;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_FLUSH_INTERVAL_MS;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_IGNORE_DELETE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_MAX_RETRY_TIMES;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_MAX_SINK_TPS;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_VARCHAR_MAX_LENGTH;
import static com.alibaba.ververica.connectors.rds.RdsOptions.PASSWORD;
import static com.alibaba.ververica.connectors.rds.RdsOptions.TABLE_NAME;
import static com.alibaba.ververica.connectors.rds.RdsOptions.URL;
import static com.alibaba.ververica.connectors.rds.RdsOptions.USER_NAME;

/**
 * Implementation of {@link DynamicTableSink} for RDS.
 */
public class RdsTableSink implements DynamicTableSink {
	/**
	 * The validated options and physical schema from the factory; both are handed on to the output
	 * format, and copy() reuses them.
	 */
	private final ReadableConfig config;
	private final TableSchema tableSchema;

	public RdsTableSink(ReadableConfig config, TableSchema tableSchema) {
		this.config = config;
		this.tableSchema = tableSchema;
	}


	/**
	 * Accepting UPDATE_AFTER without UPDATE_BEFORE asks the planner for an upsert-style stream.
	 * Updates then arrive only as the new row, and deletes as DELETE.
	 */
	@Override
	public ChangelogMode getChangelogMode(ChangelogMode changelogMode) {
		return ChangelogMode.newBuilder()
				.addContainedKind(RowKind.INSERT)
				.addContainedKind(RowKind.DELETE)
				.addContainedKind(RowKind.UPDATE_AFTER)
				.build();
	}

	@Override
	public SinkRuntimeProvider getSinkRuntimeProvider(DynamicTableSink.Context context) {
		String url = Preconditions.checkNotNull(config.get(URL), "url must not be null");
		String tableName = Preconditions.checkNotNull(config.get(TABLE_NAME), "table name must not be null");
		String userName = Preconditions.checkNotNull(config.get(USER_NAME), "username must not be null");
		String password = Preconditions.checkNotNull(config.get(PASSWORD), "password must not be null");
		if (!url.startsWith("jdbc:mysql://")) {
			throw new IllegalArgumentException(String.format("url of %s must starts with jdbc:mysql:// format, but actual url is %s", CONNECTOR_TYPE, url));
		}

		int maxRetryTimes = config.get(OPTIONAL_MAX_RETRY_TIMES);
		int bufferSize = config.get(OPTIONAL_BUFFER_SIZE);
		int batchSize = config.get(OPTIONAL_BATCH_SIZE);
		// The int option is widened to long for the output format.
		long flushIntervalMs = config.get(OPTIONAL_FLUSH_INTERVAL_MS);
		boolean ignoreDelete = config.get(OPTIONAL_IGNORE_DELETE);
		final String excludeUpdateColumnsStr = config.get(OPTIONAL_EXCLUDE_UPDATE_FIELDS);
		final long maxSinkTps = config.get(OPTIONAL_MAX_SINK_TPS);
		final DirtyDataStrategy dirtyDataStrategy = config.get(OPTIONAL_ACTION_ON_INSERT_ERROR);

		final List<String> excludeUpdateColumns = new ArrayList<>();
		// The check is needed because splitting an empty string yields one empty name. Otherwise
		// the split is verbatim on commas, so "a,b" becomes [a, b].
		if (!excludeUpdateColumnsStr.isEmpty()) {
			excludeUpdateColumns.addAll(Arrays.asList(excludeUpdateColumnsStr.split(",")));
		}

		RdsOutputFormat rdsOutputFormat = new RdsOutputFormat(
				url, tableName, userName, password, tableSchema, maxRetryTimes, dirtyDataStrategy, batchSize,
				bufferSize, flushIntervalMs, excludeUpdateColumns, maxSinkTps, ignoreDelete, config);
		// Table creation runs here, during planning and before the sink function exists, and is
		// passed varcharMaxLength (default 512).
		final boolean isCreateTable = config.get(OPTIONAL_CREATE_TABLE_IFNOT_EXISTS);
		final int varcharMaxLength = config.get(OPTIONAL_VARCHAR_MAX_LENGTH);
		if (isCreateTable) {
			try {
				rdsOutputFormat.createTable(varcharMaxLength);
			} catch (Exception exception) {
				// Any failure during creation is converted through the connector's error utilities
				// into its create-table error, which is thrown, so no provider is returned.
				throw ErrorUtils.getException(ConnectorErrors.INST.rdsCreateTableError("RDS"), exception);
			}
		}

		return SinkFunctionProvider.of(new OutputFormatSinkFunction(rdsOutputFormat));
	}

	@Override
	public DynamicTableSink copy() {
		return new RdsTableSink(config, tableSchema);
	}

	@Override
	public String asSummaryString() {
		return CONNECTOR_TYPE;
	}
}
