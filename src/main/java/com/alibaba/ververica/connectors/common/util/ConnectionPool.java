package com.alibaba.ververica.connectors.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A keyed pool of shared resources, such as data sources, with a reference count per key. The
 * last user to remove a key is told so and closes the resource.
 */
public class ConnectionPool<T> {
    private final Map<String, T> resources = new HashMap<>();
    private final Map<String, Integer> references = new HashMap<>();

    public synchronized boolean contains(String key) {
        return resources.containsKey(key);
    }

    /** Returns the resource of the key and adds one reference to it. */
    public synchronized T get(String key) {
        T resource = resources.get(key);
        if (resource != null) {
            references.merge(key, 1, Integer::sum);
        }
        return resource;
    }

    /** Stores the resource with one reference. */
    public synchronized void put(String key, T resource) {
        resources.put(key, resource);
        references.put(key, 1);
    }

    /**
     * Drops one reference. Returns true only when that was the last one; the entry is then
     * removed.
     */
    public synchronized boolean remove(String key) {
        Integer count = references.get(key);
        if (count == null) {
            return false;
        }
        if (count > 1) {
            references.put(key, count - 1);
            return false;
        }
        references.remove(key);
        resources.remove(key);
        return true;
    }
}
