package com.alibaba.ververica.connectors.jdbc.util;

import com.alibaba.ververica.connectors.common.exception.ConnectorException;
import com.alibaba.ververica.connectors.common.source.resolver.DirtyDataStrategy;

/** Decides, from the dirty data strategy, whether a failed write fails the job or is skipped. */
public class SQLExceptionSkipPolicy {

    /**
     * Throws e for EXCEPTION, and for an error code 0 (no server error, such as a lost
     * connection) whatever the strategy. Returns true for SKIP, so the caller counts and logs the
     * skipped rows, and false for SKIP_SILENT.
     */
    public static boolean judge(DirtyDataStrategy strategy, int errorCode, ConnectorException e) {
        if (errorCode == 0) {
            throw e;
        }
        switch (strategy) {
            case SKIP:
                return true;
            case SKIP_SILENT:
                return false;
            default:
                throw e;
        }
    }
}
