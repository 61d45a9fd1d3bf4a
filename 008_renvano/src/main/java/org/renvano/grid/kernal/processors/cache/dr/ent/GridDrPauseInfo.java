/*
 * Holds one pause record: the node ID, a pause reason and an optional error text. Instances
 * compare equal only when all three fields match. They serialize through Externalizable: the
 * public no-argument constructor builds an empty instance and readExternal then fills it, so both
 * methods must handle the fields in the same order.
 */
package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;

import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Pause data.
 */
public class GridDrPauseInfo implements Externalizable {
    /** Node iD. */
    private UUID nodeId;

    /** Pause reason. */
    private GridDrPauseReason reason;

    /** Error message. */
    private String errMsg;

    /**
     * @param nodeId Node ID.
     * @param reason Reason.
     * @param errMsg Error message.
     */
    public GridDrPauseInfo(UUID nodeId, GridDrPauseReason reason,
        @Nullable String errMsg) {
        // A node ID is required. The reason and message may be null. The check only runs when
        // assertions are enabled.
        assert nodeId != null;

        this.nodeId = nodeId;
        this.reason = reason;
        this.errMsg = errMsg;
    }

    /**
     * For externalization only.
     */
    public GridDrPauseInfo() {
    }

    /**
     * @return Node iD.
     */
    public UUID nodeId() {
        return nodeId;
    }

    /**
     * @return Pause reason.
     */
    public GridDrPauseReason reason() {
        return reason;
    }

    /**
     * @return Error message.
     */
    @Nullable public String error() {
        return errMsg;
    }

    /**
     * @param obj Object to check.
     * @return Equality flag.
     */
    @Override public boolean equals(Object obj) {
        // Subclass instances pass this check too, so equality is decided only by the three field
        // comparisons below.
        if (obj == null || !(obj instanceof GridDrPauseInfo))
            return false;

        GridDrPauseInfo other = (GridDrPauseInfo) obj;

        return F.eq(nodeId, other.nodeId) &&
            F.eq(reason, other.reason) &&
            F.eq(errMsg, other.errMsg);
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // The order node ID, reason, message is the wire format and must stay in step with
        // readExternal.
        U.writeUuid(out, nodeId);
        U.writeEnum(out, reason);
        U.writeString(out, errMsg);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Called on an instance made by the no-argument constructor. It reads in the same order
        // writeExternal wrote.
        nodeId = U.readUuid(in);
        reason = U.readEnum(in, GridDrPauseReason.class);
        errMsg = U.readString(in);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrPauseInfo.class, this);
    }
}
