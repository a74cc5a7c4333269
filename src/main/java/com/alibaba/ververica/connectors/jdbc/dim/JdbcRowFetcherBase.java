/*
 * Base for lookup-join fetchers that query a JDBC table by key for each input row. The constructor
 * checks every lookup key against the schema and builds two converters: one that reads whole
 * result rows, and one that binds key values into the prepared queryTemplate. openConnection opens
 * the shared connection and statement. flatMap answers from the cache when it can, and otherwise
 * queries through retryExecuteQuery, emitting and caching at most maxFetchResults rows.
 * closeConnection closes the connection and then the data source. Subclasses supply
 * connectToTable, closeDataSource and getConnectorType.
 */
package com.alibaba.ververica.connectors.jdbc.dim;

import com.alibaba.druid.util.JdbcUtils;
import com.alibaba.ververica.connectors.common.dim.DimJoinFetcher;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.source.SourceUtils;
import com.alibaba.ververica.connectors.jdbc.util.JdbcRowConverter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JdbcRowFetcherBase extends DimJoinFetcher<List<RowData>>
        implements FlatMapFunction<RowData, RowData>, ResultTypeQueryable<RowData> {
    private static final long serialVersionUID = 281376837810034203L;

    private static final Logger LOG = LoggerFactory.getLogger(JdbcRowFetcherBase.class);
    protected final String queryTemplate;
    protected final int maxRetries;
    protected final int maxFetchResults;
    protected final String[] fieldNames;
    protected final DataType[] fieldTypes;
    protected final DataType[] lookupKeyTypes;
    protected final JdbcRowConverter jdbcRowConverter;
    protected final JdbcRowConverter lookupKeyRowConverter;
    /**
     * Transient, so it is rebuilt after deserialization. It is volatile because subclasses may
     * assign it from a reload thread.
     */
    protected transient volatile Connection connection = null;
    protected transient PreparedStatement statement;
    /**
     * Checked by the retry loops: retryExecuteQuery throws once it is set, and both loops skip
     * their backoff sleep.
     */
    protected volatile boolean isClosed = false;
    /**
     * Upper bound, in milliseconds, for the linear retry backoff used here and in subclasses.
     */
    protected static final long MAX_RETRY_SLEEP_TIME = 5000L;
    protected final TypeInformation<RowData> producedType;
    protected final boolean hasPrimaryKey;

    public JdbcRowFetcherBase(
            String sqlTableName,
            TableSchema tableSchema,
            String[] lookupKeys,
            CacheStrategy cacheStrategy,
            int maxRetries,
            int maxFetchResults,
            String queryTemplate) {
        // The parent receives only the physical columns of the schema, as a RowType.
        super(
                sqlTableName,
                (RowType) tableSchema.toPhysicalRowDataType().getLogicalType(),
                lookupKeys,
                cacheStrategy);
        this.maxRetries = maxRetries;
        this.maxFetchResults = maxFetchResults;
        this.fieldNames = tableSchema.getFieldNames();
        this.fieldTypes = tableSchema.getFieldDataTypes();
        // lookupKeyTypes follows lookupKeys order, not schema order. For example, fields [id,
        // name, age] with keys [age, id] give the types of age and then id.
        this.lookupKeyTypes = new DataType[lookupKeys.length];
        List<String> nameList = Arrays.asList(fieldNames);
        for (int i = 0; i < lookupKeys.length; i++) {
            // A key that is not a schema field fails construction with IllegalArgumentException,
            // before indexOf could return -1.
            Preconditions.checkArgument(
                    nameList.contains(lookupKeys[i]),
                    "keyName %s can't find in fieldNames %s.",
                    lookupKeys[i],
                    nameList);
            lookupKeyTypes[i] = fieldTypes[nameList.indexOf(lookupKeys[i])];
        }
        this.queryTemplate = queryTemplate;
        LOG.info("queryTemplate is : {}", queryTemplate);
        // The full-row converter reads query results; the key converter binds only the lookup-key
        // values into the statement.
        this.jdbcRowConverter = new JdbcRowConverter(fieldTypes);
        this.lookupKeyRowConverter = new JdbcRowConverter(lookupKeyTypes);
        this.hasPrimaryKey = SourceUtils.hasValidPrimaryKey(tableSchema, lookupKeys);
        this.producedType =
                InternalTypeInfo.of(tableSchema.toRowDataType().getLogicalType());
    }

    public String getQueryTemplate() {
        return this.queryTemplate;
    }

    @Override
    public void openConnection(Configuration parameters) {
        // A SQLException is wrapped in a RuntimeException that carries the table name, so opening
        // fails loudly instead of leaving a null statement behind.
        try {
            createConnectionAndStatement();
        } catch (SQLException e) {
            final String msg = "Fail to open connection for table:" + sqlTableName;
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    @Override
    public void closeConnection() {
        // closeDataSource sits in finally, so it still runs when closing the connection throws.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            final String msg = "Fail to close connection for table:" + sqlTableName;
            LOG.error(msg, e);
            throw new RuntimeException(msg, e);
        } finally {
            closeDataSource();
        }
    }

    /**
     * Rebuilds only when there is no connection or it reports itself closed. The old statement is
     * closed first, so it is not left tied to the dropped connection.
     */
    protected void createConnectionAndStatement() throws SQLException {
        if (null == connection || connection.isClosed()) {
            if (statement != null) {
                statement.close();
            }
            connection = connectToTable();
            LOG.debug("queryTemplate: {}", queryTemplate);
            statement = connection.prepareStatement(queryTemplate);
        }
    }

    protected abstract Connection connectToTable();

    protected abstract void closeDataSource();

    protected abstract String getConnectorType();

    @Override
    public boolean hasPrimaryKey() {
        return hasPrimaryKey;
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return this.producedType;
    }

    @Override
    public void flatMap(RowData row, Collector<RowData> collector) throws Exception {
        Object key = getSourceKey(row);
        if (key == null) {
            LOG.debug("Join {} on empty key of row: {}", getConnectorType(), row);
            return;
        }
        // A hit also covers cached empty lists, which emit nothing and skip the query.
        List<RowData> cachedRows = this.cache.get(key);
        if (cachedRows != null) {
            for (RowData cachedRow : cachedRows) {
                collector.collect(cachedRow);
            }
            return;
        }
        // The result set is closed by try-with-resources, even if conversion or collect throws.
        try (ResultSet resultSet = retryExecuteQuery(row)) {
            ArrayList<RowData> rowDatas = new ArrayList<>();
            int resultCount = 0;
            // next() runs before the count test, so the loop stops after maxFetchResults rows.
            // With a limit of 10, at most 10 rows are emitted and cached, and further rows are
            // ignored.
            while (resultSet.next() && resultCount < maxFetchResults) {
                RowData rowData = jdbcRowConverter.toInternal(resultSet);
                rowDatas.add(rowData);
                collector.collect(rowData);
                resultCount++;
            }
            // Trims the list's spare capacity before it is kept in the cache.
            rowDatas.trimToSize();
            // put empty result to avoid table scan.
            cache.put(key, rowDatas);
        }
    }

    /**
     * Returns an open ResultSet from the shared statement, or throws the last error once the
     * attempts are used up or an interrupt cuts the retries short.
     */
    private ResultSet retryExecuteQuery(final RowData keysRow) throws Exception {
        int attemptNum = 0;
        Exception lastError = null;
        // maxRetries counts total attempts: with 3, the query runs at most three times, and with 0
        // once.
        while (attemptNum++ < Math.max(maxRetries, 1)) {
            if (isClosed) {
                throw new RuntimeException("JdbcRowFetcher has been closed!");
            }
            try {
                // reuse the open connection and statement when possible
                createConnectionAndStatement();
                // Clears the previous row's key values before the new ones are bound.
                statement.clearParameters();
                // toExternal returns the statement it bound into, and that result replaces the
                // field.
                statement = lookupKeyRowConverter.toExternal(keysRow, statement);
                return statement.executeQuery();
            } catch (Exception e) {
                LOG.warn(
                        "Error happens when query MySQL, try for the {} time.", attemptNum, e);
                lastError = e;
                // A broken connection need not report itself closed, so the next attempt opens a
                // new one.
                JdbcUtils.close(connection);
                try {
                    if (!isClosed && attemptNum < maxRetries) {
                        // No sleep follows the last attempt. Waits are 1000 ms, 2000 ms and so on,
                        // capped at 5000 ms, and an interrupt ends the retries.
                        Thread.sleep(Math.min(1000L * attemptNum, MAX_RETRY_SLEEP_TIME));
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Every way out of the loop without a return comes after a caught exception, so lastError
        // is set whenever this line is reached.
        assert lastError != null;
        throw lastError;
    }
}
