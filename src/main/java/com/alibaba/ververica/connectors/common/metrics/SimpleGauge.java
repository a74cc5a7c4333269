package com.alibaba.ververica.connectors.common.metrics;

import org.apache.flink.metrics.Gauge;

/** A gauge that shows the last reported time. */
public class SimpleGauge implements Gauge<Long> {
    private volatile long value;

    public void report(long time, long count) {
        this.value = time;
    }

    @Override
    public Long getValue() {
        return value;
    }
}
