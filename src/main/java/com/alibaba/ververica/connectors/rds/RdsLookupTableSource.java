/*
 * Serves lookup (dimension) joins against an RDS MySQL table. The factory passes in the validated
 * options and the physical schema, and the planner then asks for a runtime provider. That provider
 * turns the join key indices into column names. It then wraps one of two fetchers, chosen by the
 * configured cache strategy: one that loads the whole table into a reloadable cache, or one that
 * queries per key.
 */
package com.alibaba.ververica.connectors.rds;

import com.alibaba.ververica.connectors.common.dim.LookupFunctionWrapper;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.rds.dim.RdsAllCacheRowFetcher;
import com.alibaba.ververica.connectors.rds.dim.RdsRowFetcher;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.TableFunctionProvider;
import org.apache.flink.util.Preconditions;

import static com.alibaba.ververica.connectors.rds.RdsOptions.CONNECTOR_TYPE;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_JOIN_MAX_ROWS;
import static com.alibaba.ververica.connectors.rds.RdsOptions.OPTIONAL_MAX_RETRY_TIMES;
import static com.alibaba.ververica.connectors.rds.RdsOptions.TABLE_NAME;

/**
 * A {@link LookupTableSource} implementation for RDS.
 */
public class RdsLookupTableSource implements LookupTableSource {
	private final TableSchema tableSchema;
	private final CacheConfig cacheConfig;
	/**
	 * Kept so that copy() and getLookupRuntimeProvider can re-read options; the cache settings
	 * above are derived from it once, in the constructor.
	 */
	private final ReadableConfig config;

	public RdsLookupTableSource(ReadableConfig config, TableSchema tableSchema) {
		this.config = config;
		this.tableSchema = tableSchema;
		this.cacheConfig = CacheConfig.createCacheConfig(config);
	}

	@Override
	public LookupRuntimeProvider getLookupRuntimeProvider(LookupContext context) {
		String tableName = config.get(TABLE_NAME);
		int maxRetryTimes = config.get(OPTIONAL_MAX_RETRY_TIMES);
		int maxFetchRows = config.get(OPTIONAL_JOIN_MAX_ROWS);

		// Each entry of getKeys() is an index path into the schema, and only single-index paths
		// are accepted. For fields [id, name, age] and keys {{2},{0}}, the result is [age, id], in
		// join-key order.
		String[] keyNames = new String[context.getKeys().length];
		for (int i = 0; i < keyNames.length; i++) {
			int[] innerKeyArr = context.getKeys()[i];
			Preconditions.checkArgument(
				innerKeyArr.length == 1, "JDBC only support non-nested look up keys");
			keyNames[i] = tableSchema.getFieldNames()[innerKeyArr[0]];
		}

		// The all-cache fetcher gets the reload time blacklist, scan limit and TTL bundled into
		// one reload config, while the other fetcher takes the cache strategy itself; both receive
		// the same retry count (default 10) and row limit (default 1024).
		if (cacheConfig.getCacheStrategy().isAllCache()) {
			CacheAllReloadConf reloadConf = new CacheAllReloadConf(
				cacheConfig.getTimeRangeBlacklist(),
				cacheConfig.getCacheScanLimit(),
				cacheConfig.getCacheStrategy().getTtlMs());
			return TableFunctionProvider.of(
				new LookupFunctionWrapper(
					new RdsAllCacheRowFetcher(tableName, tableSchema, keyNames, reloadConf, maxRetryTimes, maxFetchRows, config)));
		} else {
			return TableFunctionProvider.of(new LookupFunctionWrapper(
				new RdsRowFetcher(tableName, tableSchema, keyNames, cacheConfig.getCacheStrategy(), maxRetryTimes, maxFetchRows, config)));
		}
	}

	/**
	 * Rebuilds from config alone, which also recomputes the cache settings.
	 */
	@Override
	public DynamicTableSource copy() {
		return new RdsLookupTableSource(config, tableSchema);
	}

	@Override
	public String asSummaryString() {
		return CONNECTOR_TYPE;
	}
}
