package org.renvano.grid.kernal.processors.mongo.command;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.typedef.P1;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.typedef.internal.U;

/**
 * Command on a collection.
 */
public class GridMongoCollectionCommand extends GridMongoCommand {
    /**
     * Collection id; serialized first, ahead of the predicate and the name.
     */
    protected long colId;

    protected byte[] name;

    /**
     * Entry predicate. It is written with writeObject, so it must be null or serializable.
     */
    private P1<GridMongoCacheKey> p;

    /**
     * Gets a predicate for this cache op to iterate entries.
     *
     * @return Entry predicate.
     */
    public P1<GridMongoCacheKey> entryPredicate() {
        return p;
    }

    /**
     * Sets a predicate for this cache op to iterate entries.
     *
     * @param p New entry predicate.
     */
    public void entryPredicate(P1<GridMongoCacheKey> p) {
        this.p = p;
    }

    /**
     * @return Collection id.
     */
    public long collectionId() {
        return colId;
    }

    /**
     * @param colId New collection id.
     */
    public void collectionId(long colId) {
        this.colId = colId;
    }

    /**
     * @return Collection name.
     */
    public byte[] name() {
        return name;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal: id, predicate, name. The command type is not
        // serialized; it comes from the subclass no-arg constructor.
        colId = in.readLong();
        p = (P1)in.readObject();
        name = U.readByteArray(in);
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(colId);
        out.writeObject(p);
        U.writeByteArray(out, name);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoCollectionCommand.class, this, "colId", colId);
    }
}
