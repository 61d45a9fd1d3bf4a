package org.renvano.grid.kernal.processors.mongo.server.wire.msg;

import org.renvano.grid.typedef.internal.S;

/**
 * Mongo wire protocol request to close cursors.
 */
public class GridMongoKillCursorsRequest extends GridMongoMessageAdapter {
    /** Cursor IDs. */
    private long[] cursorIds;

    /**
     * @param cursorIds Cursor IDs.
     */
    public GridMongoKillCursorsRequest(long[] cursorIds) {
        // The array is kept as passed in, so the caller and this request share it. cursorIds()
        // returns the same array.
        this.cursorIds = cursorIds;
    }

    /**
     * @return Cursor IDs.
     */
    public long[] cursorIds() {
        return cursorIds;
    }

    /**
     * @param cursorIds Cursor IDs.
     */
    public void cursorIds(long[] cursorIds) {
        this.cursorIds = cursorIds;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // The parent's text, which carries the header, is appended.
        return S.toString(GridMongoKillCursorsRequest.class, this, super.toString());
    }
}
