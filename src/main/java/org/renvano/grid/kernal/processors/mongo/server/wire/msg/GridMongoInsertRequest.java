package org.renvano.grid.kernal.processors.mongo.server.wire.msg;

import java.util.Collection;

import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.typedef.C1;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.S;

/**
 * Mongo wire protocol insert request.
 */
public class GridMongoInsertRequest extends GridMongoMessageAdapter {
    /** Full collection name. */
    private byte[] fullColName;

    /** Flags. */
    private int flags;

    /** Documents. */
    private Collection<byte[]> docs;

    /**
     * @param fullColName Name of the collection.
     * @param flags Flags.
     * @param docs Documents.
     */
    public GridMongoInsertRequest(byte[] fullColName, int flags, Collection<byte[]> docs) {
        // The collection is kept by reference, and documents() hands out that same collection.
        this.fullColName = fullColName;
        this.flags = flags;
        this.docs = docs;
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
     * @return Documents.
     */
    public Collection<byte[]> documents() {
        return docs;
    }

    /**
     * @param docs New documents.
     */
    public void documents(Collection<byte[]> docs) {
        this.docs = docs;
    }

    /**
     * @return {@code true} if the remaining documents of a batch should still be inserted
     * when a single document fails.
     */
    public boolean continueOnError() {
        // Only bit 0 is tested, and comparing the masked value with 1 is valid just for that bit.
        return (flags & 0x1) == 1;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // docs must be non-null here, because size() is called on it with no check.
        return S.toString(GridMongoInsertRequest.class, this,
            "collection", GridMongoUtil.string(fullColName),
            "docsNumber", docs.size(),
            "docs", docs.size() < 5 ?
                F.viewReadOnly(docs, new C1<byte[], String>() {
                    // With fewer than five documents, a read-only view decodes each one only when
                    // it is iterated, e.g. while the string is built.
                    @Override public String apply(byte[] e) {
                        return GridMongoUtil.uncompressedDocToString(e);
                    }
                }) :
                "[" + GridMongoUtil.uncompressedDocToString(docs.iterator().next()) + ", ...]",
            "parent", super.toString());
    }
}
