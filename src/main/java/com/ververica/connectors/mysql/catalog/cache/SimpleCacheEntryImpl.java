/*
 * Immutable holder that pairs a value with the expiry timestamp in epoch milliseconds, which
 * MysqlCatalogCacheHolder computes and compares against the current time.
 */
package com.ververica.connectors.mysql.catalog.cache;

/** Simple implementation of cache entry. */
public class SimpleCacheEntryImpl<T> implements CacheEntry<T> {
    private final long ttlMs;
    private final T value;

    public SimpleCacheEntryImpl(long ttl, T value) {
        this.ttlMs = ttl;
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public long getTTL() {
        return ttlMs;
    }
}
