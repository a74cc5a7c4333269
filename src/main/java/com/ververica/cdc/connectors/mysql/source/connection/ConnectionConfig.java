/*
 * Holds the settings of one JDBC connection pool. They are filled in through the mutable Builder
 * and read through getters, and JdbcConnectionPools turns them into a HikariCP data source. The
 * constructor reads each builder field once, at build() time. The JDBC properties, however, stay
 * the same Properties object the builder holds.
 */
package com.ververica.cdc.connectors.mysql.source.connection;

import java.time.Duration;
import java.util.Properties;

/** Settings of a JDBC connection pool to one MySQL server, made with {@link #builder()}. */
public class ConnectionConfig {
    private final String poolName;
    private final String hostname;
    private final int port;
    private final String username;
    private final String password;
    private final int maxPoolSize;
    /**
     * Must be set before pool creation, because JdbcConnectionPools calls toMillis() on it.
     */
    private final Duration connectionTimeout;
    private final String driverClassName;
    /**
     * The object is shared with the builder, not copied. Properties added to the builder after
     * build() also show up here and in getJdbcProperties().
     */
    private final Properties jdbcProperties;

    private ConnectionConfig(Builder builder) {
        this.poolName = builder.poolName;
        this.hostname = builder.hostname;
        this.port = builder.port;
        this.username = builder.username;
        this.password = builder.password;
        this.maxPoolSize = builder.maxPoolSize;
        this.connectionTimeout = builder.connectionTimeout;
        this.driverClassName = builder.driverClassName;
        this.jdbcProperties = builder.jdbcProperties;
    }

    /**
     * Each call returns a new Builder with its own empty Properties.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getPoolName() {
        return poolName;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public Duration getConnectionTimeout() {
        return connectionTimeout;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    /** Properties handed to the JDBC driver with every connection. */
    public Properties getJdbcProperties() {
        return jdbcProperties;
    }

    /** Builder of {@link ConnectionConfig}. */
    public static class Builder {
        /**
         * Fields that are never set keep Java defaults: null for strings and the timeout, 0 for
         * port and maxPoolSize. build() checks none of them.
         */
        private String poolName;
        private String hostname;
        private int port;
        private String username;
        private String password;
        private int maxPoolSize;
        private Duration connectionTimeout;
        private String driverClassName;
        /**
         * Starts empty and only grows through addJdbcProperty, so several calls add up.
         */
        private final Properties jdbcProperties = new Properties();

        public Builder setPoolName(String poolName) {
            this.poolName = poolName;
            return this;
        }

        public Builder setHostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setMaxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            return this;
        }

        public Builder setConnectionTimeout(Duration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder setDriverClassName(String driverClassName) {
            this.driverClassName = driverClassName;
            return this;
        }

        /** Adds all the given properties to those already set. */
        public Builder addJdbcProperty(Properties properties) {
            // putAll overwrites an equal key. For example, adding useSSL=false and then
            // useSSL=true leaves true.
            this.jdbcProperties.putAll(properties);
            return this;
        }

        public ConnectionConfig build() {
            // The new config takes the builder's field values as they are now. Setters called
            // afterwards do not change it, except the shared properties.
            return new ConnectionConfig(this);
        }
    }
}
