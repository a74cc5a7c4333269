/*
 * Declares table options for lookup caching and retries and for sink buffering and retries, each
 * with a default, and checks their ranges. The factory adds these options to its optional set and
 * calls validateConfigOptions before building a sink or a source. Cache limits are checked only
 * when the strategy option is set explicitly; the retry and flush values must be non-negative in
 * every case. Failures throw IllegalStateException or IllegalArgumentException, with messages that
 * name the key and the offending value.
 */
package com.ververica.connectors.mysql.table;

import com.alibaba.ververica.connectors.common.dim.DimOptions;

import java.time.Duration;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.util.Preconditions;

public class MySqlOptions {
    /**
     * Defaults to NONE, so lookups run without a cache unless a strategy is set.
     */
    public static final ConfigOption<CacheStrategy> LOOKUP_CACHE_STRATEGY =
            ConfigOptions.key("lookup.cache.strategy")
                    .enumType(CacheStrategy.class)
                    .defaultValue(CacheStrategy.NONE)
                    .withDescription("cache type.");

    /**
     * The default is taken from DimOptions.MAX_CACHE_SIZE rather than written here.
     */
    public static final ConfigOption<Long> LOOKUP_CACHE_MAX_ROWS =
            ConfigOptions.key("lookup.cache.max-rows")
                    .longType()
                    .defaultValue(DimOptions.MAX_CACHE_SIZE.defaultValue())
                    .withDescription(
                            "when use 'LRU' cache, the max number of rows of lookup cache, over "
                                    + "this value, the oldest rows will be eliminated.");

    /**
     * Default is 10000 ms, that is 10 seconds.
     */
    public static final ConfigOption<Duration> LOOKUP_CACHE_TTL =
            ConfigOptions.key("lookup.cache.ttl")
                    .durationType()
                    .defaultValue(Duration.ofMillis(10000L))
                    .withDescription("the cache time to live.");

    public static final ConfigOption<Integer> LOOK_MAX_RETRIES =
            ConfigOptions.key("lookup.max-retries")
                    .intType()
                    .defaultValue(3)
                    .withDescription("the max retry times if write or lookup database failed");

    public static final ConfigOption<Integer> SINK_BUFFER_FLUSH_MAX_ROWS =
            ConfigOptions.key("sink.buffer-flush.max-rows")
                    .intType()
                    .defaultValue(100)
                    .withDescription(
                            "the flush max size (includes all append, upsert and delete "
                                    + "records), over this number"
                                    + " of records, will flush data. The default value is 100.");

    /**
     * Default is one second, the 1000 ms named in the description.
     */
    public static final ConfigOption<Duration> SINK_BUFFER_FLUSH_INTERVAL =
            ConfigOptions.key("sink.buffer-flush.interval")
                    .durationType()
                    .defaultValue(Duration.ofSeconds(1))
                    .withDescription(
                            "the flush interval mills, over this time, asynchronous "
                                    + "threads will flush data. The default value is 1000.");

    public static final ConfigOption<Integer> SINK_MAX_RETRIES =
            ConfigOptions.key("sink.max-retries")
                    .intType()
                    .defaultValue(3)
                    .withDescription("The max retry times if writing records to database failed.");

    public static void validateConfigOptions(ReadableConfig config) {
        // getOptional is empty when the key is not set, so with the default NONE the size and TTL
        // checks below are skipped.
        if (config.getOptional(LOOKUP_CACHE_STRATEGY).isPresent()) {
            CacheStrategy cacheStrategy = config.get(LOOKUP_CACHE_STRATEGY);
            if (!CacheStrategy.ALL.equals(cacheStrategy)
                    && !CacheStrategy.LRU.equals(cacheStrategy)
                    && !CacheStrategy.NONE.equals(cacheStrategy)) {
                throw new IllegalArgumentException(
                        String.format("Jdbc don't support cache strategy: %s", cacheStrategy));
            }

            // LRU needs both limits positive: max-rows 0 fails, and since TTL is compared in whole
            // milliseconds, a TTL of 500 microseconds becomes 0 ms and also fails.
            if (CacheStrategy.LRU.equals(cacheStrategy)) {
                Preconditions.checkState(
                        config.get(LOOKUP_CACHE_MAX_ROWS) > 0,
                        String.format(
                                "When using 'LRU' Cache, the value of '%s' option should be "
                                        + "positive, but is %s.",
                                LOOKUP_CACHE_MAX_ROWS.key(), config.get(LOOKUP_CACHE_MAX_ROWS)));
                Preconditions.checkState(
                        config.get(LOOKUP_CACHE_TTL).toMillis() > 0,
                        String.format(
                                "When using 'LRU' Cache, the value of '%s' option should be"
                                        + " positive, but is %s.",
                                LOOKUP_CACHE_TTL.key(), config.get(LOOKUP_CACHE_TTL)));
            } else if (CacheStrategy.ALL.equals(cacheStrategy)) {
                Preconditions.checkState(
                        config.get(LOOKUP_CACHE_TTL).toMillis() > 0,
                        String.format(
                                "When using 'ALL' Cache, the value of '%s' option should be "
                                        + "positive, but is %s.",
                                LOOKUP_CACHE_TTL.key(), config.get(LOOKUP_CACHE_TTL)));
            }
        }

        // Zero passes here and in the three checks below; only negative values fail.
        Preconditions.checkState(
                config.get(LOOK_MAX_RETRIES) >= 0,
                String.format(
                        "The value of '%s' option shouldn't be negative, but is %s.",
                        LOOK_MAX_RETRIES.key(), config.get(LOOK_MAX_RETRIES)));
        Preconditions.checkState(
                config.get(SINK_BUFFER_FLUSH_MAX_ROWS) >= 0,
                String.format(
                        "The value of '%s' option shouldn't be negative, but is " + "%s.",
                        SINK_BUFFER_FLUSH_MAX_ROWS.key(),
                        config.get(SINK_BUFFER_FLUSH_MAX_ROWS)));
        // Durations are compared in milliseconds, so any negative interval fails, while zero is
        // accepted.
        Preconditions.checkState(
                config.get(SINK_BUFFER_FLUSH_INTERVAL).toMillis() >= 0,
                String.format(
                        "The value of '%s' option shouldn't be negative, but is " + "%s.",
                        SINK_BUFFER_FLUSH_INTERVAL.key(),
                        config.get(SINK_BUFFER_FLUSH_INTERVAL)));
        Preconditions.checkState(
                config.get(SINK_MAX_RETRIES) >= 0,
                String.format(
                        "The value of '%s' option shouldn't be negative, but is %s.",
                        SINK_MAX_RETRIES.key(), config.get(SINK_MAX_RETRIES)));
    }
}
