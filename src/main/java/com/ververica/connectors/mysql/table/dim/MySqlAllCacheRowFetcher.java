package com.ververica.connectors.mysql.table.dim;

import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.util.ConnectionPool;
import com.alibaba.ververica.connectors.jdbc.dim.JdbcAllCacheRowFetcherBase;
import com.mysql.cj.jdbc.MysqlDataSource;

import java.sql.Connection;

import org.apache.flink.connector.jdbc.internal.options.JdbcOptions;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** {@link JdbcAllCacheRowFetcherBase} for MySQL. */
public class MySqlAllCacheRowFetcher extends JdbcAllCacheRowFetcherBase {

    private static final Logger LOG = LoggerFactory.getLogger(MySqlAllCacheRowFetcher.class);

    private final String dbURL;
    private final String username;
    private final String password;
    private final String dataSourceKey;

    /**
     * Static, so it is shared by every fetcher instance loaded by this class and keyed by URL,
     * user name, password and table name.
     */
    private static final ConnectionPool<MysqlDataSource> DATASOURCE_POOL = new ConnectionPool<>();

    /**
     * Not serialized; set on each connectToTable call.
     */
    private transient MysqlDataSource dataSource = null;

    public MySqlAllCacheRowFetcher(
            JdbcOptions options,
            TableSchema tableSchema,
            String[] lookupKeys,
            CacheAllReloadConf reloadConf,
            int maxRetries,
            int maxFetchResults) {
        // Passing no condition fields builds a select of all rows, so the whole table is loaded
        // into the cache.
        super(
                options.getTableName(),
                tableSchema,
                lookupKeys,
                reloadConf,
                maxRetries,
                maxFetchResults,
                options.getDialect()
                        .getSelectFromStatement(
                                options.getTableName(), tableSchema.getFieldNames(), new String[0]));
        this.dbURL = options.getDbURL();
        // Username and password are both required; a missing one fails with
        // IllegalArgumentException before any field is read.
        Preconditions.checkArgument(options.getUsername().isPresent());
        Preconditions.checkArgument(options.getPassword().isPresent());
        this.username = options.getUsername().get();
        this.password = options.getPassword().get();
        this.dataSourceKey = dbURL + username + password + sqlTableName;
    }

    @Override
    protected Connection connectToTable() {
        try {
            // The class-wide lock makes lookup-or-create atomic, so each key gets one data source.
            // Obtaining the connection also happens under this lock.
            synchronized (MySqlAllCacheRowFetcher.class) {
                if (DATASOURCE_POOL.contains(dataSourceKey)) {
                    dataSource = DATASOURCE_POOL.get(dataSourceKey);
                } else {
                    dataSource = buildDataSource();
                    DATASOURCE_POOL.put(dataSourceKey, dataSource);
                }
                return dataSource.getConnection();
            }
        } catch (Exception e) {
            LOG.error("Exception while creating connection to MySQL", e);
            // Any failure, including one from getConnection, surfaces as a RuntimeException.
            throw new RuntimeException(ConnectorErrors.INST.initConnectionPoolError("MySQL"), e);
        }
    }

    @Override
    protected void closeDataSource() {
        // Drops this fetcher's reference to the shared data source; the last one removes the entry,
        // and the next connectToTable for the key builds a new data source.
        synchronized (MySqlAllCacheRowFetcher.class) {
            DATASOURCE_POOL.remove(dataSourceKey);
        }
    }

    @Override
    protected String getConnectorType() {
        return "MySQL";
    }

    private MysqlDataSource buildDataSource() {

        MysqlDataSource dataSource = new MysqlDataSource();

        dataSource.setUrl(dbURL);
        dataSource.setPassword(password);
        dataSource.setUser(username);

        return dataSource;
    }
}
