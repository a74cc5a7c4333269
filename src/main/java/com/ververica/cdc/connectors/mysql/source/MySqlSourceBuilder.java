/*
 * Collects MySQL change-capture source settings through a chain of setters and turns them into a
 * MySqlSource. Every setter except deserializer passes its argument straight to one
 * MySqlSourceConfigFactory owned by the builder and then returns the builder, so calls can be
 * chained, and the builder imposes no call order. The deserializer is the only value held on the
 * builder itself and the only setting that build checks. build hands both the factory and the
 * deserializer to the MySqlSource constructor.
 */
package com.ververica.cdc.connectors.mysql.source;

import com.ververica.cdc.connectors.mysql.rds.config.AliyunRdsConfig;
import com.ververica.cdc.connectors.mysql.source.assigners.AssignStrategy;
import com.ververica.cdc.connectors.mysql.source.config.CapturingMode;
import com.ververica.cdc.connectors.mysql.source.config.MySqlSourceConfigFactory;
import com.ververica.cdc.connectors.mysql.table.StartupOptions;
import com.ververica.cdc.debezium.DebeziumDeserializationSchema;

import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.apache.flink.annotation.PublicEvolving;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.util.Preconditions;

/**
 * The builder class for {@link MySqlSource} to make it easier for the users to construct a {@link
 * MySqlSource}.
 *
 * <pre>{@code MySqlSource
 *     .<String>builder()
 *     .hostname("localhost")
 *     .port(3306)
 *     .databaseList("mydb")
 *     .tableList("mydb.users")
 *     .username(username)
 *     .password(password)
 *     .deserializer(new JsonDebeziumDeserializationSchema())
 *     .build();
 * }</pre>
 *
 * @param <T> The record after transformed by the converter.
 */
@PublicEvolving
public class MySqlSourceBuilder<T> {
    /**
     * Created with the builder and never replaced, it gathers every forwarded setting and is
     * passed as it is to each source that build creates.
     */
    private final MySqlSourceConfigFactory configFactory = new MySqlSourceConfigFactory();
    /**
     * Kept here rather than in the factory and null until deserializer is called; build throws a
     * NullPointerException while it stays null.
     */
    private DebeziumDeserializationSchema<T> deserializer;

    public MySqlSourceBuilder<T> hostname(String hostname) {
        this.configFactory.hostname(hostname);
        return this;
    }

    public MySqlSourceBuilder<T> port(int port) {
        this.configFactory.port(port);
        return this;
    }

    public MySqlSourceBuilder<T> databaseList(String... databaseList) {
        this.configFactory.databaseList(databaseList);
        return this;
    }

    public MySqlSourceBuilder<T> tableList(String... tableList) {
        this.configFactory.tableList(tableList);
        return this;
    }

    public MySqlSourceBuilder<T> username(String username) {
        this.configFactory.username(username);
        return this;
    }

    public MySqlSourceBuilder<T> password(String password) {
        this.configFactory.password(password);
        return this;
    }

    public MySqlSourceBuilder<T> serverId(String serverId) {
        this.configFactory.serverId(serverId);
        return this;
    }

    public MySqlSourceBuilder<T> serverTimeZone(String timeZone) {
        this.configFactory.serverTimeZone(timeZone);
        return this;
    }

    /**
     * Sets the chunk key column for one table, named by its database and table path;
     * chunkKeyColumns sets several tables in one call.
     */
    public MySqlSourceBuilder<T> chunkKeyColumn(ObjectPath objectPath, String chunkKeyColumn) {
        this.configFactory.chunkKeyColumn(objectPath, chunkKeyColumn);
        return this;
    }

    public MySqlSourceBuilder<T> chunkKeyColumns(Map<ObjectPath, String> chunkKeyColumns) {
        // Passes the whole map, one entry per table path, to the factory's chunkKeyColumn overload
        // that takes a map.
        this.configFactory.chunkKeyColumn(chunkKeyColumns);
        return this;
    }

    /**
     * No range check happens in the builder; the value reaches the factory unchanged.
     */
    public MySqlSourceBuilder<T> splitSize(int splitSize) {
        this.configFactory.splitSize(splitSize);
        return this;
    }

    public MySqlSourceBuilder<T> splitMetaGroupSize(int splitMetaGroupSize) {
        this.configFactory.splitMetaGroupSize(splitMetaGroupSize);
        return this;
    }

    /**
     * The builder does not compare the upper and lower factors; each one is forwarded on its own.
     */
    public MySqlSourceBuilder<T> distributionFactorUpper(double distributionFactorUpper) {
        this.configFactory.distributionFactorUpper(distributionFactorUpper);
        return this;
    }

    public MySqlSourceBuilder<T> distributionFactorLower(double distributionFactorLower) {
        this.configFactory.distributionFactorLower(distributionFactorLower);
        return this;
    }

    public MySqlSourceBuilder<T> fetchSize(int fetchSize) {
        this.configFactory.fetchSize(fetchSize);
        return this;
    }

    public MySqlSourceBuilder<T> connectTimeout(Duration connectTimeout) {
        this.configFactory.connectTimeout(connectTimeout);
        return this;
    }

    public MySqlSourceBuilder<T> connectMaxRetries(int connectMaxRetries) {
        this.configFactory.connectMaxRetries(connectMaxRetries);
        return this;
    }

    public MySqlSourceBuilder<T> connectionPoolSize(int connectionPoolSize) {
        this.configFactory.connectionPoolSize(connectionPoolSize);
        return this;
    }

    public MySqlSourceBuilder<T> includeSchemaChanges(boolean includeSchemaChanges) {
        this.configFactory.includeSchemaChanges(includeSchemaChanges);
        return this;
    }

    public MySqlSourceBuilder<T> scanNewlyAddedTableEnabled(boolean scanNewlyAddedTableEnabled) {
        this.configFactory.scanNewlyAddedTableEnabled(scanNewlyAddedTableEnabled);
        return this;
    }

    public MySqlSourceBuilder<T> startupOptions(StartupOptions startupOptions) {
        this.configFactory.startupOptions(startupOptions);
        return this;
    }

    public MySqlSourceBuilder<T> jdbcProperties(Properties jdbcProperties) {
        this.configFactory.jdbcProperties(jdbcProperties);
        return this;
    }

    /** Properties to configure debezium Embedded Engine. */
    public MySqlSourceBuilder<T> debeziumProperties(Properties properties) {
        // The builder keeps no copy of the Properties object; it only forwards the reference it is
        // given.
        this.configFactory.debeziumProperties(properties);
        return this;
    }

    public MySqlSourceBuilder<T> deserializer(DebeziumDeserializationSchema<T> deserializer) {
        // A second call replaces the earlier schema, so build uses whichever one was set last.
        this.deserializer = deserializer;
        return this;
    }

    public MySqlSourceBuilder<T> heartbeatInterval(Duration heartbeatInterval) {
        this.configFactory.heartbeatInterval(heartbeatInterval);
        return this;
    }

    public MySqlSourceBuilder<T> capturingMode(CapturingMode capturingMode) {
        this.configFactory.capturingMode(capturingMode);
        return this;
    }

    /**
     * Only the factory receives the RDS config; the builder keeps no state of its own to show that
     * archived binlog reading is on.
     */
    public MySqlSourceBuilder<T> enableReadingRdsArchivedBinlog(AliyunRdsConfig rdsConfig) {
        this.configFactory.enableReadingRdsArchivedBinlog(rdsConfig);
        return this;
    }

    public MySqlSourceBuilder<T> skipSnapshotBackfill(boolean skipSnapshotBackfill) {
        this.configFactory.skipSnapshotBackfill(skipSnapshotBackfill);
        return this;
    }

    public MySqlSourceBuilder<T> closeIdleReaders(boolean closeIdleReaders) {
        this.configFactory.closeIdleReaders(closeIdleReaders);
        return this;
    }

    public MySqlSourceBuilder<T> scanOnlyDeserializeCapturedTablesChangelog(
            boolean scanOnlyDeserializeCapturedTablesChangelog) {
        this.configFactory.scanOnlyDeserializeCapturedTablesChangelog(
                scanOnlyDeserializeCapturedTablesChangelog);
        return this;
    }

    public MySqlSourceBuilder<T> scanParallelDeserializeChangelog(
            boolean scanParallelDeserializeChangelog) {
        this.configFactory.scanParallelDeserializeChangelog(scanParallelDeserializeChangelog);
        return this;
    }

    /**
     * Takes one of the two AssignStrategy values, ASCENDING_ORDER or DESCENDING_ORDER, and
     * forwards it unchanged.
     */
    public MySqlSourceBuilder<T> scanChunkAssignStrategy(
            AssignStrategy scanChunkAssignStrategy) {
        this.configFactory.scanChunkAssignStrategy(scanChunkAssignStrategy);
        return this;
    }

    public MySqlSourceBuilder<T> scanParallelDeserializeHandlerSize(
            int scanParallelDeserializeHandlerSize) {
        this.configFactory.scanParallelDeserializeHandlerSize(scanParallelDeserializeHandlerSize);
        return this;
    }

    /** Build the {@link MySqlSource}. */
    public MySqlSource<T> build() {
        // checkNotNull returns the deserializer when it is set and throws a NullPointerException
        // when it is null, so a builder without a deserializer fails here. Each call creates a new
        // MySqlSource but passes the same factory instance, so all sources built from one builder
        // share it.
        return new MySqlSource<>(configFactory, Preconditions.checkNotNull(deserializer));
    }
}
