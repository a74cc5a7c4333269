package com.alibaba.ververica.connectors.common.dim;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.functions.util.FunctionUtils;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.functions.TableFunction;
import org.apache.flink.util.Collector;

/**
 * The lookup function of a lookup source: it hands the lookup keys as one row to a fetcher (a
 * rich FlatMapFunction) and emits the rows the fetcher gives.
 */
public class LookupFunctionWrapper extends TableFunction<RowData> {
    private static final long serialVersionUID = 1L;

    private final FlatMapFunction<RowData, RowData> fetcher;
    private transient Collector<RowData> collector;

    public LookupFunctionWrapper(FlatMapFunction<RowData, RowData> fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public void open(FunctionContext context) throws Exception {
        super.open(context);
        collector =
                new Collector<RowData>() {
                    @Override
                    public void collect(RowData record) {
                        LookupFunctionWrapper.this.collect(record);
                    }

                    @Override
                    public void close() {}
                };
        FunctionUtils.openFunction(fetcher, new Configuration());
    }

    /** The keys come in lookup key order. */
    public void eval(Object... keys) throws Exception {
        fetcher.flatMap(GenericRowData.of(keys), collector);
    }

    @Override
    public void close() throws Exception {
        FunctionUtils.closeFunction(fetcher);
        super.close();
    }
}
