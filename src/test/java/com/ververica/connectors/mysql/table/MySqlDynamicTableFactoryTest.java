/*
 * Drives the 'mysql' connector through Flink SQL: scans with metadata columns, lookup joins under
 * each cache strategy, an upsert into a keyed table, and a sharding table declared with regex
 * database and table names. prepare builds three databases once for the class. mysql_db holds the
 * dim and upsert tables, and mysql_s1 and mysql_s2 hold shards, plus a second dim so that one
 * query can join lookups against two databases. Results are compared sorted because a job's row
 * order is not fixed.
 */
package com.ververica.connectors.mysql.table;

import com.ververica.connectors.mysql.MySqlTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.util.ExceptionUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Scan, lookup and sink of 'mysql' tables, through Flink SQL against MariaDB. */
public class MySqlDynamicTableFactoryTest extends MySqlTestBase {
    private static final String DB = "mysql_db";

    @BeforeClass
    public static void prepare() throws Exception {
        recreateDatabase(DB);
        recreateDatabase("mysql_s1");
        recreateDatabase("mysql_s2");
        // Key 1 has two rows in dim, so a lookup on 1 returns both; key 3 is never looked up.
        execute(
                DB,
                "CREATE TABLE dim (k INT, v VARCHAR(10))",
                "INSERT INTO dim VALUES (1, 'a'), (1, 'b'), (2, 'c'), (3, 'd')",
                "CREATE TABLE kv (id INT PRIMARY KEY, v VARCHAR(10), t DATETIME(3))",
                "INSERT INTO kv VALUES (1, 'old', NULL), (3, 'keep', NULL)");
        execute(
                "mysql_s1",
                "CREATE TABLE dim (k INT, v VARCHAR(10))",
                "INSERT INTO dim VALUES (1, 's')",
                "CREATE TABLE t_1 (id INT PRIMARY KEY, v VARCHAR(10), extra VARCHAR(10))",
                "INSERT INTO t_1 VALUES (1, 'x', 'e')");
        // t_2x matches the pattern only in part, so it must not be read.
        execute(
                "mysql_s2",
                "CREATE TABLE t_2 (id INT PRIMARY KEY, v VARCHAR(10))",
                "INSERT INTO t_2 VALUES (2, 'y')",
                "CREATE TABLE t_2x (id INT)",
                "INSERT INTO t_2x VALUES (9)");
    }

    /**
     * extra lands inside the closing parenthesis, so it must begin with a comma.
     */
    private static String with(String database, String table, String extra) {
        return String.format(
                " WITH ('connector'='mysql', 'hostname'='%s', 'port'='%d', 'username'='%s',"
                        + " 'password'='%s', 'database-name'='%s', 'table-name'='%s'%s)",
                HOST, PORT, USER, PASSWORD, database, table, extra);
    }

    /**
     * Sorts in place and returns the same list.
     */
    private static List<String> sorted(List<String> rows) {
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void testScanWithMetadata() throws Exception {
        TableEnvironment env = newTableEnv();
        // The catalog writes 'jdbc.properties.*' into its tables, so the factory must take it.
        env.executeSql(
                "CREATE TABLE d (k INT, v STRING,"
                        + " tbl STRING METADATA FROM 'table_name' VIRTUAL,"
                        + " db STRING METADATA FROM 'database_name' VIRTUAL)"
                        + with(DB, "dim", ", 'jdbc.properties.tinyInt1isBit'='false'"));
        // The database_name and table_name metadata give where each row was read.
        assertEquals(
                Arrays.asList(
                        "+I[1, a, dim, mysql_db]",
                        "+I[1, b, dim, mysql_db]",
                        "+I[2, c, dim, mysql_db]",
                        "+I[3, d, dim, mysql_db]"),
                sorted(collect(env, "SELECT * FROM d")));
    }

    /**
     * The timeout fails the test after 120000 ms if a lookup job hangs.
     */
    @Test(timeout = 120000)
    public void testLookupJoinPerStrategy() throws Exception {
        TableEnvironment env = newTableEnv();
        env.executeSql(
                "CREATE TEMPORARY VIEW s AS SELECT k, PROCTIME() AS proc"
                        + " FROM (VALUES (1), (2), (5)) AS t(k)");
        // With no retries the ALL cache must still load the table once. A table of the same name
        // in another database is joined in the same job.
        for (String strategy : new String[] {"ALL", "LRU", "NONE"}) {
            for (String db : new String[] {DB, "mysql_s1"}) {
                // Names join database and strategy, such as mysql_db_ALL, so each pass creates
                // tables of its own.
                env.executeSql(
                        "CREATE TABLE " + db + "_" + strategy + " (k INT, v STRING)"
                                + with(db, "dim", ", 'lookup.cache.strategy'='" + strategy
                                        + "', 'lookup.cache.ttl'='1s', 'lookup.max-retries'='0'"));
            }
            // Trace: key 1 finds a and b in mysql_db and s in mysql_s1; key 2 finds c but nothing
            // in mysql_s1, so the LEFT JOIN gives null; key 5 finds nothing and the inner join
            // drops it.
            assertEquals(
                    strategy,
                    Arrays.asList("+I[1, a, s]", "+I[1, b, s]", "+I[2, c, null]"),
                    sorted(collect(env, "SELECT s.k, d.v, e.v FROM s JOIN " + DB + "_" + strategy
                            + " FOR SYSTEM_TIME AS OF s.proc AS d ON s.k = d.k LEFT JOIN mysql_s1_"
                            + strategy + " FOR SYSTEM_TIME AS OF s.proc AS e ON s.k = e.k")));
        }
    }

    @Test
    public void testUpsertSink() throws Exception {
        TableEnvironment env = newTableEnv();
        env.executeSql(
                "CREATE TABLE kv (id INT, v STRING, t TIMESTAMP(3),"
                        + " PRIMARY KEY (id) NOT ENFORCED)"
                        + with(DB, "kv", ", 'jdbc.properties.tinyInt1isBit'='false'"));
        // Row 1 exists and is updated, row 2 is new, and row 3 is not in the input and stays.
        run(env, "INSERT INTO kv VALUES (1, 'new', TIMESTAMP '2024-02-29 13:14:15.678'),"
                + " (2, 'two', CAST(NULL AS TIMESTAMP(3)))");
        // DATETIME(3) keeps the milliseconds, and the NULL timestamp stays NULL.
        assertEquals(
                Arrays.asList("1,new,2024-02-29 13:14:15.678", "2,two,null", "3,keep,null"),
                query(DB, "SELECT id, v, t FROM kv ORDER BY id"));
    }

    @Test
    public void testShardingTable() throws Exception {
        TableEnvironment env = newTableEnv();
        // mysql_s[0-9] matches mysql_s1 and mysql_s2 but not mysql_db, and t_[0-9]+ matches t_1
        // and t_2 as whole names; the first two columns receive each row's database and table.
        env.executeSql(
                "CREATE TABLE sh (`__database_name__` STRING, `__table_name__` STRING,"
                        + " id INT, v STRING, extra STRING)"
                        + with("mysql_s[0-9]", "t_[0-9]+",
                                ", '__internal.is-sharding-table'='true'"));
        // t_2 has no extra column, so its extra reads null; t_2x and dim are not read.
        assertEquals(
                Arrays.asList("+I[mysql_s1, t_1, 1, x, e]", "+I[mysql_s2, t_2, 2, y, null]"),
                sorted(collect(env, "SELECT * FROM sh")));

        env.executeSql(
                "CREATE TEMPORARY VIEW s AS SELECT k, PROCTIME() AS proc"
                        + " FROM (VALUES (1)) AS t(k)");
        // Both a lookup join and an insert on the sharding table must be refused.
        assertRefused(env, "SELECT s.k, d.v FROM s JOIN sh"
                + " FOR SYSTEM_TIME AS OF s.proc AS d ON s.k = d.id");
        assertRefused(env, "INSERT INTO sh VALUES ('mysql_s1', 't_1', 5, 'z', 'z')");
        // The refused insert left t_1 as it was.
        assertEquals(Arrays.asList("1,x,e"), query("mysql_s1", "SELECT * FROM t_1"));
    }

    private static void assertRefused(TableEnvironment env, String statement) {
        try {
            // Any exception from planning or running counts, as long as the sharding message
            // appears somewhere in its cause chain.
            collect(env, statement);
            // fail() throws an AssertionError, not an Exception, so the catch below does not
            // swallow it.
            fail("Sharding table accepted: " + statement);
        } catch (Exception e) {
            assertTrue(
                    ExceptionUtils.findThrowableWithMessage(
                                    e, MySqlDynamicTableFactory.SHARDING_TABLE_EXCEPTION_MESSAGE)
                            .isPresent());
        }
    }
}
