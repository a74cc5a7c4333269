/*
 * Creates the example_db database on a MySQL server, then runs three Flink SQL steps against it in
 * one streaming table environment. First it writes three user rows through an 'rds' sink table.
 * Then it joins three orders with an 'rds' and a 'mysql' lookup table over the same users table.
 * Last, it lists and reads the server through a registered MySqlCatalog. The insert is awaited so
 * that the lookups and the catalog query see the written rows.
 */
package example;

import com.ververica.connectors.mysql.catalog.MySqlCatalog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;

/**
 * The host's part: a local Flink that writes rows through an 'rds' table, joins input rows with
 * an 'rds' and a 'mysql' lookup table, and browses and reads the server through MySqlCatalog.
 */
public class MySqlConnectorsExample {

    public static void main(String[] args) throws Exception {
        // Each setting comes from an environment variable and falls back to the shown default when
        // the variable is unset or empty.
        String host = env("MYSQL_HOST", "127.0.0.1");
        // A non-numeric MYSQL_PORT makes Integer.parseInt throw NumberFormatException before any
        // connection is made.
        int port = Integer.parseInt(env("MYSQL_PORT", "3307"));
        String user = env("MYSQL_USER", "flink");
        String password = env("MYSQL_PASSWORD", "flink");
        // This URL names example_db, which must exist first; the connection below uses a URL
        // without a database so it works before the database is created.
        String url = String.format("jdbc:mysql://%s:%d/example_db", host, port);
        try (Connection connection =
                        DriverManager.getConnection(
                                String.format("jdbc:mysql://%s:%d/", host, port), user, password);
                Statement statement = connection.createStatement()) {
            // IF NOT EXISTS lets the example be rerun against a server where the database is
            // already there.
            statement.execute("CREATE DATABASE IF NOT EXISTS example_db");
        }

        TableEnvironment tableEnv =
                TableEnvironment.create(EnvironmentSettings.newInstance().inStreamingMode().build());
        // One option string is shared by the sink and the lookup table, so both read and write the
        // same 'users' table with the same credentials.
        String rds =
                String.format(
                        "'connector' = 'rds', 'url' = '%s', 'tableName' = 'users', "
                                + "'userName' = '%s', 'password' = '%s'",
                        url, user, password);
        // The primary key and 'createTableIfNotExists' are given only on the sink; the lookup
        // table declared later relies on the table this one creates.
        tableEnv.executeSql(
                "CREATE TABLE users_sink (id INT, name STRING, PRIMARY KEY (id) NOT ENFORCED) "
                        + "WITH ("
                        + rds
                        + ", 'createTableIfNotExists' = 'true')");
        // await blocks until the insert job finishes, so the rows exist before the lookup tables
        // and the catalog read them.
        tableEnv.executeSql(
                        "INSERT INTO users_sink VALUES (1, 'alice'), (2, 'bob'), (3, 'carol')")
                .await();

        // 'cache' = 'ALL' selects the whole-table cache; no 'cacheTTLMs' is given, so its default
        // of Long.MAX_VALUE applies.
        tableEnv.executeSql(
                "CREATE TABLE users_rds (id INT, name STRING) WITH (" + rds + ", 'cache' = 'ALL')");
        tableEnv.executeSql(
                String.format(
                        "CREATE TABLE users_mysql (id INT, name STRING, PRIMARY KEY (id) NOT ENFORCED) "
                                + "WITH ('connector' = 'mysql', 'hostname' = '%s', 'port' = '%d', "
                                + "'username' = '%s', 'password' = '%s', "
                                + "'database-name' = 'example_db', 'table-name' = 'users')",
                        host, port, user, password));
        // PROCTIME() gives the processing-time attribute that FOR SYSTEM_TIME AS OF needs; user_id
        // 4 has no matching user row.
        tableEnv.executeSql(
                "CREATE TEMPORARY VIEW orders AS SELECT order_id, user_id, PROCTIME() AS proc "
                        + "FROM (VALUES (10, 1), (11, 2), (12, 4)) AS t (order_id, user_id)");
        // LEFT JOIN keeps unmatched orders: orders 10 and 11 get alice and bob from both tables,
        // while order 12 prints null in both name columns.
        tableEnv.executeSql(
                        "SELECT o.order_id, o.user_id, r.name AS rds_name, m.name AS mysql_name "
                                + "FROM orders AS o "
                                + "LEFT JOIN users_rds FOR SYSTEM_TIME AS OF o.proc AS r ON o.user_id = r.id "
                                + "LEFT JOIN users_mysql FOR SYSTEM_TIME AS OF o.proc AS m ON o.user_id = m.id")
                .print();

        MySqlCatalog catalog =
                new MySqlCatalog(
                        "mysql_catalog", "example_db", host, port, user, password,
                        Duration.ofMinutes(1), 2, 3, Duration.ofSeconds(30), 2,
                        new Properties(), Collections.emptyList(), false);
        // The catalog is registered under the name that the three-part table path below starts
        // with.
        tableEnv.registerCatalog("mysql_catalog", catalog);
        System.out.println("Databases: " + catalog.listDatabases());
        System.out.println("Tables of example_db: " + catalog.listTables("example_db"));
        tableEnv.executeSql("SELECT * FROM mysql_catalog.example_db.users").print();
        // The catalog is closed only after the query through it has printed.
        catalog.close();
    }

    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        // An empty value counts as unset, e.g. MYSQL_PORT set to "" gives "3307".
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
