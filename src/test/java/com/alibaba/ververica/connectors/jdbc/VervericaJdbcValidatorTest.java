/*
 * Exercises VervericaJdbcValidator.validateConfigOptions. Each case builds a fresh Configuration
 * and compares only the class of the RuntimeException thrown, or null when validation passes. In
 * these cases, IllegalArgumentException marks a missing url or tableName or an unknown cache name,
 * and IllegalStateException marks a value that breaks a rule.
 */
package com.alibaba.ververica.connectors.jdbc;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.jdbc.dialect.MySQLDialect;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules of VervericaJdbcValidator.validateConfigOptions. */
public class VervericaJdbcValidatorTest {

    /** Validates url, tableName and the given options; returns the exception class, or null. */
    private static Class<?> check(boolean withUrlAndTable, String... options) {
        Configuration conf = new Configuration();
        if (withUrlAndTable) {
            conf.setString("url", "jdbc:mysql://127.0.0.1:3307/db");
            conf.setString("tableName", "t");
        }
        // Options alternate key and value. An odd count throws an index error here, before the
        // try.
        for (int i = 0; i < options.length; i += 2) {
            conf.setString(options[i], options[i + 1]);
        }
        // Only RuntimeException is caught, and messages are ignored. The test tells failures apart
        // by exception class alone.
        try {
            VervericaJdbcValidator.validateConfigOptions(conf, new MySQLDialect());
            return null;
        } catch (RuntimeException e) {
            return e.getClass();
        }
    }

    @Test
    public void rules() {
        Class<?> arg = IllegalArgumentException.class;
        Class<?> state = IllegalStateException.class;
        assertEquals(arg, check(false, "tableName", "t"));
        assertEquals(arg, check(false, "url", "jdbc:mysql://h/db"));
        assertEquals(null, check(true));
        // A non-MySQL URL fails for the MySQL dialect.
        assertEquals(state, check(true, "url", "jdbc:postgresql://h/db"));
        // A user name needs a password, but the password alone passes on the next lines.
        assertEquals(state, check(true, "userName", "u"));
        assertEquals(null, check(true, "userName", "u", "password", "p"));
        assertEquals(null, check(true, "password", "p"));
        assertEquals(state, check(true, "maxRetryTimes", "-1"));
        assertEquals(null, check(true, "maxRetryTimes", "0"));
        assertEquals(arg, check(true, "cache", "lfu"));
        // Cache names are accepted in either case. LRU needs both cacheSize and cacheTTLMs above
        // 0.
        assertEquals(state, check(true, "cache", "lru", "cacheSize", "0"));
        assertEquals(state, check(true, "cache", "LRU", "cacheTTLMs", "0"));
        assertEquals(null, check(true, "cache", "LRU", "cacheSize", "1", "cacheTTLMs", "1"));
        // ALL needs cacheTTLMs above 0 but accepts a cacheSize of 0. None skips the TTL check.
        assertEquals(state, check(true, "cache", "all", "cacheTTLMs", "0"));
        assertEquals(null, check(true, "cache", "ALL", "cacheSize", "0", "cacheTTLMs", "1"));
        assertEquals(null, check(true, "cache", "none", "cacheTTLMs", "0"));
        // Without 'cache', the default ALL is not checked.
        assertEquals(null, check(true, "cacheTTLMs", "0"));
        assertEquals(state, check(true, "batchSize", "-1"));
        assertEquals(state, check(true, "flushIntervalMs", "-1"));
        // Zero batch size and zero flush interval pass; only negatives fail.
        assertEquals(null, check(true, "batchSize", "0", "flushIntervalMs", "0"));
    }
}
