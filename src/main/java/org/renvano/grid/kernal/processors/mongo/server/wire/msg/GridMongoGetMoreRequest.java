package org.renvano.grid.kernal.processors.mongo.server.wire.msg;

import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.typedef.internal.S;

/**
 * Mongo wire protocol get more request.
 */
public class GridMongoGetMoreRequest extends GridMongoMessageAdapter {
    /** Full collection name. */
    private byte[] fullColName;

    /** Number of documents to return. */
    private int numToReturn;

    /** Cursor ID. */
    private long cursorId;

    /**
     * @param fullColName Name of the collection.
     * @param numToReturn Number to return.
     * @param cursorId Cursor ID.
     */
    public GridMongoGetMoreRequest(byte[] fullColName, int numToReturn, long cursorId) {
        // The cursor ID is kept as a 64-bit long. numToReturn is stored unchecked, so zero or
        // negative values pass through as received.
        this.fullColName = fullColName;
        this.numToReturn = numToReturn;
        this.cursorId = cursorId;
    }

    /**
     * @return Name of the collection.
     */
    public byte[] fullCollectionName() {
        // The same array held by the request is returned, with no copy.
        return fullColName;
    }

    /**
     * @param fullColName Name of the collection.
     */
    public void fullCollectionName(byte[] fullColName) {
        this.fullColName = fullColName;
    }

    /**
     * @return Number to return.
     */
    public int numberToReturn() {
        return numToReturn;
    }

    /**
     * @param numToReturn Number to return.
     */
    public void numberToReturn(int numToReturn) {
        this.numToReturn = numToReturn;
    }

    /**
     * @return Cursor ID.
     */
    public long getCursorId() {
        return cursorId;
    }

    /**
     * @param cursorId Cursor ID.
     */
    public void cursorId(long cursorId) {
        this.cursorId = cursorId;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // Only the collection name is decoded here. The parent's toString adds the header.
        return S.toString(GridMongoGetMoreRequest.class, this,
            "collection", GridMongoUtil.string(fullColName),
            "parent", super.toString());
    }
}
