/*
 * Turns connector table options into Flink JDBC connector option objects: the database URL with
 * JDBC properties as a query string, sink batching, lookup caching, and the DML table and key
 * fields. The methods are independent static functions, except that getJdbcDmlOptions takes a
 * JdbcOptions and reuses its table name and dialect. The only shared state is the MySQLDialect
 * used as a fallback.
 */
package com.ververica.connectors.mysql.utils;

import com.alibaba.ververica.connectors.jdbc.dim.VervericaJdbcLookupOptions;
import com.ververica.cdc.connectors.mysql.source.config.MySqlSourceOptions;
import com.ververica.connectors.mysql.table.CacheStrategy;
import com.ververica.connectors.mysql.table.MySqlOptions;

import java.util.Properties;
import java.util.StringJoiner;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.connector.jdbc.JdbcExecutionOptions;
import org.apache.flink.connector.jdbc.dialect.JdbcDialects;
import org.apache.flink.connector.jdbc.dialect.MySQLDialect;
import org.apache.flink.connector.jdbc.internal.options.JdbcDmlOptions;
import org.apache.flink.connector.jdbc.internal.options.JdbcOptions;
import org.apache.flink.table.api.TableSchema;

/**
 * Static helpers that build JDBC option objects from connector table options.
 */
public class MySqlUtils {

    private static final String BASE_URL = "jdbc:mysql://%s:%s/%s";

    private static final MySQLDialect dialect = new MySQLDialect();

    public static String getDbUrl(String hostName, Integer port, String databaseName) {
        // The port is formatted with %s, so a null port would appear as the text "null".
        return String.format(BASE_URL, hostName, port, databaseName);
    }

    /**
     * get JdbcOptions, with the JDBC properties in the URL
     */
    public static JdbcOptions getJdbcOptions(
            ReadableConfig readableConfig, Properties jdbcProperties){
        // The "?" prefix appears only once something is added. With no properties,
        // setEmptyValue("") leaves the URL without a query.
        StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        // stringPropertyNames covers only string keys and values. Its iteration order is not
        // fixed, so {useSSL=false, a=b} may give "?a=b&useSSL=false".
        jdbcProperties.stringPropertyNames()
                .forEach(name -> query.add(name + "=" + jdbcProperties.getProperty(name)));
        String url = getDbUrl(readableConfig.get(MySqlSourceOptions.HOSTNAME),
                readableConfig.get(MySqlSourceOptions.PORT),
                readableConfig.get(MySqlSourceOptions.DATABASE_NAME)) + query;
        // The dialect is chosen by JdbcDialects from the full URL. If no registered dialect
        // accepts it, the shared MySQLDialect is used.
        return JdbcOptions.builder()
                .setDBUrl(url)
                .setTableName(readableConfig.get(MySqlSourceOptions.TABLE_NAME))
                .setDialect(JdbcDialects.get(url).orElse(dialect))
                .setUsername(readableConfig.get(MySqlSourceOptions.USERNAME))
                .setPassword(readableConfig.get(MySqlSourceOptions.PASSWORD))
                .build();
    }

    /**
     * get JdbcSinkOptions
     */
    public static JdbcExecutionOptions getJdbcSinkOptions(ReadableConfig config) {
        JdbcExecutionOptions.Builder builder = JdbcExecutionOptions.builder();
        // SINK_BUFFER_FLUSH_MAX_ROWS becomes the batch size, so that many buffered rows trigger a
        // write.
        builder.withBatchSize(config.get(MySqlOptions.SINK_BUFFER_FLUSH_MAX_ROWS));
        // The flush interval Duration is converted to milliseconds, so 1 s becomes 1000.
        builder.withBatchIntervalMs(config.get(MySqlOptions.SINK_BUFFER_FLUSH_INTERVAL).toMillis());
        builder.withMaxRetries(config.get(MySqlOptions.SINK_MAX_RETRIES));
        return builder.build();
    }

    /**
     * get JdbcLookupOptions
     */
    public static VervericaJdbcLookupOptions getJdbcLookupOptions(ReadableConfig readableConfig) {
        VervericaJdbcLookupOptions.Builder builder = VervericaJdbcLookupOptions.builder();
        // The TTL Duration is passed in milliseconds, so ten minutes becomes 600000.
        builder.withCacheMaxSize(readableConfig.get(MySqlOptions.LOOKUP_CACHE_MAX_ROWS))
                .withCacheExpireMs(readableConfig.get(MySqlOptions.LOOKUP_CACHE_TTL).toMillis())
                .withMaxRetryTimes(readableConfig.get(MySqlOptions.LOOK_MAX_RETRIES));
        // NONE is passed as the literal "None"; every other strategy is passed as its upper-case
        // enum constant name.
        if (readableConfig.get(MySqlOptions.LOOKUP_CACHE_STRATEGY) == CacheStrategy.NONE) {
            builder.withCacheStrategy("None");
        } else {
            builder.withCacheStrategy(readableConfig.get(MySqlOptions.LOOKUP_CACHE_STRATEGY).name());
        }
        return builder.build();
    }


    /**
     * get jdbcDmlOptions
     */
    public static JdbcDmlOptions getJdbcDmlOptions(JdbcOptions jdbcOptions, TableSchema schema) {
        // A schema without a primary key yields null key fields, and that null is passed on to the
        // builder unchanged.
        String[] keyFields = schema.getPrimaryKey()
                .map(pk -> pk.getColumns().toArray(new String[0]))
                .orElse(null);

        // Field names follow the schema's column order. The key fields are the primary-key
        // columns, or null without a primary key.
        return JdbcDmlOptions.builder()
                .withTableName(jdbcOptions.getTableName())
                .withDialect(jdbcOptions.getDialect())
                .withFieldNames(schema.getFieldNames())
                .withKeyFields(keyFields)
                .build();
    }
}
