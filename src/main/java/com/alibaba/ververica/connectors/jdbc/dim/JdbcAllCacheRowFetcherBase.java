/*
 * Serves lookup joins entirely from an in-memory copy of the table, filled by a full scan rather
 * than by per-key queries. The constructor registers ReloadCacheRunner with the reload settings.
 * The runner opens a connection, calls initialize on the cache handler, sends every scanned row
 * through updateCache, and finally calls switchCache. flatMap blocks until the handler reports a
 * finished load, or rethrows a recorded failure, and then reads the key's rows under the handler's
 * read lock. The connection and isClosed fields come from JdbcRowFetcherBase and are shared with
 * the reload thread.
 */
package com.alibaba.ververica.connectors.jdbc.dim;

import com.alibaba.druid.util.JdbcUtils;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.dim.reload.SerializableRunnable;
import com.alibaba.ververica.connectors.common.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JdbcAllCacheRowFetcherBase extends JdbcRowFetcherBase {
    private static final long serialVersionUID = 6941593589582551911L;

    private static final Logger LOG = LoggerFactory.getLogger(JdbcAllCacheRowFetcherBase.class);

    /**
     * Full-scan query used by the reload runner. It is also passed to the base class as its query
     * template, so openConnection prepares a statement for it.
     */
    private final String scanTemplate;

    public JdbcAllCacheRowFetcherBase(
            String sqlTableName,
            TableSchema tableSchema,
            String[] lookupKeys,
            CacheAllReloadConf reloadConf,
            int maxRetries,
            int maxFetchResults,
            String scanTemplate) {
        // The ALL strategy takes its time-to-live from reloadConf.ttlMs.
        super(
                sqlTableName,
                tableSchema,
                lookupKeys,
                CacheStrategy.all(reloadConf.ttlMs),
                maxRetries,
                maxFetchResults,
                scanTemplate);
        // Called in the constructor, so every instance carries its reload runner before it is
        // serialized or opened.
        setAllCacheReloadRunner(new ReloadCacheRunner(), reloadConf);
        this.scanTemplate = scanTemplate;
        LOG.info("scanTemplate is : {}", scanTemplate);
    }

    @Override
    public void flatMap(RowData row, Collector<RowData> collector) throws Exception {
        // A row whose lookup key is null emits nothing, and nothing is looked up.
        Object key = getSourceKey(row);
        if (key == null) {
            LOG.debug("Join {} on an empty key of row: {}", getConnectorType(), row);
            return;
        }

        // Blocks the calling thread until the first full load finishes, polling every 10 ms. A
        // failure recorded with setException is rethrown here rather than waited on forever.
        while (!allCacheHandler.isLoadedOrThrowException()) {
            // use 10 ms to scan and check periodically
            Thread.sleep(10);
        }
        List<RowData> cachedRows;
        // The read lock is released in finally, so an exception from get cannot leave it held.
        allCacheHandler.lock.readLock().lock();
        try {
            cachedRows = allCacheHandler.get(key);
        } finally {
            allCacheHandler.lock.readLock().unlock();
        }
        // A key missing from the cache produces no output. Unlike the base flatMap, no database
        // query is made on a miss.
        if (cachedRows != null) {
            for (RowData cachedRow : cachedRows) {
                collector.collect(cachedRow);
            }
        }
    }

    /**
     * Makes up to maxRetries attempts at a full reload. With maxRetries at 0, one attempt is made.
     */
    private class ReloadCacheRunner extends SerializableRunnable {
        @Override
        public void run() {
            // The post-increment counts attempts from 1. With maxRetries 3 the body runs at most
            // three times; with 0 or any negative value it runs once.
            int attemptNum = 0;
            while (attemptNum++ < Math.max(maxRetries, 1)) {
                Connection connection = null;
                try {
                    long currentTime = System.currentTimeMillis();
                    //  在黑名单中
                    if (DateUtil.isTimeInRange(reloadConf.timeRangeBlackList, currentTime)) {
                        // Returning here ends the whole run without any retry, so the cache
                        // already loaded stays in use until the runner is invoked again.
                        if (allCacheHandler.isLoaded()) {
                            //  已经加载过了，下次再重新加载
                            LOG.info(
                                    "Current time {} is in reload black list, so try to reload one2oneCache next time.",
                                    currentTime);
                            return;
                        } else {
                            //  没有加载过，load所有数据
                            LOG.info(
                                    "Current time {} is in reload black list, but this is the first time to load one2oneCache, so still load.",
                                    currentTime);
                        }
                    }

                    // Reuses the inherited connection if it is still open, and otherwise opens a
                    // new one through connectToTable.
                    connection = createConnection();
                    LOG.info("Reloading all data from MySQL '{}' ...", sqlTableName);
                    // initialize is called before scanning and switchCache only after every row
                    // has been read, so a scan that throws never reaches switchCache.
                    allCacheHandler.initialize();
                    long startTime = System.nanoTime();
                    int readCount = 0;
                    try (PreparedStatement ps = connection.prepareStatement(scanTemplate);
                            ResultSet rs = ps.executeQuery()) {
                        // readCount is used only in the log line below.
                        while (rs.next()) {
                            readCount++;
                            updateCache(rs);
                        }
                    }
                    long endTime = System.nanoTime();
                    // The elapsed nanoseconds are divided by 1,000,000: for example, 2,500,000,000
                    // ns is logged as 2500 ms.
                    LOG.info(
                            "Loaded {} rows from MySQL '{}' into cache, used {} ms.",
                            readCount,
                            sqlTableName,
                            (endTime - startTime) / 1000000L);
                    // switch cache
                    allCacheHandler.switchCache();
                    // A successful load leaves the retry loop; the finally block still runs first.
                    return;
                } catch (Throwable t) {
                    final RuntimeException e =
                            new RuntimeException("Error happens in reload thread.", t);
                    // A broken connection need not report itself closed, so the next attempt
                    // opens a new one.
                    JdbcUtils.close(connection);
                    // Interrupts and OutOfMemoryError are recorded at once with setException,
                    // and end the reload without the backoff sleep.
                    if (t instanceof InterruptedException || t instanceof OutOfMemoryError) {
                        LOG.error("Error happens when scanning all data from MySQL.", e);
                        allCacheHandler.setException(e);
                        return;
                    } else if (attemptNum < maxRetries) {
                        // Retries back off for 1000 ms times the attempt number, capped at
                        // MAX_RETRY_SLEEP_TIME. With maxRetries 3, the first failure sleeps 1000
                        // ms and the second 2000 ms, and the third falls to the else branch that
                        // records the error.
                        LOG.warn(
                                "Error happens when scanning all data from MySQL, try for the {} time.",
                                attemptNum,
                                e);
                        try {
                            // Once isClosed is set the sleep is skipped, so shutdown is not
                            // delayed, but the loop still makes its remaining attempts.
                            if (!isClosed) {
                                Thread.sleep(Math.min(1000L * attemptNum, MAX_RETRY_SLEEP_TIME));
                            }
                        } catch (InterruptedException e1) {
                            LOG.error("Cache reload thread is interrupted", e1);
                            // The interrupt flag is restored for the caller, and the reload ends
                            // without recording an exception in the handler.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    } else {
                        // Reached on the final attempt. The recorded exception is rethrown by the
                        // next flatMap call through isLoadedOrThrowException, and the loop
                        // condition then ends the run.
                        LOG.error("Error happens when scanning all data from MySQL.", e);
                        allCacheHandler.setException(e);
                    }
                } finally {
                    // Runs after every attempt: on success, on failure, and also on the blacklist
                    // return, where connection is still null.
                    closePooledConnection(connection);
                }
            }
        }
    }

    /**
     * Caches the connection in the inherited field, so consecutive reloads share one open
     * connection until it reports itself closed.
     */
    protected Connection createConnection() throws SQLException {
        if (null == connection || connection.isClosed()) {
            connection = connectToTable();
        }
        return connection;
    }

    /** Return jdbc connection to connection pool */
    protected void closePooledConnection(Connection connection) {}

    /**
     * Converts the current result-set row and derives its cache key from it. With a primary key,
     * put keeps a single row per key. Without one, append gathers every row that shares the key.
     */
    protected void updateCache(ResultSet rs) throws Exception {
        RowData resultRow = jdbcRowConverter.toInternal(rs);
        Object key = prepareCacheKey(resultRow);
        if (hasPrimaryKey) {
            allCacheHandler.put(key, Collections.singletonList(resultRow));
        } else {
            allCacheHandler.append(key, Collections.singletonList(resultRow));
        }
    }
}
