package org.renvano.grid.kernal.processors.mongo.execute;

import java.util.Arrays;

import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.jetbrains.annotations.Nullable;

/**
 * Execution context holds all required arguments during query execution. It delegates all metadata
 * method calls to pre-defined <tt>docMeta</tt> object.
 */
public class GridMongoExecutionContext implements GridMongoDocumentMetadata {
    /** */
    private final GridMongoContext ctx;

    /** */
    private Object[] exchangeVals = new Object[4];

    /** */
    private boolean upsert;

    /** */
    private int matchElementOff = -1;

    /** */
    private GridMongoDocumentMetadata docMeta;

    /**
     * @param ctx Mongo context.
     * @param docMeta Document metadata.
     */
    public GridMongoExecutionContext(GridMongoContext ctx, GridMongoDocumentMetadata docMeta) {
        this.ctx = ctx;
        this.docMeta = docMeta;
    }

    /**
     * @param ctx Mongo context.
     */
    public GridMongoExecutionContext(GridMongoContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Every metadata method below delegates to docMeta, so a context made with the one-argument
     * constructor must get its metadata here first, or those calls throw NullPointerException.
     */
    public void documentMetadata(GridMongoDocumentMetadata docMeta) {
        this.docMeta = docMeta;
    }

    /**
     * @return Mongo context.
     */
    public GridMongoContext mongoContext() {
        return ctx;
    }

    /**
     * @return <code>true</code> when upsert operation is running.
     */
    public boolean upsert() {
        return upsert;
    }

    /**
     * Toggle upsert switch.
     */
    public void upsert(boolean upsert) {
        this.upsert = upsert;
    }

    /**
     * Reset mutable context fields after each document.
     */
    public void resetAfterDocument() {
        // -1 means no array element matched; clearing it keeps an offset from the previous
        // document from being read for the next one.
        matchElementOff = -1;

        // Clearing the slots lets putValue's single-write assertion hold again; the array keeps
        // any length it has grown to.
        Arrays.fill(exchangeVals, null);
    }

    /**
     * @param matchElementOff Offset of the matched element.
     */
    public void matchElementOffset(int matchElementOff) {
        this.matchElementOff = matchElementOff;
    }

    /**
     * @return Offset of the matched element.
     */
    public int matchElementOffset() {
        return matchElementOff;
    }

    /**
     * @param id Value ID.
     * @param val Value.
     */
    public void putValue(int id, Object val) {
        // Grows to id + 4 slots, e.g. length 4 and id 5 gives 9 slots.
        if (exchangeVals.length <= id)
            exchangeVals = Arrays.copyOf(exchangeVals, id + 4);

        // Each id may be written once per document, until resetAfterDocument clears it.
        assert exchangeVals[id] == null;

        exchangeVals[id] = val;
    }

    /**
     * @param id Value ID.
     */
    @Nullable public <T> T takeValue(int id) {
        // An id beyond the array was never put, so it reads as null instead of failing.
        if (id >= exchangeVals.length)
            return null;

        // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
        // here.
        return (T)exchangeVals[id];
    }

    /** {@inheritDoc} */
    @Override public GridMongoDocumentScanner scanner(GridMongoByteBuffer doc) {
        return docMeta.scanner(doc);
    }

    @Override public GridMongoDocumentBuilder builder(int docSize) {
        return docMeta.builder(docSize);
    }

    @Override public boolean compressionEnabled() {
        return docMeta.compressionEnabled();
    }

    @Override public GridMongoByteBuffer compress(GridMongoByteBuffer doc) {
        return docMeta.compress(doc);
    }

    @Override public GridMongoByteBuffer uncompress(GridMongoByteBuffer doc) {
        return docMeta.uncompress(doc);
    }

    @Override public int fieldNameSize(GridMongoByteBuffer fieldName) {
        return docMeta.fieldNameSize(fieldName);
    }

    /** {@inheritDoc} */
    @Override public int sizeOfIndexesUpTo(int arrIdx) {
        return docMeta.sizeOfIndexesUpTo(arrIdx);
    }

    /** {@inheritDoc} */
    @Override public int indexSize(int arrIdx) {
        return docMeta.indexSize(arrIdx);
    }

    @Override public GridMongoDocumentMetadata aggregationMetadata() {
        return docMeta.aggregationMetadata();
    }
}
