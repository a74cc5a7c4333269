/*
 * Writes Flink RowData changelog records into an RDS table over JDBC, using a Druid data source
 * that is shared through a static pool keyed by connection settings and table name. When the
 * schema has primary keys, writeRecord keeps only the latest copy of each key in an in-memory map.
 * sync empties that map, sending INSERT and UPDATE_AFTER rows as upserts and DELETE and
 * UPDATE_BEFORE keys as deletes, in batches of batchSize. sync runs when bufferSize records have
 * arrived, on a timer every flushIntervalMs, and from close. Without keys, each INSERT or DELETE
 * is written immediately, and executeSql runs every batch as one transaction with retries,
 * rollback and backoff. open must run before any write; a timer flush failure is rethrown on the
 * next writeRecord, and createTable builds and runs DDL from the same schema on its own data
 * source.
 */
package com.alibaba.ververica.connectors.rds.sink;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.util.JdbcUtils;
import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ConnectorException;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;
import com.alibaba.ververica.connectors.common.sink.HasRetryTimeout;
import com.alibaba.ververica.connectors.common.sink.Syncable;
import com.alibaba.ververica.connectors.common.source.resolver.DirtyDataStrategy;
import com.alibaba.ververica.connectors.common.util.ConnectionPool;
import com.alibaba.ververica.connectors.common.util.StringUtils;
import com.alibaba.ververica.connectors.jdbc.util.JdbcRowConverter;
import com.alibaba.ververica.connectors.jdbc.util.MySqlUtils;
import com.alibaba.ververica.connectors.jdbc.util.SQLExceptionSkipPolicy;
import com.alibaba.ververica.connectors.jdbc.util.StringFormatRowConverter;
import com.alibaba.ververica.connectors.jdbc.util.TableSchemaCache;
import com.alibaba.ververica.connectors.jdbc.util.TpsLimitUtils;
import com.alibaba.ververica.connectors.rds.RdsOptions;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiFunction;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.Meter;
import org.apache.flink.shaded.guava18.com.google.common.base.Joiner;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** OutputFormat to write Row into Rds. */
public class RdsOutputFormat extends RichOutputFormat<RowData> implements Syncable, HasRetryTimeout {
    private static final Logger LOG = LoggerFactory.getLogger(RdsOutputFormat.class);

    /**
     * Filled by getCreateTableSql with the table name and the comma-joined column and key
     * definitions.
     */
    private static final String CREATE_TABLE_SQL_TPL = "CREATE TABLE IF NOT EXISTS %s (%s)";

    private final String url;
    private final String tableName;
    private final String userName;
    private final String password;
    private final ReadableConfig config;
    /**
     * Gives field names, data types, field getters and primary key fields, and extracts key rows
     * from records.
     */
    private final TableSchemaCache tableSchemaCache;

    /**
     * Number of attempts per batch in executeSql and per DDL in createTable; zero or less still
     * allows one attempt and treats it as the last.
     */
    private final int maxRetryTimes;

    /**
     * Created in open only when primary keys exist; cancelled in close before the final flush.
     */
    private transient Timer flusher;
    /**
     * Written by both the timer thread and the task thread, hence volatile; the timer flushes only
     * if at least flushIntervalMs has passed since this time.
     */
    private volatile long lastFlushTime = 0;

    /**
     * Maximum rows per JDBC batch in batchExecute; with zero or less, every row is sent on its
     * own.
     */
    private final int batchSize;
    /**
     * Number of buffered writeRecord calls that forces a sync, counting repeats of the same key.
     */
    private final int bufferSize;
    /**
     * Columns left out of the update part of the upsert; the constructor appends the primary key
     * fields to this same list.
     */
    private List<String> exceptUpdateKeys;
    private final long flushIntervalMs;
    /**
     * Records put since the last sync, including overwrites; read and reset only while holding the
     * mapReduceBuffer lock.
     */
    private long currentCount = 0;
    private final long maxSinkTps;

    /**
     * Parallelism from open, passed with maxSinkTps to the TPS limiter.
     */
    private int numTasks = 1;

    private Meter outTps;
    private Meter outBps;
    private Counter sinkSkipCounter;
    private SimpleGauge latencyGauge;
    private Counter deleteCounter;

    /**
     * Maps each primary key row to the latest copied record for that key, so only the last change
     * kind survives; INSERT then DELETE of one key in the same interval yields just a delete.
     */
    private final Map<RowData, RowData> mapReduceBuffer = new HashMap<>();

    private transient DruidDataSource dataSource = null;
    /**
     * Static, so instances in one JVM with the same key share one data source; always accessed
     * under the class lock.
     */
    private static final ConnectionPool<DruidDataSource> DATA_SOURCE_POOL = new ConnectionPool<>();
    /**
     * Built in open from url, user name, password and table name; close uses it to release the
     * pooled source.
     */
    private String dataSourceKey = "";

    private final DirtyDataStrategy dirtyDataStrategy;
    private final boolean ignoreDelete;

    /**
     * Both flush fields are set only by the timer task; writeRecord checks them on the task
     * thread.
     */
    private transient volatile Exception flushException = null;
    private volatile boolean flushError = false;

    /**
     * Set in close; open then refuses to run, executeSql aborts before the next attempt, and retry
     * sleeps are skipped.
     */
    private volatile boolean isClosed = false;

    /**
     * Caps the retry backoff, which grows by one second per attempt made.
     */
    private static final long MAX_RETRY_SLEEP_TIME = 5000L;

    /**
     * Deep-copies each record before it is buffered, so the map does not hold the caller's row
     * object.
     */
    private final RowDataSerializer rowDataSerializer;
    /**
     * Binds every field in schema order; used for inserts, upserts and deletes that have no null
     * fields.
     */
    private final JdbcRowConverter jdbcRowConverter;

    /**
     * Binds only the primary key fields, matching the key rows that batchDelete receives.
     */
    private JdbcRowConverter keyedJdbcRowConverter = null;

    public RdsOutputFormat(
            String url,
            String tableName,
            String userName,
            String password,
            TableSchema tableSchema,
            int maxRetryTimes,
            DirtyDataStrategy dirtyDataStrategy,
            int batchSize,
            int bufferSize,
            long flushIntervalMs,
            List<String> exceptUpdateKeys,
            long maxSinkTps,
            boolean ignoreDelete,
            ReadableConfig config) {
        this.url = url;
        this.tableName = tableName;
        this.userName = userName;
        this.password = password;
        this.maxRetryTimes = maxRetryTimes;
        this.dirtyDataStrategy = dirtyDataStrategy;
        this.batchSize = batchSize;
        this.bufferSize = bufferSize;
        this.flushIntervalMs = flushIntervalMs;
        this.exceptUpdateKeys = exceptUpdateKeys;
        this.maxSinkTps = maxSinkTps;
        this.ignoreDelete = ignoreDelete;
        this.config = config;
        this.tableSchemaCache = new TableSchemaCache(tableSchema);

        // Built from the logical types of all fields, in schema order.
        this.rowDataSerializer =
                new RowDataSerializer(
                        Arrays.stream(tableSchemaCache.getFieldDataTypes())
                                .map(DataType::getLogicalType)
                                .toArray(LogicalType[]::new));
        this.jdbcRowConverter = new JdbcRowConverter(tableSchemaCache.getFieldDataTypes());

        // Key columns are added to the exclusions so the upsert never rewrites them; names already
        // present are not added twice.
        if (existsPrimaryKeys()) {
            keyedJdbcRowConverter =
                    new JdbcRowConverter(tableSchemaCache.getPrimaryKeyFieldDataTypes());
            // existsPrimaryKeys has already shown the key list to be non-null, so this check
            // cannot fail here.
            for (String pk : Preconditions.checkNotNull(tableSchemaCache.getPkFields())) {
                if (!this.exceptUpdateKeys.contains(pk)) {
                    this.exceptUpdateKeys.add(pk);
                }
            }
        }
    }

    protected void scheduleFlusher() {
        // java.util.Timer runs its tasks on its own thread, which is why sync is synchronized and
        // the buffer is locked.
        flusher = new Timer("RdsOutputFormat.buffer.flusher");
        flusher.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Skips the tick if a size-triggered sync or any batch ran recently;
                            // with a 1000 ms interval and a batch 400 ms ago, nothing is flushed.
                            if (System.currentTimeMillis() - lastFlushTime >= flushIntervalMs) {
                                sync();
                            }
                        } catch (Exception e) {
                            // The error is stored rather than thrown, because an exception
                            // escaping a TimerTask stops the Timer thread.
                            LOG.error("flush buffer to Rds failed", e);
                            flushException = e;
                            flushError = true;
                        }
                    }
                },
                flushIntervalMs,
                flushIntervalMs);
    }

    @Override
    public long getRetryTimeout() {
        // Always returns zero.
        return 0;
    }

    @Override
    public void configure(Configuration configuration) {}

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
        LOG.info(
                "Rds output format using url="
                        + url
                        + ", tableName="
                        + tableName
                        + ", maxRetryTimes="
                        + maxRetryTimes
                        + ", bufferSize="
                        + bufferSize
                        + ", batchSize="
                        + batchSize
                        + ", flushIntervalMs="
                        + flushIntervalMs
                        + ", excludeUpdateColumns="
                        + exceptUpdateKeys
                        + ", ignoreDelete="
                        + ignoreDelete
                        + ", dirtyDataStrategy="
                        + dirtyDataStrategy
                        + ", maxSinkTps="
                        + maxSinkTps);

        // Used by the TPS limiter to divide maxSinkTps across tasks.
        this.numTasks = numTasks;

        // The class lock makes the lookup and insert atomic, so two instances with the same key in
        // one JVM get the same data source.
        synchronized (RdsOutputFormat.class) {
            // An instance that has been closed cannot be opened again.
            if (isClosed) {
                throw new RuntimeException("RdsOutputFormat has been closed!");
            }

            dataSourceKey = url + userName + password + tableName;
            if (DATA_SOURCE_POOL.contains(dataSourceKey)) {
                dataSource = DATA_SOURCE_POOL.get(dataSourceKey);
            } else {
                dataSource = RdsOptions.buildDataSourceFromOptions(config);
                DATA_SOURCE_POOL.put(dataSourceKey, dataSource);
            }
        }

        // Only keyed mode buffers records, so only it needs periodic flushing.
        if (existsPrimaryKeys()) {
            scheduleFlusher();
        }

        // executeSql checks these three meters for null, so writes without metrics still succeed.
        outTps = MetricUtils.registerNumRecordsOutRate(getRuntimeContext());
        outBps = MetricUtils.registerNumBytesOutRate(getRuntimeContext(), "rds");
        latencyGauge = MetricUtils.registerCurrentSendTime(getRuntimeContext());
        sinkSkipCounter = MetricUtils.registerNumRecordsOutErrors(getRuntimeContext());
        deleteCounter = MetricUtils.registerSinkDeleteCounter(getRuntimeContext());
    }

    boolean existsPrimaryKeys() {
        // True only when the key list is non-null and non-empty.
        return tableSchemaCache.getPkFields() != null && !tableSchemaCache.getPkFields().isEmpty();
    }

    @Override
    public void writeRecord(RowData rowData) throws IOException {

        // flushError is never reset, so after one timer failure every later call throws.
        if (flushError && null != flushException) {
            throw new RuntimeException(flushException);
        }

        // Applies in both keyed and unkeyed mode; the dropped records never reach the buffer or
        // the database.
        if (ignoreDelete
                && (rowData.getRowKind() == RowKind.DELETE
                        || rowData.getRowKind() == RowKind.UPDATE_BEFORE)) {
            return;
        }

        boolean flush = false;

        if (existsPrimaryKeys()) {
            RowData dupKey = tableSchemaCache.getPrimaryKey(rowData);
            synchronized (mapReduceBuffer) {
                // A later record for the same key replaces the earlier one; with bufferSize 3,
                // three records for one key trigger a sync holding one row.
                mapReduceBuffer.put(dupKey, rowDataSerializer.copy(rowData));
                currentCount++;
                flush = currentCount >= bufferSize;
            }
            // sync is called outside the buffer lock and takes that lock itself.
            if (flush) {
                sync();
            }
        } else {
            // Without keys only INSERT and DELETE can be mapped to SQL; any UPDATE kind throws.
            if (rowData.getRowKind() == RowKind.INSERT) {
                eagerAdd(rowData);
            } else if (rowData.getRowKind() == RowKind.DELETE) {
                eagerDelete(rowData);
            } else {
                throw new UnsupportedOperationException(
                        "Only INSERT and DELETE record are supported if keys are not defined");
            }
        }
    }

    @Override
    public synchronized void sync() throws IOException {
        if (!existsPrimaryKeys()) {
            return;
        }
        synchronized (mapReduceBuffer) {
            List<RowData> addBuffer = new ArrayList<>();
            List<RowData> deleteBuffer = new ArrayList<>();
            for (Map.Entry<RowData, RowData> entry : mapReduceBuffer.entrySet()) {
                // Upserts need the whole row, while deletes need only the key from the map entry.
                switch (entry.getValue().getRowKind()) {
                    case INSERT:
                    case UPDATE_AFTER:
                        addBuffer.add(entry.getValue());
                        break;
                    case DELETE:
                    case UPDATE_BEFORE:
                        deleteBuffer.add(entry.getKey());
                        break;
                    default:
                        throw new RuntimeException(
                                "Not supported row kind " + entry.getValue().getRowKind());
                }
            }
            // Each key appears only once in the map, so running adds before deletes never reorders
            // changes to one key.
            batchAdd(addBuffer);
            batchDelete(deleteBuffer);

            // The reset happens under the same lock writeRecord uses, so a concurrent record lands
            // either in this flush or in the next one.
            mapReduceBuffer.clear();
            currentCount = 0;
        }

        // Lets the timer skip its next tick if it comes within flushIntervalMs.
        lastFlushTime = System.currentTimeMillis();
    }

    private void eagerAdd(RowData rowData) throws IOException {
        // The insert statement is rebuilt for every record and lists all fields.
        final String insertSql = MySqlUtils.getInsertSql(tableSchemaCache.getFieldNames(), tableName);
        executeSql(
                insertSql,
                Collections.singletonList(rowData),
                jdbcRowConverter,
                (sql, prepareStatement) ->
                        ConnectorErrors.INST.rdsWriteError("RDS", sql));
    }

    private void eagerDelete(RowData rowData) throws IOException {
        // Indices of null fields are passed to getDeleteSql and left out of the bound parameters.
        final Set<Integer> nullFieldsIndex = new HashSet<>();
        for (int i = 0; i < rowData.getArity(); i++) {
            if (rowData.isNullAt(i)) {
                nullFieldsIndex.add(i);
            }
        }

        String eagerDeleteSql =
                MySqlUtils.getDeleteSql(
                        Arrays.asList(tableSchemaCache.getFieldNames()), tableName, nullFieldsIndex);
        // Builds a compact row of the non-null values with their matching types, so the parameters
        // line up; with arity 4 and field 1 null, the fields bound are 0, 2 and 3.
        if (nullFieldsIndex.size() > 0) {
            DataType[] types =
                    new DataType[rowData.getArity() - nullFieldsIndex.size()];
            GenericRowData param = new GenericRowData(rowData.getArity() - nullFieldsIndex.size());
            int j = 0;
            for (int i = 0; i < rowData.getArity(); i++) {
                if (!nullFieldsIndex.contains(i)) {
                    types[j] = tableSchemaCache.getFieldDataTypes()[i];
                    param.setField(
                            j, tableSchemaCache.getFieldGetters()[i].getFieldOrNull(rowData));
                    j++;
                }
            }
            executeSql(
                    eagerDeleteSql,
                    Collections.singletonList(param),
                    new JdbcRowConverter(types),
                    (sql, prepareStatement) ->
                            ConnectorErrors.INST.rdsWriteError("RDS", sql));
        } else {
            executeSql(
                    eagerDeleteSql,
                    Collections.singletonList(rowData),
                    jdbcRowConverter,
                    (sql, prepareStatement) ->
                            ConnectorErrors.INST.rdsWriteError("RDS", sql));
        }
        // Counts one delete per call, whatever the number of rows the statement affected.
        deleteCounter.inc();
    }

    private void batchDelete(List<RowData> writeDelBatch) {
        LOG.info("BatchDeleteSize [{}]", writeDelBatch.size());

        // Deletes match on key columns only, and the rows bound are the key rows taken from the
        // buffer map.
        final String deleteSql =
                MySqlUtils.getDeleteSql(
                        Preconditions.checkNotNull(tableSchemaCache.getPkFields()),
                        tableName,
                        Collections.emptySet());
        batchExecute(
                deleteSql,
                writeDelBatch,
                keyedJdbcRowConverter,
                (sql, prepareStatement) ->
                        ConnectorErrors.INST.rdsBatchDeleteError(
                                "RDS", sql, String.valueOf(prepareStatement)));
        // Counts keys submitted, not rows the database reported as deleted.
        deleteCounter.inc(writeDelBatch.size());
    }

    private void batchAdd(List<RowData> writeAddBatch) {
        LOG.info("BatchUpdateSize [{}]", writeAddBatch.size());

        // A duplicate-key update statement over all fields, leaving out exceptUpdateKeys, which
        // include the key columns.
        final String updateSql =
                MySqlUtils.getDuplicateUpdateSql(
                        tableSchemaCache.getFieldNames(),
                        tableSchemaCache.getPkFields(),
                        exceptUpdateKeys,
                        tableName);
        batchExecute(
                updateSql,
                writeAddBatch,
                jdbcRowConverter,
                (sql, prepareStatement) ->
                        ConnectorErrors.INST.rdsBatchWriteError(
                                "RDS", sql, String.valueOf(prepareStatement)));
    }

    private void batchExecute(
            String sql,
            List<RowData> buffers,
            JdbcRowConverter rowDataConverter,
            BiFunction<String, PreparedStatement, String> errorMessageGenerator) {
        // Splits the list into chunks of batchSize; 250 rows with batchSize 100 run as 100, 100
        // and then 50.
        List<RowData> batchBuffer = new ArrayList<>();
        for (RowData row : buffers) {
            batchBuffer.add(row);
            if (batchBuffer.size() >= batchSize) {
                executeSql(sql, batchBuffer, rowDataConverter, errorMessageGenerator);
                batchBuffer.clear();
            }
        }

        if (batchBuffer.size() > 0) {
            executeSql(sql, batchBuffer, rowDataConverter, errorMessageGenerator);
        }
    }

    private void executeSql(
            String sql,
            List<RowData> rowDataList,
            JdbcRowConverter rowDataConverter,
            BiFunction<String, PreparedStatement, String> errorMessageGenerator) {
        // Nothing to send, so no connection is taken.
        if (rowDataList == null || rowDataList.isEmpty()) {
            return;
        }

        // Used for metrics and for the skip counter; sinkCount separately counts rows bound in
        // this attempt.
        int count = rowDataList.size();
        int retriedTimes = 0;
        // Each pass through the loop is one attempt. If maxRetryTimes is zero or less, one attempt
        // is made.
        while (!rowDataList.isEmpty() && retriedTimes++ < Math.max(maxRetryTimes, 1)) {

            // Checked before every attempt, so a concurrent close stops further retries.
            if (isClosed) {
                throw new RuntimeException("RdsOutputFormat has been closed!");
            }

            final long start = System.currentTimeMillis();
            Connection connection = null;
            PreparedStatement preparedStatement = null;
            int sinkCount = 0;
            try {
                connection = dataSource.getConnection();
                // Autocommit is off so the whole batch commits as one transaction, and a failure
                // can be rolled back.
                connection.setAutoCommit(false);
                preparedStatement = connection.prepareStatement(sql);
                // Every attempt rebinds all rows on a fresh connection and statement.
                for (RowData row : rowDataList) {
                    rowDataConverter.toExternal(row, preparedStatement);
                    preparedStatement.addBatch();
                    sinkCount++;
                }
                // Latency covers executeBatch and commit only, not parameter binding.
                long startTime = System.currentTimeMillis();
                preparedStatement.executeBatch();
                connection.commit();

                if (latencyGauge != null) {
                    latencyGauge.report((System.currentTimeMillis() - startTime), count);
                }

                if (outTps != null) {
                    outTps.markEvent(count);
                }
                if (outBps != null) {
                    // Bytes are estimated at 1000 per row, not measured.
                    outBps.markEvent(count * 1000);
                }

                // Throttles after a successful commit, using the attempt's start time and the rows
                // bound in it.
                TpsLimitUtils.limitTps(maxSinkTps, numTasks, start, sinkCount);
                lastFlushTime = System.currentTimeMillis();
                // Success ends the retry loop.
                return;
            } catch (SQLException exception) {
                LOG.error("Execute sql error, retry times=" + retriedTimes, exception);

                // Only the first row of the failed batch is logged, formatted with the converter's
                // field types.
                RowData firstRow = rowDataList.get(0);
                StringFormatRowConverter stringConverter =
                        new StringFormatRowConverter(rowDataConverter.getFieldLogicalTypes(), null);
                String fieldValues =
                        StringUtils.join(stringConverter.convertToString(firstRow), ",");
                LOG.error(
                        "Execute sql is " + sql + " , first row is [ " + fieldValues + " ]");

                if (connection != null) {
                    try {
                        LOG.warn("Transaction is being rolled back");
                        connection.rollback();
                    } catch (Exception ex) {
                        LOG.warn("Rollback failed", ex);
                    }
                }

                // Only the last attempt builds the connector error; the skip policy decides from
                // dirtyDataStrategy and the vendor error code, and a true result counts the batch
                // as skipped.
                if (retriedTimes >= maxRetryTimes) {
                    ConnectorException connectorException =
                            ErrorUtils.getException(
                                    errorMessageGenerator.apply(sql, preparedStatement), exception);
                    if (SQLExceptionSkipPolicy.judge(
                            dirtyDataStrategy, exception.getErrorCode(), connectorException)) {
                        sinkSkipCounter.inc(count);
                        LOG.error(connectorException.getErrorMessage() + " sql:" + sql);
                    }
                }
                try {
                    // Sleeps min(1000 × attempts, 5000) ms; with maxRetryTimes 4 the waits are 1,
                    // 2 and 3 seconds, with none after the fourth attempt.
                    if (!isClosed && retriedTimes < maxRetryTimes) {
                        Thread.sleep(Math.min(1000 * retriedTimes, MAX_RETRY_SLEEP_TIME));
                    }
                } catch (Exception e) {
                    LOG.error("Thread sleep exception in RdsOutputFormat class", e);
                }
            } finally {
                // Statement and connection are closed after every attempt, whether it succeeded or
                // failed.
                JdbcUtils.close(preparedStatement);
                JdbcUtils.close(connection);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The timer is cancelled first so it cannot run a sync alongside the final one.
        if (flusher != null) {
            flusher.cancel();
            flusher = null;
        }
        // Flushes whatever is still buffered; in unkeyed mode this returns at once.
        sync();

        synchronized (RdsOutputFormat.class) {
            isClosed = true;
            // The shared source is closed only when the pool's remove reports true for this key.
            if (dataSourceKey != null && DATA_SOURCE_POOL.remove(dataSourceKey)) {
                dataSource.close();
            }
        }
        LOG.info("Close data source.");
    }

    /**
     * Uses its own data source, separate from the shared pool, and closes it before returning. An
     * exception is thrown only after the last attempt fails. If maxRetryTimes is zero or less,
     * one attempt is made.
     */
    public void createTable(int varcharMaxLength) throws Exception {
        // The SQL is built before connecting, so a type mapping error throws before any data
        // source is opened.
        final String sql = getCreateTableSql(varcharMaxLength);
        DruidDataSource source = RdsOptions.buildDataSourceFromOptions(config);
        Connection connection = null;
        Statement statement = null;
        int retryTime = 0;

        ConnectorException connectorException = null;
        while (retryTime++ < Math.max(maxRetryTimes, 1)) {
            try {
                connection = source.getConnection();
                statement = connection.createStatement();
                statement.execute(sql);
                // Success leaves the loop; the finally block still closes the statement and
                // connection.
                break;
            } catch (SQLException e) {
                LOG.error("create db error,exception:", e);
                // Only the last attempt keeps the error to throw; earlier failures are only
                // logged.
                if (retryTime >= maxRetryTimes) {
                    connectorException =
                            ErrorUtils.getException(
                                    ConnectorErrors.INST.rdsCreateTableError(
                                            "rds", sql), e);
                }

                // Uses the same backoff as executeSql: one second per attempt made, capped at
                // five.
                if (!isClosed && retryTime < maxRetryTimes) {
                    try {
                        Thread.sleep(Math.min(1000 * retryTime, MAX_RETRY_SLEEP_TIME));
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                JdbcUtils.close(statement);
                JdbcUtils.close(connection);
            }
        }
        // The dedicated source is closed before any error is thrown.
        if (!source.isClosed()) {
            source.close();
        }
        if (connectorException != null) {
            throw connectorException;
        }
    }

    /**
     * With fields id BIGINT and name VARCHAR, key id and length 255, the result is "CREATE TABLE
     * IF NOT EXISTS t (id BIGINT,name VARCHAR(255),PRIMARY KEY(id))".
     */
    public String getCreateTableSql(int varcharMaxLength) {
        final String[] fieldNames = tableSchemaCache.getFieldNames();
        final LogicalType[] fieldLogicalTypes =
                Arrays.stream(tableSchemaCache.getFieldDataTypes())
                        .map(DataType::getLogicalType)
                        .toArray(LogicalType[]::new);
        final List<String> pkFields = tableSchemaCache.getPkFields();
        List<String> resultList = new ArrayList<>();
        for (int i = 0; i < fieldNames.length; i++) {
            // Column names are written as given, without quoting.
            resultList.add(
                    fieldNames[i] + " " + getRdsSqlType(fieldLogicalTypes[i], varcharMaxLength));
        }

        Joiner joinerOnComma = Joiner.on(",");
        // Without keys, no PRIMARY KEY clause is added.
        if (pkFields != null && !pkFields.isEmpty()) {
            resultList.add(String.format("PRIMARY KEY(%s)", joinerOnComma.join(pkFields)));
        }
        return String.format(
                CREATE_TABLE_SQL_TPL, tableName, joinerOnComma.join(resultList));
    }

    /**
     * CHAR becomes VARCHAR and BINARY becomes VARBINARY, with the given length. Interval types
     * are stored as plain INT or
     * BIGINT, and DECIMAL carries no precision. Both timestamp kinds map to TIMESTAMP, so no time
     * zone is stored. Any other type root throws.
     */
    public String getRdsSqlType(LogicalType type, int varcharMaxLength) {
        // Nullability is not read, so no column is declared NOT NULL.
        switch (type.getTypeRoot()) {
            case BOOLEAN:
                return "BOOLEAN";
            case TINYINT:
                return "TINYINT";
            case SMALLINT:
                return "SMALLINT";
            case INTEGER:
            case INTERVAL_YEAR_MONTH:
                return "INT";
            case BIGINT:
            case INTERVAL_DAY_TIME:
                return "BIGINT";
            case FLOAT:
                return "FLOAT";
            case DOUBLE:
                return "DOUBLE";
            case DECIMAL:
                return "DECIMAL";
            case CHAR:
            case VARCHAR:
                return String.format("VARCHAR(%d)", varcharMaxLength);
            case BINARY:
            case VARBINARY:
                return String.format("VARBINARY(%d)", varcharMaxLength);
            case DATE:
                return "DATE";
            case TIME_WITHOUT_TIME_ZONE:
                return "TIME";
            case TIMESTAMP_WITH_TIME_ZONE:
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                return "TIMESTAMP";
            default:
                throw new IllegalArgumentException("Unsupported sql column type " + type + " !");
        }
    }
}
