package com.alibaba.ververica.connectors.common.dim;

import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.dim.reload.SerializableRunnable;

import org.apache.flink.api.common.functions.AbstractRichFunction;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.shaded.guava18.com.google.common.cache.Cache;
import org.apache.flink.shaded.guava18.com.google.common.cache.CacheBuilder;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalSerializers;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of the lookup (dimension) fetchers. It keys the lookups, holds the per-key cache (LRU or
 * None) or the whole-table cache (ALL), and for ALL runs the reload runner when opened and then
 * every TTL on a thread of its own.
 *
 * @param <T> what is cached per key
 */
public abstract class DimJoinFetcher<T> extends AbstractRichFunction {
    private static final long serialVersionUID = 1L;

    protected final String sqlTableName;
    private final CacheStrategy cacheStrategy;
    /** Types and table positions of the lookup keys, in lookup key order. */
    private final LogicalType[] keyTypes;
    private final int[] keyIndexes;

    protected CacheAllReloadConf reloadConf;
    private SerializableRunnable reloadRunner;

    /** Per-key cache, for LRU and None. */
    protected transient DimCache<T> cache;
    /** Whole-table cache, for ALL. */
    protected transient AllCacheHandler<T> allCacheHandler;

    /** One set per thread: lookups use the first, the ALL reload thread the second. */
    private transient TypeSerializer<Object>[] sourceKeySerializers;
    private transient TypeSerializer<Object>[] cacheKeySerializers;
    private transient ScheduledExecutorService reloadExecutor;

    public DimJoinFetcher(
            String sqlTableName, RowType rowType, String[] lookupKeys, CacheStrategy cacheStrategy) {
        this.sqlTableName = sqlTableName;
        this.cacheStrategy = cacheStrategy;
        this.keyTypes = new LogicalType[lookupKeys.length];
        this.keyIndexes = new int[lookupKeys.length];
        for (int i = 0; i < lookupKeys.length; i++) {
            keyIndexes[i] = rowType.getFieldIndex(lookupKeys[i]);
            if (keyIndexes[i] < 0) {
                throw new IllegalArgumentException(
                        String.format(
                                "Lookup key %s is not a column of table %s.",
                                lookupKeys[i], sqlTableName));
            }
            keyTypes[i] = rowType.getTypeAt(keyIndexes[i]);
        }
    }

    /** Sets what an ALL cache runs to load the table, and how often. */
    public void setAllCacheReloadRunner(SerializableRunnable runner, CacheAllReloadConf conf) {
        this.reloadRunner = runner;
        this.reloadConf = conf;
    }

    public abstract void openConnection(Configuration parameters);

    public abstract void closeConnection();

    public abstract boolean hasPrimaryKey();

    @Override
    public void open(Configuration parameters) throws Exception {
        super.open(parameters);
        sourceKeySerializers = createKeySerializers();
        cacheKeySerializers = createKeySerializers();
        cache = new DimCache<>(cacheStrategy);
        openConnection(parameters);
        if (cacheStrategy.isAllCache()) {
            allCacheHandler = new AllCacheHandler<>();
            reloadRunner.run();
            reloadExecutor =
                    Executors.newSingleThreadScheduledExecutor(
                            runnable -> {
                                Thread thread =
                                        new Thread(runnable, "cache-reload-" + sqlTableName);
                                thread.setDaemon(true);
                                return thread;
                            });
            reloadExecutor.scheduleAtFixedRate(
                    reloadRunner,
                    cacheStrategy.getTtlMs(),
                    cacheStrategy.getTtlMs(),
                    TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void close() throws Exception {
        if (reloadExecutor != null) {
            reloadExecutor.shutdownNow();
            reloadExecutor = null;
        }
        closeConnection();
        super.close();
    }

    /** The cache key of a lookup key row (its fields in lookup key order); null if one is null. */
    public Object getSourceKey(RowData keyRow) {
        Object[] values = new Object[keyTypes.length];
        for (int i = 0; i < keyTypes.length; i++) {
            values[i] = copyField(keyRow, i, keyTypes[i], sourceKeySerializers[i]);
            if (values[i] == null) {
                return null;
            }
        }
        return GenericRowData.of(values);
    }

    /** The cache key of a full table row, equal to the one getSourceKey gives for its keys. */
    public Object prepareCacheKey(RowData tableRow) {
        Object[] values = new Object[keyTypes.length];
        for (int i = 0; i < keyTypes.length; i++) {
            values[i] = copyField(tableRow, keyIndexes[i], keyTypes[i], cacheKeySerializers[i]);
            if (values[i] == null) {
                return null;
            }
        }
        return GenericRowData.of(values);
    }

    /** Copies the value, as the row may be a reused binary row. */
    private static Object copyField(
            RowData row, int pos, LogicalType type, TypeSerializer<Object> serializer) {
        Object value = RowData.createFieldGetter(type, pos).getFieldOrNull(row);
        return value == null ? null : serializer.copy(value);
    }

    @SuppressWarnings("unchecked")
    private TypeSerializer<Object>[] createKeySerializers() {
        TypeSerializer<Object>[] serializers = new TypeSerializer[keyTypes.length];
        for (int i = 0; i < keyTypes.length; i++) {
            serializers[i] = InternalSerializers.create(keyTypes[i]);
        }
        return serializers;
    }

    /**
     * Per-key cache: keeps nothing for None; for LRU at most cacheSize keys, each for the TTL, and
     * an empty List only when cacheEmpty.
     */
    protected static class DimCache<V> {
        private final Cache<Object, V> cache;
        private final boolean cacheEmpty;

        DimCache(CacheStrategy strategy) {
            this.cacheEmpty = strategy.isCacheEmpty();
            this.cache =
                    strategy.isLru()
                            ? CacheBuilder.newBuilder()
                                    .maximumSize(strategy.getSize())
                                    .expireAfterWrite(strategy.getTtlMs(), TimeUnit.MILLISECONDS)
                                    .build()
                            : null;
        }

        public V get(Object key) {
            return cache == null ? null : cache.getIfPresent(key);
        }

        public void put(Object key, V value) {
            if (cache == null
                    || (!cacheEmpty && value instanceof List && ((List<?>) value).isEmpty())) {
                return;
            }
            cache.put(key, value);
        }
    }

    /**
     * Whole-table cache. A load fills a new map (initialize, then put or append per row), and
     * switchCache makes it the current one under the write lock; readers hold the read lock.
     */
    protected static class AllCacheHandler<V> {
        public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private Map<Object, V> current = new HashMap<>();
        private Map<Object, V> loading;
        private volatile boolean loaded = false;
        private volatile Throwable exception;

        public void initialize() {
            loading = new HashMap<>();
        }

        public void put(Object key, V value) {
            loading.put(key, value);
        }

        /** Adds the rows of value (a List) to those already under the key. */
        @SuppressWarnings("unchecked")
        public void append(Object key, V value) {
            List<Object> rows = (List<Object>) loading.get(key);
            if (rows == null) {
                rows = new ArrayList<>();
                loading.put(key, (V) rows);
            }
            rows.addAll((List<Object>) value);
        }

        public void switchCache() {
            lock.writeLock().lock();
            try {
                current = loading;
                loading = null;
                loaded = true;
            } finally {
                lock.writeLock().unlock();
            }
        }

        /** To be called under the read lock. */
        public V get(Object key) {
            return current.get(key);
        }

        public boolean isLoaded() {
            return loaded;
        }

        public void setException(Throwable exception) {
            this.exception = exception;
        }

        /** Whether a load has finished; throws what a failed load set. */
        public boolean isLoadedOrThrowException() {
            if (exception != null) {
                ExceptionUtils.rethrow(exception);
            }
            return loaded;
        }
    }
}
