/*
 * Checks MySqlCatalog against two databases that createTables sets up once for the class: listing
 * and existence, table schemas and type mapping, regex paths that merge shards across databases
 * into one table, the time to live of its cache, and use of its tables in Flink SQL. Each test
 * opens its own catalog through the catalog helper and closes it in finally. Catalogs built with
 * tinyint1AsBool off show how TINYINT(1) maps, both in the schema and in a lookup.
 */
package com.ververica.connectors.mysql.catalog;

import com.ververica.connectors.mysql.MySqlTestBase;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.catalog.CatalogBaseTable;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.table.catalog.exceptions.DatabaseNotExistException;
import org.apache.flink.util.ExceptionUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Browses MariaDB through {@link MySqlCatalog} and uses its tables in Flink SQL. */
public class MySqlCatalogTest extends MySqlTestBase {
    private static final String DB1 = "catalog_db1";
    private static final String DB2 = "catalog_db2";
    /**
     * The tail every plain table's schema string ends with: the metadata column the catalog
     * appends, then the closing parenthesis.
     */
    private static final String META = "  `table_name` METADATA VIRTUAL\n)";
    /**
     * Both parts are regular expressions matched against whole names: this picks orders_1 in
     * catalog_db1 and orders_2 in catalog_db2, but not orders.
     */
    private static final ObjectPath SHARDS = new ObjectPath("catalog_db[12]", "orders_[0-9]+");

    @BeforeClass
    public static void createTables() throws Exception {
        // Runs once for the class, so all tests share these tables; testCacheTtl manages its own
        // table late.
        recreateDatabase(DB1);
        recreateDatabase(DB2);
        execute(
                DB1,
                "CREATE TABLE orders (id BIGINT NOT NULL, name VARCHAR(20) NOT NULL,"
                        + " price DECIMAL(10,2), flag TINYINT(1), qty INT UNSIGNED,"
                        + " created DATETIME(3), PRIMARY KEY (id))",
                "INSERT INTO orders VALUES (1, 'a', 1.50, 1, 10, '2024-01-02 03:04:05.678'),"
                        + " (2, 'b', NULL, 0, 20, NULL)",
                "CREATE VIEW v_orders AS SELECT id FROM orders",
                "CREATE TABLE orders_1 (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(20))",
                "INSERT INTO orders_1 VALUES (1, 'x')",
                // MariaDB writes this option as `PAGE_COMPRESSED`='1', which the parser refuses.
                "CREATE TABLE compressed (id INT UNSIGNED NOT NULL PRIMARY KEY,"
                        + " e ENUM('a','b') NOT NULL) PAGE_COMPRESSED=1",
                "CREATE TABLE bad_1 (id INT PRIMARY KEY, v INT)",
                "CREATE TABLE badkey_1 (id INT PRIMARY KEY, v INT NOT NULL)");
        execute(
                DB2,
                "CREATE TABLE orders_2 (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(20),"
                        + " note TEXT)",
                "INSERT INTO orders_2 VALUES (1, 'y', 'n')",
                "CREATE TABLE bad_2 (id INT PRIMARY KEY, v VARCHAR(5))",
                "CREATE TABLE badkey_2 (id INT, v INT NOT NULL PRIMARY KEY)");
    }

    /** Pool size 2: getTable holds one connection while its schema fetch takes another. */
    private static MySqlCatalog catalog(Duration ttl, boolean tinyint1AsBool) {
        // Of the metadata names, only table_name shows up as a column in the schemas below; "nope"
        // adds none.
        return new MySqlCatalog(
                "cat", DB1, HOST, PORT, USER, PASSWORD, ttl, 2, 3, Duration.ofSeconds(5), 2,
                new Properties(), Arrays.asList("table_name", "nope"), tinyint1AsBool);
    }

    private static String schema(MySqlCatalog catalog, String db, String table) throws Exception {
        // The unresolved schema is compared as text, so column order, types and constraint names
        // all count.
        return catalog.getTable(new ObjectPath(db, table)).getUnresolvedSchema().toString();
    }

    @Test
    public void testListAndExists() throws Exception {
        MySqlCatalog catalog = catalog(Duration.ofMinutes(1), true);
        catalog.open();
        try {
            List<String> dbs = catalog.listDatabases();
            assertTrue(dbs.containsAll(Arrays.asList(DB1, DB2)));
            // System databases are left out of the list.
            assertFalse(dbs.contains("mysql") || dbs.contains("information_schema"));
            catalog.getDatabase(DB1);
            try {
                // getDatabase takes only a real name, while databaseExists below accepts a pattern
                // that matches some database.
                catalog.getDatabase("catalog_db[12]");
                fail();
            } catch (DatabaseNotExistException expected) {
            }
            assertTrue(catalog.databaseExists(DB2));
            assertTrue(catalog.databaseExists("catalog_db[12]"));
            // catalog_db matches neither database as a whole name, and mysql is left out like in
            // the listing.
            assertFalse(catalog.databaseExists("catalog_db"));
            assertFalse(catalog.databaseExists("mysql"));
            List<String> tables = catalog.listTables(DB1);
            assertTrue(tables.containsAll(Arrays.asList("orders", "orders_1", "compressed")));
            // Views are not listed, only tables.
            assertFalse(tables.contains("v_orders"));
            assertTrue(catalog.tableExists(new ObjectPath(DB1, "orders")));
            assertTrue(catalog.tableExists(SHARDS));
            assertFalse(catalog.tableExists(new ObjectPath(DB1, "v_orders")));
            // orders exists only in catalog_db1.
            assertFalse(catalog.tableExists(new ObjectPath(DB2, "orders")));
        } finally {
            catalog.close();
        }
    }

    /** A catalog of another user gets a pool of its own; closing a catalog leaves the others'. */
    @Test
    public void testPoolPerUserAndCatalog() throws Exception {
        // The guest user is given no grants here, so it cannot see catalog_db1.
        execute(null, "CREATE USER IF NOT EXISTS 'catalog_guest'@'%' IDENTIFIED BY 'guest'");
        MySqlCatalog catalog = catalog(Duration.ofMinutes(1), true);
        MySqlCatalog same = catalog(Duration.ofMinutes(1), true);
        MySqlCatalog guest =
                new MySqlCatalog(
                        "guest", DB1, HOST, PORT, "catalog_guest", "guest", Duration.ofMinutes(1),
                        2, 3, Duration.ofSeconds(5), 2, new Properties(),
                        Collections.emptyList(), true);
        catalog.open();
        same.open();
        guest.open();
        try {
            // Listing through guest's connections shows only what the guest user may see.
            assertFalse(guest.listDatabases().contains(DB1));
            // same has catalog's name and user; after it closes, catalog must still list through
            // its own connections.
            same.close();
            assertTrue(catalog.listDatabases().contains(DB1));
        } finally {
            catalog.close();
            guest.close();
        }
    }

    @Test
    public void testGetTable() throws Exception {
        MySqlCatalog catalog = catalog(Duration.ofMinutes(1), true);
        catalog.open();
        try {
            // INT UNSIGNED widens to BIGINT, TINYINT(1) becomes BOOLEAN with tinyint1AsBool, and
            // DATETIME(3) becomes TIMESTAMP(3); the key becomes a NOT ENFORCED constraint named
            // PK_id. In the next schema, ENUM becomes STRING.
            assertEquals(
                    "(\n  `id` BIGINT NOT NULL,\n  `name` VARCHAR(20) NOT NULL,\n"
                            + "  `price` DECIMAL(10, 2),\n  `flag` BOOLEAN,\n  `qty` BIGINT,\n"
                            + "  `created` TIMESTAMP(3),\n"
                            + "  `table_name` METADATA VIRTUAL,\n"
                            + "  CONSTRAINT `PK_id` PRIMARY KEY (`id`) NOT ENFORCED\n)",
                    schema(catalog, DB1, "orders"));
            // Parsed from the DDL that DESC gives.
            assertEquals(
                    "(\n  `id` BIGINT NOT NULL,\n  `e` STRING NOT NULL,\n"
                            + "  `table_name` METADATA VIRTUAL,\n"
                            + "  CONSTRAINT `PK_id` PRIMARY KEY (`id`) NOT ENFORCED\n)",
                    schema(catalog, DB1, "compressed"));
            // The shard schema is the union of the shards' columns: note exists only in orders_2
            // and comes out nullable. Two NOT NULL columns carry each row's database and table and
            // lead the primary key, so equal ids from different shards stay distinct; no
            // table_name metadata column is added.
            CatalogBaseTable sharded = catalog.getTable(SHARDS);
            assertEquals(
                    "(\n  `__database_name__` STRING NOT NULL,\n"
                            + "  `__table_name__` STRING NOT NULL,\n"
                            + "  `id` BIGINT NOT NULL,\n  `name` VARCHAR(20),\n  `note` STRING,\n"
                            + "  CONSTRAINT `PK___database_name_____table_name___id`"
                            + " PRIMARY KEY (`__database_name__`, `__table_name__`, `id`)"
                            + " NOT ENFORCED\n)",
                    sharded.getUnresolvedSchema().toString());
            // The same option marks a sharding table for the connector, which refuses lookups and
            // writes on it.
            assertEquals("true", sharded.getOptions().get("__internal.is-sharding-table"));
        } finally {
            catalog.close();
        }
        MySqlCatalog noBool = catalog(Duration.ofMinutes(1), false);
        noBool.open();
        try {
            // With tinyint1AsBool off, TINYINT(1) keeps its integer type.
            assertTrue(schema(noBool, DB1, "orders").contains("`flag` TINYINT,"));
        } finally {
            noBool.close();
        }
    }

    @Test
    public void testInconsistentShardsFail() throws Exception {
        MySqlCatalog catalog = catalog(Duration.ofMinutes(1), true);
        catalog.open();
        try {
            // bad_[12] conflicts in the type of v and badkey_[12] in the key column.
            for (String table : Arrays.asList("bad_[12]", "badkey_[12]")) {
                try {
                    catalog.getTable(new ObjectPath("catalog_db[12]", table));
                    fail(table);
                } catch (CatalogException e) {
                    // The whole cause chain is stringified, so the message may sit in any cause.
                    String message = ExceptionUtils.stringifyException(e);
                    assertTrue(message, message.contains("Meet inconsistent"));
                }
            }
        } finally {
            catalog.close();
        }
    }

    @Test
    public void testCacheTtl() throws Exception {
        // Drops late first in case an earlier run left it behind.
        execute(DB2, "DROP TABLE IF EXISTS late");
        MySqlCatalog catalog = catalog(Duration.ofSeconds(1), true);
        catalog.open();
        try {
            ObjectPath late = new ObjectPath(DB2, "late");
            // This listing fills the cache for catalog_db2 before late exists.
            assertFalse(catalog.listTables(DB2).contains("late"));
            execute(DB2, "CREATE TABLE late (id INT)");
            // Within the 1 s ttl the cached list answers, so the new table is not seen yet.
            assertFalse(catalog.tableExists(late));
            // 1100 ms is just past the 1 s ttl, so the next call reloads.
            Thread.sleep(1100);
            assertTrue(catalog.tableExists(late));
            assertEquals("(\n  `id` INT,\n" + META, schema(catalog, DB2, "late"));
            execute(DB2, "ALTER TABLE late ADD c INT");
            // The schema read just above is cached too, so the added column stays hidden until the
            // ttl runs out.
            assertEquals("(\n  `id` INT,\n" + META, schema(catalog, DB2, "late"));
            Thread.sleep(1100);
            assertEquals("(\n  `id` INT,\n  `c` INT,\n" + META, schema(catalog, DB2, "late"));
        } finally {
            catalog.close();
        }
    }

    @Test
    public void testSql() throws Exception {
        // Each catalog is registered under its own name, so one job can use both.
        TableEnvironment env = newTableEnv();
        MySqlCatalog catalog = catalog(Duration.ofMinutes(1), true);
        MySqlCatalog noBool = catalog(Duration.ofMinutes(1), false);
        env.registerCatalog("cat", catalog);
        env.registerCatalog("nobool", noBool);
        try {
            // The last value of each row is the table_name metadata; flag reads as true or false,
            // and row 2's NULL price and created come back as null.
            assertEquals(
                    Arrays.asList(
                            "+I[1, a, 1.50, true, 10, 2024-01-02T03:04:05.678, orders]",
                            "+I[2, b, null, false, 20, null, orders]"),
                    collect(env, "SELECT * FROM cat.`catalog_db1`.`orders`"));
            List<String> shards =
                    collect(env, "SELECT * FROM cat.`catalog_db[12]`.`orders_[0-9]+`");
            Collections.sort(shards);
            // Each shard row carries its database and table; orders_1 has no note column, so its
            // note is null.
            assertEquals(
                    Arrays.asList(
                            "+I[catalog_db1, orders_1, 1, x, null]",
                            "+I[catalog_db2, orders_2, 1, y, n]"),
                    shards);
            // A bounded datagen source emitting ids 1 and 2 with a processing time attribute,
            // which a lookup join needs; being bounded, it lets collect end.
            env.executeSql(
                    "CREATE TEMPORARY TABLE src (id BIGINT, proc AS PROCTIME()) WITH ("
                            + "'connector' = 'datagen', 'fields.id.kind' = 'sequence',"
                            + " 'fields.id.start' = '1', 'fields.id.end' = '2')");
            List<String> joined =
                    collect(
                            env,
                            "SELECT s.id, o.name FROM src AS s JOIN cat.`catalog_db1`.`orders`"
                                    + " FOR SYSTEM_TIME AS OF s.proc AS o ON s.id = o.id");
            Collections.sort(joined);
            // Both ids find their row in orders through the lookup.
            assertEquals(Arrays.asList("+I[1, a]", "+I[2, b]"), joined);
            // The lookup's connection reads TINYINT(1) as a number through the table's
            // 'jdbc.properties.tinyInt1isBit' = 'false'.
            joined =
                    collect(
                            env,
                            "SELECT s.id, o.flag FROM src AS s JOIN nobool.`catalog_db1`.`orders`"
                                    + " FOR SYSTEM_TIME AS OF s.proc AS o ON s.id = o.id");
            Collections.sort(joined);
            assertEquals(Arrays.asList("+I[1, 1]", "+I[2, 0]"), joined);
            // A plain table from the catalog takes inserts; (2, 'z') lands next to the existing
            // row.
            run(env, "INSERT INTO cat.`catalog_db1`.`orders_1` VALUES (2, 'z')");
            assertEquals(
                    Arrays.asList("1,x", "2,z"),
                    query(DB1, "SELECT id, name FROM orders_1 ORDER BY id"));
            try {
                // fail() throws an AssertionError, which catch (Exception) does not catch, so an
                // accepted insert still fails the test.
                run(
                        env,
                        "INSERT INTO cat.`catalog_db[12]`.`orders_[0-9]+`"
                                + " VALUES ('catalog_db1', 'orders_1', 3, 'q', 'r')");
                fail();
            } catch (Exception e) {
                assertTrue(ExceptionUtils.stringifyException(e).contains("sharding"));
            }
        } finally {
            catalog.close();
            noBool.close();
        }
    }
}
