/*
 * Declares the connector's option keys with their defaults, and checks a table's configuration
 * against them before the table is used. validateConfigOptions goes through the common, lookup and
 * sink rules in that order and stops at the first one broken. A missing url or tableName, or an
 * unknown cache value, raises IllegalArgumentException. Every other broken rule raises
 * IllegalStateException through Preconditions.checkState. Cache rules run only when the
 * configuration sets a cache value, while the sink limits are checked against the set value or,
 * failing that, the default.
 */
package com.alibaba.ververica.connectors.jdbc;

import com.alibaba.ververica.connectors.common.dim.DimOptions;

import java.time.Duration;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.connector.jdbc.dialect.JdbcDialect;
import org.apache.flink.util.Preconditions;

public class VervericaJdbcValidator {
    // COMMON OPTIONS
    public static final ConfigOption<String> URL =
            ConfigOptions.key("url")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The jdbc database url.");
    public static final ConfigOption<String> TABLENAME =
            ConfigOptions.key("tableName")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The jdbc table name.");
    public static final ConfigOption<String> USERNAME =
            ConfigOptions.key("userName")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The jdbc user name.");
    public static final ConfigOption<String> PASSWORD =
            ConfigOptions.key("password")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The jdbc password.");
    /**
     * Validation rejects only negatives, so 0 is accepted; the fetchers in this package still make
     * one attempt when given 0.
     */
    public static final ConfigOption<Integer> MAX_RETRIES =
            ConfigOptions.key("maxRetryTimes")
                    .intType()
                    .defaultValue(3)
                    .withDescription("The max retry times if write or lookup database failed");

    // LOOKUP OPTIONS
    public static final ConfigOption<String> LOOKUP_CACHE_STRATEGY =
            ConfigOptions.key("cache")
                    .stringType()
                    .defaultValue("ALL")
                    .withDescription(
                            "Cache type for the lookup table. Valid values are "
                                    + "'ALL', 'LRU' and 'NONE'.");
    /**
     * The default is taken from DimOptions.MAX_CACHE_SIZE, so both defaults stay the same. It is
     * only checked when the cache is 'LRU'.
     */
    public static final ConfigOption<Long> LOOKUP_CACHE_MAX_ROWS =
            ConfigOptions.key("cacheSize")
                    .longType()
                    .defaultValue(DimOptions.MAX_CACHE_SIZE.defaultValue())
                    .withDescription(
                            "When use 'LRU' cache, the max number of rows of "
                                    + "lookup cache, over this value, the oldest rows will "
                                    + "be eliminated.");
    /**
     * Must be positive for both 'LRU' and 'ALL'; with 'NONE' it is not checked at all.
     */
    public static final ConfigOption<Long> LOOKUP_CACHE_TTL =
            ConfigOptions.key("cacheTTLMs")
                    .longType()
                    .defaultValue(DimOptions.CACHE_TTL.defaultValue())
                    .withDescription("Time to live for data in cache.");

    // SINK OPTIONS
    public static final ConfigOption<Integer> SINK_BUFFER_FLUSH_MAX_ROWS =
            ConfigOptions.key("batchSize")
                    .intType()
                    .defaultValue(100)
                    .withDescription(
                            "The flush max size (includes all append, upsert and delete records), "
                                    + "over this number of records, will flush data. The default value is 100.");
    /**
     * 0 passes validation, since only negative values are rejected.
     */
    public static final ConfigOption<Long> SINK_BUFFER_FLUSH_INTERVAL =
            ConfigOptions.key("flushIntervalMs")
                    .longType()
                    .defaultValue(1000L)
                    .withDescription(
                            "The flush interval mills, over this time, asynchronous threads will flush data. The "
                                    + "default value is 1000.");
    /**
     * validateConfigOptions places no bound on this option.
     */
    public static final ConfigOption<Duration> MAX_RETRY_TIMEOUT =
            ConfigOptions.key("maxRetryTimeout")
                    .durationType()
                    .defaultValue(Duration.ofSeconds(60))
                    .withDescription("Maximum timeout between retries.");

    /**
     * Each check reads the configuration again with get or getOptional instead of caching values,
     * and any failure is thrown straight to the caller with the offending key and value in the
     * message.
     */
    public static void validateConfigOptions(ReadableConfig config, JdbcDialect dialect) {
        // Only presence matters here: the Optional's value is discarded, and orElseThrow turns an
        // absent url into an IllegalArgumentException.
        config.getOptional(URL)
                .orElseThrow(
                        () ->
                                new IllegalArgumentException(
                                        String.format(
                                                "Could not find required option: %s", URL.key())));
        config.getOptional(TABLENAME)
                .orElseThrow(
                        () ->
                                new IllegalArgumentException(
                                        String.format(
                                                "Could not find required option: %s",
                                                TABLENAME.key())));

        // The presence check above means the url is set here; a url the dialect's canHandle
        // rejects fails with the dialect name and the url in the message.
        String jdbcUrl = config.get(URL);
        Preconditions.checkState(
                dialect.canHandle(jdbcUrl),
                String.format(
                        "Jdbc dialect %s cannot handle such jdbc url: %s",
                        dialect.dialectName(), jdbcUrl));
        // The password is required only when userName is set; a password given without a userName
        // passes.
        if (config.getOptional(USERNAME).isPresent()) {
            Preconditions.checkState(
                    config.getOptional(PASSWORD).isPresent(),
                    "Database username must be provided when database password is provided");
        }
        // 0 is allowed, so only values below zero fail.
        Preconditions.checkState(
                config.get(MAX_RETRIES) >= 0,
                String.format(
                        "The value of '%s' option shouldn't be negative, but is %s.",
                        MAX_RETRIES.key(), config.get(MAX_RETRIES)));

        // LOOKUP OPTIONS
        if (config.getOptional(LOOKUP_CACHE_STRATEGY).isPresent()) {
            // The comparisons below ignore case, so "lru", "All" and "none" are all accepted. Any
            // other value, for example "FULL", falls to the else branch and is rejected.
            String cacheStrategy = config.get(LOOKUP_CACHE_STRATEGY);
            if (cacheStrategy.equalsIgnoreCase("ALL")
                    || cacheStrategy.equalsIgnoreCase("LRU")
                    || cacheStrategy.equalsIgnoreCase("None")) {
                // 'LRU' needs both a positive cacheSize and a positive cacheTTLMs; a value of 0
                // for either one fails.
                if (cacheStrategy.equalsIgnoreCase("LRU")) {
                    Preconditions.checkState(
                            config.get(LOOKUP_CACHE_MAX_ROWS) > 0,
                            String.format(
                                    "When using 'LRU' Cache, the value of '%s' option should be positive, but is %s.",
                                    LOOKUP_CACHE_MAX_ROWS.key(),
                                    config.get(LOOKUP_CACHE_MAX_ROWS)));
                    Preconditions.checkState(
                            config.get(LOOKUP_CACHE_TTL) > 0,
                            String.format(
                                    "When using 'LRU' Cache, the value of '%s' option should be positive, but is %s.",
                                    LOOKUP_CACHE_TTL.key(), config.get(LOOKUP_CACHE_TTL)));
                } else if (cacheStrategy.equalsIgnoreCase("ALL")) {
                    // 'ALL' checks only the TTL. 'NONE' matches the outer condition but neither
                    // inner branch, so it needs no further checks.
                    Preconditions.checkState(
                            config.get(LOOKUP_CACHE_TTL) > 0,
                            String.format(
                                    "When using 'ALL' Cache, the value of '%s' option should be positive, but is %s.",
                                    LOOKUP_CACHE_TTL.key(), config.get(LOOKUP_CACHE_TTL)));
                }
            } else {
                throw new IllegalArgumentException(
                        String.format("Jdbc don't support cache strategy: %s", cacheStrategy));
            }
        }

        // SINK OPTIONS
        Preconditions.checkState(
                config.get(SINK_BUFFER_FLUSH_MAX_ROWS) >= 0,
                String.format(
                        "The value of '%s' option shouldn't be negative, but is %s.",
                        SINK_BUFFER_FLUSH_MAX_ROWS.key(), config.get(SINK_BUFFER_FLUSH_MAX_ROWS)));
        // As with batchSize, 0 is accepted and only negatives fail.
        Preconditions.checkState(
                config.get(SINK_BUFFER_FLUSH_INTERVAL) >= 0,
                String.format(
                        "The value of '%s' option shouldn't be negative, but is %s.",
                        SINK_BUFFER_FLUSH_INTERVAL.key(), config.get(SINK_BUFFER_FLUSH_INTERVAL)));
    }
}
