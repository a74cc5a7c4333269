/*
 * Stand-in for the Druid JDBC helpers, whose artifact is not used here: the quiet close the
 * connectors call.
 */
package com.alibaba.druid.util;

/** JDBC helpers. */
public class JdbcUtils {

    /** Closes the resource, ignoring null and any failure. */
    public static void close(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception ignored) {
        }
    }
}
