/* Stand-in: the internal name of org.renvano.grid.GridLocalEventListener. */
package org.renvano.grid.kernal.managers.eventstorage;

public interface GridLocalEventListener extends org.renvano.grid.GridLocalEventListener {
    /** Gets the events the kernel records (all of them are {@code events.GridEvent}s). */
    public void onEvent(org.renvano.grid.events.GridEvent evt);

    @Override public default void onEvent(org.renvano.grid.GridEvent evt) {
        onEvent((org.renvano.grid.events.GridEvent)evt);
    }
}
