package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;

import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;

/**
 * Key of a sender hub stop record in a DR system cache.
 */
public class GridDrSenderHubStopKey implements Externalizable {
    /** ID of the stopped sender hub node. */
    private UUID nodeId;

    /**
     * Empty constructor required for {@link Externalizable}.
     */
    public GridDrSenderHubStopKey() {
        // No-op.
    }

    /**
     * Constructor.
     *
     * @param nodeId Sender hub node ID.
     */
    public GridDrSenderHubStopKey(UUID nodeId) {
        assert nodeId != null;

        this.nodeId = nodeId;
    }

    /**
     * @return Sender hub node ID.
     */
    public UUID nodeId() {
        return nodeId;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object obj) {
        return obj instanceof GridDrSenderHubStopKey && F.eq(nodeId, ((GridDrSenderHubStopKey)obj).nodeId);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return nodeId.hashCode();
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        U.writeUuid(out, nodeId);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        nodeId = U.readUuid(in);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrSenderHubStopKey.class, this);
    }
}
