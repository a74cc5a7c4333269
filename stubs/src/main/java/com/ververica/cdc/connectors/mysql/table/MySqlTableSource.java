/*
 * Stand-in for the change-capture table source of MySQL. The change-capture engine (binlog
 * reading, incremental snapshots) is not rebuilt: this source reads a one-time snapshot of the
 * table over JDBC and then ends, so it only ever emits inserts.
 */
package com.ververica.cdc.connectors.mysql.table;

import com.alibaba.ververica.connectors.jdbc.util.JdbcRowConverter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.SourceFunctionProvider;
import org.apache.flink.table.connector.source.abilities.SupportsReadingMetadata;
import org.apache.flink.table.connector.source.abilities.SupportsSchemaEvolutionReading;
import org.apache.flink.table.connector.source.abilities.SupportsTableSourceMerge;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.DataType;

/**
 * Scan source of a MySQL table: a bounded snapshot of its rows, with the requested metadata
 * appended. A sharding table reads every table whose database and table names match the option
 * patterns and fills the system columns with each row's database and table.
 */
public class MySqlTableSource
        implements ScanTableSource,
                SupportsReadingMetadata,
                SupportsSchemaEvolutionReading,
                SupportsTableSourceMerge {

    private final TableSchema physicalSchema;
    private final String hostname;
    private final int port;
    private final String username;
    private final String password;
    private final String databaseName;
    private final String tableName;
    private final Properties jdbcProperties;
    private final boolean isShardingTable;

    private List<String> metadataKeys = Collections.emptyList();
    private DataType producedDataType;
    private boolean schemaEvolution = false;

    public MySqlTableSource(
            TableSchema physicalSchema,
            String hostname,
            int port,
            String username,
            String password,
            String databaseName,
            String tableName,
            Properties jdbcProperties,
            boolean isShardingTable) {
        this.physicalSchema = physicalSchema;
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
        this.databaseName = databaseName;
        this.tableName = tableName;
        this.jdbcProperties = jdbcProperties;
        this.isShardingTable = isShardingTable;
        this.producedDataType = physicalSchema.toPhysicalRowDataType();
    }

    @Override
    public ChangelogMode getChangelogMode() {
        // The CDC connector's own source reports a full changelog (updates and deletes as well as
        // inserts), not insert-only.
        return ChangelogMode.insertOnly();
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext scanContext) {
        Properties properties = new Properties();
        properties.putAll(jdbcProperties);
        properties.setProperty("user", username);
        properties.setProperty("password", password);
        // The true flag marks the scan as bounded, so a job that reads only this source finishes
        // after the snapshot; the CDC connector's own source keeps reading the binlog and is
        // unbounded.
        return SourceFunctionProvider.of(
                new SnapshotSourceFunction(
                        String.format("jdbc:mysql://%s:%d/", hostname, port),
                        properties,
                        databaseName,
                        tableName,
                        isShardingTable,
                        physicalSchema.getFieldNames(),
                        physicalSchema.getFieldDataTypes(),
                        metadataKeys),
                true);
    }

    @Override
    public Map<String, DataType> listReadableMetadata() {
        Map<String, DataType> metadata = new LinkedHashMap<>();
        for (MySqlReadableMetadata readableMetadata : MySqlReadableMetadata.values()) {
            metadata.put(readableMetadata.getKey(), readableMetadata.getDataType());
        }
        return metadata;
    }

    @Override
    public void applyReadableMetadata(List<String> metadataKeys, DataType producedDataType) {
        this.metadataKeys = metadataKeys;
        this.producedDataType = producedDataType;
    }

    @Override
    public void applySchemaEvolution() {
        this.schemaEvolution = true;
    }

    @Override
    public boolean applyTableSource(ScanTableSource anotherScanTableSource) {
        if (!(anotherScanTableSource instanceof MySqlTableSource)) {
            return false;
        }
        MySqlTableSource that = (MySqlTableSource) anotherScanTableSource;
        return Objects.equals(hostname, that.hostname)
                && port == that.port
                && Objects.equals(username, that.username)
                && Objects.equals(databaseName, that.databaseName)
                && Objects.equals(tableName, that.tableName);
    }

    @Override
    public DynamicTableSource copy() {
        MySqlTableSource copy =
                new MySqlTableSource(
                        physicalSchema,
                        hostname,
                        port,
                        username,
                        password,
                        databaseName,
                        tableName,
                        jdbcProperties,
                        isShardingTable);
        copy.metadataKeys = new ArrayList<>(metadataKeys);
        copy.producedDataType = producedDataType;
        copy.schemaEvolution = schemaEvolution;
        return copy;
    }

    @Override
    public String asSummaryString() {
        return "MySQL-CDC";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MySqlTableSource that = (MySqlTableSource) o;
        return port == that.port
                && isShardingTable == that.isShardingTable
                && schemaEvolution == that.schemaEvolution
                && Objects.equals(physicalSchema, that.physicalSchema)
                && Objects.equals(hostname, that.hostname)
                && Objects.equals(username, that.username)
                && Objects.equals(password, that.password)
                && Objects.equals(databaseName, that.databaseName)
                && Objects.equals(tableName, that.tableName)
                && Objects.equals(jdbcProperties, that.jdbcProperties)
                && Objects.equals(metadataKeys, that.metadataKeys)
                && Objects.equals(producedDataType, that.producedDataType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                physicalSchema,
                hostname,
                port,
                username,
                password,
                databaseName,
                tableName,
                jdbcProperties,
                isShardingTable,
                metadataKeys,
                producedDataType,
                schemaEvolution);
    }

    /**
     * Reads the matched tables once, in the order of the schema's fields; a field missing from a
     * table is NULL, and the requested metadata follows the physical fields.
     */
    private static class SnapshotSourceFunction implements SourceFunction<RowData> {
        private static final long serialVersionUID = 1L;

        /** Never matched by a pattern, as in the catalog. */
        private static final List<String> BUILTIN_DATABASES =
                Arrays.asList("information_schema", "performance_schema", "mysql", "sys");

        private final String url;
        private final Properties properties;
        private final String databaseName;
        private final String tableName;
        private final boolean isShardingTable;
        private final String[] fieldNames;
        private final DataType[] fieldTypes;
        private final List<String> metadataKeys;
        private volatile boolean running = true;

        SnapshotSourceFunction(
                String url,
                Properties properties,
                String databaseName,
                String tableName,
                boolean isShardingTable,
                String[] fieldNames,
                DataType[] fieldTypes,
                List<String> metadataKeys) {
            this.url = url;
            this.properties = properties;
            this.databaseName = databaseName;
            this.tableName = tableName;
            this.isShardingTable = isShardingTable;
            this.fieldNames = fieldNames;
            this.fieldTypes = fieldTypes;
            this.metadataKeys = new ArrayList<>(metadataKeys);
        }

        @Override
        public void run(SourceContext<RowData> ctx) throws Exception {
            try (Connection connection = DriverManager.getConnection(url, properties)) {
                List<String> databases =
                        list(connection, "SELECT schema_name FROM information_schema.schemata");
                databases.removeAll(BUILTIN_DATABASES);
                boolean found = false;
                for (String database : match(databases, databaseName)) {
                    List<String> tables =
                            match(
                                    list(
                                            connection,
                                            "SELECT table_name FROM information_schema.tables"
                                                    + " WHERE table_schema = ?"
                                                    + " AND table_type = 'BASE TABLE'",
                                            database),
                                    tableName);
                    for (String table : tables) {
                        found = true;
                        readTable(connection, database, table, ctx);
                    }
                }
                if (!found) {
                    throw new IllegalArgumentException(
                            String.format("No table matches %s.%s.", databaseName, tableName));
                }
            }
        }

        private void readTable(
                Connection connection, String database, String table, SourceContext<RowData> ctx)
                throws SQLException {
            Set<String> columns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            columns.addAll(
                    list(
                            connection,
                            "SELECT column_name FROM information_schema.columns "
                                    + "WHERE table_schema = ? AND table_name = ?",
                            database,
                            table));
            List<Integer> positions = new ArrayList<>();
            List<String> selected = new ArrayList<>();
            List<DataType> types = new ArrayList<>();
            for (int i = 0; i < fieldNames.length; i++) {
                if (!systemColumnValue(fieldNames[i], database, table).isPresent()
                        && columns.contains(fieldNames[i])) {
                    positions.add(i);
                    selected.add(quote(fieldNames[i]));
                    types.add(fieldTypes[i]);
                }
            }
            String query =
                    String.format(
                            "SELECT %s FROM %s.%s",
                            selected.isEmpty() ? "1" : String.join(", ", selected),
                            quote(database),
                            quote(table));
            JdbcRowConverter converter = new JdbcRowConverter(types.toArray(new DataType[0]));
            try (PreparedStatement statement = connection.prepareStatement(query);
                    ResultSet resultSet = statement.executeQuery()) {
                while (running && resultSet.next()) {
                    GenericRowData values = (GenericRowData) converter.toInternal(resultSet);
                    GenericRowData row =
                            new GenericRowData(fieldNames.length + metadataKeys.size());
                    for (int i = 0; i < fieldNames.length; i++) {
                        row.setField(
                                i, systemColumnValue(fieldNames[i], database, table).orElse(null));
                    }
                    for (int j = 0; j < positions.size(); j++) {
                        row.setField(positions.get(j), values.getField(j));
                    }
                    for (int k = 0; k < metadataKeys.size(); k++) {
                        boolean isDatabase =
                                MySqlReadableMetadata.DATABASE_NAME
                                        .getKey()
                                        .equals(metadataKeys.get(k));
                        row.setField(
                                fieldNames.length + k,
                                StringData.fromString(isDatabase ? database : table));
                    }
                    synchronized (ctx.getCheckpointLock()) {
                        ctx.collect(row);
                    }
                }
            }
        }

        /** The database or table name for a system column of a sharding table. */
        private Optional<StringData> systemColumnValue(
                String fieldName, String database, String table) {
            if (isShardingTable
                    && MySqlReadableSystemColumn.DATABASE_NAME.getKey().equals(fieldName)) {
                return Optional.of(StringData.fromString(database));
            }
            if (isShardingTable
                    && MySqlReadableSystemColumn.TABLE_NAME.getKey().equals(fieldName)) {
                return Optional.of(StringData.fromString(table));
            }
            return Optional.empty();
        }

        /** An exact name wins; otherwise the names that fully match the pattern. */
        private static List<String> match(List<String> names, String pattern) {
            if (names.contains(pattern)) {
                return Collections.singletonList(pattern);
            }
            Pattern compiled = Pattern.compile(pattern);
            return names.stream()
                    .filter(name -> compiled.matcher(name).matches())
                    .collect(Collectors.toList());
        }

        private static List<String> list(Connection connection, String sql, String... params)
                throws SQLException {
            List<String> values = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    statement.setString(i + 1, params[i]);
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        values.add(resultSet.getString(1));
                    }
                }
            }
            return values;
        }

        private static String quote(String identifier) {
            return "`" + identifier.replace("`", "``") + "`";
        }

        @Override
        public void cancel() {
            running = false;
        }
    }
}
