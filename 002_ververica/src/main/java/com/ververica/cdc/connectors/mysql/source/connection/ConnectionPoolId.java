package com.ververica.cdc.connectors.mysql.source.connection;

import java.util.Objects;

/** Identifies a shared connection pool by the server it connects to: hostname and port. */
public class ConnectionPoolId {
    private final String hostname;
    private final int port;

    public ConnectionPoolId(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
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
        return port == that.port && Objects.equals(hostname, that.hostname);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostname, port);
    }
}
