/*
 * Stand-in for the grid kernel's GridConcurrentHashMap (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Concurrent hash map. */
public class GridConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
    /** Factory of a value for an absent key. */
    public interface Fun<K, V> {
        public V apply(K key);
    }

    public GridConcurrentHashMap() {
    }

    public GridConcurrentHashMap(int initCap) {
        super(initCap);
    }

    public GridConcurrentHashMap(Map<? extends K, ? extends V> m) {
        super(m);
    }

    /** @return Value for the key, made by {@code f} and put when absent. */
    public V computeIfAbsent(K key, final Fun<? super K, ? extends V> f) {
        return computeIfAbsent(key, (java.util.function.Function<K, V>)f::apply);
    }
}
