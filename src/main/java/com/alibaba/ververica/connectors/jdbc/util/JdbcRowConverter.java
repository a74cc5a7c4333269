/*
 * Converts one row at a time between JDBC and Flink's internal row data by position, so that field
 * i is column or parameter i + 1, using the logical types fixed at construction. toInternal reads
 * a result set's current row into a GenericRowData, and toExternal binds a row's fields to a
 * prepared statement. Both switch on the type root in readField and writeField, which use the same
 * internal forms: dates as epoch days, times as milliseconds of day, and decimals with the
 * declared precision and scale. A type root outside the listed cases throws
 * UnsupportedOperationException in both directions.
 */
package com.alibaba.ververica.connectors.jdbc.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;

import static org.apache.flink.table.types.logical.utils.LogicalTypeChecks.getPrecision;

/**
 * Converts between JDBC values and Flink's internal row data, field by field in the order of the
 * given types.
 */
public class JdbcRowConverter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LogicalType[] fieldLogicalTypes;

    public JdbcRowConverter(DataType[] fieldTypes) {
        // The logical types are derived once, so each row only switches on type roots. The array's
        // length sets how many columns are read and how many parameters are bound per row.
        this.fieldLogicalTypes =
                Arrays.stream(fieldTypes).map(DataType::getLogicalType).toArray(LogicalType[]::new);
    }

    public LogicalType[] getFieldLogicalTypes() {
        return fieldLogicalTypes;
    }

    /** Reads the current row of the result set, column i + 1 into field i. */
    public RowData toInternal(ResultSet resultSet) throws SQLException {
        GenericRowData row = new GenericRowData(fieldLogicalTypes.length);
        for (int i = 0; i < fieldLogicalTypes.length; i++) {
            Object value = readField(resultSet, i + 1, fieldLogicalTypes[i]);
            // wasNull refers to the getter that readField called last. Primitive getters return 0
            // or false for SQL NULL, so this check is what turns them into a null field; for
            // example, a NULL INTEGER column reads as 0 and is stored as null.
            row.setField(i, resultSet.wasNull() ? null : value);
        }
        return row;
    }

    /** Sets field i of the row as parameter i + 1 of the statement, and returns the statement. */
    public PreparedStatement toExternal(RowData row, PreparedStatement statement)
            throws SQLException {
        for (int i = 0; i < fieldLogicalTypes.length; i++) {
            if (row.isNullAt(i)) {
                // A null field is bound with Types.NULL whatever its logical type, and writeField
                // runs only for non-null fields.
                statement.setNull(i + 1, Types.NULL);
            } else {
                writeField(row, i, fieldLogicalTypes[i], statement);
            }
        }
        return statement;
    }

    private static Object readField(ResultSet resultSet, int pos, LogicalType type)
            throws SQLException {
        switch (type.getTypeRoot()) {
            case BOOLEAN:
                return resultSet.getBoolean(pos);
            case TINYINT:
                return resultSet.getByte(pos);
            case SMALLINT:
                return resultSet.getShort(pos);
            case INTEGER:
            // Year-month intervals are held as an int and day-time intervals as a long, so they
            // share the INTEGER and BIGINT getters and setters.
            case INTERVAL_YEAR_MONTH:
                return resultSet.getInt(pos);
            case BIGINT:
            case INTERVAL_DAY_TIME:
                return resultSet.getLong(pos);
            case FLOAT:
                return resultSet.getFloat(pos);
            case DOUBLE:
                return resultSet.getDouble(pos);
            case DECIMAL:
                BigDecimal decimal = resultSet.getBigDecimal(pos);
                DecimalType decimalType = (DecimalType) type;
                return decimal == null
                        ? null
                        : DecimalData.fromBigDecimal(
                                decimal, decimalType.getPrecision(), decimalType.getScale());
            case CHAR:
            case VARCHAR:
                String text = resultSet.getString(pos);
                return text == null ? null : StringData.fromString(text);
            case BINARY:
            case VARBINARY:
                return resultSet.getBytes(pos);
            case DATE:
                Date date = resultSet.getDate(pos);
                // The date becomes its count of days since 1970-01-01; for example, 1970-01-02
                // gives 1.
                return date == null ? null : (int) date.toLocalDate().toEpochDay();
            case TIME_WITHOUT_TIME_ZONE:
                LocalTime time = resultSet.getObject(pos, LocalTime.class);
                // Integer division to milliseconds drops any finer part; for example, 01:00:00.5
                // gives 3,600,500.
                return time == null ? null : (int) (time.toNanoOfDay() / 1_000_000L);
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                LocalDateTime dateTime = resultSet.getObject(pos, LocalDateTime.class);
                // A timestamp without time zone is read as wall-clock fields, with no zone
                // conversion.
                return dateTime == null ? null : TimestampData.fromLocalDateTime(dateTime);
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                Timestamp timestamp = resultSet.getTimestamp(pos);
                // A timestamp with local time zone is read through the JDBC Timestamp as an
                // instant.
                return timestamp == null ? null : TimestampData.fromInstant(timestamp.toInstant());
            default:
                throw new UnsupportedOperationException("Unsupported type: " + type);
        }
    }

    private static void writeField(
            RowData row, int index, LogicalType type, PreparedStatement statement)
            throws SQLException {
        // JDBC parameters are 1-based, while row fields are 0-based.
        int pos = index + 1;
        LogicalTypeRoot root = type.getTypeRoot();
        switch (root) {
            case BOOLEAN:
                statement.setBoolean(pos, row.getBoolean(index));
                break;
            case TINYINT:
                statement.setByte(pos, row.getByte(index));
                break;
            case SMALLINT:
                statement.setShort(pos, row.getShort(index));
                break;
            case INTEGER:
            case INTERVAL_YEAR_MONTH:
                statement.setInt(pos, row.getInt(index));
                break;
            case BIGINT:
            case INTERVAL_DAY_TIME:
                statement.setLong(pos, row.getLong(index));
                break;
            case FLOAT:
                statement.setFloat(pos, row.getFloat(index));
                break;
            case DOUBLE:
                statement.setDouble(pos, row.getDouble(index));
                break;
            case DECIMAL:
                DecimalType decimalType = (DecimalType) type;
                statement.setBigDecimal(
                        pos,
                        row.getDecimal(index, decimalType.getPrecision(), decimalType.getScale())
                                .toBigDecimal());
                break;
            case CHAR:
            case VARCHAR:
                statement.setString(pos, row.getString(index).toString());
                break;
            case BINARY:
            case VARBINARY:
                statement.setBytes(pos, row.getBinary(index));
                break;
            case DATE:
                // This reverses the DATE read; for example, day 1 becomes 1970-01-02.
                statement.setDate(pos, Date.valueOf(LocalDate.ofEpochDay(row.getInt(index))));
                break;
            case TIME_WITHOUT_TIME_ZONE:
                // The multiplication is done in long because the last millisecond of a day,
                // 86,399,999, times 1,000,000 is beyond the int range.
                statement.setObject(pos, LocalTime.ofNanoOfDay(row.getInt(index) * 1_000_000L));
                break;
            case TIMESTAMP_WITHOUT_TIME_ZONE:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                // The precision is passed because reading a TimestampData from a row depends on
                // the type's precision.
                TimestampData timestamp = row.getTimestamp(index, getPrecision(type));
                // Without a time zone, the wall-clock fields are kept; with local time zone, the
                // value goes through its instant.
                statement.setTimestamp(
                        pos,
                        root == LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE
                                ? timestamp.toTimestamp()
                                : Timestamp.from(timestamp.toInstant()));
                break;
            default:
                throw new UnsupportedOperationException("Unsupported type: " + type);
        }
    }
}
