/*
 * Stand-in for the grid kernel's GridConcurrentLinkedHashMap (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Insertion-ordered map safe for concurrent use. */
public class GridConcurrentLinkedHashMap<K, V> extends java.util.AbstractMap<K, V> {
    /** How entries are queued for eviction order. */
    public enum QueuePolicy {
        SINGLE_Q,
        PER_SEGMENT_Q
    }

    private final Map<K, V> map = Collections.synchronizedMap(new LinkedHashMap<K, V>());

    public GridConcurrentLinkedHashMap() {
    }

    @Override public V put(K key, V val) {
        return map.put(key, val);
    }

    @Override public V get(Object key) {
        return map.get(key);
    }

    @Override public V remove(Object key) {
        return map.remove(key);
    }

    @Override public Set<Entry<K, V>> entrySet() {
        synchronized (map) {
            return new java.util.LinkedHashSet<>(map.entrySet());
        }
    }
}
