/*
 * Fixed-size executor for catalog work, whose threads come from Flink's ExecutorThreadFactory
 * under the given pool name.
 */
package com.ververica.connectors.mysql.catalog;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.flink.runtime.util.ExecutorThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Thread pool for Catalog operation. */
public class CatalogThreadPool extends ThreadPoolExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(CatalogThreadPool.class);

    CatalogThreadPool(int threadPoolSize, String poolName) {
        // Core and maximum size are equal and the queue is unbounded, so at most threadPoolSize
        // threads run and extra tasks wait in the deque instead of being rejected.
        super(
                threadPoolSize,
                threadPoolSize,
                0,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(),
                new ExecutorThreadFactory(poolName));
        LOG.info("Created catalog fixed thread pool {} with size {}.", poolName, threadPoolSize);
    }
}
