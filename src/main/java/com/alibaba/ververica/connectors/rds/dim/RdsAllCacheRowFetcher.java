/*
 * Supplies JDBC connections to a fetcher that reloads an RDS table into cache as a whole.
 * Connections come from a Druid data source shared through a static pool keyed by connection
 * settings plus table name. connectToTable reuses or builds and registers that data source.
 * closeDataSource drops the key and closes the data source only when the pool reports the removal.
 * Both hold the class lock, so check-and-insert and remove-and-close each run as one step per JVM.
 */
package com.alibaba.ververica.connectors.rds.dim;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.util.JdbcUtils;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.util.ConnectionPool;
import com.alibaba.ververica.connectors.jdbc.dim.JdbcAllCacheRowFetcherBase;
import com.alibaba.ververica.connectors.jdbc.util.MySqlUtils;
import com.alibaba.ververica.connectors.rds.RdsOptions;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fetcher that loads all rows from RDS into cache. The RDS will be queried as whole after
 * each cache expiration.
 */
public class RdsAllCacheRowFetcher extends JdbcAllCacheRowFetcherBase {

	private static final long serialVersionUID = 8167579100537770573L;

	private static final Logger LOG = LoggerFactory.getLogger(RdsAllCacheRowFetcher.class);

	/**
	 * Shared by every instance in this JVM and keyed by url, user name, password and table name, so
	 * fetchers on the same table reuse one data source. Access happens under the class lock.
	 */
	private static final ConnectionPool<DruidDataSource> DATA_SOURCE_POOL = new ConnectionPool<>();

	/**
	 * Set by every connectToTable call; being transient, it is null after deserialization until
	 * the next connect looks it up or builds it.
	 */
	private transient DruidDataSource dataSource = null;

	private final ReadableConfig config;

	private final String dataSourceKey;

	public RdsAllCacheRowFetcher(
			String sqlTableName,
			TableSchema tableSchema,
			String[] lookupKeys,
			CacheAllReloadConf reloadConf,
			int maxRetries,
			int maxFetchResults,
			ReadableConfig config) {

		super(sqlTableName, tableSchema, lookupKeys, reloadConf, maxRetries, maxFetchResults,
				MySqlUtils.getSelectSql(tableSchema.getFieldNames(), new String[0], sqlTableName));
		this.config = config;
		// Two fetchers with equal URL, user name, password and table name produce the same string
		// and therefore share one data source.
		this.dataSourceKey = config.get(RdsOptions.URL) + config.get(RdsOptions.USER_NAME)
				+ config.get(RdsOptions.PASSWORD) + sqlTableName;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected Connection connectToTable() {
		try {
			// The class lock keeps contains and put together, so two fetchers cannot each build a
			// data source for one key.
			synchronized (RdsAllCacheRowFetcher.class) {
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
			// Any failure, including one from building the data source, is rethrown unchecked with
			// an error naming "RDS".
			throw new RuntimeException(ConnectorErrors.INST.rdsGetConnectionError("RDS"), e);
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void closeDataSource() {
		synchronized (RdsAllCacheRowFetcher.class) {
			LOG.info("Close data source.");
			boolean removed = false;
			if (sqlTableName != null) {
				removed = DATA_SOURCE_POOL.remove(dataSourceKey);
			}
			// A data source is closed only if this call removed its key; a null one, from a
			// fetcher that never connected, is skipped.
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
	protected void createConnectionAndStatement() {

	}

	@Override
	protected Connection createConnection() throws SQLException {
		// Every new connection goes through the shared pool lookup in connectToTable.
		return connectToTable();
	}

	@Override
	protected void closePooledConnection(Connection connection) {
		// Closing a connection taken from the Druid data source hands it back to that data
		// source's pool.
		JdbcUtils.close(connection);
	}
}
