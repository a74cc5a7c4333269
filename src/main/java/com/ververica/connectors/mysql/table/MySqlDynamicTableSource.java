/*
 * Joins a CDC scan source and JDBC lookup into one table source. Scan, changelog mode, metadata,
 * schema evolution and merge calls go to the wrapped MySqlTableSource. Lookup joins are served by
 * JDBC lookup functions built from the physical schema, the JDBC options and the lookup options.
 * The cache strategy picks the function: ALL uses VervericaJdbcAllCacheLookupFunction, LRU uses
 * JdbcRowDataLookupFunction with a bounded cache, and any other strategy uses the same function
 * with no cache limits. A sharding table can be scanned but not looked up.
 */
package com.ververica.connectors.mysql.table;

import com.alibaba.ververica.connectors.jdbc.dim.VervericaJdbcAllCacheLookupFunction;
import com.alibaba.ververica.connectors.jdbc.dim.VervericaJdbcLookupOptions;
import com.ververica.cdc.connectors.mysql.table.MySqlTableSource;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.connector.jdbc.internal.options.JdbcLookupOptions;
import org.apache.flink.connector.jdbc.internal.options.JdbcOptions;
import org.apache.flink.connector.jdbc.table.JdbcRowDataLookupFunction;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.TableFunctionProvider;
import org.apache.flink.table.connector.source.abilities.SupportsReadingMetadata;
import org.apache.flink.table.connector.source.abilities.SupportsSchemaEvolutionReading;
import org.apache.flink.table.connector.source.abilities.SupportsTableSourceMerge;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Preconditions;

public class MySqlDynamicTableSource
        implements ScanTableSource,
                LookupTableSource,
                SupportsReadingMetadata,
                SupportsSchemaEvolutionReading,
                SupportsTableSourceMerge {
    /**
     * Receives every scan-side call; this class adds only the lookup side.
     */
    private final MySqlTableSource cdcSource;
    private final TableSchema physicalSchema;
    private final VervericaJdbcLookupOptions lookupOptions;
    private final JdbcOptions jdbcOptions;
    /**
     * Blocks lookups only; scans of a sharding table still go through cdcSource.
     */
    private final boolean isShardingTable;

    public MySqlDynamicTableSource(
            MySqlTableSource cdcSource,
            TableSchema physicalSchema,
            VervericaJdbcLookupOptions lookupOptions,
            JdbcOptions jdbcOptions,
            boolean isShardingTable) {
        this.cdcSource = cdcSource;
        this.physicalSchema = physicalSchema;
        this.lookupOptions = lookupOptions;
        this.jdbcOptions = jdbcOptions;
        this.isShardingTable = isShardingTable;
    }

    @Override
    public LookupRuntimeProvider getLookupRuntimeProvider(LookupContext context) {
        if (isShardingTable) {
            throw new UnsupportedOperationException(
                    MySqlDynamicTableFactory.SHARDING_TABLE_EXCEPTION_MESSAGE);
        }
        // Each lookup key arrives as an index path, and only single-index (top-level) paths are
        // accepted. With fields [id, name, age] and keys {{2},{0}}, keyNames becomes ["age",
        // "id"]; a nested path such as {1,0} fails with IllegalArgumentException.
        String[] keyNames = new String[context.getKeys().length];
        for (int i = 0; i < keyNames.length; i++) {
            int[] innerKeyArr = context.getKeys()[i];
            Preconditions.checkArgument(
                    innerKeyArr.length == 1, "MySQL only support non-nested look up keys");
            keyNames[i] = physicalSchema.getFieldNames()[innerKeyArr[0]];
        }
        // The row type of the physical schema tells the lookup function what rows it produces.
        final RowType rowType = (RowType) physicalSchema.toRowDataType().getLogicalType();
        if (lookupOptions.isCacheALL()) {
            // lookup table function as cache
            Preconditions.checkState(lookupOptions.getCacheExpireMs() > 0);
            return TableFunctionProvider.of(
                    new VervericaJdbcAllCacheLookupFunction(
                            jdbcOptions,
                            lookupOptions,
                            physicalSchema.getFieldNames(),
                            physicalSchema.getFieldDataTypes(),
                            keyNames,
                            rowType));
        } else {
            JdbcLookupOptions.Builder builder = JdbcLookupOptions.builder();
            if (lookupOptions.isCacheLRU()) {
                // we will use partial cache
                Preconditions.checkState(lookupOptions.getCacheExpireMs() > 0);
                Preconditions.checkState(lookupOptions.getCacheMaxSize() > 0);
                builder.setCacheExpireMs(lookupOptions.getCacheExpireMs())
                        .setMaxRetryTimes(lookupOptions.getMaxRetryTimes())
                        .setCacheMaxSize(lookupOptions.getCacheMaxSize());
            } else {
                // close partial cache
                builder.setCacheMaxSize(-1L)
                        .setCacheExpireMs(-1L)
                        .setMaxRetryTimes(lookupOptions.getMaxRetryTimes());
            }
            return TableFunctionProvider.of(
                    new JdbcRowDataLookupFunction(
                            jdbcOptions,
                            builder.build(),
                            physicalSchema.getFieldNames(),
                            physicalSchema.getFieldDataTypes(),
                            keyNames,
                            rowType));
        }
    }

    /**
     * The changelog mode follows the CDC source, so scans emit the same change kinds it does.
     */
    @Override
    public ChangelogMode getChangelogMode() {
        return cdcSource.getChangelogMode();
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext scanContext) {
        return this.cdcSource.getScanRuntimeProvider(scanContext);
    }

    /**
     * Only the CDC source is copied through its own copy; schema, options and flag are passed as
     * the same references.
     */
    @Override
    public DynamicTableSource copy() {
        return new MySqlDynamicTableSource(
                (MySqlTableSource) this.cdcSource.copy(),
                physicalSchema,
                lookupOptions,
                jdbcOptions,
                isShardingTable);
    }

    @Override
    public String asSummaryString() {
        return "MySQL";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MySqlDynamicTableSource that = (MySqlDynamicTableSource) o;
        // Lookup options are compared field by field (cache kind, size, expiry, retries) rather
        // than as objects; jdbcOptions takes no part in equality.
        return Objects.equals(cdcSource, that.cdcSource)
                && Objects.equals(physicalSchema, that.physicalSchema)
                && (lookupOptions.isCacheLRU() == that.lookupOptions.isCacheLRU()
                        && lookupOptions.isCacheALL() == that.lookupOptions.isCacheALL())
                && Objects.equals(
                        lookupOptions.getCacheMaxSize(), that.lookupOptions.getCacheMaxSize())
                && Objects.equals(
                        lookupOptions.getCacheExpireMs(), that.lookupOptions.getCacheExpireMs())
                && Objects.equals(
                        lookupOptions.getMaxRetryTimes(), that.lookupOptions.getMaxRetryTimes())
                && Objects.equals(isShardingTable, that.isShardingTable);
    }

    /**
     * Uses the same lookup fields as equals; the sharding flag is left out, which still keeps
     * equal objects with equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                cdcSource,
                physicalSchema,
                lookupOptions.getCacheExpireMs(),
                lookupOptions.getCacheMaxSize(),
                lookupOptions.getMaxRetryTimes(),
                lookupOptions.isCacheALL(),
                lookupOptions.isCacheLRU());
    }

    @Override
    public void applySchemaEvolution() {
        this.cdcSource.applySchemaEvolution();
    }

    /**
     * Another source of this class merges by merging the two CDC sources; a bare MySqlTableSource
     * is refused with IllegalArgumentException; any other type returns false, meaning no merge.
     */
    @Override
    public boolean applyTableSource(ScanTableSource anotherScanTableSource) {
        if (anotherScanTableSource instanceof MySqlDynamicTableSource) {
            return this.cdcSource.applyTableSource(
                    ((MySqlDynamicTableSource) anotherScanTableSource).cdcSource);
        }
        if (anotherScanTableSource instanceof MySqlTableSource) {
            throw new IllegalArgumentException(
                    "MySqlDynamicTableSource is not allowed to be merged with MySqlTableSource currently.");
        }
        return false;
    }

    @Override
    public Map<String, DataType> listReadableMetadata() {
        return this.cdcSource.listReadableMetadata();
    }

    @Override
    public void applyReadableMetadata(List<String> metadataKeys, DataType producedDataType) {
        this.cdcSource.applyReadableMetadata(metadataKeys, producedDataType);
    }

    /**
     * Exposes the wrapped CDC source for tests.
     */
    @VisibleForTesting
    public MySqlTableSource getCdcTableSource() {
        return this.cdcSource;
    }
}
