package com.alibaba.ververica.connectors.common.dim;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Cache options of the lookup (dimension) sources. */
public class DimOptions {

    /** ALL, LRU or None, in any case. */
    public static final ConfigOption<String> CACHE_TYPE =
            ConfigOptions.key("cache").stringType().defaultValue("None");

    public static final ConfigOption<Long> MAX_CACHE_SIZE =
            ConfigOptions.key("cacheSize").longType().defaultValue(100000L);

    public static final ConfigOption<Long> CACHE_TTL =
            ConfigOptions.key("cacheTTLMs").longType().defaultValue(Long.MAX_VALUE);

    /** Whether an empty lookup result is cached too. */
    public static final ConfigOption<Boolean> CACHE_EMPTY =
            ConfigOptions.key("cacheEmpty").booleanType().defaultValue(true);

    /**
     * Comma-separated ranges "yyyy-MM-dd HH:mm -> yyyy-MM-dd HH:mm" in which an ALL cache is not
     * reloaded.
     */
    public static final ConfigOption<String> CACHE_RELOAD_TIME_BLACKLIST =
            ConfigOptions.key("cacheReloadTimeBlackList").stringType().noDefaultValue();

    public static final ConfigOption<Integer> CACHE_SCAN_LIMIT =
            ConfigOptions.key("cacheScanLimit").intType().defaultValue(100);
}
