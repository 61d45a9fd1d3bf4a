package org.renvano.grid.kernal.processors.mongo.server.wire.msg;

import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.typedef.internal.S;

/**
 * Mongo wire protocol query request.
 */
public class GridMongoQueryRequest extends GridMongoMessageAdapter {
    /** Full collection name. */
    private byte[] fullColName;

    /** Flags. */
    private int flags;

    /** Number of documents to skip. */
    private int numToSkip;

    /** Number of documents to return. */
    private int numToReturn;

    /** Query. */
    private byte[] qry;

    /** Return field selector. */
    private byte[] retFieldSelector;

    /**
     * @param fullColName Name of the collection.
     * @param flags Flags.
     * @param numToSkip Number to skip.
     * @param numToReturn Number to return.
     * @param qry Query.
     * @param retFieldSelector Return field selector.
     */
    public GridMongoQueryRequest(byte[] fullColName, int flags, int numToSkip, int numToReturn,
        byte[] qry, byte[] retFieldSelector) {
        // All values are stored unchecked. The byte arrays are kept by reference, not copied.
        this.fullColName = fullColName;

        this.flags = flags;

        this.numToSkip = numToSkip;

        this.numToReturn = numToReturn;

        this.qry = qry;

        this.retFieldSelector = retFieldSelector;
    }

    /**
     * @return Name of the collection.
     */
    public byte[] fullCollectionName() {
        return fullColName;
    }

    /**
     * @param fullColName Name of the collection.
     */
    public void fullCollectionName(byte[] fullColName) {
        this.fullColName = fullColName;
    }

    /**
     * @return Flags.
     */
    public int flags() {
        // This is the raw bit vector. Unlike the other requests, this class decodes no individual
        // flag bits.
        return flags;
    }

    /**
     * @param flags Flags.
     */
    public void flags(int flags) {
        this.flags = flags;
    }

    /**
     * @return Number to skip.
     */
    public int numberToSkip() {
        // The value is stored as received, with no range check, so negative values pass through.
        return numToSkip;
    }

    /**
     * @param numToSkip Number to skip.
     */
    public void numberToSkip(int numToSkip) {
        this.numToSkip = numToSkip;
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
     * @return Query.
     */
    public byte[] query() {
        return qry;
    }

    /**
     * @param qry Query.
     */
    public void query(byte[] qry) {
        this.qry = qry;
    }

    /**
     * @return Return field selector.
     */
    public byte[] returnFieldSelector() {
        return retFieldSelector;
    }

    /**
     * @param retFieldSelector Return field selector.
     */
    public void returnFieldSelector(byte[] retFieldSelector) {
        this.retFieldSelector = retFieldSelector;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // The return field selector is optional and prints as an empty string when null. qry is
        // passed to the formatter without a null check.
        return S.toString(GridMongoQueryRequest.class, this,
            "collection", GridMongoUtil.string(fullColName),
            "query", GridMongoUtil.uncompressedDocToString(qry),
            "returnFields", retFieldSelector != null ? GridMongoUtil.uncompressedDocToString(retFieldSelector) : "",
            "parent", super.toString());
    }
}
