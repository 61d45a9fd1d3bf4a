/*
 * Identifies a state transfer by its GridUuid together with the target data center IDs. The
 * constructor copies these IDs and sorts them in ascending order, so the same set given in any
 * order gives the same list. Only the ID takes part in equals and hashCode. Two keys with the same
 * ID but different data centers therefore count as equal, for example in hash-based collections.
 */
package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.renvano.grid.GridUuid;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;

/**
 * State transfer key.
 */
public class GridDrStateTransferKey implements Externalizable {
    /** ID. */
    private GridUuid id;

    /** Data center IDs, sorted. */
    private List<Byte> dataCenterIds;

    /**
     * Empty constructor required for {@link Externalizable}.
     */
    public GridDrStateTransferKey() {
        // No-op.
    }

    /**
     * Constructor.
     *
     * @param id ID.
     * @param dataCenterIds Data center IDs.
     */
    public GridDrStateTransferKey(GridUuid id, Collection<Byte> dataCenterIds) {
        // At least one data center is required; this is checked only when assertions are enabled.
        assert !dataCenterIds.isEmpty();

        this.id = id;

        // Copying into a new list lets it be sorted without touching the caller's collection; for
        // example, {3, 1, 2} is stored as [1, 2, 3].
        this.dataCenterIds = new ArrayList<>(dataCenterIds);

        Collections.sort(this.dataCenterIds);
    }

    /**
     * @return ID.
     */
    public GridUuid id() {
        return id;
    }

    /**
     * @return Data center IDs.
     */
    public Collection<Byte> dataCenterIds() {
        return dataCenterIds;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        U.writeGridUuid(out, id);
        U.writeByteCollection(out, dataCenterIds);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = U.readGridUuid(in);
        // The list that is read back is not sorted again, so it keeps the order that writeExternal
        // sent.
        dataCenterIds = U.readByteList(in);
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;

        // Comparing with getClass instead of instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass())
            return false;

        GridDrStateTransferKey that = (GridDrStateTransferKey)o;

        return F.eq(id, that.id);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Hashes only the ID, matching equals, so the data center list has no effect on where the
        // key lands in a hash table.
        return id.hashCode();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrStateTransferKey.class, this);
    }
}
