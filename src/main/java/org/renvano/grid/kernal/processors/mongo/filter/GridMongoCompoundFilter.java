package org.renvano.grid.kernal.processors.mongo.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * A filter that unites other filters.
 */
public abstract class GridMongoCompoundFilter extends GridMongoFilter {
    /** Filters. */
    protected GridMongoFilter[] fltrs = new GridMongoFilter[4];

    /** */
    protected int fltrsCnt;

    /** */
    protected GridMongoCompoundFilter(byte type) {
        super(type);
    }

    /**
     * @param type Filter type.
     * @param fltrs Filters are wrapped by this filter.
     */
    protected GridMongoCompoundFilter(byte type, GridMongoFilter[] fltrs) {
        this(type);

        // The given array is used as is and is full, so the next add grows it.
        this.fltrs = fltrs;
        fltrsCnt = fltrs.length;
    }

    /**
     * @param fltr Filter to add.
     * @return Self pointer for chaining.
     */
    public GridMongoCompoundFilter add(GridMongoFilter fltr) {
        // Grows by 6 slots when full, e.g. 4 to 10.
        if (fltrsCnt == fltrs.length)
            fltrs = Arrays.copyOf(fltrs, fltrs.length + 6);

        fltrs[fltrsCnt++] = fltr;

        return this;
    }

    /**
     * @param idx Sub filter index.
     * @param fltr Sub filter to set.
     */
    public void set(int idx, @Nullable GridMongoFilter fltr) {
        assert idx >= 0 && idx < fltrsCnt : idx;

        // Null at any index removes the filter there and shifts the later filters one place left.
        if (fltr == null) { // Remove element at the given index.
            System.arraycopy(fltrs, idx + 1, fltrs, idx, fltrsCnt - idx - 1);

            fltrs[--fltrsCnt] = null;
        }
        else
            fltrs[idx] = fltr;
    }

    /** {@inheritDoc} */
    @Override public GridMongoFilter get(int idx) {
        assert idx >= 0 && idx < fltrsCnt;

        return fltrs[idx];
    }

    /** {@inheritDoc} */
    @Override public int size() {
        return fltrsCnt;
    }

    /** {@inheritDoc} */
    @Override public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        // The count is written before the filters because readFilters sizes its array from it.
        out.writeInt(fltrsCnt);

        for (int i = 0; i < fltrsCnt; i++)
            fltrs[i].writeTo(out);
    }

    /**
     * @param in Input.
     * @return Filters.
     */
    protected static GridMongoFilter[] readFilters(DataInput in) throws IOException {
        // The array is exactly the count read, so it is full after reading; a negative count
        // throws NegativeArraySizeException.
        int fltrsCnt = in.readInt();

        GridMongoFilter[] fltrs = new GridMongoFilter[fltrsCnt];

        for (int i = 0; i < fltrsCnt; i++)
            fltrs[i] = GridMongoFilterFactory.readFrom(in);

        return fltrs;
    }
}
