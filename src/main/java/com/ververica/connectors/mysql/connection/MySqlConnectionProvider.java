/*
 * Hands out JDBC connections to one MySQL server from a Hikari pool obtained through the shared
 * JdbcConnectionPools registry and keyed by a ConnectionPoolId. The constructor builds the pool
 * configuration and gets the pool for its id from the registry. connect then borrows connections
 * with a fixed number of attempts, and close releases this provider's use of the pool by id.
 */
package com.ververica.connectors.mysql.connection;

import com.ververica.cdc.connectors.mysql.source.connection.ConnectionConfig;
import com.ververica.cdc.connectors.mysql.source.connection.ConnectionPoolId;
import com.ververica.cdc.connectors.mysql.source.connection.JdbcConnectionPools;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Properties;

import org.apache.flink.util.FlinkRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** MySQL connector connection ({@link Connection}) provider class. */
public class MySqlConnectionProvider {
    private static final Logger LOG = LoggerFactory.getLogger(MySqlConnectionProvider.class);

    private final String mysqlConnectionPoolPrefix = "mysql-connection-pool-";
    final ConnectionPoolId connectionPoolId;
    final HikariDataSource dataSource;
    /**
     * Total number of borrow attempts in connect, counting the first try.
     */
    final int connectMaxRetries;

    public MySqlConnectionProvider(
            String hostname,
            int port,
            String username,
            String password,
            int connectPoolSize,
            int connectMaxRetries,
            Duration connectTimeOut,
            Properties jdbcProperties) {
        // The pool id holds hostname, port, credentials and pool size, so only providers that agree
        // on all of them share a pool.
        connectionPoolId =
                new ConnectionPoolId(hostname, port, username, password, connectPoolSize);
        // The config argument is built on every construction, even when the registry already holds
        // a pool for this id.
        dataSource =
                JdbcConnectionPools.getInstance()
                        .getOrCreateConnectionPool(
                                connectionPoolId,
                                createConnectionConfig(
                                        hostname,
                                        port,
                                        username,
                                        password,
                                        connectPoolSize,
                                        connectTimeOut,
                                        jdbcProperties));
        this.connectMaxRetries = connectMaxRetries;
    }

    public Connection connect() throws SQLException {
        // Each failed attempt except the last sleeps 300 ms and logs a warning, and the last
        // failure is wrapped in a FlinkRuntimeException rather than rethrown as a SQLException.
        // With connectMaxRetries set to 3, attempts one and two fail and wait, and a third failure
        // throws after logging retry 3 times.
        for (int i = 0; i < connectMaxRetries; i++) {
            try {
                return this.dataSource.getConnection();
            } catch (SQLException e) {
                if (i < connectMaxRetries - 1) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ie) {
                        // An interruption during the back-off ends the retries at once with an
                        // unchecked exception.
                        throw new FlinkRuntimeException(
                                "Failed to get connection, "
                                        + "interrupted while doing another attempt",
                                ie);
                    }
                    LOG.warn("Get connection failed, retry times {}", (i + 1));
                } else {
                    LOG.error("Get connection failed after retry {} times", (i + 1));
                    throw new FlinkRuntimeException(e);
                }
            }
        }
        // Reached only when connectMaxRetries is zero or negative, since the loop otherwise
        // returns or throws. In that case one unguarded attempt is made and its SQLException
        // propagates.
        return this.dataSource.getConnection();
    }

    private ConnectionConfig createConnectionConfig(
            String hostname,
            Integer port,
            String username,
            String password,
            int connectPoolSize,
            Duration connectTimeOut,
            Properties jdbcProperties) {
        // The pool name joins the prefix with host and port, so host db1 and port 3306 give
        // mysql-connection-pool-db1:3306.
        return ConnectionConfig.builder()
                .setPoolName(mysqlConnectionPoolPrefix + hostname + ":" + port)
                .setHostname(hostname)
                .setPort(port)
                .setUsername(username)
                .setPassword(password)
                .setMaxPoolSize(connectPoolSize)
                .setConnectionTimeout(connectTimeOut)
                .setDriverClassName("com.mysql.cj.jdbc.Driver")
                .addJdbcProperty(jdbcProperties)
                .build();
    }

    /**
     * Closes by id, which every provider with the same settings also uses: the pool closes with the
     * last of them.
     */
    public void close() {
        // let the JdbcConnectionPools know
        JdbcConnectionPools.getInstance().closeConnectionPoolId(connectionPoolId);
    }
}
