/*
 * Renders each field of a row as text for logging, by position and according to the logical types
 * given at construction. Field getters are built once, and convertToString returns an array
 * aligned with those types, with nullText for each null field. Dates, times and binaries get
 * readable forms, and any other type uses its own toString.
 */
package com.alibaba.ververica.connectors.jdbc.util;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;

import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.LogicalType;

/** Turns the fields of a row into text, for logging. */
public class StringFormatRowConverter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LogicalType[] types;
    private final RowData.FieldGetter[] fieldGetters;
    private final String nullText;

    /** A null nullText writes null fields as "null". */
    public StringFormatRowConverter(LogicalType[] types, String nullText) {
        this.types = types;
        this.nullText = nullText == null ? "null" : nullText;
        this.fieldGetters = new RowData.FieldGetter[types.length];
        for (int i = 0; i < types.length; i++) {
            // getFieldOrNull on these getters yields null for a null field, which convertToString
            // then writes as nullText.
            fieldGetters[i] = RowData.createFieldGetter(types[i], i);
        }
    }

    public String[] convertToString(RowData row) {
        String[] result = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            Object value = fieldGetters[i].getFieldOrNull(row);
            result[i] = value == null ? nullText : toText(types[i], value);
        }
        return result;
    }

    private static String toText(LogicalType type, Object value) {
        switch (type.getTypeRoot()) {
            case DATE:
                // A DATE holds epoch days; for example, 1 gives "1970-01-02".
                return LocalDate.ofEpochDay((Integer) value).toString();
            case TIME_WITHOUT_TIME_ZONE:
                // A TIME holds milliseconds of day; for example, 3,600,500 gives "01:00:00.500".
                return LocalTime.ofNanoOfDay((Integer) value * 1_000_000L).toString();
            case BINARY:
            case VARBINARY:
                // Bytes print as signed numbers; for example, bytes 0x01 and 0xFF give "[1, -1]".
                return Arrays.toString((byte[]) value);
            default:
                return String.valueOf(value);
        }
    }
}
