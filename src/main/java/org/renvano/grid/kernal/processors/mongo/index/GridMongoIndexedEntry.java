package org.renvano.grid.kernal.processors.mongo.index;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringInclude;

/**
 * Entry is added to index trees.
 *
 */
public abstract class GridMongoIndexedEntry extends GridMongoSearchKey implements GridMongoCollectionEntry {
    /** Entry. */
    @GridToStringInclude
    protected final GridMongoCollectionEntry entry;

    /**
     * @param entry Map entry.
     */
    protected GridMongoIndexedEntry(GridMongoCollectionEntry entry) {
        assert entry != null;

        this.entry = entry;
    }

    /**
     * @return Entry.
     */
    public GridMongoCollectionEntry unwrap() {
        return entry;
    }

    /**
     * @param encoded Encoded field position, {@code 0} if there is no value.
     * @return Field value.
     */
    protected GridMongoValue value(int encoded) {
        // Position 0 is reserved for an absent field and returns NO_VALUE without scanning the
        // document.
        if (encoded == 0) {
            return GridMongoValueAdapter.NO_VALUE;
        }

        // Each call creates a fresh scanner over the entry bytes and positions it at the encoded
        // offset.
        return GridMongoUtil.setEncodedPosition(scanner(entry.bytes()), encoded);
    }

    /**
     * Create scanner for document bytes.
     *
     * @param docBytes Document bytes.
     * @return Document scanner.
     */
    protected GridMongoDocumentScanner scanner(GridMongoByteBuffer docBytes) {
        return new GridMongoDocumentScanner(docBytes);
    }

    @Override
    public GridMongoValueAdapter comparableValue(int fieldIdx) {
        // Default comparable form is an uncompressed copy. Compressed variants override this to
        // copy through the document metadata.
        return GridMongoValueAdapter.copyUncompressed(fieldValue(fieldIdx));
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object obj) {
        // Equality is by key only. This overrides GridMongoSearchKey.equals, which would otherwise
        // throw.
        return this == obj || obj instanceof GridMongoIndexedEntry &&
                key().equals(((GridMongoCollectionEntry)obj).key());
    }

    /** {@inheritDoc} */
    @Override public GridMongoCacheKey key() {
        return entry.key();
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer bytes() {
        return entry.bytes();
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        entry.writeExternal(out);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Only the wrapped entry's form is written, so reading must go through
        // GridMongoDocumentAdapter.
        throw new UnsupportedOperationException("GridMongoDocumentAdapter must be used");
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoIndexedEntry.class, this);
    }

    /**
     * Entry with only one field.
     */
    private static class SingleFieldEntry extends GridMongoIndexedEntry {
        /** Field's encoded position. */
        private final int encodedPos;

        /**
         * @param e Entry.
         * @param encodedPos Field's encoded position.
         */
        SingleFieldEntry(GridMongoCollectionEntry e, int encodedPos) {
            super(e);

            this.encodedPos = encodedPos;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValue fieldValue(int idx) {
            // The index argument is ignored, because there is only one field.
            return value(encodedPos);
        }

        /** {@inheritDoc} */
        @Override public int fields() {
            return 1;
        }
    }

    /**
     * Entry with multiple fields.
     */
    private static class MultiFieldEntry extends GridMongoIndexedEntry {
        /** Encoded positions. */
        private final int[] fieldsPos;

        /**
         * @param entry Entry to wrap.
         * @param fieldsPos Encoded positions of fields.
         */
        private MultiFieldEntry(GridMongoCollectionEntry entry, int[] fieldsPos) {
            super(entry);

            assert entry != null;
            // Entries with fewer than two fields must use SingleFieldEntry.
            assert fieldsPos.length > 1 : fieldsPos.length;

            this.fieldsPos = fieldsPos;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValue fieldValue(int idx) {
            return value(fieldsPos[idx]);
        }

        /** {@inheritDoc} */
        @Override public int fields() {
            return fieldsPos.length;
        }
    }

    /**
     * @param docMeta Document metadata.
     * @param hasDocumentVal Has document value.
     * @param entry Entry to wrap.
     * @param fieldsPos Field positions.
     * @return Entry.
     */
    public static GridMongoIndexedEntry multiField(final GridMongoDocumentMetadata docMeta, boolean hasDocumentVal,
            GridMongoCollectionEntry entry, int[] fieldsPos) {
        // An execution context is not accepted as document metadata here.
        assert !(docMeta instanceof GridMongoExecutionContext);

        // Only compressed documents need the metadata's scanner and copy. Otherwise the default
        // scanner and uncompressed copy are used.
        if (hasDocumentVal && docMeta.compressionEnabled()) {
            return new MultiFieldEntry(entry, fieldsPos) {
                /** {@inheritDoc} */
                @Override protected GridMongoDocumentScanner scanner(GridMongoByteBuffer docBytes) {
                    return docMeta.scanner(docBytes);
                }

                /** {@inheritDoc} */
                @Override public GridMongoValueAdapter comparableValue(int fieldIdx) {
                    return GridMongoValueAdapter.copyValue(docMeta, fieldValue(fieldIdx));
                }
            };
        }

        return new MultiFieldEntry(entry, fieldsPos);
    }

    /**
     * @param docMeta Document metadata.
     * @param documentVal Document value.
     * @param entry Entry.
     * @param encodedPos Field encoded position.
     * @return Single field entry.
     */
    public static GridMongoIndexedEntry singleField(final GridMongoDocumentMetadata docMeta, boolean documentVal,
        GridMongoCollectionEntry entry, int encodedPos) {
        assert !(docMeta instanceof GridMongoExecutionContext);

        // Same choice as multiField: metadata-aware scanning only when there is a document value
        // and compression is on.
        if (documentVal && docMeta.compressionEnabled()) {
            return new SingleFieldEntry(entry, encodedPos) {
                /** {@inheritDoc} */
                @Override protected GridMongoDocumentScanner scanner(GridMongoByteBuffer docBytes) {
                    return docMeta.scanner(docBytes);
                }

                /** {@inheritDoc} */
                @Override public GridMongoValueAdapter comparableValue(int fieldIdx) {
                    return GridMongoValueAdapter.copyValue(docMeta, fieldValue(fieldIdx));
                }
            };
        }

        return new SingleFieldEntry(entry, encodedPos);
    }
}
