/* Stand-in for the grid kernel's streamer window. */
package org.renvano.grid.streamer;

import java.util.Collection;

/**
 * Window of a streamer: the events stages put in it.
 */
public interface GridStreamerWindow<E> {
    /** @return Window name. */
    public String name();

    /** @return Number of events in the window. */
    public int size();

    /**
     * @param evt Event to add.
     * @return Whether the window took it.
     */
    public boolean enqueue(E evt);

    /** @return Events in the window, oldest first. */
    public Collection<E> snapshot();

    /** Drops the window's events. */
    public void reset();
}
