/*
 * Wraps another document cursor for a client, counting the documents it has handed out and
 * stamping the time of each fetch, so callers can read position() and lastUsed(). The positive id
 * identifies the cursor, and close() is left to subclasses.
 */
package org.renvano.grid.kernal.processors.mongo.remote;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Client cursor tracking its position and last use time.
 */
public abstract class GridMongoClientCursor extends GridMongoCursor<GridMongoDocument> {
    private final long id;

    private final GridMongoCursor<GridMongoDocument> cursor;

    private int pos;

    /**
     * Starts at construction time, so a cursor that was never fetched from still reports a use
     * time.
     */
    private long lastUsed = U.currentTimeMillis();

    /**
     * @param id Cursor ID.
     * @param cursor Original cursor.
     */
    protected GridMongoClientCursor(long id, GridMongoCursor<GridMongoDocument> cursor) {
        // The id must be positive and the wrapped cursor non-null.
        assert id > 0 : id;
        assert cursor != null;

        this.id = id;
        this.cursor = cursor;
    }

    /**
     * @return ID.
     */
    public long id() {
        return id;
    }

    /**
     * @return Current position.
     */
    public int position() {
        return pos;
    }

    /**
     * @return Last used timestamp.
     */
    public long lastUsed() {
        return lastUsed;
    }

    /** {@inheritDoc} */
    @Override @Nullable public GridMongoDocument next() throws GridException {
        // Set before delegating, so a fetch that returns null or throws still counts as use.
        lastUsed = U.currentTimeMillis();

        GridMongoDocument next = cursor.next();

        // Only non-null documents advance the position, so after three documents and a null,
        // position() stays 3 on later calls.
        if (next != null)
            pos++;

        return next;
    }

    /** {@inheritDoc} */
    @Override public abstract void close();

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoClientCursor.class, this);
    }
}
