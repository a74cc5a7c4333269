package com.alibaba.ververica.connectors.common.util;

import org.apache.flink.api.java.tuple.Tuple2;

import java.util.List;

/** Time helpers for the cache reload blacklist. */
public class DateUtil {

    /** Whether the time falls in one of the ranges of epoch millis, start and end included. */
    public static boolean isTimeInRange(List<Tuple2<Long, Long>> ranges, long time) {
        if (ranges == null) {
            return false;
        }
        for (Tuple2<Long, Long> range : ranges) {
            if (range.f0 <= time && time <= range.f1) {
                return true;
            }
        }
        return false;
    }
}
