/*
 * Holds which node paused DR replication, why, and an optional error message, in a form that can
 * be sent between nodes through Externalizable. There are no setters; only readExternal fills the
 * fields after construction. Equality and hashing cover all three fields, so two records match
 * only when node, reason and message all agree. The serialized form writes node ID, reason ordinal
 * and message in a fixed order that readExternal reads back in the same order.
 */
package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;

import org.renvano.grid.dr.cache.sender.GridDrPauseReason;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Information about DR pause on certain node.
 */
public class GridDrPauseInfo implements Externalizable {
    /** Node ID. */
    private UUID nodeId;

    /** Pause reason. */
    private GridDrPauseReason reason;

    /** Error message. */
    private String errMsg;

    /**
     * Empty constructor required for {@link Externalizable}.
     */
    public GridDrPauseInfo() {
        // No-op.
    }

    /**
     * Constructor.
     *
     * @param nodeId Node ID.
     * @param reason Pause reason.
     * @param errMsg Error message.
     */
    public GridDrPauseInfo(UUID nodeId, GridDrPauseReason reason, @Nullable String errMsg) {
        // The node ID is required while only the message is marked nullable; the check runs only
        // when assertions are enabled.
        assert nodeId != null;

        this.nodeId = nodeId;
        this.reason = reason;
        this.errMsg = errMsg;
    }

    /**
     * @return Node ID.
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

    /** {@inheritDoc} */
    @SuppressWarnings("RedundantIfStatement")
    @Override public boolean equals(Object obj) {
        // Uses instanceof, so an instance of a subclass can also compare equal to this one.
        if (obj == null || !(obj instanceof GridDrPauseInfo))
            return false;

        GridDrPauseInfo other = (GridDrPauseInfo)obj;

        // All three fields take part, the same set that hashCode combines.
        return F.eq(nodeId, other.nodeId) && F.eq(reason, other.reason) && F.eq(errMsg, other.errMsg);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Combines the fields with the usual multiplier of 31, counting a null field as 0; with a
        // null reason and null message the result is 31 * 31 * nodeId.hashCode(), wrapping on int
        // overflow.
        int res = nodeId != null ? nodeId.hashCode() : 0;

        res = 31 * res + (reason != null ? reason.hashCode() : 0);
        res = 31 * res + (errMsg != null ? errMsg.hashCode() : 0);

        return res;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        U.writeUuid(out, nodeId);
        // The enum is sent as its ordinal, so readExternal needs GridDrPauseReason to list its
        // constants in the same order on both sides.
        U.writeEnum0(out, reason);
        U.writeString(out, errMsg);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads the fields in exactly the order writeExternal wrote them; changing the order in
        // only one of the two methods corrupts the stream.
        nodeId = U.readUuid(in);
        reason = GridDrPauseReason.fromOrdinal(U.readEnumOrdinal0(in));
        errMsg = U.readString(in);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrPauseInfo.class, this);
    }
}
