package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collection;

import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.jetbrains.annotations.Nullable;

/**
 * Range map of collection.
 */
public class GridMongoRangeMap implements Externalizable {
    /** Ranges array. */
    @GridToStringExclude
    private GridMongoRangeMetadata[] ranges;

    /** Shard key definition. */
    private GridMongoIndexDescriptor shardKeyDef;

    /**
     * Required by {@link Externalizable}.
     */
    public GridMongoRangeMap() {
        // No-op.
    }

    /**
     * @param ranges Ranges.
     * @param shardKeyDef Shard key definition.
     */
    public GridMongoRangeMap(GridMongoRangeMetadata[] ranges, GridMongoIndexDescriptor shardKeyDef) {
        // Both arguments are required; the array is kept as given, not copied, so the caller must
        // not change it afterwards.
        assert ranges != null;
        assert shardKeyDef != null;

        this.ranges = ranges;
        this.shardKeyDef = shardKeyDef;
    }

    /**
     * @param other Copy from.
     */
    public GridMongoRangeMap(GridMongoRangeMap other) {
        shardKeyDef = other.shardKeyDef;

        // This is a shallow copy. The elements are shared with the source map, which is why
        // updateSize() replaces an element instead of changing it.
        ranges = new GridMongoRangeMetadata[other.ranges.length];

        System.arraycopy(other.ranges, 0, ranges, 0, ranges.length);
    }

    /**
     * @return Ranges.
     */
    public Collection<GridMongoRangeMetadata> ranges() {
        // This is a fixed-size view backed by the current array. After replace() swaps the array,
        // a view taken earlier still shows the old ranges.
        return Arrays.asList(ranges);
    }

    /**
     * @return Shard key definition.
     */
    public GridMongoIndexDescriptor shardKeyDefinition() {
        return shardKeyDef;
    }

    /**
     * @param shardKey Shard key.
     * @return Range.
     */
    public GridMongoRangeMetadata range(GridMongoSearchKey shardKey) {
        int idx = indexOf(shardKey);

        // Every key must fall into some range, so the map has to cover the whole key space.
        assert idx >= 0;

        return ranges[idx];
    }

    /**
     * @param lower Lower bound (inclusive).
     * @param upper Upper bound (inclusive).
     * @return Ranges.
     */
    public GridMongoRangeMetadata[] ranges(GridMongoSearchKey lower, GridMongoSearchKey upper) {
        // Both bounds are inclusive, and a null bound means open on that side. With lower == null
        // the result starts at index 0.
        assert lower == null || upper == null || compare(lower, upper) <= 0;

        int leftIdx = lower == null ? 0 : indexOf(lower);
        int rightIdx = upper == null ? ranges.length - 1 : indexOf(upper);

        assert leftIdx <= rightIdx;

        GridMongoRangeMetadata[] res = new GridMongoRangeMetadata[rightIdx - leftIdx + 1];

        System.arraycopy(ranges, leftIdx, res, 0, res.length);

        return res;
    }

    /**
     * @param origRange Original range.
     * @return FInd new ranges derived from the initial (splitted) range.
     */
    public GridMongoRangeMetadata[] rangesForRange(GridMongoRangeMetadata origRange) {
        // The split pieces must reuse the original edges exactly. For example, [10,30) split into
        // [10,20) and [20,30) gives leftIdx at the range with lower bound 10 and rightIdx at the
        // one with upper bound 30, so two ranges are returned.
        int leftIdx = indexOfEdge(origRange.lowerBound(), false);
        int rightIdx = indexOfEdge(origRange.upperBound(), true);

        assert leftIdx >= 0 && rightIdx >= 0 : "Failed to find range split for original range [origRange=" +
            origRange + ", map=" + this + ']';
        assert leftIdx <= rightIdx;

        GridMongoRangeMetadata[] res = new GridMongoRangeMetadata[rightIdx - leftIdx + 1];

        System.arraycopy(ranges, leftIdx, res, 0, res.length);

        return res;
    }

    /**
     * Update ranges size.
     *
     * @param idx Index.
     * @param range Range.
     */
    public void updateSize(int idx, GridMongoRangeMetadata range) {
        // The call is ignored if the slot no longer holds the same range ID, for example once
        // replace() has put split ranges there.
        if (ranges[idx].rangeId() == range.rangeId()) {
            assert compare(ranges[idx].lowerBound(), range.lowerBound()) == 0;
            assert compare(ranges[idx].upperBound(), range.upperBound()) == 0;

            // Copy the range before setting its size, so maps built by the copy constructor that
            // share this element keep their old size.
            ranges[idx] = new GridMongoRangeMetadata(ranges[idx]);

            ranges[idx].size(range.size());
        }
    }

    /**
     * Replace original range with new ranges derived from initial (splitted) range.
     *
     * @param src Original range.
     * @param split New ranges.
     */
    public void replace(GridMongoRangeMetadata src, GridMongoRangeMetadata[] split) {
        // This is a linear search by range ID. If no range matches, the map is left unchanged.
        for (int i = 0; i < ranges.length; i++)
            if (ranges[i].rangeId() == src.rangeId()) {
                assert compare(ranges[i].lowerBound(), src.lowerBound()) == 0;
                assert compare(ranges[i].upperBound(), src.upperBound()) == 0;

                // The source range is dropped and the split ranges are added. For example, 5
                // ranges with one replaced by 3 pieces gives 5 - 1 + 3 = 7.
                GridMongoRangeMetadata[] res = new GridMongoRangeMetadata[ranges.length - 1 + split.length];

                System.arraycopy(ranges, 0, res, 0, i);
                System.arraycopy(split, 0, res, i, split.length);
                // Copy the ranges after position i, shifted right by split.length.
                System.arraycopy(ranges, i + 1, res, i + split.length, ranges.length - i - 1);

                // Assign a new array rather than editing the old one in place, so earlier ranges()
                // views and other holders of the old array stay consistent.
                ranges = res;

                return;
            }
    }

    /**
     * @param rangeId Range ID.
     * @return Range or {@code null} if not found.
     */
    @Nullable public GridMongoRangeMetadata range(long rangeId) {
        for (GridMongoRangeMetadata r : ranges) {
            if (r.rangeId() == rangeId)
                return r;
        }

        return null;
    }

    /**
     * @param shardKey Shard key.
     * @return Range index.
     */
    private int indexOf(GridMongoSearchKey shardKey) {
        // A single range covers every key, so no comparison is needed.
        if (ranges.length == 1)
            return 0;

        int left = 0;
        int right = ranges.length - 1;

        // This binary search relies on the ranges being sorted and contiguous. Each range includes
        // its lower bound and excludes its upper bound, except an upper-unbounded range.
        while (left <= right) {
            int median = (right + left) / 2;

            GridMongoRangeMetadata midRange = ranges[median];

            if (midRange.belongs(shardKey, shardKeyDef.comparator()))
                return median;
            else if (compare(midRange.upperBound(), shardKey) <= 0)
                left = median + 1;
            else {
                assert compare(midRange.lowerBound(), shardKey) > 0;

                right = median - 1;
            }
        }

        // This is reached only when no probed range accepted the key.
        assert ranges[left].belongs(shardKey, shardKeyDef.comparator());

        return left;
    }

    /**
     * @param search Search value.
     * @param upper {@code True} if searching for upper edge, {@code false} if
     *      searching for lower edge.
     * @return Index of range edge or {@code -1} if not found.
     */
    private int indexOfEdge(GridMongoSearchKey search, boolean upper) {
        // Only an exact match of the chosen edge counts. Returns -1 otherwise, and does not fall
        // back to the nearest range.
        int left = 0;
        int right = ranges.length - 1;

        while (left <= right) {
            int median = (right + left) / 2;

            GridMongoRangeMetadata midRange = ranges[median];

            GridMongoSearchKey bound = upper ? midRange.upperBound() : midRange.lowerBound();

            int cmp = compare(bound, search);

            if (cmp < 0)
                left = median + 1;
            else if (cmp > 0)
                right = median - 1;
            else
                return median;
        }

        return -1;
    }

    /**
     * @param left Left key.
     * @param right Right key.
     * @return Comparison result.
     */
    private int compare(GridMongoSearchKey left, GridMongoSearchKey right) {
        // All ordering uses the shard key comparator, never the keys' natural order.
        return shardKeyDef.comparator().compare(left, right);
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Wire format is: the range count, then each range, then the shard key descriptor.
        // readExternal() reads in the same order.
        out.writeInt(ranges.length);

        for (GridMongoRangeMetadata range : ranges)
            range.writeExternal(out);

        shardKeyDef.writeExternal(out);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();

        // A serialized map always has at least one range.
        assert size > 0;

        ranges = new GridMongoRangeMetadata[size];

        for (int i = 0; i < size; i++) {
            GridMongoRangeMetadata range = new GridMongoRangeMetadata();

            range.readExternal(in);

            ranges[i] = range;
        }

        shardKeyDef = new GridMongoIndexDescriptor();

        shardKeyDef.readExternal(in);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // The ranges field is excluded from default output and passed as a list, so the entries
        // are printed instead of the array reference.
        return S.toString(GridMongoRangeMap.class, this, "ranges", Arrays.asList(ranges));
    }
}
