/*
 * Identifies a cached item of one collection by collection ID, node UUID and a local sequence
 * number, and carries a range ID that GridMongoAffinityMapper returns as the affinity key, so all
 * keys of one range map together. Keys are serialized field by field, sorted by compareTo, and
 * equal only when all four fields match.
 */
package org.renvano.grid.kernal.processors.mongo.cache;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.typedef.internal.U;

public class GridMongoCacheKey implements Externalizable, Comparable<GridMongoCacheKey>, GridMongoRangeIdAware {
    /**
     * Shared by every instance in this JVM; the first key built by the three-argument constructor
     * gets local ID 1, the next 2.
     */
    private static final AtomicInteger INC = new AtomicInteger();

    private long colId;

    private UUID globalId;

    private int locId;

    private long rangeId;

    /**
     * Required by Externalizable; fields stay zero or null until readExternal fills them.
     */
    public GridMongoCacheKey() {
    }

    /**
     * @param colId Collection ID.
     * @param globalId Node global ID.
     * @param rangeId Range ID for affinity key.
     */
    public GridMongoCacheKey(long colId, UUID globalId, long rangeId) {
        this.colId = colId;
        this.rangeId = rangeId;

        this.globalId = globalId;
        // Takes a fresh number each call, so two keys with equal collection, node and range still
        // differ.
        this.locId = INC.incrementAndGet();
    }

    /**
     * @param colId Collection ID.
     * @param globalId Node global ID.
     * @param locId Node local ID.
     * @param rangeId Range ID for affinity key.
     */
    public GridMongoCacheKey(long colId, UUID globalId, int locId, long rangeId) {
        this.colId = colId;
        this.rangeId = rangeId;

        this.globalId = globalId;
        // Uses the given local ID and leaves the shared counter untouched, so an existing key can
        // be rebuilt.
        this.locId = locId;
    }

    /**
     * @return Collection ID.
     */
    public long collectionId() {
        return colId;
    }

    /**
     * @return Global node ID.
     */
    public UUID globalId() {
        return globalId;
    }

    /**
     * @return Local node ID.
     */
    public int localId() {
        return locId;
    }

    /** {@inheritDoc} */
    @Override public long rangeId() {
        return rangeId;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Field order here must match readExternal exactly.
        out.writeLong(colId);
        out.writeLong(rangeId);

        U.writeUuid(out, globalId);

        out.writeInt(locId);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        colId = in.readLong();
        rangeId = in.readLong();

        globalId = U.readUuid(in);

        locId = in.readInt();
    }

    /** {@inheritDoc} */
    @Override public int compareTo(GridMongoCacheKey o) {
        // Compares collection ID, then node UUID, then local ID, then range ID: keys (1, u, 2, 9)
        // and (1, u, 3, 0) give -1, since local ID decides first.
        if (colId == o.colId) {
            if (globalId.equals(o.globalId)) {
                if (locId == o.locId) {
                    if (rangeId == o.rangeId)
                        return 0;
                    else
                        return rangeId < o.rangeId ? -1 : 1;
                }
                else
                    return locId < o.locId ? -1 : 1;
            }
            else
                return globalId.compareTo(o.globalId);
        }

        return colId < o.colId ? -1 : 1;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof GridMongoCacheKey))
            return false;

        GridMongoCacheKey that = (GridMongoCacheKey)o;

        return colId == that.colId && locId == that.locId && rangeId == that.rangeId &&
            F.eq(globalId, that.globalId);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Folds each long into an int by XORing its halves: colId 0x1_00000005 gives 1 ^ 5 = 4.
        int res = (int)(colId ^ (colId >>> 32));

        res = 31 * res + (int)(rangeId ^ (rangeId >>> 32));

        res = 31 * res + globalId.hashCode();
        res = 31 * res + locId;

        return res;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoCacheKey.class, this);
    }
}
