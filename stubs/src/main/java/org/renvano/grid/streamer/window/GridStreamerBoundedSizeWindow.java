/* Stand-in for the grid kernel's bounded size window: keeps the latest events, up to a maximum. */
package org.renvano.grid.streamer.window;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;

import org.renvano.grid.streamer.GridStreamerWindow;

/**
 * Window of the latest events, up to its maximum size.
 */
public class GridStreamerBoundedSizeWindow<E> implements GridStreamerWindow<E> {
    /** Name. */
    private String name;

    /** Maximum size. */
    private int maxSize = 1000;

    /** Events. */
    private final ArrayDeque<E> evts = new ArrayDeque<>();

    @Override public String name() {
        return name;
    }

    /** @param name Window name. */
    public void setName(String name) {
        this.name = name;
    }

    /** @return Maximum size. */
    public int getMaximumSize() {
        return maxSize;
    }

    /** @param maxSize Maximum size. */
    public void setMaximumSize(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override public synchronized int size() {
        return evts.size();
    }

    @Override public synchronized boolean enqueue(E evt) {
        evts.addLast(evt);

        while (evts.size() > maxSize)
            evts.removeFirst();

        return true;
    }

    @Override public synchronized Collection<E> snapshot() {
        return new ArrayList<>(evts);
    }

    @Override public synchronized void reset() {
        evts.clear();
    }
}
