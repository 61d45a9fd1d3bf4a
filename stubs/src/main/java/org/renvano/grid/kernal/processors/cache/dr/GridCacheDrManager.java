/* Stand-in for the grid kernel's cache DR manager interface: what a cache calls on the DR manager plugged into it (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache.dr;

import java.util.Collection;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import org.renvano.grid.dr.cache.sender.GridDrStatus;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrType;

public interface GridCacheDrManager<K, V> {
    /** Hands a cache update to replication. */
    void replicate(GridDrRawEntry<K, V> entry, GridDrType drType);

    GridFuture<?> stateTransfer(Collection<Byte> dataCenterIds);

    Collection<GridDrStateTransferDescriptor> listStateTransfers() throws GridException;

    void pause() throws GridException;

    void resume() throws GridException;

    GridDrStatus drPauseState();

    void beforeExchange(long topVer, boolean left) throws GridException;

    void partitionEvicted(int part);

    int queuedKeysCount();

    int backupQueueSize();

    int batchWaitingSendCount();

    int batchWaitingAcknowledgeCount();

    int senderHubsCount();
}
