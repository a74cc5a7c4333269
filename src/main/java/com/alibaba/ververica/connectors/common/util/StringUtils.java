package com.alibaba.ververica.connectors.common.util;

/** String helpers. */
public class StringUtils {

    /** Joins the values with the separator; a null value is written as "null". */
    public static String join(String[] values, String separator) {
        return values == null ? "" : String.join(separator, values);
    }
}
