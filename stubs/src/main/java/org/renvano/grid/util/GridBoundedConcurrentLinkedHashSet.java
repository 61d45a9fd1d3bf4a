/* Stand-in for the grid kernel's bounded insertion-ordered concurrent set: the eldest elements leave past the bound (kernel API). */
package org.renvano.grid.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Keeps elements in insertion order under one monitor: add moves an element already present to the
 * end, drops the eldest past max (no bound when max is 0 or less) and always returns true;
 * initCap, loadFactor and concurLvl go unused.
 */
public class GridBoundedConcurrentLinkedHashSet<E> extends AbstractSet<E> {
    private final int max;
    private final LinkedHashSet<E> set = new LinkedHashSet<>();

    public GridBoundedConcurrentLinkedHashSet(int max, int initCap, float loadFactor, int concurLvl) {
        this.max = max;
    }

    @Override public synchronized boolean add(E e) {
        set.remove(e);
        set.add(e);
        while (max > 0 && set.size() > max) {
            Iterator<E> it = set.iterator();
            it.next();
            it.remove();
        }
        return true;
    }

    /** Iterates over a snapshot; remove() removes from the set. */
    @Override public Iterator<E> iterator() {
        final Iterator<E> snap;
        synchronized (this) {
            snap = new ArrayList<>(set).iterator();
        }
        return new Iterator<E>() {
            private E cur;

            @Override public boolean hasNext() { return snap.hasNext(); }

            @Override public E next() { return cur = snap.next(); }

            @Override public void remove() {
                synchronized (GridBoundedConcurrentLinkedHashSet.this) {
                    set.remove(cur);
                }
            }
        };
    }

    @Override public synchronized int size() { return set.size(); }

    public int sizex() { return size(); }

    @Override public synchronized void clear() { set.clear(); }
}
