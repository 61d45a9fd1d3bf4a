/*
 * Stand-in for the grid kernel's GridConcurrentHashSet (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang.utils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/** Concurrent hash set. */
public class GridConcurrentHashSet<E> extends AbstractSet<E> {
    private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<>();

    public GridConcurrentHashSet() {
    }

    @Override public boolean add(E e) {
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override public int size() {
        return map.size();
    }
}
