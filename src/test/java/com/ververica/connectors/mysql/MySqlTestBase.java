/*
 * Holds connection settings read from environment variables with local defaults, plus JDBC helpers
 * that open a new connection on each call and Flink helpers that build a streaming
 * TableEnvironment and run SQL on it. Tests set up data with recreateDatabase and execute, drive
 * Flink with run or collect, and read back what a sink wrote with query.
 */
package com.ververica.connectors.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;

/** The MariaDB that scripts/mariadb.sh starts, and a local Flink to run SQL on. */
public abstract class MySqlTestBase {
    /**
     * Each setting falls back to its default when the variable is unset or empty, so MYSQL_PORT
     * set to "" still gives 3307.
     */
    public static final String HOST = env("MYSQL_HOST", "127.0.0.1");
    /**
     * A non-numeric MYSQL_PORT fails here, when the class is first loaded.
     */
    public static final int PORT = Integer.parseInt(env("MYSQL_PORT", "3307"));
    public static final String USER = env("MYSQL_USER", "flink");
    public static final String PASSWORD = env("MYSQL_PASSWORD", "flink");

    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static String jdbcUrl(String database) {
        // A null database yields a URL ending in "/", a server connection with no default
        // database, which is what recreateDatabase and user creation need.
        return String.format("jdbc:mysql://%s:%d/%s", HOST, PORT, database == null ? "" : database);
    }

    /** Runs each statement, in the database when one is given. */
    public static void execute(String database, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl(database), USER, PASSWORD);
                Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                // Statements run in order on one connection; the first failure throws and leaves
                // the rest unrun.
                statement.execute(sql);
            }
        }
    }

    /** Each row of the result as its columns joined by ",", NULL as "null". */
    public static List<String> query(String database, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(jdbcUrl(database), USER, PASSWORD);
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= columns; i++) {
                    // getString gives null for SQL NULL and StringBuilder appends it as "null", so
                    // the row (2, NULL) reads "2,null".
                    row.append(i > 1 ? "," : "").append(resultSet.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Drops and creates the database. */
    public static void recreateDatabase(String database) throws SQLException {
        // Connects with no database, since the one named may not exist or is being dropped;
        // backticks quote the name.
        execute(null, "DROP DATABASE IF EXISTS `" + database + "`", "CREATE DATABASE `" + database + "`");
    }

    public static TableEnvironment newTableEnv() {
        TableEnvironment env =
                TableEnvironment.create(
                        EnvironmentSettings.newInstance().inStreamingMode().build());
        // Parallelism 1 runs each job on a single subtask.
        env.getConfig().getConfiguration().setString("parallelism.default", "1");
        return env;
    }

    /** Runs a bounded query and returns its rows as Row.toString() gives them. */
    public static List<String> collect(TableEnvironment env, String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (CloseableIterator<Row> iterator = env.executeSql(query).collect()) {
            // Reads to the end, so this suits only bounded queries; an unbounded one would block
            // here.
            iterator.forEachRemaining(row -> rows.add(row.toString()));
        }
        return rows;
    }

    /** Runs a statement such as INSERT INTO and waits until its job ends. */
    public static void run(TableEnvironment env, String statement) throws Exception {
        // Blocks until the job finishes, so a sink's writes can be queried right after.
        env.executeSql(statement).await();
    }
}
