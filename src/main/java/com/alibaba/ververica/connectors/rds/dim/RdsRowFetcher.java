/*
 * Serves per-key lookups against an RDS table, using a Druid data source held in a JVM-wide static
 * pool keyed by connection settings plus table name. createConnectionAndStatement discards any
 * earlier statement and connection, gets a fresh connection through connectToTable and prepares
 * queryTemplate on it. closeDataSource sets isClosed under the class lock, and connectToTable
 * checks it under the same lock, so a connect that runs after close fails and does not register a
 * data source again.
 */
package com.alibaba.ververica.connectors.rds.dim;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.util.JdbcUtils;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.util.ConnectionPool;
import com.alibaba.ververica.connectors.jdbc.dim.JdbcRowFetcherBase;
import com.alibaba.ververica.connectors.jdbc.util.MySqlUtils;
import com.alibaba.ververica.connectors.rds.RdsOptions;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fetcher that looks up rows in an RDS table.
 */
public class RdsRowFetcher extends JdbcRowFetcherBase {

	private static final long serialVersionUID = 281376837810034203L;

	private static final Logger LOG = LoggerFactory.getLogger(RdsRowFetcher.class);

	/**
	 * Shared by every instance in this JVM and keyed by url, user name, password and table name, so
	 * fetchers on the same table reuse one data source. Access happens under the class lock.
	 */
	private static final ConnectionPool<DruidDataSource> DATA_SOURCE_POOL = new ConnectionPool<>();

	private transient DruidDataSource dataSource = null;

	private final ReadableConfig config;

	private final String dataSourceKey;

	public RdsRowFetcher(
			String sqlTableName,
			TableSchema tableSchema,
			String[] lookupKeys,
			CacheStrategy cacheStrategy,
			int maxRetries,
			int maxFetchResults,
			ReadableConfig config) {

		super(sqlTableName, tableSchema, lookupKeys, cacheStrategy, maxRetries, maxFetchResults,
				MySqlUtils.getSelectSql(tableSchema.getFieldNames(), lookupKeys, sqlTableName));
		this.config = config;
		this.dataSourceKey = config.get(RdsOptions.URL) + config.get(RdsOptions.USER_NAME)
				+ config.get(RdsOptions.PASSWORD) + sqlTableName;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected Connection connectToTable() {
		try {
			synchronized (RdsRowFetcher.class) {
				// The flag is read inside the lock, so a close that finishes first is always seen;
				// this exception is caught below and rethrown with the table-specific error.
				if (isClosed) {
					throw new RuntimeException("RdsRowFetcher has been closed!");
				}
				if (DATA_SOURCE_POOL.contains(dataSourceKey)) {
					dataSource = DATA_SOURCE_POOL.get(dataSourceKey);
				} else {
					dataSource = RdsOptions.buildDataSourceFromOptions(config);
					DATA_SOURCE_POOL.put(dataSourceKey, dataSource);
				}
				return dataSource.getConnection();
			}
		} catch (Exception e) {
			LOG.error("Exception while creating connection to RDS.", e);
			// The message names the table, e.g. "RDS-orders" for table orders.
			throw new RuntimeException(ConnectorErrors.INST.rdsGetConnectionError("RDS-" + sqlTableName), e);
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void closeDataSource() {
		synchronized (RdsRowFetcher.class) {
			LOG.info("Close data source.");
			// The flag is set before removal, so any connectToTable waiting on this lock fails
			// once it gets in.
			isClosed = true;
			boolean removed = false;
			if (sqlTableName != null) {
				removed = DATA_SOURCE_POOL.remove(dataSourceKey);
			}
			// The data source is closed only when this call removed the key; a null data source,
			// left by a fetcher that never connected, is skipped.
			if (dataSource != null && !dataSource.isClosed() && removed) {
				dataSource.close();
			}
		}
	}

	@Override
	protected String getConnectorType() {
		return "rds";
	}

	@Override
	protected void createConnectionAndStatement() throws SQLException {
		// The previous statement and connection are closed before being replaced, so a reconnect
		// does not leave them open.
		JdbcUtils.close(statement);
		JdbcUtils.close(connection);
		connection = connectToTable();
		LOG.debug("queryTemplate: {}", queryTemplate);
		// The statement is prepared once per connection and reused for each lookup until the next
		// reconnect.
		statement = connection.prepareStatement(queryTemplate);
	}
}
