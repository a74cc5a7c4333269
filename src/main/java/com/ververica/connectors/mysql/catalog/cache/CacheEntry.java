package com.ververica.connectors.mysql.catalog.cache;

/** Abstract cache entry interface. */
public interface CacheEntry<T> {
    T getValue();

    /**
     * Absolute expiry time in epoch milliseconds, not a duration.
     */
    long getTTL();
}
