/*
 * Stand-in for the grid kernel's GridBoundedConcurrentLinkedHashSet (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang.utils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/** Insertion-ordered set that drops its oldest element past a maximum size. */
public class GridBoundedConcurrentLinkedHashSet<E> extends AbstractSet<E> {
    private final int max;

    private final LinkedHashSet<E> set = new LinkedHashSet<>();

    public GridBoundedConcurrentLinkedHashSet(int max) {
        this.max = max;
    }

    /**
     * @param max Maximum size.
     * @param initCap Initial capacity (sizing hint).
     * @param loadFactor Load factor (sizing hint).
     * @param concurLvl Concurrency level (sizing hint).
     * @param plc Queue policy (this stand-in keeps one queue).
     */
    public GridBoundedConcurrentLinkedHashSet(int max, int initCap, float loadFactor, int concurLvl,
        GridConcurrentLinkedHashMap.QueuePolicy plc) {
        this(max);
    }

    @Override public synchronized boolean add(E e) {
        boolean res = set.add(e);

        if (res && set.size() > max) {
            Iterator<E> it = set.iterator();

            it.next();
            it.remove();
        }

        return res;
    }

    @Override public synchronized boolean remove(Object o) {
        return set.remove(o);
    }

    @Override public synchronized boolean contains(Object o) {
        return set.contains(o);
    }

    @Override public synchronized Iterator<E> iterator() {
        return new LinkedHashSet<>(set).iterator();
    }

    @Override public synchronized int size() {
        return set.size();
    }
}
