/*
 * Presents a document as a composite search key whose field values are extracted only when first
 * requested. fieldValue fills the vals cache by asking a GridMongoCompositeKeyScanner, built over
 * a scanner from the metadata, to scan to that field. The scanner reports found fields back
 * through setValue, which copies each value out via the document metadata.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

import java.util.Arrays;

import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;

public class GridMongoLazyCompositeKey extends GridMongoSearchKey implements GridMongoCompositeKeyScanner.Consumer {

    private GridMongoValueAdapter[] vals;

    private GridMongoCompositeKeyScanner sc;

    private GridMongoDocumentMetadata docMeta;

    /**
     * @param docMeta Document metadata.
     * @param keyDef Composite key definition.
     * @param doc Document.
     */
    public GridMongoLazyCompositeKey(
        GridMongoDocumentMetadata docMeta,
        GridMongoCompositeKeyDefinition keyDef,
        GridMongoDocument doc) {
        this(docMeta, keyDef, doc.bytes());
    }

    /**
     * @param docMeta Document metadata.
     * @param keyDef Composite key definition.
     * @param doc Document bytes.
     */
    public GridMongoLazyCompositeKey(
        GridMongoDocumentMetadata docMeta,
        GridMongoCompositeKeyDefinition keyDef,
        GridMongoByteBuffer doc) {
        this.docMeta = docMeta;

        // One slot per key field; null means the field has not been scanned yet.
        vals = new GridMongoValueAdapter[keyDef.keySize()];

        sc = new GridMongoCompositeKeyScanner(docMeta.scanner(doc), keyDef, this);
    }

    /**
     * @return Document bytes.
     */
    public GridMongoByteBuffer document() {
        return sc.document();
    }

    /** {@inheritDoc} */
    @Override public int fields() {
        return vals.length;
    }

    /** {@inheritDoc} */
    @Override public GridMongoValueAdapter fieldValue(int idx) {
        // Only an unfilled slot triggers a scan, which fills the slot through setValue if the
        // document has the field.
        if (vals[idx] == null)
            sc.scanToField(idx);

        // A field the scan never reports is cached as NO_VALUE, so a second call for it does not
        // scan again.
        if (vals[idx] == null)
            vals[idx] = GridMongoValueAdapter.NO_VALUE;

        return vals[idx];
    }

    /** {@inheritDoc} */
    @Override public GridMongoValueAdapter comparableValue(int fieldIdx) {
        return fieldValue(fieldIdx);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Hashing is unsupported, so these keys cannot be placed in hash-based collections.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override public void setValue(int childId, GridMongoDocumentScanner sc) {
        assert childId >= 0 && childId < vals.length :
            "Invalid child id [childId=" + childId + ", valsLen=" + vals.length + ']';

        // Each slot is written at most once; fieldValue relies on the scanner not reporting a
        // field that is already filled.
        assert vals[childId] == null :
            "Should not call scanner for filled values: " + childId;

        // The value is copied out through the metadata instead of keeping the scanner, whose
        // position keeps moving as the scan continues.
        vals[childId] = GridMongoValueAdapter.copyValue(docMeta, sc);
    }

    /**
     * @param idx Field index.
     * @return Value.
     */
    GridMongoValueAdapter rawValue(int idx) {
        // Returns the slot as it is, null if never scanned, without starting a scan.
        return vals[idx];
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "GridMongoLazyCompositeKey [vals=" + Arrays.toString(vals) + ']';
    }
}
