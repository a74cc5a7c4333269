/*
 * Checks which lookup-cache, retry and flush settings MySqlOptions.validateConfigOptions accepts;
 * each case builds a Configuration from string pairs and treats an IllegalStateException as
 * rejection.
 */
package com.ververica.connectors.mysql.table;

import org.apache.flink.configuration.Configuration;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The range rules of {@link MySqlOptions#validateConfigOptions}. */
public class MySqlOptionsTest {

    /**
     * Arguments come as key, value pairs; any exception other than IllegalStateException escapes
     * and fails the test instead of counting as invalid.
     */
    private static boolean valid(String... keyValues) {
        Configuration config = new Configuration();
        for (int i = 0; i < keyValues.length; i += 2) {
            config.setString(keyValues[i], keyValues[i + 1]);
        }
        try {
            MySqlOptions.validateConfigOptions(config);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Test
    public void testCacheRules() {
        assertTrue(valid());
        assertTrue(valid("lookup.cache.strategy", "LRU"));
        // Under LRU a zero row bound and a zero TTL are each rejected, and under ALL a zero TTL is
        // rejected too.
        assertFalse(valid("lookup.cache.strategy", "LRU", "lookup.cache.max-rows", "0"));
        assertFalse(valid("lookup.cache.strategy", "LRU", "lookup.cache.ttl", "0s"));
        assertFalse(valid("lookup.cache.strategy", "ALL", "lookup.cache.ttl", "0s"));
        // Only LRU bounds the rows, and a cache that is not used needs no TTL.
        assertTrue(valid("lookup.cache.strategy", "ALL", "lookup.cache.max-rows", "0"));
        assertTrue(valid("lookup.cache.strategy", "NONE", "lookup.cache.ttl", "0s"));
        assertTrue(valid("lookup.cache.ttl", "0s"));
    }

    @Test
    public void testRetryAndFlushRules() {
        // Zero is accepted as the lower bound of each retry count and flush setting, while the -1
        // cases below are rejected.
        assertTrue(
                valid(
                        "lookup.max-retries", "0",
                        "sink.max-retries", "0",
                        "sink.buffer-flush.max-rows", "0",
                        "sink.buffer-flush.interval", "0s"));
        assertFalse(valid("lookup.max-retries", "-1"));
        assertFalse(valid("sink.max-retries", "-1"));
        assertFalse(valid("sink.buffer-flush.max-rows", "-1"));
    }
}
