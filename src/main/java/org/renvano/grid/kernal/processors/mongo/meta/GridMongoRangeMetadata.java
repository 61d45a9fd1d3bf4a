package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;

import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.S;

/**
 * Collection range metadata.
 */
public class GridMongoRangeMetadata implements Externalizable {
    /** */
    private GridMongoSearchKey lowerBound;

    /** */
    private GridMongoSearchKey upperBound;

    /** */
    private long rangeId;

    /** */
    private int size = -1;

    /** */
    private boolean lowerUnbounded;

    /** */
    private boolean upperUnbounded;

    /** Ranges the original range has been split to. */
    private GridMongoRangeMetadata[] pendingSplit;

    /**
     * Required by {@link Externalizable}.
     */
    public GridMongoRangeMetadata() {
        // No-op.
    }

    /**
     * @param lowerBound Min shard key value.
     * @param upperBound Max shard key value.
     * @param rangeId Range ID.
     * @param lowerUnbounded {@code True} if lower bound is {@code MinKey}.
     * @param upperUnbounded {@code True} if upper bound is {@code MaxKey}.
     */
    public GridMongoRangeMetadata(
        GridMongoSearchKey lowerBound,
        GridMongoSearchKey upperBound,
        long rangeId,
        boolean lowerUnbounded,
        boolean upperUnbounded) {
        // Both bounds are required even for unbounded sides; the flags mark MinKey/MaxKey.
        assert lowerBound != null;
        assert upperBound != null;

        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.rangeId = rangeId;
        this.lowerUnbounded = lowerUnbounded;
        this.upperUnbounded = upperUnbounded;
    }

    /**
     * @param other Copy from.
     */
    public GridMongoRangeMetadata(GridMongoRangeMetadata other) {
        // This is a shallow copy. The bound keys and the pendingSplit array are shared with the
        // source.
        this.lowerBound = other.lowerBound;
        this.lowerUnbounded = other.lowerUnbounded;
        this.pendingSplit = other.pendingSplit;
        this.rangeId = other.rangeId;
        this.size = other.size;
        this.upperBound = other.upperBound;
        this.upperUnbounded = other.upperUnbounded;
    }

    /**
     * @return Lower bound.
     */
    public GridMongoSearchKey lowerBound() {
        return lowerBound;
    }

    /**
     * @return Upper bound.
     */
    public GridMongoSearchKey upperBound() {
        return upperBound;
    }

    /**
     * @return Range ID.
     */
    public long rangeId() {
        return rangeId;
    }

    /**
     * @return Current estimated size.
     */
    public int size() {
        // Returns -1 until a size has been set or deserialized.
        return size;
    }

    /**
     * @param size New estimated size.
     */
    public void size(int size) {
        this.size = size;
    }

    /**
     * @param pendingSplit Range the original range has been split to.
     */
    public void pendingSplit(GridMongoRangeMetadata[] pendingSplit) {
        this.pendingSplit = pendingSplit;
    }

    /**
     * @return Range the original range has been split to.
     */
    public GridMongoRangeMetadata[] pendingSplit() {
        return pendingSplit;
    }

    /**
     * @param val Search value.
     * @param cmp Comparator.
     * @return {@code True} if value is within range bounds.
     */
    public boolean belongs(GridMongoSearchKey val, Comparator<GridMongoSearchKey> cmp) {
        // The lower bound is inclusive. The upper bound is exclusive, unless the range is
        // upper-unbounded, in which case the MaxKey bound itself belongs. For example, [10,20)
        // holds 10 and 19 but not 20.
        return upperUnbounded ?
            (cmp.compare(lowerBound, val) <= 0 && cmp.compare(upperBound, val) >= 0) :
            (cmp.compare(lowerBound, val) <= 0 && cmp.compare(upperBound, val) > 0);
    }

    /**
     * @return {@code True} if range is bounded (lower or upper).
     */
    public boolean bounded() {
        // Returns false only for a single range spanning MinKey to MaxKey.
        return !lowerUnbounded || !upperUnbounded;
    }

    /**
     * @return {@code True} if lower bound is {@code MinKey}.
     */
    public boolean lowerUnbounded() {
        return lowerUnbounded;
    }

    /**
     * @return {@code True} if upper bound is {@code MaxKey}.
     */
    public boolean upperUnbounded() {
        return upperUnbounded;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(lowerBound);
        out.writeObject(upperBound);
        out.writeLong(rangeId);
        out.writeInt(size);
        out.writeBoolean(lowerUnbounded);
        out.writeBoolean(upperUnbounded);

        // A null or empty pendingSplit is written as a count of 0, and it reads back as null.
        if (!F.isEmpty(pendingSplit)) {
            out.writeInt(pendingSplit.length);

            for (GridMongoRangeMetadata r : pendingSplit)
                r.writeExternal(out);
        }
        else
            out.writeInt(0);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The field order must match writeExternal() exactly.
        lowerBound = (GridMongoSearchKey)in.readObject();
        upperBound = (GridMongoSearchKey)in.readObject();
        rangeId = in.readLong();
        size = in.readInt();
        lowerUnbounded = in.readBoolean();
        upperUnbounded = in.readBoolean();

        int pendingSize = in.readInt();

        // Split ranges are nested records in the same format, read recursively.
        if (pendingSize > 0) {
            pendingSplit = new GridMongoRangeMetadata[pendingSize];

            for (int i = 0; i < pendingSplit.length; i++) {
                GridMongoRangeMetadata r = new GridMongoRangeMetadata();

                r.readExternal(in);

                pendingSplit[i] = r;
            }
        }
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoRangeMetadata.class, this, "pendingSplit", F.asList(pendingSplit));
    }
}
