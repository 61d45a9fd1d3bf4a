package org.renvano.grid.kernal.processors.mongo.cmd;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.GridLongList;

/**
 * Base for commands bound to one collection. Its written form is colId, then range IDs, then name,
 * and subclasses append their own fields after it.
 */
public class GridMongoCollectionCommand extends GridMongoCommand {
    /** Collection ID. */
    protected long colId;

    /** Collection name. */
    protected byte[] name;

    /** Local range IDs. */
    private GridLongList rangeIds;

    /**
     * @return Local range IDs with provided collection ID.
     */
    public GridLongList rangeIds() {
        return rangeIds;
    }

    /**
     * @return Collection ID.
     */
    public long collectionId() {
        return colId;
    }

    /**
     * @param colId Collection ID.
     */
    public void collectionId(long colId) {
        this.colId = colId;
    }

    /**
     * @param rangeIds Local range IDs with provided collection ID.
     */
    public void rangeIds(GridLongList rangeIds) {
        // Range IDs must hold no duplicates; this is checked only when assertions are enabled.
        assert rangeIds.distinct();

        this.rangeIds = rangeIds;
    }

    /**
     * @return Collection name.
     */
    public byte[] name() {
        return name;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        colId = in.readLong();

        // A fresh list is always created here, so after reading rangeIds is never null.
        rangeIds = new GridLongList();
        rangeIds.readExternal(in);

        name = U.readByteArray(in);
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(colId);

        // rangeIds must be set before writing, since it is written without a presence flag.
        rangeIds.writeExternal(out);

        U.writeByteArray(out, name);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoCollectionCommand.class, this, "colId", colId);
    }
}
