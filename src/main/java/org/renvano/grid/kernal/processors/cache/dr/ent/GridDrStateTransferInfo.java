package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.UUID;

import org.renvano.grid.GridUuid;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;

/**
 * State transfer info.
 */
public class GridDrStateTransferInfo implements Externalizable {
    /** ID. */
    private GridUuid id;

    /** Topology version. */
    private long topVer;

    /** Partition assignment. */
    private Map<Integer, UUID> parts;

    /**
     * Empty constructor required for {@link Externalizable}.
     */
    public GridDrStateTransferInfo() {
        // No-op.
    }

    /**
     * Constructor.
     *
     * @param id ID.
     * @param topVer Topology version.
     * @param parts Partition assignment.
     */
    public GridDrStateTransferInfo(GridUuid id, long topVer, Map<Integer, UUID> parts) {
        // An assignment must name at least one partition. The map is kept by reference, not
        // copied, so later changes by the caller are visible here.
        assert !parts.isEmpty();

        this.id = id;
        this.topVer = topVer;
        this.parts = parts;
    }

    /**
     * @return ID.
     */
    public GridUuid id() {
        return id;
    }

    /**
     * @return Topology version.
     */
    public long topologyVersion() {
        return topVer;
    }

    /**
     * @return Partition assignment.
     */
    public Map<Integer, UUID> partitions() {
        return parts;
    }

    /**
     * @param parts Partition assignment.
     */
    public void partitions(Map<Integer, UUID> parts) {
        // Replaces the assignment as given, without the constructor's emptiness check.
        this.parts = parts;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Order is topology version, then ID, then partition map. readExternal must read in
        // exactly this order.
        out.writeLong(topVer);
        U.writeGridUuid(out, id);
        U.writeMap(out, parts);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        topVer = in.readLong();
        id = U.readGridUuid(in);
        parts = U.readMap(in);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrStateTransferInfo.class, this);
    }
}
