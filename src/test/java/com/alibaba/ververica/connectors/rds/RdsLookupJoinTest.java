/*
 * Integration tests of the 'rds' lookup connector against the database of MySqlTestBase. Before
 * each test, setUp rebuilds dim_db with table d holding x→1, y→2 and y→3. One test runs SQL lookup
 * joins; the others drive the row fetchers directly through LookupFunctionWrapper. A Collector
 * records the output rows as strings in a list shared by open and lookup.
 */
package com.alibaba.ververica.connectors.rds;

import com.alibaba.ververica.connectors.common.dim.LookupFunctionWrapper;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.rds.dim.RdsAllCacheRowFetcher;
import com.alibaba.ververica.connectors.rds.dim.RdsRowFetcher;
import com.ververica.connectors.mysql.MySqlTestBase;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.util.Collector;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The rds lookup join against MariaDB: one SQL job per cache, then the cache rules. */
public class RdsLookupJoinTest extends MySqlTestBase {
    private static final String DB = "dim_db";
    /**
     * Matches the two columns of d. The fetcher tests use it with k as the lookup key.
     */
    private static final TableSchema SCHEMA =
            TableSchema.builder()
                    .field("k", DataTypes.STRING())
                    .field("v", DataTypes.INT())
                    .build();

    @Before
    public void setUp() throws Exception {
        // Rebuilding the database gives each test the same three rows, since the tests update,
        // delete and insert.
        recreateDatabase(DB);
        // No primary key: 'y' matches two rows.
        execute(
                DB,
                "CREATE TABLE d (k VARCHAR(10), v INT)",
                "INSERT INTO d VALUES ('x', 1), ('y', 2), ('y', 3)");
    }

    /**
     * Gives connection options for table d. Extra options come as key/value pairs and are set
     * after the base ones, so a repeated key overrides.
     */
    private static Configuration config(String... options) {
        Configuration conf = new Configuration();
        conf.setString("url", jdbcUrl(DB));
        conf.setString("tableName", "d");
        conf.setString("userName", USER);
        conf.setString("password", PASSWORD);
        for (int i = 0; i < options.length; i += 2) {
            conf.setString(options[i], options[i + 1]);
        }
        return conf;
    }

    /** Each lookup still makes one attempt with maxRetryTimes 0. */
    @Test(timeout = 120000)
    public void joinEachCache() throws Exception {
        // A table of the same name in another database, joined in the same job.
        recreateDatabase(DB + "_2");
        execute(DB + "_2", "CREATE TABLE d (k VARCHAR(10), v INT)", "INSERT INTO d VALUES ('y', 20)");
        // Each strategy gets a new TableEnvironment, so the temporary tables of the previous pass
        // do not clash. "None" is given in mixed case.
        for (String cache : new String[] {"ALL", "LRU", "None"}) {
            TableEnvironment env = newTableEnv();
            for (String db : new String[] {DB, DB + "_2"}) {
                // Each table is named after its database and reads the d of that database, so
                // dim_db and dim_db_2 see different rows.
                env.executeSql(
                        String.format(
                                "CREATE TEMPORARY TABLE %s (k STRING, v INT) WITH ('connector'='rds',"
                                        + "'url'='%s','tableName'='d','userName'='%s','password'='%s',"
                                        + "'cache'='%s','cacheTTLMs'='60000','maxRetryTimes'='0')",
                                db, jdbcUrl(db), USER, PASSWORD, cache));
            }
            // PROCTIME() provides the processing-time attribute that FOR SYSTEM_TIME AS OF needs.
            env.executeSql(
                    "CREATE TEMPORARY VIEW s AS SELECT k, PROCTIME() AS proc"
                            + " FROM (VALUES ('x'), ('y'), ('z')) AS t(k)");
            // The inner join drops z, which has no row in dim_db. The left join keeps x with a
            // null from dim_db_2. y matches two rows and one row, giving (y,2,20) and (y,3,20).
            List<String> rows =
                    collect(
                            env,
                            "SELECT s.k, d.v, e.v FROM s JOIN dim_db FOR SYSTEM_TIME AS OF s.proc AS d"
                                    + " ON s.k = d.k LEFT JOIN dim_db_2 FOR SYSTEM_TIME AS OF s.proc"
                                    + " AS e ON s.k = e.k");
            // Sorting makes the comparison independent of the order rows arrive in.
            Collections.sort(rows);
            assertEquals(
                    cache, Arrays.asList("+I[x, 1, null]", "+I[y, 2, 20]", "+I[y, 3, 20]"), rows);
        }
    }

    /** An ALL cache shows a change after its TTL, but not while the time is blacklisted. */
    @Test
    public void allCacheReloadsAfterTtlUnlessBlacklisted() throws Exception {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        LocalDateTime now = LocalDateTime.now();
        // One range is long past. The other spans from an hour before now to an hour after, so the
        // reload time falls inside it. Ranges are separated by ", " and their ends by " -> ".
        String blacklist =
                "2000-01-01 00:00 -> 2000-01-01 01:00, "
                        + now.minusHours(1).format(format)
                        + " -> "
                        + now.plusHours(1).format(format);
        // With no blacklist, the reload after the TTL shows the update. With the blacklist, the
        // reload is held back and the old value stays.
        for (String list : new String[] {null, blacklist}) {
            Configuration conf = config("cache", "all", "cacheTTLMs", "1000");
            if (list != null) {
                conf.setString("cacheReloadTimeBlackList", list);
            }
            CacheConfig cacheConfig = CacheConfig.createCacheConfig(conf);
            // Built from the parsed options: the blacklist ranges, the scan limit, and the 1000 ms
            // TTL.
            CacheAllReloadConf reloadConf =
                    new CacheAllReloadConf(
                            cacheConfig.getTimeRangeBlacklist(),
                            cacheConfig.getCacheScanLimit(),
                            cacheConfig.getCacheStrategy().getTtlMs());
            // Resets x to 1, because the previous pass set it to 10.
            execute(DB, "UPDATE d SET v = 1 WHERE k = 'x'");
            LookupFunctionWrapper fn =
                    new LookupFunctionWrapper(
                            new RdsAllCacheRowFetcher(
                                    "d", SCHEMA, new String[] {"k"}, reloadConf, 3, 100, conf));
            List<String> out = open(fn);
            // The first load happens even inside the blacklist.
            assertEquals(Arrays.asList("+I(x,1)"), lookup(fn, out, "x"));
            assertEquals(Arrays.asList("+I(y,2)", "+I(y,3)"), lookup(fn, out, "y"));
            execute(DB, "UPDATE d SET v = 10 WHERE k = 'x'");
            // Waits 2500 ms, longer than the 1000 ms TTL, so a reload is due before the next
            // lookup.
            Thread.sleep(2500);
            String expected = list == null ? "+I(x,10)" : "+I(x,1)";
            assertEquals(Arrays.asList(expected), lookup(fn, out, "x"));
            fn.close();
        }
    }

    /** LRU keeps at most cacheSize keys, and empty results only with cacheEmpty; None keeps none. */
    @Test
    public void lruSizeCacheEmptyAndNone() throws Exception {
        for (String[] options :
                new String[][] {
                    {"cache", "lru", "cacheSize", "1", "cacheEmpty", "false"},
                    {"cache", "LRU", "cacheSize", "10"},
                    {"cache", "none"}
                }) {
            // Restores x to 1 and removes z, undoing the previous pass's changes.
            execute(DB, "UPDATE d SET v = 1 WHERE k = 'x'", "DELETE FROM d WHERE k = 'z'");
            Configuration conf = config(options);
            LookupFunctionWrapper fn =
                    new LookupFunctionWrapper(
                            new RdsRowFetcher(
                                    "d",
                                    SCHEMA,
                                    new String[] {"k"},
                                    CacheConfig.createCacheConfig(conf).getCacheStrategy(),
                                    3,
                                    100,
                                    conf));
            List<String> out = open(fn);
            boolean none = options[1].equals("none");
            // big marks the size-10 LRU, which keeps cacheEmpty at its default. The size-1 pass
            // turns cacheEmpty off.
            boolean big = options.length > 3 && options[3].equals("10");
            assertEquals(Arrays.asList("+I(x,1)"), lookup(fn, out, "x"));
            assertEquals(Collections.emptyList(), lookup(fn, out, "z"));
            execute(DB, "UPDATE d SET v = 10 WHERE k = 'x'", "INSERT INTO d VALUES ('z', 7)");
            // The empty result for 'z' was not kept by the size-1 cache, so 'x' is still there.
            String x = none ? "+I(x,10)" : "+I(x,1)";
            assertEquals(Arrays.asList(x), lookup(fn, out, "x"));
            // The size-10 cache kept the empty result for z and still returns nothing. The other
            // setups query again and find the new row (z,7).
            List<String> z = big ? Collections.emptyList() : Arrays.asList("+I(z,7)");
            assertEquals(z, lookup(fn, out, "z"));
            // y has two rows in d, and both come back from one lookup.
            assertEquals(2, lookup(fn, out, "y").size());
            // Loading 'z' and then 'y' pushed 'x' out of the size-1 cache.
            x = big ? "+I(x,1)" : "+I(x,10)";
            assertEquals(Arrays.asList(x), lookup(fn, out, "x"));
            fn.close();
        }
    }

    @Test
    public void invalidCacheOptionsFail() {
        // An unknown strategy and a blacklist entry with no " -> " end must both be rejected while
        // the options are parsed.
        for (String[] options :
                new String[][] {
                    {"cache", "lfu"}, {"cache", "ALL", "cacheReloadTimeBlackList", "2020-01-01 10:00"}
                }) {
            try {
                CacheConfig.createCacheConfig(config(options));
                // fail() throws an AssertionError, which the catch below does not catch, so the
                // test fails if parsing succeeds.
                fail(Arrays.toString(options));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * The collector must be set before open. It stores each row's toString(), for example
     * "+I(x,1)", in the returned list.
     */
    private static List<String> open(LookupFunctionWrapper fn) throws Exception {
        List<String> out = new ArrayList<>();
        fn.setCollector(
                new Collector<RowData>() {
                    @Override
                    public void collect(RowData row) {
                        out.add(row.toString());
                    }

                    @Override
                    public void close() {}
                });
        fn.open(new FunctionContext(null));
        return out;
    }

    private static List<String> lookup(LookupFunctionWrapper fn, List<String> out, String key)
            throws Exception {
        // Clearing first keeps rows from earlier lookups out. Copying and sorting makes the result
        // independent of later clears and of row order.
        out.clear();
        fn.eval(StringData.fromString(key));
        List<String> rows = new ArrayList<>(out);
        Collections.sort(rows);
        return rows;
    }
}
