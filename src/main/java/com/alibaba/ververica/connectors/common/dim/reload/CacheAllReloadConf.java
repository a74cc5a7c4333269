package com.alibaba.ververica.connectors.common.dim.reload;

import org.apache.flink.api.java.tuple.Tuple2;

import java.io.Serializable;
import java.util.List;

/** How an ALL cache reloads: not inside the blacklisted time ranges, every ttlMs. */
public class CacheAllReloadConf implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Ranges of epoch milliseconds, start and end included, in which no reload runs. */
    public final List<Tuple2<Long, Long>> timeRangeBlackList;

    public final int scanLimit;

    public final long ttlMs;

    public CacheAllReloadConf(
            List<Tuple2<Long, Long>> timeRangeBlackList, int scanLimit, long ttlMs) {
        this.timeRangeBlackList = timeRangeBlackList;
        this.scanLimit = scanLimit;
        this.ttlMs = ttlMs;
    }
}
