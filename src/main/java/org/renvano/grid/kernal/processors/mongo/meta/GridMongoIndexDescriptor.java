package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKey;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoComparator;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;
import org.renvano.grid.typedef.internal.S;

import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil._ID;

/**
 * Index key definition: field paths in key order, a direction per path and the hashed flag.
 * A non-unique index key ends with an {@code _id} path, so that every document gets a distinct key.
 */
public class GridMongoIndexDescriptor implements Externalizable {
    /** Field paths. */
    private List<GridMongoByteBuffer> paths;

    /** Descending flag per path. */
    private boolean[] reverse;

    /** Hashed index. */
    private boolean hashed;

    /** Required by {@link Externalizable}. */
    public GridMongoIndexDescriptor() {
        // No-op.
    }

    /**
     * @param paths Ascending paths.
     */
    public GridMongoIndexDescriptor(List<GridMongoByteBuffer> paths) {
        this(paths, new boolean[paths.size()], false);
    }

    /**
     * @param paths Paths.
     * @param reverse Descending flag per path.
     * @param hashed Hashed index.
     */
    public GridMongoIndexDescriptor(List<GridMongoByteBuffer> paths, boolean[] reverse, boolean hashed) {
        assert paths.size() == reverse.length;

        this.paths = paths;
        this.reverse = reverse;
        this.hashed = hashed;
    }

    /** @return Paths. */
    public List<GridMongoByteBuffer> paths() {
        return paths;
    }

    /** @return Descending flag per path. */
    public boolean[] reverse() {
        return reverse;
    }

    /** @return Hashed index. */
    public boolean hashed() {
        return hashed;
    }

    /** @return Number of key fields. */
    public int size() {
        return paths.size();
    }

    /** @return Whether the key itself is unique (no {@code _id} added after the indexed fields). */
    public boolean unique() {
        return paths.size() == 1 || !paths.get(paths.size() - 1).equals(_ID);
    }

    /** @return Comparator of keys of this definition. */
    public GridMongoComparator comparator() {
        return new GridMongoComparator(reverse, true);
    }

    /** @return Lowest key of this definition. */
    public GridMongoSearchKey minKey() {
        return bound(true);
    }

    /** @return Highest key of this definition. */
    public GridMongoSearchKey maxKey() {
        return bound(false);
    }

    /**
     * @param min Lowest or highest.
     * @return Key whose every field is at the low (or high) end in this field's direction.
     */
    private GridMongoSearchKey bound(boolean min) {
        GridMongoValueAdapter[] vals = new GridMongoValueAdapter[paths.size()];

        for (int i = 0; i < vals.length; i++)
            vals[i] = min != reverse[i] ? GridMongoValueAdapter.VALUE_MIN : GridMongoValueAdapter.VALUE_MAX;

        return new GridMongoCompositeKey(vals);
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(paths.size());

        for (int i = 0; i < paths.size(); i++) {
            paths.get(i).writeTo(out);

            out.writeBoolean(reverse[i]);
        }

        out.writeBoolean(hashed);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException {
        int size = in.readInt();

        paths = new ArrayList<>(size);
        reverse = new boolean[size];

        for (int i = 0; i < size; i++) {
            paths.add(GridMongoByteBuffer.readFrom(in));

            reverse[i] = in.readBoolean();
        }

        hashed = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof GridMongoIndexDescriptor))
            return false;

        GridMongoIndexDescriptor d = (GridMongoIndexDescriptor)o;

        return hashed == d.hashed && paths.equals(d.paths) && Arrays.equals(reverse, d.reverse);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return 31 * paths.hashCode() + Arrays.hashCode(reverse);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoIndexDescriptor.class, this, "reverse", Arrays.toString(reverse));
    }
}
