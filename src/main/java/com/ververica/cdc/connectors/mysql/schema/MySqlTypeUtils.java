/*
 * Converts a column parsed from MySQL DDL into a Flink DataType. It first normalizes the type
 * name: the name is upper-cased, then a trailing ZEROFILL suffix is removed, then a trailing
 * UNSIGNED suffix. A switch on the remaining name picks the type, using the column length for
 * sized types. Everything comes from the Column argument and no state is kept between calls.
 */
package com.ververica.cdc.connectors.mysql.schema;

import io.debezium.relational.Column;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.types.DataType;

/** Maps the columns that Debezium's MySQL DDL parser gives to Flink data types. */
public class MySqlTypeUtils {

    /**
     * Both suffixes start with a space, so they match only a separate keyword. ZEROFILL is removed
     * before UNSIGNED, so "INT UNSIGNED ZEROFILL" ends up as "INT".
     */
    private static final String UNSIGNED = " UNSIGNED";
    private static final String ZEROFILL = " ZEROFILL";

    /**
     * The Flink type of a parsed MySQL column, always nullable. An UNSIGNED integer widens to the
     * next type that holds all its values. With treatTinyint1AsBool, TINYINT(1) becomes BOOLEAN.
     * An unknown type fails with its name.
     */
    public static DataType fromDbzColumn(Column column, boolean treatTinyint1AsBool) {
        // Upper-casing lets the switch match names in any case. The error message below still
        // shows the type name as it was given.
        String typeName = column.typeName().toUpperCase();
        // ZEROFILL implies UNSIGNED and changes only how values are shown.
        if (typeName.endsWith(ZEROFILL)) {
            typeName = typeName.substring(0, typeName.length() - ZEROFILL.length());
        }
        // For example, "smallint unsigned" becomes "SMALLINT", unsigned = true, and maps to INT.
        boolean unsigned = typeName.endsWith(UNSIGNED);
        if (unsigned) {
            typeName = typeName.substring(0, typeName.length() - UNSIGNED.length());
        }
        // The cases below treat a length of zero or less as unset and pick a fallback: precision
        // 10 for DECIMAL, length 1 for CHAR and BINARY, precision 0 for time types.
        int length = column.length();
        switch (typeName) {
            case "TINYINT":
                if (treatTinyint1AsBool && length == 1) {
                    return DataTypes.BOOLEAN();
                }
                // Unsigned TINYINT holds 0..255, which is past TINYINT's -128..127, so it widens
                // to SMALLINT.
                return unsigned ? DataTypes.SMALLINT() : DataTypes.TINYINT();
            case "SMALLINT":
                return unsigned ? DataTypes.INT() : DataTypes.SMALLINT();
            case "MEDIUMINT":
                // MEDIUMINT maps to INT whether or not it is unsigned, because both 24-bit ranges
                // fit in INT.
                return DataTypes.INT();
            case "INT":
            case "INTEGER":
                return unsigned ? DataTypes.BIGINT() : DataTypes.INT();
            case "BIGINT":
                // Unsigned BIGINT reaches 18446744073709551615, which has 20 digits and is past
                // BIGINT, so it becomes DECIMAL(20, 0).
                return unsigned ? DataTypes.DECIMAL(20, 0) : DataTypes.BIGINT();
            case "FLOAT":
                return DataTypes.FLOAT();
            case "DOUBLE":
                return DataTypes.DOUBLE();
            case "DECIMAL":
                return DataTypes.DECIMAL(
                        length > 0 ? length : 10, column.scale().orElse(0));
            case "BIT":
                // BIT(n) with n > 1 takes ceil(n / 8) bytes, so BIT(10) gives BINARY((10 + 7) / 8)
                // = BINARY(2). BIT(1) or an unset length gives BOOLEAN.
                return length > 1 ? DataTypes.BINARY((length + 7) / 8) : DataTypes.BOOLEAN();
            case "BOOL":
            case "BOOLEAN":
                return DataTypes.BOOLEAN();
            case "CHAR":
                return DataTypes.CHAR(length > 0 ? length : 1);
            case "VARCHAR":
                return DataTypes.VARCHAR(length);
            case "TINYTEXT":
            case "TEXT":
            case "MEDIUMTEXT":
            case "LONGTEXT":
            case "JSON":
            case "ENUM":
            case "SET":
                return DataTypes.STRING();
            case "DATE":
                return DataTypes.DATE();
            case "TIME":
                // Math.max clamps a negative length to precision 0, so TIME(3) gives TIME(3) and a
                // TIME with length -1 gives TIME(0).
                return DataTypes.TIME(Math.max(length, 0));
            case "DATETIME":
                return DataTypes.TIMESTAMP(Math.max(length, 0));
            case "TIMESTAMP":
                // MySQL TIMESTAMP maps to a timestamp with local time zone, while DATETIME above
                // maps to one without a zone.
                return DataTypes.TIMESTAMP_LTZ(Math.max(length, 0));
            case "YEAR":
                return DataTypes.INT();
            case "BINARY":
                return DataTypes.BINARY(length > 0 ? length : 1);
            case "VARBINARY":
                return DataTypes.VARBINARY(length);
            case "TINYBLOB":
            case "BLOB":
            case "MEDIUMBLOB":
            case "LONGBLOB":
                return DataTypes.BYTES();
            default:
                // Any name the switch does not know ends here, including names that still carry
                // another suffix after stripping.
                throw new UnsupportedOperationException(
                        String.format(
                                "Unsupported MySQL type %s of column %s.",
                                column.typeName(), column.name()));
        }
    }
}
