package org.renvano.grid.kernal.processors.mongo.server.wire.msg;

import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.typedef.internal.S;

/**
 * Mongo wire protocol update request.
 */
public class GridMongoUpdateRequest extends GridMongoMessageAdapter {
    /** Full collection name. */
    private byte[] fullColName;

    /** Flags. */
    private int flags;

    /** Selector document. */
    private byte[] selector;

    /**
     * Update.
     */
    private byte[] update;

    /**
     * @param fullColName Name of the collection.
     * @param flags Flags.
     * @param selector Selector document.
     * @param update Update.
     */
    public GridMongoUpdateRequest(byte[] fullColName, int flags, byte[] selector, byte[] update) {
        // All four values are stored as given. The byte arrays are kept by reference, not copied.
        this.fullColName = fullColName;

        this.flags = flags;

        this.selector = selector;

        this.update = update;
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
     * @return {@code true} If set, the database will insert the supplied object into the collection if no matching document is found.
     */
    public boolean upsert() {
        // Bit 0 means upsert. The masked value can only be 0 or 1, so comparing with 1 is valid.
        return (flags & 0x1) == 1;
    }

    /**
     * @return {@code true} If set, the database will update all matching objects in the collection. Otherwise only updates first matching
     * document.
     */
    public boolean multiupdate() {
        // Bit 1 masks to 2, so it must be compared with != 0. Using == 1 here would never be true.
        return (flags & 0x2) != 0;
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
     * @return Selector document.
     */
    public byte[] selector() {
        return selector;
    }

    /**
     * @param selector Selector document.
     */
    public void selector(byte[] selector) {
        this.selector = selector;
    }

    /**
     * @return Update.
     */
    public byte[] update() {
        return update;
    }

    /**
     * @param update New update.
     */
    public void update(byte[] update) {
        this.update = update;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // The selector and update are both decoded without a null check, so both are expected to
        // be set when this is called.
        return S.toString(GridMongoUpdateRequest.class, this,
            "collection", GridMongoUtil.string(fullColName),
            "selector", GridMongoUtil.uncompressedDocToString(selector),
            "update", GridMongoUtil.uncompressedDocToString(update),
            "parent", super.toString());
    }
}
