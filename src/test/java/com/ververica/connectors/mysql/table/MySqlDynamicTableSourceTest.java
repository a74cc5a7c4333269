/*
 * Checks which scan sources a MySqlDynamicTableSource is expected to merge with through
 * applyTableSource. The helpers wrap a CDC MySqlTableSource that uses the shared one-column schema
 * and default lookup options. Cases that differ only in the user or table of the wrapped source
 * must be refused. A bare CDC source must throw, and a plain JDBC source must be refused.
 */
package com.ververica.connectors.mysql.table;

import com.alibaba.ververica.connectors.jdbc.dim.VervericaJdbcLookupOptions;
import com.ververica.cdc.connectors.mysql.table.MySqlTableSource;

import java.util.Properties;

import org.apache.flink.connector.jdbc.internal.options.JdbcOptions;
import org.apache.flink.connector.jdbc.table.JdbcDynamicTableSource;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which sources a {@link MySqlDynamicTableSource} merges with. */
public class MySqlDynamicTableSourceTest {
    private static final TableSchema SCHEMA =
            TableSchema.builder().field("id", DataTypes.INT()).build();

    /**
     * Host, port, password and database are fixed, so only the user and table differ between
     * cases; the final false turns sharding off.
     */
    private static MySqlTableSource cdc(String user, String table) {
        return new MySqlTableSource(
                SCHEMA, "localhost", 3306, user, "pw", "db", table, new Properties(), false);
    }

    private static MySqlDynamicTableSource source(MySqlTableSource cdc) {
        return new MySqlDynamicTableSource(
                cdc, SCHEMA, VervericaJdbcLookupOptions.builder().build(), null, false);
    }

    @Test
    public void testApplyTableSource() {
        MySqlDynamicTableSource source = source(cdc("u", "t"));
        assertTrue(source.applyTableSource(source(cdc("u", "t"))));
        assertFalse(source.applyTableSource(source(cdc("u", "other"))));
        assertFalse(source.applyTableSource(source(cdc("someone", "t"))));

        try {
            // An unwrapped CDC source must throw IllegalArgumentException rather than return
            // false, so getting past this call fails the test.
            source.applyTableSource(cdc("u", "t"));
            throw new AssertionError("merged with a bare MySqlTableSource");
        } catch (IllegalArgumentException expected) {
        }

        JdbcOptions options =
                JdbcOptions.builder()
                        .setDBUrl("jdbc:mysql://localhost:3306/db")
                        .setTableName("t")
                        .build();
        assertFalse(
                source.applyTableSource(new JdbcDynamicTableSource(options, null, null, SCHEMA)));
    }
}
