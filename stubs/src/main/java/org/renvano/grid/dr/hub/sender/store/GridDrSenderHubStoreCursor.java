/* Stand-in for the grid kernel's sender hub store cursor (public DR API). */
package org.renvano.grid.dr.hub.sender.store;

import org.renvano.grid.GridException;

public interface GridDrSenderHubStoreCursor extends AutoCloseable {
    /** @return Next entry or {@code null} if there is none for now. */
    GridDrSenderHubStoreEntry next() throws GridException;

    @Override void close() throws GridException;
}
