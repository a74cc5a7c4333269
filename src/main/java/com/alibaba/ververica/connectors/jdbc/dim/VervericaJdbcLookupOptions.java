/*
 * Holds a JDBC table's lookup settings as an immutable, serializable value made through the nested
 * Builder: set only the options that apply, then call build(). The strategy text is compared
 * ignoring case, so any other strategy, including the default "None" or null, leaves both
 * isCacheALL and isCacheLRU false.
 */
package com.alibaba.ververica.connectors.jdbc.dim;

import java.io.Serializable;

/**
 * Lookup options of a JDBC table: the cache strategy ("ALL", "LRU" or "None"), the cache size and
 * time to live, and the retries of a failed query.
 */
public class VervericaJdbcLookupOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String cacheStrategy;
    private final long cacheMaxSize;
    private final long cacheExpireMs;
    private final int maxRetryTimes;

    private VervericaJdbcLookupOptions(
            String cacheStrategy, long cacheMaxSize, long cacheExpireMs, int maxRetryTimes) {
        this.cacheStrategy = cacheStrategy;
        this.cacheMaxSize = cacheMaxSize;
        this.cacheExpireMs = cacheExpireMs;
        this.maxRetryTimes = maxRetryTimes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isCacheALL() {
        return "ALL".equalsIgnoreCase(cacheStrategy);
    }

    public boolean isCacheLRU() {
        return "LRU".equalsIgnoreCase(cacheStrategy);
    }

    public long getCacheMaxSize() {
        return cacheMaxSize;
    }

    public long getCacheExpireMs() {
        return cacheExpireMs;
    }

    /**
     * This counts retries after the first attempt; the ALL cache lookup function adds one to get
     * its number of attempts.
     */
    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    /** Builder of {@link VervericaJdbcLookupOptions}; the strategy defaults to "None". */
    public static class Builder {
        private String cacheStrategy = "None";
        /**
         * Numeric options that are never set stay 0 in the built object.
         */
        private long cacheMaxSize;
        private long cacheExpireMs;
        private int maxRetryTimes;

        public Builder withCacheStrategy(String cacheStrategy) {
            this.cacheStrategy = cacheStrategy;
            return this;
        }

        public Builder withCacheMaxSize(long cacheMaxSize) {
            this.cacheMaxSize = cacheMaxSize;
            return this;
        }

        public Builder withCacheExpireMs(long cacheExpireMs) {
            this.cacheExpireMs = cacheExpireMs;
            return this;
        }

        public Builder withMaxRetryTimes(int maxRetryTimes) {
            this.maxRetryTimes = maxRetryTimes;
            return this;
        }

        public VervericaJdbcLookupOptions build() {
            return new VervericaJdbcLookupOptions(
                    cacheStrategy, cacheMaxSize, cacheExpireMs, maxRetryTimes);
        }
    }
}
