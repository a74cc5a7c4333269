package com.alibaba.ververica.connectors.jdbc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the SQL statements of the rds connector for MySQL. Names are quoted with backticks and
 * every value is a "?" parameter.
 */
public class MySqlUtils {

    /**
     * "SELECT `a`, `b` FROM `t` WHERE `k` = ? AND ...", without WHERE when there are no condition
     * fields.
     */
    public static String getSelectSql(
            String[] fieldNames, String[] conditionFields, String tableName) {
        String sql = "SELECT " + quoteAll(Arrays.asList(fieldNames)) + " FROM " + quote(tableName);
        if (conditionFields.length == 0) {
            return sql;
        }
        return sql
                + " WHERE "
                + Arrays.stream(conditionFields)
                        .map(f -> quote(f) + " = ?")
                        .collect(Collectors.joining(" AND "));
    }

    /** "INSERT INTO `t` (`a`, `b`) VALUES (?, ?)". */
    public static String getInsertSql(String[] fieldNames, String tableName) {
        String placeholders =
                Arrays.stream(fieldNames).map(f -> "?").collect(Collectors.joining(", "));
        return "INSERT INTO "
                + quote(tableName)
                + " ("
                + quoteAll(Arrays.asList(fieldNames))
                + ") VALUES ("
                + placeholders
                + ")";
    }

    /**
     * "DELETE FROM `t` WHERE `a` = ? AND `b` IS NULL": the field at index i becomes "IS NULL" and
     * takes no parameter when i is in nullFieldIndexes.
     */
    public static String getDeleteSql(
            List<String> fieldNames, String tableName, Set<Integer> nullFieldIndexes) {
        List<String> conditions = new ArrayList<>();
        for (int i = 0; i < fieldNames.size(); i++) {
            String field = quote(fieldNames.get(i));
            conditions.add(nullFieldIndexes.contains(i) ? field + " IS NULL" : field + " = ?");
        }
        return "DELETE FROM " + quote(tableName) + " WHERE " + String.join(" AND ", conditions);
    }

    /**
     * The insert statement followed by "ON DUPLICATE KEY UPDATE `c`=VALUES(`c`), ..." for every
     * column that is neither a key column nor excluded. When no column is left, the first key
     * column is set to itself, so the statement stays valid and an existing row is kept as it is.
     */
    public static String getDuplicateUpdateSql(
            String[] fieldNames,
            List<String> pkFields,
            List<String> excludeUpdateColumns,
            String tableName) {
        List<String> updates = new ArrayList<>();
        for (String field : fieldNames) {
            if ((pkFields == null || !pkFields.contains(field))
                    && !excludeUpdateColumns.contains(field)) {
                updates.add(quote(field) + "=VALUES(" + quote(field) + ")");
            }
        }
        if (updates.isEmpty()) {
            String keep =
                    quote(pkFields == null || pkFields.isEmpty() ? fieldNames[0] : pkFields.get(0));
            updates.add(keep + "=" + keep);
        }
        return getInsertSql(fieldNames, tableName)
                + " ON DUPLICATE KEY UPDATE "
                + String.join(", ", updates);
    }

    private static String quoteAll(List<String> names) {
        return names.stream().map(MySqlUtils::quote).collect(Collectors.joining(", "));
    }

    private static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }
}
