package com.alibaba.ververica.connectors.common;

import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MeterView;
import org.apache.flink.metrics.MetricGroup;

/**
 * Registers a sink's metrics on the metric group of its runtime context. The operator group
 * already holds Flink's own numRecordsOut, so the sink's record metrics carry a "sink" prefix.
 */
public class MetricUtils {

    /** Rows written per second. */
    public static Meter registerNumRecordsOutRate(RuntimeContext context) {
        return registerRate(context.getMetricGroup(), "sinkNumRecordsOut");
    }

    /** Bytes written per second, in a group named after the connector type. */
    public static Meter registerNumBytesOutRate(RuntimeContext context, String connectorType) {
        return registerRate(context.getMetricGroup().addGroup(connectorType), "numBytesOut");
    }

    /** Time the last write took, in milliseconds. */
    public static SimpleGauge registerCurrentSendTime(RuntimeContext context) {
        return context.getMetricGroup().gauge("currentSendTime", new SimpleGauge());
    }

    /** Rows that failed to be written and were skipped. */
    public static Counter registerNumRecordsOutErrors(RuntimeContext context) {
        return context.getMetricGroup().counter("numRecordsOutErrors");
    }

    /** Rows deleted. */
    public static Counter registerSinkDeleteCounter(RuntimeContext context) {
        return context.getMetricGroup().counter("sinkDeleteCount");
    }

    private static Meter registerRate(MetricGroup group, String counterName) {
        Counter counter = group.counter(counterName);
        return group.meter(counterName + "PerSecond", new MeterView(counter));
    }
}
