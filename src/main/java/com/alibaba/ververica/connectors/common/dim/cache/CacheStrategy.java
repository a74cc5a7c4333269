package com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;

/** How a lookup source caches: the whole table (ALL), the recent keys (LRU), or nothing (None). */
public class CacheStrategy implements Serializable {
    private static final long serialVersionUID = 1L;

    private enum Type {
        ALL,
        LRU,
        NONE
    }

    private final Type type;
    private final long size;
    private final long ttlMs;
    private final boolean cacheEmpty;

    private CacheStrategy(Type type, long size, long ttlMs, boolean cacheEmpty) {
        this.type = type;
        this.size = size;
        this.ttlMs = ttlMs;
        this.cacheEmpty = cacheEmpty;
    }

    /** The whole table, reloaded every ttlMs. */
    public static CacheStrategy all(long ttlMs) {
        return new CacheStrategy(Type.ALL, 0L, ttlMs, true);
    }

    /** At most size keys, each kept for ttlMs; empty results only when cacheEmpty. */
    public static CacheStrategy lru(long size, long ttlMs, boolean cacheEmpty) {
        return new CacheStrategy(Type.LRU, size, ttlMs, cacheEmpty);
    }

    public static CacheStrategy none() {
        return new CacheStrategy(Type.NONE, 0L, 0L, false);
    }

    public boolean isAllCache() {
        return type == Type.ALL;
    }

    public boolean isLru() {
        return type == Type.LRU;
    }

    public long getSize() {
        return size;
    }

    public long getTtlMs() {
        return ttlMs;
    }

    public boolean isCacheEmpty() {
        return cacheEmpty;
    }
}
