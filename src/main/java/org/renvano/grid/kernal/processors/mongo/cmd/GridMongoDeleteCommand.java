package org.renvano.grid.kernal.processors.mongo.cmd;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilterFactory;
import org.renvano.grid.typedef.internal.S;

/**
 * Written form is the collection header, then a flagged filter, then the single flag.
 */
public class GridMongoDeleteCommand extends GridMongoCollectionCommand  {
    /** Filter. */
    private GridMongoFilter fltr;

    /** Single flag. */
    private boolean single;

    /**
     * Empty constructor needed for {@link Externalizable}.
     */
    public GridMongoDeleteCommand() {
        type = CMD_DELETE;
    }

    /**
     * Constructor.
     *
     * @param colId Collection ID.
     * @param name Name.
     * @param fltr Filter.
     * @param single Single.
     */
    public GridMongoDeleteCommand(long colId, byte[] name, GridMongoFilter fltr, boolean single) {
        // Runs the no-arg constructor first so type is assigned.
        this();

        this.colId = colId;
        this.name = name;
        this.fltr = fltr;
        this.single = single;
    }

    /**
     * @return Filter.
     */
    public GridMongoFilter filter() {
        return fltr;
    }

    /**
     * @param fltr Filter.
     */
    public void filter(GridMongoFilter fltr) {
        this.fltr = fltr;
    }

    /**
     * @return {@code True} If only one item should match query.
     */
    public boolean single() {
        return single;
    }

    /**
     * @param single Single flag.
     */
    public void single(boolean single) {
        this.single = single;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // A false flag leaves fltr null; the read order must match writeExternal.
        if (in.readBoolean())
            fltr = GridMongoFilterFactory.readFrom(in);

        single = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeBoolean(fltr != null);

        if (fltr != null)
            fltr.writeTo(out);

        out.writeBoolean(single);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoDeleteCommand.class, this, super.toString());
    }
}
