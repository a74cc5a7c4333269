/*
 * Declares the option keys and defaults of the rds connector, which the lookup source, the sink
 * and the validating factory all share. It also turns those options into a pooled MySQL connection
 * source. The config-based builder checks the credentials and the URL scheme, reads the pool
 * settings, and hands them positionally to the lower-level builder. That builder configures a
 * Druid pool with abandoned-connection removal and keep-alive switched on.
 */
package com.alibaba.ververica.connectors.rds;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.ververica.connectors.common.source.resolver.DirtyDataStrategy;
import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.util.Preconditions;

/**
 * Built-in connector options for {@link RdsTableFactory}.
 */
public class RdsOptions extends VervericaTableOptions {

	/**
	 * Returned as the factory identifier and as the summary string of both the lookup source and
	 * the sink.
	 */
	public static final String CONNECTOR_TYPE = "rds";
	public static final String DRIVER_CLASS = "com.mysql.jdbc.Driver";

	/**
	 * The four options without defaults are the factory's required options, so validation rejects
	 * a table that omits any of them.
	 */
	public static final ConfigOption<String> URL = ConfigOptions
			.key("url")
			.stringType()
			.noDefaultValue();

	public static final ConfigOption<String> TABLE_NAME = ConfigOptions
			.key("tableName")
			.stringType()
			.noDefaultValue();

	public static final ConfigOption<String> USER_NAME = ConfigOptions
			.key("userName")
			.stringType()
			.noDefaultValue();

	public static final ConfigOption<String> PASSWORD = ConfigOptions
			.key("password")
			.stringType()
			.noDefaultValue();

	public static final ConfigOption<Integer> OPTIONAL_MAX_RETRY_TIMES = ConfigOptions
			.key("maxRetryTimes")
			.intType()
			.defaultValue(10);

	public static final ConfigOption<Integer> OPTIONAL_BUFFER_SIZE = ConfigOptions
			.key("bufferSize")
			.intType()
			.defaultValue(10000);

	public static final ConfigOption<Integer> OPTIONAL_BATCH_SIZE = ConfigOptions
			.key("batchSize")
			.intType()
			.defaultValue(4096);

	public static final ConfigOption<Integer> OPTIONAL_FLUSH_INTERVAL_MS = ConfigOptions
			.key("flushIntervalMs")
			.intType()
			.defaultValue(2000);

	/**
	 * Comma-separated column names; the sink turns the empty default into an empty list.
	 */
	public static final ConfigOption<String> OPTIONAL_EXCLUDE_UPDATE_FIELDS = ConfigOptions
			.key("excludeUpdateColumns")
			.stringType()
			.defaultValue("");

	public static final ConfigOption<Boolean> OPTIONAL_IGNORE_DELETE = ConfigOptions
			.key("ignoreDelete")
			.booleanType()
			.defaultValue(false);

	public static final ConfigOption<Boolean> OPTIONAL_CREATE_TABLE_IFNOT_EXISTS = ConfigOptions
			.key("createTableIfNotExists")
			.booleanType()
			.defaultValue(false);

	public static final ConfigOption<Integer> OPTIONAL_VARCHAR_MAX_LENGTH = ConfigOptions
			.key("varcharMaxLength")
			.intType()
			.defaultValue(512);

	public static final ConfigOption<Long> OPTIONAL_MAX_SINK_TPS = ConfigOptions
			.key("maxSinkTps")
			.longType()
			.defaultValue(-1L);

	public static final ConfigOption<DirtyDataStrategy> OPTIONAL_ACTION_ON_INSERT_ERROR = ConfigOptions
			.key("actionOnInsert")
			.enumType(DirtyDataStrategy.class)
			.defaultValue(DirtyDataStrategy.EXCEPTION);

	/**
	 * Pool sizing and timeouts from here on feed only buildDataSourceFromOptions. Druid reads max
	 * wait in milliseconds (15 s by default) and the abandoned timeout in seconds (10 minutes by
	 * default).
	 */
	public static final ConfigOption<Integer> OPTIONAL_CONNECTION_MAX_ACTIVE = ConfigOptions
		.key("connectionMaxActive")
		.intType()
		.defaultValue(40);

	public static final ConfigOption<Long> OPTIONAL_CONNECTION_MAX_WAIT = ConfigOptions
		.key("connectionMaxWait")
		.longType()
		.defaultValue(15000L);

	public static final ConfigOption<Integer> OPTIONAL_CONNECTION_INITIAL_SIZE = ConfigOptions
		.key("connectionInitialSize")
		.intType()
		.defaultValue(1);

	public static final ConfigOption<Integer> OPTIONAL_CONNECTION_MIN_IDLE = ConfigOptions
		.key("connectionMinIdle")
		.intType()
		.defaultValue(0);

	public static final ConfigOption<Boolean> OPTIONAL_CONNECTION_TEST_WHILE_IDLE = ConfigOptions
		.key("connectionTestWhileIdle")
		.booleanType()
		.defaultValue(false);

	public static final ConfigOption<Integer> OPTIONAL_CONNECTION_REMOVE_ABANDONED_TIMEOUT = ConfigOptions
		.key("removeAbandonedTimeout")
		.intType()
		.defaultValue(600);

	/**
	 * Passed to both lookup fetchers as maxFetchRows.
	 */
	public static final ConfigOption<Integer> OPTIONAL_JOIN_MAX_ROWS = ConfigOptions
		.key("maxJoinRows")
		.intType()
		.defaultValue(1024);

	public static DruidDataSource buildDataSourceFromOptions(ReadableConfig config) {
		String url = Preconditions.checkNotNull(config.get(URL), "url must not be null");
		String userName = Preconditions.checkNotNull(config.get(USER_NAME), "username must not be null");
		String password = Preconditions.checkNotNull(config.get(PASSWORD), "password must not be null");
		if (!url.startsWith("jdbc:mysql://")) {
			throw new IllegalArgumentException(String.format("url of %s must starts with jdbc:mysql:// format, but actual url is %s", CONNECTOR_TYPE, url));
		}

		int connectionMaxActive = config.get(OPTIONAL_CONNECTION_MAX_ACTIVE);
		long connectionMaxWait = config.get(OPTIONAL_CONNECTION_MAX_WAIT);
		int connectionInitialSize = config.get(OPTIONAL_CONNECTION_INITIAL_SIZE);
		int connectionMinIdle = config.get(OPTIONAL_CONNECTION_MIN_IDLE);
		boolean connectionTestWhileIdle = config.get(OPTIONAL_CONNECTION_TEST_WHILE_IDLE);
		int removeAbandonedTimeout = config.get(OPTIONAL_CONNECTION_REMOVE_ABANDONED_TIMEOUT);

		// Arguments are positional and follow the overload's order, with initial size before max
		// wait, not the order in which they were read above.
		return buildDataSourceFromOptions(
			url, userName, password,
			connectionMaxActive, connectionInitialSize, connectionMaxWait, connectionMinIdle, connectionTestWhileIdle,
			removeAbandonedTimeout);
	}

	public static DruidDataSource buildDataSourceFromOptions(
		String url, String userName, String password,
		int connectionMaxActive, int connectionInitialSize, long connectionMaxWait, int connectionMinIdle, boolean connectionTestWhileIdle,
		int removeAbandonedTimeout) {
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setUrl(url);
		dataSource.setUsername(userName);
		dataSource.setPassword(password);
		dataSource.setDriverClassName(DRIVER_CLASS);
		dataSource.setMaxActive(connectionMaxActive);
		dataSource.setInitialSize(connectionInitialSize);
		dataSource.setMaxWait(connectionMaxWait);
		dataSource.setMinIdle(connectionMinIdle);
		dataSource.setTestWhileIdle(connectionTestWhileIdle);
		// Abandoned removal lets Druid reclaim connections borrowed for longer than the timeout,
		// and keep-alive has it keep idle connections up to the min-idle count alive.
		dataSource.setRemoveAbandoned(true);
		dataSource.setRemoveAbandonedTimeout(removeAbandonedTimeout);
		dataSource.setKeepAlive(true);
		return dataSource;
	}
}
