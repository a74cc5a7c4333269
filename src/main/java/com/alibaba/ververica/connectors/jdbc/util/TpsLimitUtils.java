package com.alibaba.ververica.connectors.jdbc.util;

/** Slows a writing task down to its share of a total rows-per-second limit. */
public class TpsLimitUtils {

    /**
     * With maxSinkTps above zero, sleeps until writing rowCount rows since startMillis keeps this
     * task at most at maxSinkTps / numTasks rows a second. Otherwise returns at once.
     */
    public static void limitTps(long maxSinkTps, int numTasks, long startMillis, long rowCount) {
        if (maxSinkTps <= 0) {
            return;
        }
        double taskTps = (double) maxSinkTps / numTasks;
        long expectedMillis = (long) Math.ceil(rowCount * 1000 / taskTps);
        long sleepMillis = expectedMillis - (System.currentTimeMillis() - startMillis);
        if (sleepMillis > 0) {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
