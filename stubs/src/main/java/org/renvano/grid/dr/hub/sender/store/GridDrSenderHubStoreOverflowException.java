/* Stand-in for the grid kernel's sender hub store overflow exception (public DR API). */
package org.renvano.grid.dr.hub.sender.store;

import org.renvano.grid.GridException;

public class GridDrSenderHubStoreOverflowException extends GridException {
    public GridDrSenderHubStoreOverflowException() {
        super("DR sender hub store is full.");
    }
}
