/*
 * Holds the field values of a composite index key, either fixed at construction or pulled lazily
 * from a document. When the key is built from a document, a GridMongoCompositeKeyScanner walks the
 * bytes and calls setValue for key fields it meets. fieldValue asks the scanner for a field only
 * while that field's slot is still null. A field the scanner does not supply becomes NO_VALUE.
 * Keys built from values, another key, a filler or a stream keep no scanner, so document() only
 * works on keys made from a document.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;

import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;

/**
 * Key for composite index.
 */
public class GridMongoCompositeKey extends GridMongoSearchKey implements GridMongoCompositeKeyScanner.Consumer,
    Externalizable {
    /** Cached values. */
    private GridMongoValueAdapter[] vals;

    /** Scanner filling values lazily from the document. */
    private GridMongoCompositeKeyScanner sc;

    /**
     * Empty key.
     */
    public GridMongoCompositeKey() {
        // No-op.
    }

    /**
     * Document -> key.
     *
     * @param keyDef Key definition.
     * @param doc Document.
     */
    public GridMongoCompositeKey(GridMongoCompositeKeyDefinition keyDef, GridMongoDocument doc) {
        this(keyDef, doc.bytes());
    }

    /**
     * Document -> key.
     *
     * @param keyDef Key definition.
     * @param doc Document.
     */
    public GridMongoCompositeKey(GridMongoCompositeKeyDefinition keyDef, GridMongoByteBuffer doc) {
        // One slot per key field, all null until the scanner fills them.
        vals = new GridMongoValueAdapter[keyDef.keySize()];

        sc = new GridMongoCompositeKeyScanner(new GridMongoDocumentScanner(doc), keyDef, this);
    }

    /**
     * @return Document.
     */
    public GridMongoByteBuffer document() {
        return sc.document();
    }

    /**
     * Constructor for min/max values.
     *
     * @param keyDef Key definition.
     * @param filler Filler.
     */
    GridMongoCompositeKey(GridMongoCompositeKeyDefinition keyDef, GridMongoValueAdapter filler) {
        // minKey and maxKey use this constructor with VALUE_MIN and VALUE_MAX, placing the same
        // filler in every slot and keeping no scanner.
        vals = new GridMongoValueAdapter[keyDef.keySize()];

        for (int i = 0; i < vals.length; i++)
            vals[i] = filler;

        sc = null;
    }

    /**
     * Copy vals.
     *
     * @param vals Values.
     */
    public GridMongoCompositeKey(GridMongoValueAdapter ... vals) {
        this.vals = new GridMongoValueAdapter[vals.length];

        System.arraycopy(vals, 0, this.vals, 0, vals.length);
    }

    /**
     * Copy key.
     *
     * @param key Search key.
     */
    public GridMongoCompositeKey(GridMongoSearchKey key) {
        vals = new GridMongoValueAdapter[key.fields()];

        for (int i = 0; i < vals.length; i++) {
            // The source key must have a value for every field, as the assertion below checks.
            vals[i] = GridMongoValueAdapter.copyValue(key.fieldValue(i));

            assert vals[i] != GridMongoValueAdapter.NO_VALUE;
        }

        sc = null;
    }

    /** {@inheritDoc} */
    @Override public int fields() {
        return vals.length;
    }

    /** {@inheritDoc} */
    @Override public GridMongoValueAdapter fieldValue(int idx) {
        if (vals[idx] == null)
            sc.scanToField(idx);

        // Storing NO_VALUE marks the field as absent, so later calls return it without asking the
        // scanner again.
        if (vals[idx] == null)
            vals[idx] = GridMongoValueAdapter.NO_VALUE;

        return vals[idx];
    }

    /** {@inheritDoc} */
    @Override public Comparable<GridMongoValue> comparableValue(int fieldIdx) {
        return fieldValue(fieldIdx);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Hashing is not supported for this key.
        throw new IllegalStateException();
    }

    /** {@inheritDoc} */
    @Override public void setValue(int childId, GridMongoDocumentScanner sc) {
        assert childId >= 0 && childId < vals.length :
            "Invalid child id [childId=" + childId + ", valsLen=" + vals.length + ']';

        // The scanner must report each field at most once; a second report would overwrite a value
        // already cached.
        assert vals[childId] == null : "Should not call scanner for filled values: " + childId;

        vals[childId] = GridMongoValueAdapter.copyValue(sc);
    }

    /**
     * @param idx Index.
     * @return Raw value.
     */
    GridMongoValueAdapter rawValue(int idx) {
        return vals[idx];
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Move cursor through all the fields before writing.
        for (int i = 0; i < fields(); i++)
            fieldValue(i);

        // The loop above has already filled every slot, so the count and each value written here
        // are never null.
        out.writeInt(vals.length);

        for (GridMongoValueAdapter val : vals) {
            assert val != null;

            val.writeTo(out);
        }
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();

        if (size < 0)
            throw new IOException("Invalid key size: " + size);

        // The initial capacity is capped at 16, so a large count read from the stream does not
        // preallocate a huge list.
        ArrayList<GridMongoValueAdapter> list = new ArrayList<>(Math.min(size, 16));

        for (int i = 0; i < size; i++)
            list.add(GridMongoValueAdapter.readFrom(in));

        vals = list.toArray(new GridMongoValueAdapter[list.size()]);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "GridMongoCompositeKey [vals=" + Arrays.toString(vals) + ']';
    }
}
