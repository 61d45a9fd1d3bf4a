package org.renvano.grid.kernal.processors.dr;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.typedef.internal.U;

/**
 * DR replication hub attributes.
 */
public class GridDrSendHubReplicaAttributes implements Externalizable {
    /** Data center ID. */
    private String dataCenterId;

    /** Whether node is a redundant hub. */
    private boolean redundant;

    /**
     * Constructor.
     *
     * @param dataCenterId DC ID.
     * @param redundant Redundant flag.
     */
    public GridDrSendHubReplicaAttributes(String dataCenterId, boolean redundant) {
        this.dataCenterId = dataCenterId;
        this.redundant = redundant;
    }

    /**
     * {@link Externalizable} support.
     */
    public GridDrSendHubReplicaAttributes() {
        // No-op.
    }

    /**
     * @return DC ID.
     */
    public String dataCenterId() {
        return dataCenterId;
    }

    /**
     * @return Redundant flag.
     */
    public boolean redundant() {
        return redundant;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Field order must match readExternal: data center ID first, then the redundant flag.
        U.writeString(out, dataCenterId);

        out.writeBoolean(redundant);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in the same order writeExternal writes: string, then boolean.
        dataCenterId = U.readString(in);

        redundant = in.readBoolean();
    }
}
