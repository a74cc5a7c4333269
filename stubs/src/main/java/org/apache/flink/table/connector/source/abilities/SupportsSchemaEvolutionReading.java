/*
 * Stand-in: a planner ability that the open-source Flink planner does not have. The planner here
 * never calls it; sources that implement it only keep the flag.
 */
package org.apache.flink.table.connector.source.abilities;

/** A source that can follow changes of its table's schema while it reads. */
public interface SupportsSchemaEvolutionReading {
    void applySchemaEvolution();
}
