package com.alibaba.ververica.connectors.jdbc.dim;

import com.alibaba.ververica.connectors.common.dim.DimOptions;
import com.alibaba.ververica.connectors.common.dim.LookupFunctionWrapper;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.ververica.connectors.mysql.table.dim.MySqlAllCacheRowFetcher;

import java.util.Collections;

import org.apache.flink.connector.jdbc.internal.options.JdbcOptions;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.functions.TableFunction;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;

/**
 * Lookup function of the 'ALL' cache: a {@link MySqlAllCacheRowFetcher} loads the whole table,
 * reloads it every cache TTL and answers each key from memory. The row type is the one given by
 * the field names and types.
 *
 * <p>It runs the fetcher through a {@link LookupFunctionWrapper} instead of extending it: the
 * planner derives the output class of a lookup function only from a direct subclass of
 * TableFunction&lt;RowData&gt;.
 */
public class VervericaJdbcAllCacheLookupFunction extends TableFunction<RowData> {
    private static final long serialVersionUID = 1L;

    private final LookupFunctionWrapper wrapper;

    public VervericaJdbcAllCacheLookupFunction(
            JdbcOptions options,
            VervericaJdbcLookupOptions lookupOptions,
            String[] fieldNames,
            DataType[] fieldTypes,
            String[] keyNames,
            RowType rowType) {
        // The fetcher counts attempts, while the option counts retries after the first attempt
        // (as Flink's JDBC lookup function does for LRU and NONE). No reload is blacklisted, and
        // the ALL cache emits every row of a key, so the fetch limit is unbounded.
        this.wrapper =
                new LookupFunctionWrapper(
                        new MySqlAllCacheRowFetcher(
                                options,
                                TableSchema.builder().fields(fieldNames, fieldTypes).build(),
                                keyNames,
                                new CacheAllReloadConf(
                                        Collections.emptyList(),
                                        DimOptions.CACHE_SCAN_LIMIT.defaultValue(),
                                        lookupOptions.getCacheExpireMs()),
                                lookupOptions.getMaxRetryTimes() + 1,
                                Integer.MAX_VALUE));
    }

    @Override
    public void open(FunctionContext context) throws Exception {
        super.open(context);
        wrapper.open(context);
        // The wrapper's rows go out through this function's collector.
        wrapper.setCollector(
                new Collector<RowData>() {
                    @Override
                    public void collect(RowData record) {
                        VervericaJdbcAllCacheLookupFunction.this.collect(record);
                    }

                    @Override
                    public void close() {}
                });
    }

    /** The keys come in lookup key order. */
    public void eval(Object... keys) throws Exception {
        wrapper.eval(keys);
    }

    @Override
    public void close() throws Exception {
        wrapper.close();
        super.close();
    }
}
