/*
 * Builds a composite search key from a document only as far as a query reads it. Each key field
 * slot starts empty, and the first request for a field has the composite key scanner walk the
 * document. This key is the scanner's consumer, so values it reports arrive through setValue and
 * are stored via GridMongoValueAdapter.copyValue. A field still empty after the scan is fixed as
 * NO_VALUE.
 */
package org.renvano.grid.kernal.processors.mongo.document;

import java.util.Arrays;

import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;

/**
 * Lazy key is used for query
 * Is filled as traversing document fields.
 *
 */
public class GridMongoLazyCompositeKey extends GridMongoSearchKey implements GridMongoCompositeKeyScanner.Consumer {

    /**
     * One slot per key field; null means the field has not been scanned for yet.
     */
    private GridMongoValueAdapter[] vals;

    private GridMongoCompositeKeyScanner sc;

    private GridMongoDocumentMetadata docMeta;

    /**
     * @param keyDef Key definition.
     * @param doc Document.
     */
    public GridMongoLazyCompositeKey(GridMongoDocumentMetadata docMeta, GridMongoCompositeKeyDefinition keyDef, GridMongoDocument doc) {
        this(docMeta, keyDef, doc.bytes());
    }

    /**
     * @param keyDef    Key definition.
     * @param doc       Document.
     */
    public GridMongoLazyCompositeKey(GridMongoDocumentMetadata docMeta, GridMongoCompositeKeyDefinition keyDef, GridMongoByteBuffer doc) {
        this.docMeta = docMeta;
        vals = new GridMongoValueAdapter[keyDef.keySize()];
        sc = new GridMongoCompositeKeyScanner(docMeta.scanner(doc), keyDef, this);
    }

    public GridMongoByteBuffer document() {
        return this.sc.document();
    }

    @Override public int fields() {
        return vals.length;
    }

    @Override
    public GridMongoValueAdapter fieldValue(int idx) {
        // If the scan leaves this slot empty, the field is absent, and caching NO_VALUE stops a
        // second call from scanning again.
        if (vals[idx] == null)
            sc.scanToField(idx);

        if (vals[idx] == null)
            vals[idx] = GridMongoValueAdapter.NO_VALUE;

        return vals[idx];
    }

    @Override
    public GridMongoValueAdapter comparableValue(int fieldIdx) {
        return fieldValue(fieldIdx);
    }

    /**
     * Hashing is unsupported, so these keys cannot be used in hash-based collections.
     */
    @Override public int hashCode() {
        throw new UnsupportedOperationException();
    }

    /**
     * Receives a value reported by the scanner. Each slot may be filled once, which is checked
     * only under assertions.
     */
    @Override public void setValue(int childId, GridMongoDocumentScanner sc) {
        assert childId >= 0 && childId < vals.length : "Invalid child id [childId=" + childId + ", valsLen=" + vals.length + ']';
        assert vals[childId] == null : "Should not call scanner for filled values: " + childId;

        vals[childId] = GridMongoValueAdapter.copyValue(docMeta, sc);
    }

    /**
     * @param idx Index.
     * @return Value.
     */
    GridMongoValueAdapter rawValue(int idx) {
        // Returns the slot as it is, without scanning, so it may be null.
        return vals[idx];
    }

    @Override public String toString() {
        return "GridMongoLazyCompositeKey [vals=" + Arrays.toString(vals) + ']';
    }
}
