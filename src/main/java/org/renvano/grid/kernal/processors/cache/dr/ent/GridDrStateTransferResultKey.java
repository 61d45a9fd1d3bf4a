/*
 * Wraps a state transfer GridUuid as a key whose equality, hash and serialized form all depend on
 * that ID alone.
 */
package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.GridUuid;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.internal.U;

/**
 * State transfer result key.
 */
public class GridDrStateTransferResultKey implements Externalizable {
    /** ID. */
    private GridUuid id;

    /**
     * Empty constructor required for {@link Externalizable}.
     */
    public GridDrStateTransferResultKey() {
        // No-op.
    }

    /**
     * Constructor.
     *
     * @param id ID.
     */
    public GridDrStateTransferResultKey(GridUuid id) {
        this.id = id;
    }

    /**
     * @return ID.
     */
    public GridUuid id() {
        return id;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object obj) {
        // instanceof already rejects null, and an instance of a subclass with the same ID compares
        // equal.
        return obj != null && obj instanceof GridDrStateTransferResultKey
            && F.eq(id, ((GridDrStateTransferResultKey)obj).id());
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Hashes the same ID that equals compares, so equal keys always share a hash code.
        return id.hashCode();
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Only the ID is written and read back, so a deserialized key equals the one that was
        // written.
        U.writeGridUuid(out, id);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = U.readGridUuid(in);
    }
}
