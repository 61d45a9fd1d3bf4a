package org.renvano.grid.kernal.processors.mongo.command;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilterFactory;
import org.renvano.grid.typedef.internal.S;

/**
 * Delete command.
 */
public class GridMongoDeleteCommand extends GridMongoCollectionCommand {
    private GridMongoFilter fltr;

    private boolean single;

    /**
     * Default constructor.
     */
    public GridMongoDeleteCommand() {
        super();

        // Externalizable deserialization goes through this constructor, so the type has to be set
        // here and not only in the full constructor.
        type = CMD_DELETE;
    }

    /**
     * @param colId Collection id.
     * @param name Collection name.
     * @param fltr Filter.
     * @param single Single element removal flag.
     */
    public GridMongoDeleteCommand(long colId,
        byte[] name,
        GridMongoFilter fltr,
        boolean single)
    {
        // Delegates to the no-arg constructor so the type is set in one place.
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
     * Gets flag defining whether or not command is limited to single element removal.
     *
     * @return Flag.
     */
    public boolean single() {
        return single;
    }

    /**
     * Sets flag defining whether or not command is limited to single element removal.
     *
     * @param single Flag.
     */
    public void single(boolean single) {
        this.single = single;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // A presence flag comes before the filter, so a null filter round-trips as null. The
        // single flag always follows it.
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
