package com.alibaba.ververica.connectors.common.source.resolver;

/** What to do with a row that cannot be written or read. */
public enum DirtyDataStrategy {
    /** Fail. */
    EXCEPTION,
    /** Skip the row and log it. */
    SKIP,
    /** Skip the row silently. */
    SKIP_SILENT
}
