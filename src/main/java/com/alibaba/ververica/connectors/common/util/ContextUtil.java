package com.alibaba.ververica.connectors.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.Factory;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * Rewrites a table's option keys to the keys its factory declares, so that keys written in
 * another letter case (for example 'tablename' for 'tableName') are accepted.
 */
public class ContextUtil {

    /**
     * Returns a context whose option keys that equal a declared (required or optional) option key
     * ignoring case are written as the declared key. Other keys are kept as they are.
     */
    public static DynamicTableFactory.Context normalizeContext(
            Factory factory, DynamicTableFactory.Context context) {
        Set<ConfigOption<?>> declaredOptions = new HashSet<>(factory.requiredOptions());
        declaredOptions.addAll(factory.optionalOptions());
        Map<String, String> declaredKeys = new HashMap<>();
        for (ConfigOption<?> option : declaredOptions) {
            declaredKeys.put(option.key().toLowerCase(), option.key());
        }

        ResolvedCatalogTable catalogTable = context.getCatalogTable();
        Map<String, String> options = new HashMap<>();
        for (Map.Entry<String, String> entry : catalogTable.getOptions().entrySet()) {
            String key = declaredKeys.getOrDefault(entry.getKey().toLowerCase(), entry.getKey());
            options.put(key, entry.getValue());
        }
        return new FactoryUtil.DefaultDynamicTableContext(
                context.getObjectIdentifier(),
                catalogTable.copy(options),
                context.getConfiguration(),
                context.getClassLoader(),
                context.isTemporary());
    }
}
