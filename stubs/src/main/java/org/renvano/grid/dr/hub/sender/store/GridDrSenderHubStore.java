/* Stand-in for the grid kernel's sender hub store: keeps batches until every target data centre acknowledged them (public DR API). */
package org.renvano.grid.dr.hub.sender.store;

import org.renvano.grid.GridException;

public interface GridDrSenderHubStore {
    /**
     * @param dataCenterIds Target data centres.
     * @param data Batch bytes.
     * @throws GridDrSenderHubStoreOverflowException If the store is full.
     * @throws GridException If failed.
     */
    void store(byte[] dataCenterIds, byte[] data) throws GridException;

    /**
     * @param dataCenterId Data centre.
     * @return Cursor over the entries not yet acknowledged by that data centre, oldest first.
     * @throws GridException If failed.
     */
    GridDrSenderHubStoreCursor cursor(byte dataCenterId) throws GridException;
}
