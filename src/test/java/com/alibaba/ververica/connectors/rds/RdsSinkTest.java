/*
 * Runs the rds connector's sink against a MariaDB database that setUp drops and recreates before
 * each test, so every test starts from an empty sink_db. The first two tests go through Flink SQL,
 * with the sink table declared in a WITH clause that options builds. The last two build an
 * OutputFormatSinkFunction by hand through open and drive it with invoke, snapshotState and close.
 * After each step they read the database with query, which shows when the buffer is written, how a
 * reused row object is handled and what the dirty data strategy does with a row the server
 * rejects.
 */
package com.alibaba.ververica.connectors.rds;

import com.alibaba.ververica.connectors.common.exception.ConnectorException;
import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;
import com.alibaba.ververica.connectors.common.source.resolver.DirtyDataStrategy;
import com.alibaba.ververica.connectors.jdbc.util.SQLExceptionSkipPolicy;
import com.alibaba.ververica.connectors.rds.sink.RdsOutputFormat;
import com.ververica.connectors.mysql.MySqlTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.api.common.TaskInfo;
import org.apache.flink.api.common.functions.util.RuntimeUDFContext;
import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.metrics.groups.UnregisteredMetricsGroup;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rds sink against MariaDB: jobs run through Flink SQL, then the rules they rest on. */
public class RdsSinkTest extends MySqlTestBase {
    /**
     * Every test writes into this database, and it is the one named in each JDBC URL the tests
     * build.
     */
    private static final String DB = "sink_db";

    @Before
    public void setUp() throws Exception {
        recreateDatabase(DB);
    }

    /** The WITH options of a table; 'tablename' in lower case is accepted as 'tableName'. */
    private static String options(String table, String extra) {
        // The extra argument goes right after the password option, so it must start with a comma,
        // as in ",'maxRetryTimes'='0'"; pass "" for none.
        return String.format(
                "'connector'='rds','url'='%s','tablename'='%s','userName'='%s','password'='%s'%s",
                jdbcUrl(DB), table, USER, PASSWORD, extra);
    }

    @Test
    public void keyedTableGetsUpsertsAndDeletes() throws Exception {
        // Rows 1, 2 and 9 exist before the job runs; no key the job produces is 9, so row 9 must
        // come through untouched.
        execute(
                DB,
                "CREATE TABLE keyed (id INT PRIMARY KEY, n BIGINT, tag VARCHAR(10))",
                "INSERT INTO keyed VALUES (1, 100, 'old'), (2, 200, 'old'), (9, 900, 'old')");
        TableEnvironment env = newTableEnv();
        env.executeSql(
                "CREATE TABLE keyed (id INT, n BIGINT, tag STRING, PRIMARY KEY (id) NOT ENFORCED)"
                        + " WITH ("
                        + options("keyed", ",'excludeUpdateColumns'='tag'")
                        + ")");
        // Counts of counts: group 1 is inserted and deleted twice, groups 2 and 3 get updates.
        run(
                env,
                "INSERT INTO keyed SELECT CAST(c AS INT), COUNT(*), 'new' FROM (SELECT k, COUNT(*)"
                        + " AS c FROM (VALUES ('a'), ('a'), ('b'), ('b'), ('b')) AS t(k)"
                        + " GROUP BY k) GROUP BY c");
        // Trace: the inner counts end at a=2 and b=3, passing through a=1 and b=1,2, so outer
        // group 1 ends empty and id 1 is deleted, while ids 2 and 3 end with count 1. Existing row
        // 2 keeps tag 'old' because excluded columns are left out of the update, while new row 3
        // gets 'new' on insert.
        assertEquals(
                Arrays.asList("2,1,old", "3,1,new", "9,900,old"),
                query(DB, "SELECT * FROM keyed ORDER BY id"));
    }

    @Test
    public void createdTableWithoutKeyGetsInsertsAndDeleteMatchingNull() throws Exception {
        StreamExecutionEnvironment streamEnv = StreamExecutionEnvironment.getExecutionEnvironment();
        // Parallelism 1 keeps the four changes in order, so the DELETE of id 2 reaches the sink
        // after its INSERT.
        streamEnv.setParallelism(1);
        StreamTableEnvironment env = StreamTableEnvironment.create(streamEnv);
        // The view is a changelog of inserts and deletes only; since the sink table has no primary
        // key, a delete has to find its row by its column values.
        env.createTemporaryView(
                "changes",
                env.fromChangelogStream(
                        streamEnv.fromCollection(
                                Arrays.asList(
                                        Row.ofKind(RowKind.INSERT, 1, "x"),
                                        Row.ofKind(RowKind.INSERT, 2, null),
                                        Row.ofKind(RowKind.INSERT, 3, null),
                                        Row.ofKind(RowKind.DELETE, 2, null)),
                                Types.ROW_NAMED(
                                        new String[] {"id", "name"}, Types.INT, Types.STRING)),
                        Schema.newBuilder().build(),
                        ChangelogMode.newBuilder()
                                .addContainedKind(RowKind.INSERT)
                                .addContainedKind(RowKind.DELETE)
                                .build()));
        // With maxRetryTimes 0 the table is still created and each change still written once.
        env.executeSql(
                "CREATE TABLE plain (id INT, name STRING) WITH ("
                        + options(
                                "plain",
                                ",'createTableIfNotExists'='true','varcharMaxLength'='8',"
                                        + "'maxRetryTimes'='0'")
                        + ")");
        // await blocks until the bounded collection has been fully written.
        env.executeSql("INSERT INTO plain SELECT * FROM changes").await();
        // Row 2 is gone although its name is NULL, so the delete matched the NULL column; row 3
        // also has a NULL name but a different id, so it stays.
        assertEquals(Arrays.asList("1,x", "3,null"), query(DB, "SELECT * FROM plain ORDER BY id"));
        // createTableIfNotExists built the table from the Flink schema, giving STRING columns
        // varchar of varcharMaxLength characters.
        assertTrue(query(DB, "SHOW CREATE TABLE plain").get(0).contains("varchar(8)"));
    }

    @Test
    public void bufferKeepsLastChangePerKeyAndIgnoreDeleteDropsDeletes() throws Exception {
        // kv has a primary key, which is what lets the buffer keep only the last change per key.
        execute(DB, "CREATE TABLE kv (k VARCHAR(10) PRIMARY KEY, v INT)");
        // k is NOT NULL because a primary key column must be.
        TableSchema schema =
                TableSchema.builder()
                        .field("k", DataTypes.STRING().notNull())
                        .field("v", DataTypes.INT())
                        .primaryKey("k")
                        .build();
        // Every row below is the same reused binary row object, as rows from the runtime can be.
        RowDataSerializer rows =
                new RowDataSerializer(new VarCharType(VarCharType.MAX_LENGTH), new IntType());

        // bufferSize 3 holds rows until the third arrives, and ignoreDelete is off.
        OutputFormatSinkFunction sink = open(schema, "kv", 3, DirtyDataStrategy.EXCEPTION, false);
        sink.invoke(rows.toBinaryRow(row(RowKind.INSERT, "a", 1)), null);
        sink.invoke(rows.toBinaryRow(row(RowKind.UPDATE_AFTER, "a", 2)), null);
        // After two rows nothing has reached the database yet.
        assertEquals(0, query(DB, "SELECT * FROM kv").size());
        // The third row reaches bufferSize; one row per key is written.
        sink.invoke(rows.toBinaryRow(row(RowKind.INSERT, "b", 1)), null);
        // The UPDATE_AFTER of a,2 replaced the INSERT of a,1 in the buffer, so three invokes wrote
        // only two rows.
        assertEquals(Arrays.asList("a,2", "b,1"), query(DB, "SELECT * FROM kv ORDER BY k"));
        // A checkpoint writes the buffer: the delete must hit "b" although the row now holds "a".
        sink.invoke(rows.toBinaryRow(row(RowKind.DELETE, "b", 1)), null);
        // Only two rows are buffered here, below bufferSize, so nothing is written until the
        // snapshot.
        sink.invoke(rows.toBinaryRow(row(RowKind.UPDATE_AFTER, "a", 3)), null);
        sink.snapshotState(null);
        // Both b's delete and a's update landed, so the buffer copied each row; had it kept the
        // reused object, both entries would read a,3.
        assertEquals(Arrays.asList("a,3"), query(DB, "SELECT * FROM kv ORDER BY k"));
        sink.close();

        // With every column but the key excluded from update, an existing row stays as it is.
        OutputFormatSinkFunction ignoring =
                open(schema, "kv", 100, DirtyDataStrategy.EXCEPTION, true, "v");
        // Dropped because of ignoreDelete, so row a survives.
        ignoring.invoke(rows.toBinaryRow(row(RowKind.DELETE, "a", 3)), null);
        // a already exists and v is excluded from update, so its value stays 3 instead of 9.
        ignoring.invoke(rows.toBinaryRow(row(RowKind.UPDATE_AFTER, "a", 9)), null);
        // c is new, so the insert writes every column, including the excluded v.
        ignoring.invoke(rows.toBinaryRow(row(RowKind.UPDATE_AFTER, "c", 3)), null);
        ignoring.close();
        assertEquals(Arrays.asList("a,3", "c,3"), query(DB, "SELECT * FROM kv ORDER BY k"));
    }

    @Test
    public void badRowIsSkippedOrFailsByActionOnInsert() throws Exception {
        // id NOT NULL lets the server reject a row with a null id that the Flink schema, whose id
        // is nullable, accepts.
        execute(DB, "CREATE TABLE nk (id INT NOT NULL, name VARCHAR(10))");
        TableSchema schema =
                TableSchema.builder()
                        .field("id", DataTypes.INT())
                        .field("name", DataTypes.STRING())
                        .build();

        // bufferSize 1 writes on each invoke, so a rejection surfaces in the invoke that caused
        // it.
        OutputFormatSinkFunction skipping = open(schema, "nk", 1, DirtyDataStrategy.SKIP, false);
        // The server rejects this row; under SKIP it is dropped and the sink carries on.
        skipping.invoke(GenericRowData.of(null, StringData.fromString("bad")), null);
        skipping.invoke(GenericRowData.of(1, StringData.fromString("good")), null);
        skipping.close();
        assertEquals(Arrays.asList("1,good"), query(DB, "SELECT * FROM nk"));

        OutputFormatSinkFunction failing =
                open(schema, "nk", 1, DirtyDataStrategy.EXCEPTION, false);
        try {
            // The same rejection under EXCEPTION comes out of invoke as a ConnectorException.
            failing.invoke(GenericRowData.of(null, StringData.fromString("bad")), null);
            fail("a bad row must fail the sink");
        } catch (ConnectorException expected) {
            // expected
        } finally {
            failing.close();
        }

        // A failure without a server error code, such as a lost connection, is never skipped.
        try {
            // judge decides from the strategy and the server error code; with code 0 it throws
            // even under SKIP.
            SQLExceptionSkipPolicy.judge(
                    DirtyDataStrategy.SKIP, 0, new ConnectorException("lost", null));
            fail("error code 0 must throw");
        } catch (ConnectorException expected) {
            // expected
        }
    }

    /**
     * Builds a change of the given kind for the tables keyed by a STRING with an INT value.
     */
    private static GenericRowData row(RowKind kind, String key, int value) {
        return GenericRowData.ofKind(kind, StringData.fromString(key), value);
    }

    /** Opens the sink as a task would, with one attempt per write and no timer flush. */
    private static OutputFormatSinkFunction open(
            TableSchema schema,
            String table,
            int bufferSize,
            DirtyDataStrategy strategy,
            boolean ignoreDelete,
            String... excludeUpdateColumns)
            throws Exception {
        // The connection settings are passed twice: as constructor arguments and in this
        // Configuration.
        Configuration config = new Configuration();
        config.set(RdsOptions.URL, jdbcUrl(DB));
        config.set(RdsOptions.USER_NAME, USER);
        config.set(RdsOptions.PASSWORD, PASSWORD);
        // Only bufferSize, the strategy, the excluded columns and ignoreDelete vary between tests;
        // every other argument is fixed here.
        OutputFormatSinkFunction sink =
                new OutputFormatSinkFunction(
                        new RdsOutputFormat(
                                jdbcUrl(DB), table, USER, PASSWORD, schema, 1, strategy, 100,
                                bufferSize, 60_000L,
                                new ArrayList<>(Arrays.asList(excludeUpdateColumns)), -1L,
                                ignoreDelete, config));
        // The runtime context must be set before open; this TaskInfo describes a single subtask,
        // index 0 of parallelism 1, on its first attempt.
        sink.setRuntimeContext(
                new RuntimeUDFContext(
                        new TaskInfo("sink", 1, 0, 1, 0),
                        RdsSinkTest.class.getClassLoader(),
                        new ExecutionConfig(),
                        new HashMap<>(),
                        new HashMap<>(),
                        new UnregisteredMetricsGroup()));
        sink.open(new Configuration());
        return sink;
    }
}
