/*
 * Reads a lookup table's cache options into an immutable CacheStrategy, a list of reload blacklist
 * ranges in epoch milliseconds, and a scan limit. createCacheConfig picks the strategy by matching
 * the type case-insensitively. LRU takes its size, TTL and empty-result flag; ALL takes only the
 * TTL; None takes nothing. The blacklist and scan limit are read for every cache type. Blacklist
 * times are read in the JVM's default time zone, so the same text gives different epoch values on
 * machines in different zones.
 */
package com.alibaba.ververica.connectors.common.dim.cache;

import com.alibaba.ververica.connectors.common.dim.DimOptions;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ReadableConfig;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/** The cache options of a lookup table, read from its {@link DimOptions}. */
public class CacheConfig {

    /**
     * Two-letter fields parse at fixed width: "2017-10-24 14:00" parses, but "2017-10-24 9:00" and
     * a value with seconds fail.
     */
    private static final DateTimeFormatter BLACKLIST_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final CacheStrategy cacheStrategy;
    private final List<Tuple2<Long, Long>> timeRangeBlacklist;
    private final int cacheScanLimit;

    private CacheConfig(
            CacheStrategy cacheStrategy,
            List<Tuple2<Long, Long>> timeRangeBlacklist,
            int cacheScanLimit) {
        this.cacheStrategy = cacheStrategy;
        this.timeRangeBlacklist = timeRangeBlacklist;
        this.cacheScanLimit = cacheScanLimit;
    }

    /** Fails with IllegalArgumentException on an unknown cache type or a malformed blacklist. */
    public static CacheConfig createCacheConfig(ReadableConfig config) {
        // CACHE_TYPE defaults to "None", so a table without the option gets no caching.
        String cacheType = config.get(DimOptions.CACHE_TYPE);
        long ttlMs = config.get(DimOptions.CACHE_TTL);
        CacheStrategy cacheStrategy;
        // equalsIgnoreCase accepts "all", "All" or "ALL" alike.
        if ("ALL".equalsIgnoreCase(cacheType)) {
            cacheStrategy = CacheStrategy.all(ttlMs);
        } else if ("LRU".equalsIgnoreCase(cacheType)) {
            // cacheSize and cacheEmpty are read only in this branch; for the other types they are
            // ignored.
            cacheStrategy =
                    CacheStrategy.lru(
                            config.get(DimOptions.MAX_CACHE_SIZE),
                            ttlMs,
                            config.get(DimOptions.CACHE_EMPTY));
        } else if ("None".equalsIgnoreCase(cacheType)) {
            cacheStrategy = CacheStrategy.none();
        } else {
            // Any other value, such as "lru2", fails here rather than falling back to a default.
            throw new IllegalArgumentException(
                    String.format(
                            "Unsupported value '%s' of option '%s', it should be ALL, LRU or None.",
                            cacheType, DimOptions.CACHE_TYPE.key()));
        }
        return new CacheConfig(
                cacheStrategy,
                parseBlacklist(config.getOptional(DimOptions.CACHE_RELOAD_TIME_BLACKLIST).orElse(null)),
                config.get(DimOptions.CACHE_SCAN_LIMIT));
    }

    /** "yyyy-MM-dd HH:mm -> yyyy-MM-dd HH:mm", comma-separated, in the local time zone. */
    private static List<Tuple2<Long, Long>> parseBlacklist(String blacklist) {
        List<Tuple2<Long, Long>> ranges = new ArrayList<>();
        // A null or blank value means no ranges are blacklisted.
        if (blacklist == null || blacklist.trim().isEmpty()) {
            return ranges;
        }
        // String.split drops trailing empty pieces, so "a -> b," yields one range, while a blank
        // piece between commas fails below.
        for (String range : blacklist.split(",")) {
            String[] bounds = range.split("->");
            // A piece with no "->" or with two of them has a bounds count other than 2 and is
            // rejected.
            if (bounds.length != 2) {
                throw new IllegalArgumentException(invalidBlacklist(blacklist));
            }
            try {
                ranges.add(Tuple2.of(toEpochMillis(bounds[0]), toEpochMillis(bounds[1])));
            } catch (DateTimeParseException e) {
                // Parse failures are rewrapped, so callers see only IllegalArgumentException,
                // carrying the whole option value and the parse cause.
                throw new IllegalArgumentException(invalidBlacklist(blacklist), e);
            }
        }
        return ranges;
    }

    private static long toEpochMillis(String time) {
        // Trimming removes the spaces around "->" and after each comma, which the formatter would
        // otherwise reject.
        return LocalDateTime.parse(time.trim(), BLACKLIST_TIME_FORMAT)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
    }

    private static String invalidBlacklist(String blacklist) {
        return String.format(
                "Invalid value '%s' of option '%s', it should be like "
                        + "'2017-10-24 14:00 -> 2017-10-24 15:00, 2017-11-06 14:00 -> 2017-11-06 15:00'.",
                blacklist, DimOptions.CACHE_RELOAD_TIME_BLACKLIST.key());
    }

    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    public List<Tuple2<Long, Long>> getTimeRangeBlacklist() {
        return timeRangeBlacklist;
    }

    public int getCacheScanLimit() {
        return cacheScanLimit;
    }
}
