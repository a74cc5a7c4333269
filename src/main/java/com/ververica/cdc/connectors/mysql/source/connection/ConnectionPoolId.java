/*
 * A value key for JdbcConnectionPools. Two ids are equal exactly when hostname, port, username,
 * password and maxPoolSize all match, with nulls matching nulls. Pool name, timeout, driver and
 * JDBC properties are not part of the key, so configs that differ only in those share one pool.
 */
package com.ververica.cdc.connectors.mysql.source.connection;

import java.util.Objects;

/**
 * Identifies a shared connection pool by the server it connects to and how: hostname, port, user,
 * password and pool size.
 */
public class ConnectionPoolId {
    private final String hostname;
    private final int port;
    private final String username;
    private final String password;
    private final int maxPoolSize;

    public ConnectionPoolId(
            String hostname, int port, String username, String password, int maxPoolSize) {
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
        this.maxPoolSize = maxPoolSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnectionPoolId)) {
            return false;
        }
        ConnectionPoolId that = (ConnectionPoolId) o;
        return port == that.port
                && maxPoolSize == that.maxPoolSize
                && Objects.equals(hostname, that.hostname)
                && Objects.equals(username, that.username)
                && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares. This keeps equal ids on the same
        // HashMap key.
        return Objects.hash(hostname, port, username, password, maxPoolSize);
    }
}
