package com.alibaba.ververica.connectors.common.source;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.constraints.UniqueConstraint;

import java.util.Arrays;
import java.util.Optional;

/** Schema helpers for the sources. */
public class SourceUtils {

    /**
     * Whether the table declares a primary key whose columns are all among the lookup keys, so
     * that a lookup matches at most one row.
     */
    public static boolean hasValidPrimaryKey(TableSchema schema, String[] lookupKeys) {
        Optional<UniqueConstraint> primaryKey = schema.getPrimaryKey();
        return primaryKey.isPresent()
                && Arrays.asList(lookupKeys).containsAll(primaryKey.get().getColumns());
    }
}
