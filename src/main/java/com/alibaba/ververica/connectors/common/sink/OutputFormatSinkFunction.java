/*
 * Runs an output format through the sink's lifecycle. open hands the runtime context to rich
 * formats, then calls configure and open with the subtask index and parallelism. Each row goes to
 * writeRecord, and close closes the format. The function keeps no state of its own:
 * initializeState does nothing, and a snapshot only syncs the format.
 */
package com.alibaba.ververica.connectors.common.sink;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.table.data.RowData;

/**
 * Sink function that writes rows through an {@link OutputFormat}. On each checkpoint a
 * {@link Syncable} format is synced, so the rows it buffers are written before the checkpoint
 * completes.
 */
public class OutputFormatSinkFunction extends RichSinkFunction<RowData>
        implements CheckpointedFunction {
    private static final long serialVersionUID = 1L;

    private final OutputFormat<RowData> outputFormat;

    public OutputFormatSinkFunction(OutputFormat<RowData> outputFormat) {
        this.outputFormat = outputFormat;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        RuntimeContext context = getRuntimeContext();
        // The runtime context is set before configure and open, so it is available to the format
        // while those run.
        if (outputFormat instanceof RichOutputFormat) {
            ((RichOutputFormat<RowData>) outputFormat).setRuntimeContext(context);
        }
        outputFormat.configure(parameters);
        outputFormat.open(context.getIndexOfThisSubtask(), context.getNumberOfParallelSubtasks());
    }

    @Override
    public void invoke(RowData value, Context context) throws Exception {
        outputFormat.writeRecord(value);
    }

    @Override
    public void close() throws Exception {
        outputFormat.close();
    }

    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        // Nothing is stored in the snapshot itself; an IOException from sync propagates out of
        // snapshotState and fails the checkpoint.
        if (outputFormat instanceof Syncable) {
            ((Syncable) outputFormat).sync();
        }
    }

    @Override
    public void initializeState(FunctionInitializationContext context) {}
}
