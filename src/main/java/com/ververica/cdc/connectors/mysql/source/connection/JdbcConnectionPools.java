package com.ververica.cdc.connectors.mysql.source.connection;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of connection pools, one per {@link ConnectionPoolId}. The first caller
 * of an id creates its pool from its config; later callers of that id get the same pool, whatever
 * config they pass. The pool is closed when the last of them closes it.
 */
public class JdbcConnectionPools {
    private static final JdbcConnectionPools INSTANCE = new JdbcConnectionPools();

    private final Map<ConnectionPoolId, HikariDataSource> pools = new HashMap<>();
    private final Map<ConnectionPoolId, Integer> references = new HashMap<>();

    private JdbcConnectionPools() {}

    public static JdbcConnectionPools getInstance() {
        return INSTANCE;
    }

    public synchronized HikariDataSource getOrCreateConnectionPool(
            ConnectionPoolId poolId, ConnectionConfig config) {
        HikariDataSource dataSource = pools.computeIfAbsent(poolId, id -> createDataSource(config));
        references.merge(poolId, 1, Integer::sum);
        return dataSource;
    }

    /** Drops one user of the id; the last one closes the pool, if there is one, and forgets it. */
    public synchronized void closeConnectionPoolId(ConnectionPoolId poolId) {
        if (references.computeIfPresent(poolId, (id, count) -> count > 1 ? count - 1 : null)
                != null) {
            return;
        }
        HikariDataSource dataSource = pools.remove(poolId);
        if (dataSource != null) {
            dataSource.close();
        }
    }

    private static HikariDataSource createDataSource(ConnectionConfig config) {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName(config.getPoolName());
        hikariConfig.setJdbcUrl(
                String.format("jdbc:mysql://%s:%d", config.getHostname(), config.getPort()));
        hikariConfig.setUsername(config.getUsername());
        hikariConfig.setPassword(config.getPassword());
        hikariConfig.setMaximumPoolSize(config.getMaxPoolSize());
        hikariConfig.setConnectionTimeout(config.getConnectionTimeout().toMillis());
        hikariConfig.setDriverClassName(config.getDriverClassName());
        hikariConfig.setDataSourceProperties(config.getJdbcProperties());
        return new HikariDataSource(hikariConfig);
    }
}
