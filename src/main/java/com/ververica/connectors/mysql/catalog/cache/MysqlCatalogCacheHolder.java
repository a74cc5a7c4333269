/*
 * Caches database names, per-database table lists and per-table schemas, each stored with an
 * absolute expiry time equal to load time plus ttlInterval. Each getter takes a supplier that is
 * called only when the entry is absent or expired, and the supplier's result replaces the cached
 * entry. Database names are guarded by dbLock, while the two maps are concurrent maps read and
 * written without a lock. schemaAvailable lets callers check for a live schema without triggering
 * a load.
 */
package com.ververica.connectors.mysql.catalog.cache;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.flink.table.api.Schema;
import org.apache.flink.table.catalog.ObjectPath;

/** Cache holder for Mysql Catalog. */
public class MysqlCatalogCacheHolder {
    private Duration ttlInterval;
    private CacheEntry<List<String>> dbNameCache;
    private Map<String, CacheEntry<List<String>>> tablesListCache;
    private Map<ObjectPath, CacheEntry<Schema>> tableSchemaCache;
    private Object dbLock;

    public MysqlCatalogCacheHolder(Duration ttlInterval) {
        this.ttlInterval = ttlInterval;
        this.tablesListCache = new ConcurrentHashMap<>();
        this.tableSchemaCache = new ConcurrentHashMap<>();
        dbLock = new Object();
    }

    public List<String> getDbs(Supplier<List<String>> dbSupplier) {
        synchronized (dbLock) {
            long current = System.currentTimeMillis();
            // Expiry is checked strictly. With a ttlInterval of 60 s and a load at 1000 ms, the
            // stored TTL is 61000, so the entry is reused through 61000 and reloaded at 61001. If
            // the supplier throws, the old entry stays and the exception propagates.
            if (dbNameCache == null || dbNameCache.getTTL() < current) {
                dbNameCache =
                        new SimpleCacheEntryImpl<>(
                                current + this.ttlInterval.toMillis(), dbSupplier.get());
            }

            return dbNameCache.getValue();
        }
    }

    public List<String> getTables(String dbName, Supplier<List<String>> tableSupplier) {
        long current = System.currentTimeMillis();
        if (this.tablesListCache.get(dbName) == null
                || this.tablesListCache.get(dbName).getTTL() < current) {
            this.tablesListCache.put(
                    dbName,
                    new SimpleCacheEntryImpl<>(
                            current + this.ttlInterval.toMillis(), tableSupplier.get()));
        }

        return this.tablesListCache.get(dbName).getValue();
    }

    public Schema getTableSchema(ObjectPath tablePath, Supplier<Schema> tableSchemaSupplier) {
        long current = System.currentTimeMillis();
        if (this.tableSchemaCache.get(tablePath) == null
                || this.tableSchemaCache.get(tablePath).getTTL() < current) {
            this.tableSchemaCache.put(
                    tablePath,
                    new SimpleCacheEntryImpl<>(
                            current + this.ttlInterval.toMillis(), tableSchemaSupplier.get()));
        }

        return this.tableSchemaCache.get(tablePath).getValue();
    }

    /**
     * Unlike the getters, this never calls a supplier and never changes the cache.
     */
    public boolean schemaAvailable(ObjectPath tablePath) {
        return this.tableSchemaCache.get(tablePath) != null
                && this.tableSchemaCache.get(tablePath).getTTL() > System.currentTimeMillis();
    }
}
