/*
 * Holds one composite index key: one GridMongoValueAdapter per key field, in the slot order of a
 * GridMongoCompositeKeyDefinition. When built from a document, it walks the document with a
 * scanner, matching each field name against the definition's path tree. It descends into nested
 * documents only along paths the definition contains. A field absent from the document leaves its
 * slot null until fieldValue turns it into NO_VALUE. Externalization writes the count, then each
 * value.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;

public class GridMongoCompositeKey extends GridMongoSearchKey implements Externalizable {
    /** Values. */
    private GridMongoValueAdapter[] vals;

    /**
     * Default constructor.
     */
    public GridMongoCompositeKey() {
        // No-op.
    }

    /**
     * @param docMeta Document metadata.
     * @param key Composite key definition.
     * @param doc Document.
     */
    public GridMongoCompositeKey(GridMongoDocumentMetadata docMeta, GridMongoCompositeKeyDefinition key,
        GridMongoDocument doc) {
        this(docMeta, key, doc.bytes());
    }

    /**
     * @param docMeta Document metadata.
     * @param key Composite key definition.
     * @param doc Document.
     */
    public GridMongoCompositeKey(GridMongoDocumentMetadata docMeta, GridMongoCompositeKeyDefinition key,
        GridMongoByteBuffer doc) {
        // There is one slot per key path. The definition gives the i-th path the ID i, and keyPart
        // accepts only IDs below keySize, so slot i holds that path's value.
        vals = new GridMongoValueAdapter[key.keySize()];

        // Scanning starts at root scope, marked by -1, with zero values found.
        findValues(key, docMeta, vals, docMeta.scanner(doc), 0, -1);
    }

    /**
     * @param keyDef Key definition.
     * @param docMeta Document metadata.
     * @param vals Found values.
     * @param sc Document scanner.
     * @param foundCntr Number of found values.
     * @param curChildId Current child ID.
     * @return Total number of found values.
     */
    private static int findValues(GridMongoCompositeKeyDefinition keyDef, GridMongoDocumentMetadata docMeta,
        GridMongoValueAdapter[] vals, GridMongoDocumentScanner sc, int foundCntr, int curChildId) {
        // Stops early once every key slot is filled. Otherwise it reads every field at the current
        // level.
        while (sc.next() && foundCntr < vals.length) {
            GridMongoByteBuffer fieldName = sc.fieldNameBytes();

            // Looks the name up among the children of the current path node only. For example, a
            // nested field "b" matches only while scanning inside the field whose path leads to
            // it.
            int childId = keyDef.indexOf(curChildId, fieldName);

            if (childId != -1) {
                // A node can be both a key part and a parent. With keys "a" and "a.b", the value
                // of "a" is stored, and the scanner still descends into it to find "b".
                if (keyDef.keyPart(childId)) {
                    vals[childId] = GridMongoValueAdapter.copyValue(docMeta, sc);

                    foundCntr++;
                }

                if (!keyDef.terminal(childId)) {
                    // The position is saved before descending and restored afterwards, so the
                    // outer loop resumes at this level whether or not down succeeded.
                    int pos = sc.position();

                    if (sc.down())
                        foundCntr = findValues(keyDef, docMeta, vals, sc, foundCntr, childId);

                    sc.position(pos, false);
                }
            }
        }

        return foundCntr;
    }

    /**
     * @param vals Field values.
     */
    public GridMongoCompositeKey(GridMongoValueAdapter... vals) {
        this.vals = new GridMongoValueAdapter[vals.length];

        // Copies the array so that later changes to the caller's array do not alter the key.
        System.arraycopy(vals, 0, this.vals, 0, vals.length);
    }

    /** {@inheritDoc} */
    @Override public int fields() {
        return vals.length;
    }

    /** {@inheritDoc} */
    @Override public GridMongoValueAdapter fieldValue(int idx) {
        // Absent fields are filled lazily. A null slot becomes NO_VALUE on first read and keeps
        // that value.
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
        // Hashing always throws, so this key cannot serve as a key in hash-based collections.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the count, then each value through writeTo; readExternal reads them back in the
        // same order with readFrom.
        out.writeInt(vals.length);

        for (GridMongoValueAdapter val : vals) {
            assert val != null;

            val.writeTo(out);
        }
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();

        vals = new GridMongoValueAdapter[size];

        for (int i = 0; i < vals.length; i++)
            vals[i] = GridMongoValueAdapter.readFrom(in);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "GridMongoCompositeKey [vals=" + Arrays.toString(vals) + ']';
    }
}
