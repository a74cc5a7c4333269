/*
 * Stand-in: a planner ability that the open-source Flink planner does not have. The planner here
 * never calls it.
 */
package org.apache.flink.table.connector.source.abilities;

import org.apache.flink.table.connector.source.ScanTableSource;

/** A source that can take over the reading of another source, so both read once. */
public interface SupportsTableSourceMerge {
    /** Returns true when this source now also reads what the other source reads. */
    boolean applyTableSource(ScanTableSource anotherScanTableSource);
}
