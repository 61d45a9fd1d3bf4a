/* Stand-in for the grid kernel's sender hub store entry (public DR API). */
package org.renvano.grid.dr.hub.sender.store;

public interface GridDrSenderHubStoreEntry {
    byte[] data();

    /** Marks the entry delivered to the cursor's data centre. */
    void acknowledge();
}
