package org.renvano.grid.kernal.processors.mongo.server.wire.msg;

import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.typedef.internal.S;

/**
 * Mongo wire protocol delete request.
 */
public class GridMongoDeleteRequest extends GridMongoMessageAdapter {
    /** Full collection name. */
    private byte[] fullColName;

    /** Flags. */
    private int flags;

    /** Selector document. */
    private byte[] selector;

    /**
     * @param fullColName Name of the collection.
     * @param flags Flags.
     * @param selector Selector document.
     */
    public GridMongoDeleteRequest(byte[] fullColName, int flags, byte[] selector) {
        // The arrays are stored as given, not copied, so later changes by the caller show through
        // here and in the getters.
        this.fullColName = fullColName;
        this.flags = flags;
        this.selector = selector;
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
        return flags;
    }

    /**
     * @param flags Flags.
     */
    public void flags(int flags) {
        this.flags = flags;
    }

    /**
     * @return Selector.
     */
    public byte[] selector() {
        return selector;
    }

    /**
     * @param selector Selector.
     */
    public void selector(byte[] selector) {
        this.selector = selector;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // The collection name and selector are decoded through GridMongoUtil instead of being
        // printed as raw byte arrays.
        return S.toString(GridMongoDeleteRequest.class, this,
            "collection", GridMongoUtil.string(fullColName),
            "selector", GridMongoUtil.uncompressedDocToString(selector),
            "parent", super.toString());
    }

    /**
     * @return {@code True} iff only a single matching document should be removed,
     *      otherwise all documents matched by selector will be removed.
     */
    public boolean singleRemove() {
        // Only bit 0 is tested. Comparing the masked value with 1 works just for that bit. Other
        // bits stay in flags but have no effect here.
        return (flags & 0x1) == 1;
    }
}
