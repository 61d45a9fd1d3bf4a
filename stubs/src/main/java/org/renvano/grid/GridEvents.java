/*
 * Stand-in for the grid kernel's event facade of a node: the local event query and the switching of
 * event recording that Visor uses.
 */
package org.renvano.grid;

import java.util.Collection;
import org.renvano.grid.lang.GridPredicate;

/**
 * Events of the local node.
 */
public interface GridEvents {
    /**
     * @param p Filter.
     * @return Recorded local events that pass the filter.
     */
    public Collection<org.renvano.grid.events.GridEvent> localQuery(
        GridPredicate<? super org.renvano.grid.events.GridEvent> p);

    /**
     * Starts recording the given event types on the local node.
     *
     * @param types Event types.
     */
    public void enableLocal(int[] types);

    /**
     * Stops recording the given event types on the local node.
     *
     * @param types Event types.
     */
    public void disableLocal(int[] types);

    /**
     * Calls the listener on each local event of the given types.
     *
     * @param lsnr Listener (its result is not used).
     * @param types Event types.
     */
    public void localListen(GridPredicate<? super org.renvano.grid.events.GridEvent> lsnr, int... types);

    /**
     * Stops calling the listener.
     *
     * @param lsnr Listener given to {@link #localListen}.
     * @param types Event types.
     */
    public void stopLocalListen(GridPredicate<? super org.renvano.grid.events.GridEvent> lsnr, int... types);
}
