/*
 * Holds one connection's data center ID and its ignored data center IDs, and serializes them as a
 * single byte followed by a byte array. readExternal restores them in the same order.
 */
package org.renvano.grid.kernal.processors.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.dr.hub.sender.GridDrSenderHubConnectionConfiguration;
import org.renvano.grid.util.typedef.internal.U;

/**
 * Sender hub remote attributes.
 */
public class GridDrSenderHubRemoteAttributes implements Externalizable {
    /** Data center ID. */
    private byte dataCenterId;

    /** Replicas ignore. */
    private byte[] replicasIgnore;

    /**
     * Required by {@link Externalizable}.
     */
    public GridDrSenderHubRemoteAttributes() {
        // No-op.
    }

    /**
     * Constructor.
     *
     * @param replicaCfg Connection configuration.
     */
    public GridDrSenderHubRemoteAttributes(GridDrSenderHubConnectionConfiguration replicaCfg) {
        dataCenterId = replicaCfg.getDataCenterId();

        // The array is stored as the configuration returns it; if it is null,
        // GridDrSenderHubAttributes skips it when building ignore lists.
        replicasIgnore = replicaCfg.getIgnoredDataCenterIds();
    }

    /**
     * @return Remote data center ID.
     */
    public byte dataCenterId() {
        return dataCenterId;
    }

    /**
     * @return Replicas ignore.
     */
    public byte[] replicasIgnore() {
        return replicasIgnore;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // The field order here must match readExternal: the ID byte first, then the array through
        // U.writeByteArray.
        out.writeByte(dataCenterId);

        U.writeByteArray(out, replicasIgnore);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        dataCenterId = in.readByte();

        replicasIgnore = U.readByteArray(in);
    }
}
