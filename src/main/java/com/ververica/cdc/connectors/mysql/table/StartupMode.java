package com.ververica.cdc.connectors.mysql.table;

/** Startup modes for the cdc connector. */
public enum StartupMode {
    /** Only snapshot the table upon initial startup. */
    INITIAL,

    /**
     * Never to perform snapshot on the monitored database tables upon initial startup, just read
     * from the change event from the binlog.
     */
    EARLIEST_OFFSET,

    /**
     * Never to perform snapshot on the monitored database tables upon initial startup, just read
     * from the end of the change event log.
     */
    LATEST_OFFSET,

    /**
     * Never to perform snapshot on the monitored database tables upon initial startup, just read
     * from the specif binlog file name and position event(for example, start from a specific GTID
     * set, specific binlog file name and position or timestamp)
     */
    SPECIFIC_OFFSETS,

    /**
     * Never to perform snapshot on the monitored database tables upon initial startup, just read
     * from the specif timestamp, timestamp will be converted to gitd set
     */
    TIMESTAMP,
    /**
     * Only the snapshot data, no streaming reading, recommended for non pk table, its back fill is
     * different from mysql cdc binlog record.
     */
    SNAPSHOT
}
