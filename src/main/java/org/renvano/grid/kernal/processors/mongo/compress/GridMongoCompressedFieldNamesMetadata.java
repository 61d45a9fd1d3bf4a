/*
 * Document metadata for storage with compressed field names. It supplies the compressed scanner
 * and builder and converts between plain documents and the compressed form. compress and
 * uncompress walk a document field by field and recurse into embedded documents and arrays. They
 * swap each zero-terminated name for a two-byte index or back, and track the size change so each
 * level's size prefix can be rewritten once its fields are done.
 */
package org.renvano.grid.kernal.processors.mongo.compress;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteArrayWriter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentWriter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoResizableByteArrayWriter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;

public class GridMongoCompressedFieldNamesMetadata implements GridMongoDocumentMetadata {
    private GridMongoCompressedNamesIndex namesIdx;

    public GridMongoCompressedFieldNamesMetadata(GridMongoCompressedNamesIndex namesIdx) {
        this.namesIdx = namesIdx;
    }

    /** {@inheritDoc} */
    @Override public GridMongoDocumentScanner scanner(GridMongoByteBuffer doc) {
        return new GridMongoCompressedDocumentScanner(doc, namesIdx);
    }

    /** {@inheritDoc} */
    @Override public GridMongoDocumentBuilder builder(int docSize) {
        return new GridMongoCompressedDocumentBuilder(docSize, namesIdx);
    }

    /** {@inheritDoc} */
    @Override public boolean compressionEnabled() {
        return true;
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer compress(GridMongoByteBuffer doc) {
        int docSize = doc.size();

        // A fixed buffer of the input size suffices while the total change stays at or below zero,
        // which the private compress asserts. limitDocumentSize then trims the buffer to the real
        // size.
        GridMongoDocumentWriter wr = new GridMongoByteArrayWriter(docSize);

        GridMongoDocumentScanner sc = new GridMongoDocumentScanner(doc);

        int delta = compress(sc, wr);

        wr.limitDocumentSize(docSize + delta);

        return wr.document();
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer uncompress(GridMongoByteBuffer doc) {
        int docSize = doc.size();

        // Restored names make the document grow, so a resizable writer starting at twice the input
        // size is used.
        GridMongoDocumentWriter wr = new GridMongoResizableByteArrayWriter(docSize * 2);

        GridMongoCompressedDocumentScanner sc = new GridMongoCompressedDocumentScanner(doc, namesIdx);

        int delta = uncompress(sc, wr);

        wr.limitDocumentSize(docSize + delta);

        return wr.document();
    }

    /** {@inheritDoc} */
    @Override public int sizeOfIndexesUpTo(int arrIdx) {
        // Array elements are keyed by index names, each stored in two bytes. Element arrIdx
        // therefore ends after (arrIdx + 1) * 2 bytes of names, which is 6 for arrIdx 2.
        return (arrIdx + 1) * 2;
    }

    /** {@inheritDoc} */
    @Override public int indexSize(int arrIdx) {
        return 2;
    }

    /** {@inheritDoc} */
    @Override public int fieldNameSize(GridMongoByteBuffer fieldName) {
        return 2; // Field name will be written to document as an index within names metadata.
    }

    /** {@inheritDoc} */
    @Override public GridMongoDocumentMetadata aggregationMetadata() {
        // A temporary index lets aggregation give indices to unknown names without adding them to
        // the shared index.
        return new GridMongoCompressedFieldNamesMetadata(namesIdx.tempNamesIndex());
    }

    /**
     * @param sc Document scanner.
     * @param wr Document writer.
     */
    private int compress(GridMongoDocumentScanner sc, GridMongoDocumentWriter wr) {
        int docSize = sc.currentDocumentSize();

        int docSizePos = wr.position();

        // This is a placeholder for the size prefix, patched at the end once all nested deltas are
        // known.
        wr.writeInt(0);

        int delta = 0;

        while (sc.next()) {
            GridMongoByteBuffer fieldName = sc.fieldNameBytes();

            byte type = sc.type();

            wr.writeByte(type);

            wr.writeShort(namesIdx.fieldNameIndex(fieldName));

            // Not an embedded array or document.
            if (type != GridMongoValue.TYPE_ARRAY && type != GridMongoValue.TYPE_DOCUMENT)
                wr.writeBytes(sc.valueRawBytes());
            else {
                int pos = sc.position();

                // Embedded values are rewritten recursively. The child's delta is added because
                // the child lies inside this document, so its shrinkage shrinks this one too. The
                // position is then restored so that next continues after this field.
                sc.down();

                delta += compress(sc, wr);

                sc.position(pos, false);
            }

            // A name of n bytes plus its zero terminator becomes two bytes, saving n - 1. For
            // example, abc goes from 4 bytes to 2, a delta of -2.
            delta -= (fieldName.size() - 1);
        }

        wr.writeByte((byte)0);

        assert delta <= 0;

        wr.writeInt(docSizePos, docSize + delta);

        return delta;
    }

    /**
     * @param sc Document scanner.
     * @param wr Document writer.
     */
    private int uncompress(GridMongoCompressedDocumentScanner sc, GridMongoDocumentWriter wr) {
        int docSize = sc.currentDocumentSize();

        int docSizePos = wr.position();

        wr.writeInt(0);

        int delta = 0;

        while (sc.next()) {
            GridMongoByteBuffer fieldName = sc.fieldNameBytes();

            byte type = sc.type();

            wr.writeByte(type);

            wr.writeBytes(fieldName);
            wr.writeByte((byte)0);

            // Not an embedded array or document.
            if (type != GridMongoValue.TYPE_ARRAY && type != GridMongoValue.TYPE_DOCUMENT)
                wr.writeBytes(sc.valueRawBytes());
            else {
                int pos = sc.position();

                sc.down();

                delta += uncompress(sc, wr);

                sc.position(pos, false);
            }

            // This reverses the compress step: each restored name adds n - 1 bytes, so abc adds 2.
            delta += (fieldName.size() - 1);
        }

        wr.writeByte((byte)0);

        assert delta >= 0;

        wr.writeInt(docSizePos, docSize + delta);

        return delta;
    }
}
