/*
 * Exposes a MySQL server as a Flink JDBC catalog whose database and table names may be exact names
 * or regular expressions. Listing and lookup calls borrow a connection from the connection
 * provider built in open(), and pass loader lambdas to the cache holder that query
 * information_schema, SHOW CREATE TABLE or DESC. getTable resolves a path to one or more physical
 * tables, loads uncached schemas in parallel on a lazily created thread pool, and merges them into
 * one Flink schema. A merged, multi-table result is flagged as a sharding table and gets extra
 * system key columns. The parser and thread pool are shared state, so parser access is
 * synchronized and the pool is shut down in close().
 */
package com.ververica.connectors.mysql.catalog;

import com.ververica.cdc.connectors.mysql.schema.MySqlTableDefinition;
import com.ververica.cdc.connectors.mysql.schema.MySqlTypeUtils;
import com.ververica.cdc.connectors.mysql.source.config.MySqlSourceOptions;
import com.ververica.cdc.connectors.mysql.table.MySqlReadableMetadata;
import com.ververica.cdc.connectors.mysql.table.MySqlReadableSystemColumn;
import com.ververica.connectors.mysql.catalog.cache.MysqlCatalogCacheHolder;
import com.ververica.connectors.mysql.connection.MySqlConnectionProvider;
import com.ververica.connectors.mysql.table.MySqlDynamicTableFactory;

import io.debezium.connector.mysql.antlr.MySqlAntlrDdlParser;
import io.debezium.relational.Column;
import io.debezium.relational.Table;
import io.debezium.relational.TableId;
import io.debezium.relational.Tables;
import io.debezium.text.ParsingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.connector.jdbc.catalog.AbstractJdbcCatalog;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.catalog.CatalogBaseTable;
import org.apache.flink.table.catalog.CatalogDatabase;
import org.apache.flink.table.catalog.CatalogDatabaseImpl;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.table.catalog.exceptions.DatabaseNotExistException;
import org.apache.flink.table.catalog.exceptions.TableNotExistException;
import org.apache.flink.table.factories.Factory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.AbstractDataType;
import org.apache.flink.table.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Catalog for MySQL. */
public class MySqlCatalog extends AbstractJdbcCatalog {

    private static final Logger LOG = LoggerFactory.getLogger(MySqlCatalog.class);
    /**
     * Name handed to the catalog thread pool when getThreadPool first creates it.
     */
    public static final String MYSQL_CATALOG_THREAD_POOL_NAME = "MysqlCatalogThreadPool";
    /**
     * MySQL system schemas that listDatabases filters out, so they never appear in listings,
     * getDatabase or name and pattern matching.
     */
    private static final Set<String> builtinDatabases =
            new HashSet<String>() {
                {
                    add("information_schema");
                    add("performance_schema");
                    add("mysql");
                    add("sys");
                }
            };
    /**
     * Null until open() runs; every metadata call dereferences it, so open() must come before any
     * listing or lookup.
     */
    private MySqlConnectionProvider jdbcConnectionProvider;
    private final String hostname;
    private final Integer port;
    /**
     * Holds the loaded database lists, table lists and schemas; callers pass loaders, so the SQL
     * runs only when the holder asks for it.
     */
    private final MysqlCatalogCacheHolder cacheHolder;
    /**
     * Built lazily by getParser and reused; it carries a current database, which is why access
     * goes through synchronized methods.
     */
    private MySqlAntlrDdlParser mySqlAntlrDdlParser = null;
    private final int connectPoolSize;
    private final int connectMaxRetries;
    private final Duration connectTimeOut;
    private final int threadPoolSize;
    /**
     * Null until the first schema load that needs one; close() only shuts it down if it was ever
     * created.
     */
    private CatalogThreadPool threadPool;
    private final Properties jdbcProperties;
    /**
     * Kept in the metadata enum's declaration order, not the order the caller gave, so the
     * generated metadata columns come out in a fixed order.
     */
    private final List<String> metadataColumns;
    private final boolean treatTinyint1AsBool;

    public MySqlCatalog(
            String catalogName,
            String defaultDatabase,
            String hostname,
            Integer port,
            String username,
            String password,
            Duration cacheTtl,
            int connectPoolSize,
            int connectMaxRetries,
            Duration connectTimeOut,
            int threadPoolSize,
            Properties jdbcProperties,
            List<String> metadataColumns,
            boolean treatTinyint1AsBool) {
        super(
                catalogName,
                defaultDatabase,
                username,
                password,
                String.format("jdbc:mysql://%s:%s", hostname, port));
        this.hostname = hostname;
        this.port = port;
        this.cacheHolder = new MysqlCatalogCacheHolder(cacheTtl);
        this.connectPoolSize = connectPoolSize;
        this.connectMaxRetries = connectMaxRetries;
        this.connectTimeOut = connectTimeOut;
        this.threadPoolSize = threadPoolSize;
        this.jdbcProperties = jdbcProperties;
        // Unknown keys and duplicates are dropped here, which getTable relies on when it looks
        // each key up in the metadata enum.
        this.metadataColumns = sortMetadataColumns(metadataColumns);
        this.treatTinyint1AsBool = treatTinyint1AsBool;
    }

    @Override
    public void open() throws CatalogException {
        // Pool size, retries, timeout and extra JDBC properties all go to the provider, which owns
        // every connection this catalog uses.
        this.jdbcConnectionProvider =
                new MySqlConnectionProvider(
                        this.hostname,
                        this.port,
                        this.username,
                        this.pwd,
                        this.connectPoolSize,
                        this.connectMaxRetries,
                        this.connectTimeOut,
                        this.jdbcProperties);
        try {
            // Borrows one connection and closes it at once purely as a reachability check, so a
            // bad host or bad credentials fail in open() and not on the first lookup.
            this.jdbcConnectionProvider.connect().close();
        } catch (SQLException e) {
            throw new CatalogException("Failed to connect to mysql server.", e);
        }
        LOG.info("Catalog {} established connection to {}", getName(), this.defaultUrl);
    }

    @Override
    public void close() {
        // Base resources are released first, then the connection provider and the worker pool.
        super.close();
        if (this.jdbcConnectionProvider != null) {
            this.jdbcConnectionProvider.close();
        }
        if (this.threadPool != null) {
            // shutdownNow interrupts schema loads that are still running rather than waiting for
            // them.
            this.threadPool.shutdownNow();
        }

        // Drop resource bundles cached for this class loader
        ResourceBundle.clearCache(MySqlCatalog.class.getClassLoader());
    }

    @Override
    public Optional<Factory> getFactory() {
        // A fresh factory per call; tables returned by getTable carry the "mysql" connector option
        // that this factory serves.
        return Optional.of(new MySqlDynamicTableFactory());
    }

    @Override
    public List<String> listDatabases() throws CatalogException {
        // The connection is closed by try-with-resources even when the answer comes from the cache
        // without any query.
        try (Connection conn = this.jdbcConnectionProvider.connect()) {
            return listDatabases(conn);
        } catch (SQLException e) {
            throw new CatalogException(
                    String.format("Failed listing database in %s catalog ", getName()), e);
        }
    }

    @Override
    public CatalogDatabase getDatabase(String databaseName)
            throws DatabaseNotExistException, CatalogException {
        // Unlike databaseExists, this is a plain exact-name check against the filtered list, so a
        // regex name or a built-in schema such as "mysql" raises DatabaseNotExistException here.
        if (listDatabases().contains(databaseName)) {
            // The result has no properties and no comment; only existence is reported.
            return new CatalogDatabaseImpl(Collections.emptyMap(), null);
        } else {
            throw new DatabaseNotExistException(getName(), databaseName);
        }
    }

    @Override
    public boolean databaseExists(String databaseName) throws CatalogException {
        // Goes through the exact-or-regex matching, so a pattern that matches any user database
        // counts as existing.
        try (Connection conn = this.jdbcConnectionProvider.connect()) {
            return databaseExists(conn, databaseName);
        } catch (SQLException e) {
            throw new CatalogException(String.format("Fail to get database %s", databaseName), e);
        }
    }

    /**
     * An exact name wins over pattern matching: if "orders" exists it is returned alone, even
     * though "orders" as a regex could match nothing else anyway; otherwise a name like
     * "db_[0-9]+" returns every listed database that fully matches, for example db_1 and db_22 but
     * not db_1x.
     */
    private List<String> matchedDatabases(Connection conn, String databaseName) {
        List<String> databases = listDatabases(conn);

        if (databases.contains(databaseName)) {
            return Collections.singletonList(databaseName);
        }

        // An invalid regex makes Pattern.compile throw PatternSyntaxException, which callers such
        // as databaseExists wrap in a CatalogException.
        Pattern pattern = Pattern.compile(databaseName);
        List<String> matched = new ArrayList<>();
        for (String dbName : databases) {
            // matches() requires the whole name to match, not just a substring.
            if (pattern.matcher(dbName).matches()) {
                matched.add(dbName);
            }
        }
        return matched;
    }

    @Override
    public List<String> listTables(String databaseName) throws CatalogException {
        try (Connection conn = this.jdbcConnectionProvider.connect()) {
            return listTables(conn, databaseName);
        } catch (SQLException e) {
            throw new CatalogException(
                    String.format("Failed listing tables in database %s", databaseName), e);
        }
    }

    /**
     * Resolves the path to physical tables, merges their columns and primary keys into one schema,
     * and adds the requested metadata columns; the returned table's options point the mysql
     * connector at the path as given, pattern included.
     */
    @Override
    public CatalogBaseTable getTable(ObjectPath tablePath)
            throws TableNotExistException, CatalogException {
        try (Connection conn = this.jdbcConnectionProvider.connect()) {
            List<ObjectPath> matchedTables = matchedTables(conn, tablePath);
            if (matchedTables.isEmpty()) {
                // Both the database and table parts may be patterns, so an empty match covers
                // unknown names and patterns that hit nothing.
                throw new TableNotExistException(getName(), tablePath);
            }
            LOG.info("Matched Tables for table path {}: {}", tablePath, matchedTables);

            // Insertion order is kept, so system columns come first, followed by columns in
            // first-seen order across the matched tables.
            Map<String, DataType> columns = new LinkedHashMap<>();
            List<String> pks = new ArrayList<>();
            // Built from the requested path, not from any matched path, so a pattern path yields
            // options holding the pattern itself.
            Map<String, String> tableProperties = getTableProperties(tablePath);
            // More than one match means a sharded read: the flag is set and each system column is
            // added both as a column and as a leading primary key column.
            if (matchedTables.size() > 1) {
                tableProperties.put(MySqlSourceOptions.INTERNAL_IS_SHARDING_TABLE.key(), "true");
                for (MySqlReadableSystemColumn systemData : MySqlReadableSystemColumn.values()) {
                    columns.put(systemData.getKey(), systemData.getDataType());
                    pks.add(systemData.getKey()); // additional column(s) as part of
                    // composite keys
                }
            }
            boolean firstTable = true;
            List<String> beforePKs = Collections.emptyList();
            // Schema loads for every uncached table are started before the loop, so the loop
            // mostly waits on tasks running in parallel.
            Map<ObjectPath, Future<Schema>> futures = asyncGetSchema(matchedTables);
            for (ObjectPath matchedTablePath : matchedTables) {
                try {
                    Schema schema = getTableSchema(matchedTablePath, futures, conn);
                    for (Schema.UnresolvedColumn column : schema.getColumns()) {
                        // The cast assumes every column from parseDDL is physical, which holds
                        // because parseDDL only builds fields with fromFields.
                        DataType columnType =
                                (DataType) ((Schema.UnresolvedPhysicalColumn) column).getDataType();
                        // Only the type root is compared: INT in one shard and BIGINT in another
                        // fails, while VARCHAR(10) and VARCHAR(20) share a root and the later
                        // table's type overwrites the earlier one in the put below.
                        if (columns.containsKey(column.getName())
                                && !columnType
                                        .getLogicalType()
                                        .getTypeRoot()
                                        .equals(
                                                columns.get(column.getName())
                                                        .getLogicalType()
                                                        .getTypeRoot())) {
                            throw new TableException(
                                    String.format(
                                            "Meet inconsistent type: column %s whose type is %s in %s but exists one table that whose type is %s.",
                                            column.getName(),
                                            columnType,
                                            matchedTablePath,
                                            columns.get(column.getName())));
                        }
                        columns.put(column.getName(), columnType);
                    }

                    // A table with no primary key yields an empty list rather than an absent
                    // value, so keyless tables compare equal to each other.
                    List<String> currentPKs =
                            schema.getPrimaryKey()
                                    .map(Schema.UnresolvedPrimaryKey::getColumnNames)
                                    .orElseGet(ArrayList::new);
                    // Key lists must match exactly, order included: [id, region] against [region,
                    // id] is rejected.
                    if (firstTable) {
                        beforePKs = currentPKs;
                        firstTable = false;
                    } else if (!beforePKs.equals(currentPKs)) {
                        throw new TableException(
                                String.format(
                                        "Meet inconsistent PK constraints: the primary keys in the table %s are %s but exists table whose primary keys are %s.",
                                        matchedTablePath, currentPKs, beforePKs));
                    }
                } catch (Exception e) {
                    // Type and key conflicts raised above are also wrapped here, so callers only
                    // ever see a CatalogException naming the requested path.
                    throw new CatalogException(
                            String.format(
                                    "Failed getting table `%s`.`%s`.",
                                    tablePath.getDatabaseName(), tablePath.getObjectName()),
                            e);
                }
            }
            // Merged physical columns go into the builder first; metadata columns are appended
            // after them.
            Schema.Builder builder =
                    Schema.newBuilder()
                            .fromFields(
                                    columns.keySet().toArray(new String[0]),
                                    columns.values().toArray(new AbstractDataType[0]));
            if (!metadataColumns.isEmpty()) {
                for (String metadataColumn : metadataColumns) {
                    // For a sharded read, the table-name and database-name metadata keys are
                    // skipped and never become columns.
                    if (matchedTables.size() > 1
                            && (MySqlReadableMetadata.TABLE_NAME
                                            .getKey()
                                            .equals(metadataColumn)
                                    || MySqlReadableMetadata.DATABASE_NAME
                                            .getKey()
                                            .equals(metadataColumn))) {
                        continue;
                    }
                    // findFirst().get() cannot fail because sortMetadataColumns kept only keys
                    // that exist in the enum; the trailing true makes each metadata column
                    // virtual.
                    builder.columnByMetadata(
                            metadataColumn,
                            Arrays.stream(MySqlReadableMetadata.values())
                                    .filter(m -> m.getKey().equals(metadataColumn))
                                    .findFirst()
                                    .get()
                                    .getDataType(),
                            true);
                }
            }

            // Final key order is system columns (sharded reads only) followed by the shared table
            // key; with no key on either side, no primary key is declared.
            pks.addAll(beforePKs);
            if (!pks.isEmpty()) {
                builder.primaryKey(pks.toArray(new String[0]));
            }
            // No comment and no partition keys are set; the schema and options carry all the
            // information.
            return CatalogTable.of(builder.build(), null, Collections.emptyList(), tableProperties);
        } catch (SQLException e) {
            throw new CatalogException(
                    String.format("Fail to get table %s.", tablePath.getFullName()), e);
        }
    }

    /**
     * Only tables the cache holder reports as unavailable get a task, so the returned map has no
     * entry for cached tables; each task opens its own connection through getSchema(ObjectPath).
     */
    private Map<ObjectPath, Future<Schema>> asyncGetSchema(List<ObjectPath> matchedTables) {
        Map<ObjectPath, Future<Schema>> futures = new HashMap<>();
        for (ObjectPath matchedTablePath : matchedTables) {
            // Each task runs on the pool that getThreadPool creates on first use.
            if (!cacheHolder.schemaAvailable(matchedTablePath)) {
                futures.put(
                        matchedTablePath,
                        getThreadPool().submit(() -> getSchema(matchedTablePath)));
            }
        }
        return futures;
    }

    /**
     * Both branches go through the cache holder, so a loaded schema is stored the same way whether
     * it came from a pooled task or from the caller's connection.
     */
    private Schema getTableSchema(
            ObjectPath tablePath, Map<ObjectPath, Future<Schema>> futures, Connection conn) {
        // A task exists only if the table was uncached when asyncGetSchema ran; the loader then
        // blocks on that task instead of loading again.
        if (futures.get(tablePath) != null) {
            return cacheHolder.getTableSchema(
                    tablePath,
                    () -> {
                        try {
                            return futures.get(tablePath).get();
                        } catch (Exception e) {
                            // Execution or interrupt failures from the task become an unchecked
                            // exception, which getTable wraps in a CatalogException.
                            throw new IllegalStateException(
                                    String.format(
                                            "Fail to get table schema of table %s.",
                                            tablePath.getFullName()),
                                    e);
                        }
                    });
        } else {
            // Fallback for tables that were cached when the tasks were submitted; it queries on
            // the caller's connection only if the holder calls the loader.
            return cacheHolder.getTableSchema(tablePath, () -> getSchema(conn, tablePath));
        }
    }

    /**
     * Synchronized because pool threads parse in parallel while the parser instance and its
     * current database are shared; a new Tables per call keeps parses from seeing each other's
     * results.
     */
    private synchronized Table parseTable(String ddlStatement, ObjectPath tablePath) {
        MySqlAntlrDdlParser mySqlAntlrDdlParser = getParser();
        // Setting the current database lets unqualified names in the DDL land under the path's
        // database, where forTable then looks them up.
        mySqlAntlrDdlParser.setCurrentDatabase(tablePath.getDatabaseName());
        Tables tables = new Tables();
        mySqlAntlrDdlParser.parse(ddlStatement, tables);
        return tables.forTable(tablePath.getDatabaseName(), null, tablePath.getObjectName());
    }

    /**
     * Synchronized so concurrent first calls create only one parser.
     */
    private synchronized MySqlAntlrDdlParser getParser() {
        if (mySqlAntlrDdlParser == null) {
            mySqlAntlrDdlParser = new MySqlAntlrDdlParser();
        }
        return mySqlAntlrDdlParser;
    }

    /**
     * Uses the same exact-or-regex matching as getTable, so this is true exactly when getTable
     * would find at least one table.
     */
    @Override
    public boolean tableExists(ObjectPath tablePath) throws CatalogException {
        try (Connection conn = this.jdbcConnectionProvider.connect()) {
            return !matchedTables(conn, tablePath).isEmpty();
        } catch (Exception e) {
            throw new CatalogException(
                    String.format("Fail to get table %s", tablePath.getFullName()), e);
        }
    }

    /**
     * For each matched database, an exact table name is kept alone; otherwise every fully matching
     * table is added. For example, "orders_[0-9]+" over db_1 and db_2 can return db_1.orders_1,
     * db_1.orders_2 and db_2.orders_1.
     */
    private List<ObjectPath> matchedTables(Connection conn, ObjectPath tablePath) {
        List<String> matchedDatabases = matchedDatabases(conn, tablePath.getDatabaseName());
        List<ObjectPath> matchedTables = new ArrayList<>();
        String tableName = tablePath.getObjectName();
        // Compiled once, before the loop, and reused for every database.
        Pattern tablePattern = Pattern.compile(tableName);

        for (String database : matchedDatabases) {
            List<String> tables = listTables(conn, database);

            if (tables.contains(tableName)) {
                matchedTables.add(new ObjectPath(database, tableName));
            } else {
                matchedTables.addAll(
                        tables.stream()
                                .filter(table -> tablePattern.matcher(table).matches())
                                .map(table -> new ObjectPath(database, table))
                                .collect(Collectors.toList()));
            }
        }
        return matchedTables;
    }

    @VisibleForTesting
    public String getHostname() {
        return hostname;
    }

    @VisibleForTesting
    public Integer getPort() {
        return port;
    }

    /**
     * The loader runs only when the cache holder calls it, and it uses the connection of whichever
     * public call caused the load.
     */
    private List<String> listDatabases(Connection conn) throws CatalogException {
        return cacheHolder.getDbs(
                () -> {
                    try (PreparedStatement ps =
                                    conn.prepareStatement(
                                            "select schema_name from information_schema.SCHEMATA;");
                            ResultSet rs = ps.executeQuery()) {
                        List<String> databases = new ArrayList<>();
                        while (rs.next()) {
                            String dbName = rs.getString(1);
                            // Built-in schemas are dropped before the list reaches the cache
                            // holder, so no caller ever sees them.
                            if (!builtinDatabases.contains(dbName)) {
                                databases.add(dbName);
                            }
                        }
                        return databases;
                    } catch (Exception e) {
                        throw new CatalogException(
                                String.format(
                                        "Failed listing database in %s catalog ", getName()),
                                e);
                    }
                });
    }

    /**
     * Loads base tables only; views are excluded by the table_type filter.
     */
    private List<String> listTables(Connection conn, String databaseName)
            throws CatalogException {
        return cacheHolder.getTables(
                databaseName,
                () -> {
                    try {
                        // A missing database becomes a DatabaseNotExistException, which the catch
                        // below wraps in a CatalogException.
                        if (!databaseExists(conn, databaseName)) {
                            throw new DatabaseNotExistException(getName(), databaseName);
                        }
                        List<String> tables = new ArrayList<>();
                        try (PreparedStatement ps =
                                conn.prepareStatement(
                                        "select table_name from information_schema.tables where table_schema=? and table_type = 'BASE TABLE';")) {
                            // The database name is bound as a parameter and compared as an exact
                            // value, so a regex name lists nothing here.
                            ps.setString(1, databaseName);
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                tables.add(rs.getString(1));
                            }
                        }
                        return tables;
                    } catch (Exception e) {
                        throw new CatalogException(
                                String.format(
                                        "Failed listing tables in database %s", databaseName),
                                e);
                    }
                });
    }

    /**
     * Any failure during matching, including a bad regex, is reported as a CatalogException naming
     * the database.
     */
    private boolean databaseExists(Connection conn, String databaseName) throws CatalogException {
        try {
            return !matchedDatabases(conn, databaseName).isEmpty();
        } catch (Exception e) {
            throw new CatalogException(
                    String.format("Fail to get database %s", databaseName), e);
        }
    }

    /**
     * Entry point for pool tasks: each opens and closes its own connection, so tasks never share
     * the caller's connection.
     */
    private Schema getSchema(ObjectPath tablePath) {
        try (Connection conn = this.jdbcConnectionProvider.connect()) {
            return getSchema(conn, tablePath);
        } catch (SQLException e) {
            throw new IllegalStateException(
                    String.format(
                            "Fail to get the table schema of table %s.", tablePath.getFullName()),
                    e);
        }
    }

    /**
     * Parsing SHOW CREATE TABLE output comes first; on a ParsingException a simpler DDL rebuilt
     * from DESC is parsed instead, and a second failure propagates to the caller.
     */
    private Schema getSchema(Connection conn, ObjectPath tablePath) {
        String ddlStatement = showCreateTable(conn, tablePath);
        try {
            return parseDDL(ddlStatement, tablePath);
        } catch (ParsingException pe) {
            LOG.warn(
                    "Failed to parse DDL: \n{}\nWill try parsing by describing table.",
                    ddlStatement,
                    pe);
            ddlStatement = describeTable(conn, tablePath);
            return parseDDL(ddlStatement, tablePath);
        }
    }

    /**
     * Names are wrapped in backticks but passed into the statement as text, not as bound
     * parameters.
     */
    private String showCreateTable(Connection conn, ObjectPath tablePath) {
        try (PreparedStatement ps =
                        conn.prepareStatement(
                                String.format(
                                        "SHOW CREATE TABLE `%s`.`%s`",
                                        tablePath.getDatabaseName(), tablePath.getObjectName()));
                ResultSet rs = ps.executeQuery()) {
            String ddlStatement = null;
            // The DDL is the result's second column; with several rows the last one wins, and with
            // no rows the result is null.
            while (rs.next()) {
                ddlStatement = rs.getString(2);
            }
            return ddlStatement;
        } catch (Exception e) {
            throw new RuntimeException(
                    String.format("Failed to show create table for %s", tablePath), e);
        }
    }

    /**
     * Rebuilds a CREATE TABLE statement from DESC rows so that the parser can handle tables whose
     * original DDL it rejects.
     */
    private String describeTable(Connection conn, ObjectPath tablePath) {
        List<MySqlTableDefinition.MySqlFieldDefinition> fieldMetas = new ArrayList<>();
        List<String> primaryKeys = new ArrayList<>();

        try (PreparedStatement ps =
                        conn.prepareStatement(
                                String.format(
                                        "DESC `%s`.`%s`",
                                        tablePath.getDatabaseName(), tablePath.getObjectName()));
                ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                MySqlTableDefinition.MySqlFieldDefinition meta =
                        new MySqlTableDefinition.MySqlFieldDefinition();
                meta.setColumnName(rs.getString("Field"));
                meta.setColumnType(rs.getString("Type"));
                // Only "YES" (any case) makes a column nullable; any other value, including null,
                // is treated as NOT NULL.
                meta.setNullable(StringUtils.equalsIgnoreCase(rs.getString("Null"), "YES"));
                // A "PRI" key marks a primary key column and "UNI" marks a unique one; both checks
                // read the same Key value.
                meta.setKey("PRI".equalsIgnoreCase(rs.getString("Key")));
                meta.setUnique("UNI".equalsIgnoreCase(rs.getString("Key")));
                meta.setDefaultValue(rs.getString("Default"));
                meta.setExtra(rs.getString("Extra"));

                // Primary key columns are collected in DESC row order, which becomes the key order
                // in the rebuilt DDL.
                if (meta.isKey()) {
                    primaryKeys.add(meta.getColumnName());
                }
                fieldMetas.add(meta);
            }
            // The catalog part of the TableId is null, matching the null catalog that parseTable
            // uses in its lookup.
            return new MySqlTableDefinition(
                            new TableId(tablePath.getDatabaseName(), null, tablePath.getObjectName()),
                            fieldMetas,
                            primaryKeys)
                    .toDdl();

        } catch (Exception e) {
            throw new RuntimeException(
                    String.format("Failed to describe table %s", tablePath), e);
        }
    }

    /**
     * Converts the parsed table into a Flink schema of physical columns only, keeping the parser's
     * column order.
     */
    private Schema parseDDL(String ddlStatement, ObjectPath tablePath) {
        Table table = parseTable(ddlStatement, tablePath);
        List<String> primaryKey = table.primaryKeyColumnNames();
        List<Column> columns = table.columns();
        String[] names = new String[columns.size()];
        DataType[] types = new DataType[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            names[i] = column.name();
            // The tinyint flag decides how the type helper maps these columns, in line with the
            // tinyInt1isBit option that getTableProperties sets.
            types[i] = MySqlTypeUtils.fromDbzColumn(column, treatTinyint1AsBool);
            // Columns the parser reports as non-optional become NOT NULL in Flink.
            if (!column.isOptional()) {
                types[i] = types[i].notNull();
            }
        }
        Schema.Builder tableBuilder = Schema.newBuilder().fromFields(names, types);
        // A null or empty key list leaves the schema without a primary key.
        if (Objects.nonNull(primaryKey) && !primaryKey.isEmpty()) {
            tableBuilder.primaryKey(primaryKey);
        }
        return tableBuilder.build();
    }

    /**
     * Created on first use with the configured size; close() shuts it down.
     */
    private CatalogThreadPool getThreadPool() {
        if (this.threadPool == null) {
            this.threadPool =
                    new CatalogThreadPool(this.threadPoolSize, MYSQL_CATALOG_THREAD_POOL_NAME);
        }
        return this.threadPool;
    }

    /**
     * Produces the connector options stored with each table returned by getTable, so the table can
     * be read without extra configuration.
     */
    private Map<String, String> getTableProperties(ObjectPath tablePath) {
        Map<String, String> props = new HashMap<>();
        props.put(FactoryUtil.CONNECTOR.key(), "mysql");
        props.put(MySqlSourceOptions.HOSTNAME.key(), this.hostname);
        props.put(MySqlSourceOptions.PORT.key(), String.valueOf(this.port));

        props.put(MySqlSourceOptions.DATABASE_NAME.key(), tablePath.getDatabaseName());
        props.put(MySqlSourceOptions.TABLE_NAME.key(), tablePath.getObjectName());
        props.put(MySqlSourceOptions.USERNAME.key(), this.username);
        props.put(MySqlSourceOptions.PASSWORD.key(), this.pwd);
        // When tinyint(1) is not treated as boolean, the JDBC option is forced to false so the
        // driver also reports those columns as numbers.
        if (!treatTinyint1AsBool) {
            props.put("jdbc.properties.tinyInt1isBit", "false");
        }
        return props;
    }

    /**
     * Returns the requested keys in the enum's declaration order, dropping unknown names and
     * duplicates; for example, if the enum declares a before b, the input [b, a, x, a] gives [a,
     * b]. A null input fails on contains.
     */
    private List<String> sortMetadataColumns(List<String> metadataColNames) {
        List<String> metadataColumns = new ArrayList<>();
        for (MySqlReadableMetadata metadata : MySqlReadableMetadata.values()) {
            if (metadataColNames.contains(metadata.getKey())) {
                metadataColumns.add(metadata.getKey());
            }
        }
        return metadataColumns;
    }

    @VisibleForTesting
    Properties getJdbcProperties() {
        return jdbcProperties;
    }

    @VisibleForTesting
    List<String> getMetadataColumns() {
        return metadataColumns;
    }

    @VisibleForTesting
    boolean isTreatTinyint1AsBool() {
        return treatTinyint1AsBool;
    }
}
