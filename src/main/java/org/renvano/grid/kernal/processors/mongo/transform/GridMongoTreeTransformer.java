package org.renvano.grid.kernal.processors.mongo.transform;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Transformer;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionException;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.jetbrains.annotations.Nullable;

/**
 * Transformation of a document stored in memory.
 */
public class GridMongoTreeTransformer extends GridMongoTransformer {
    /** For array elements sort by index in descending order. */
    private static final Comparator<Child> ARRAY_IDX_COMPARATOR = new Comparator<Child>() {
        @Override public int compare(Child c1, Child c2) {
            // Reverse order: a higher array index sorts first, so the apply loop, which walks the
            // array downward, meets array children in ascending index order.
            return c1.arrayIndex() < c2.arrayIndex() ? 1 : c1.arrayIndex() > c2.arrayIndex() ? -1 : 0;
        }
    };

    /** Array of children. */
    private Child[] children = new Child[4];

    /** Number of children. */
    private int childCnt;

    /** */
    public GridMongoTreeTransformer() {
        // Other code compares type() with TREE before casting a child transformer to this class.
        super(TREE);
    }

    /**
     * @param children Children array.
     */
    protected GridMongoTreeTransformer(Child[] children) {
        this();

        // The given array is used directly and has no spare capacity. The next new child grows it.
        this.children = children;

        childCnt = children.length;
    }

    /**
     * @return Number of children.
     */
    public int size() {
        return childCnt;
    }

    /**
     * @param fieldPath Field to check.
     * @param off Path offset to check from.
     * @return {@code true} If exists.
     */
    public boolean hasChild(GridMongoByteBuffer fieldPath, int off) {
        int end = GridMongoParseManager.findFieldNameEnd(fieldPath, off);

        int size = end - off;

        int i = childCnt;

        Child child = null;

        // Matching compares the length first and then the bytes at off, so a name that is only a
        // prefix of the path segment never matches.
        while (--i >= 0) {
            child = children[i];

            if (child.fieldName.size() == size && fieldPath.contains(child.fieldName, off))
                break;
        }

        // Found when the path ends here, or when this child is a leaf that covers the rest of the
        // path, or when its subtree has the rest (end + 1 skips the dot).
        return i != -1 && (end == fieldPath.size() ||
            child.tfr.type() != TREE || ((GridMongoTreeTransformer)child.tfr).hasChild(fieldPath, end + 1));
    }

    /**
     * @param path Path for dotted notation.
     * @param fieldName Field not dotted name.
     * @param trans Transformer to add to the last in the path.
     * @throws GridException If failed.
     */
    public void add(List<GridMongoByteBuffer> path, GridMongoByteBuffer fieldName, GridMongoTransformer trans)
        throws GridException {
        if (!path.isEmpty()) {
            // We must check for this only at the top level.
            // Nested field names are checked before adding.
            if (GridMongoParseManager.indexOf(fieldName, (byte)'.', 0) != -1)
                throw new GridMongoException("Dotted field names are only allowed at the top level.");

            add(path, 0, fieldName, trans);
        }
        else // Just add.
            add(fieldName, trans);
    }

    /**
     * @param fieldPath Dotted path for sub objects separated by {@code .} like {@code "user.address.building"}.
     * @param trans Field transformer.
     * @throws GridMongoException If failed.
     */
    public void add(GridMongoByteBuffer fieldPath, GridMongoTransformer trans) throws GridMongoException {
        // For example, "a.b.c" becomes the prefix [a, b] and the leaf name c. Empty segments such
        // as "a..b" are kept as empty names.
        int pnt = GridMongoParseManager.indexOf(fieldPath, (byte)'.', 0);

        if (pnt == -1) {
            add(Collections.<GridMongoByteBuffer>emptyList(), 0, fieldPath, trans);

            return;
        }

        List<GridMongoByteBuffer> pathPrefix = new ArrayList<>();
        int off = 0;

        for (;;) {
            pathPrefix.add(fieldPath.sub(off, pnt - off));

            int nextPnt = GridMongoParseManager.indexOf(fieldPath, (byte) '.', pnt + 1);

            if (nextPnt == -1) {
                add(pathPrefix, 0, fieldPath.sub(pnt + 1, fieldPath.size() - pnt - 1), trans);

                return;
            }

            off = pnt + 1;
            pnt = nextPnt;
        }
    }

    /**
     * @param path Path for dotted notation.
     * @param off Offset in path list.
     * @param fieldName Field not dotted name.
     * @param trans Transformer to add to the last in the path.
     * @throws GridMongoException If failed.
     */
    private void add(List<GridMongoByteBuffer> path, int off, GridMongoByteBuffer fieldName,
        GridMongoTransformer trans) throws GridMongoException {
        GridMongoByteBuffer curField = off < path.size() ? path.get(off) : fieldName;

        int i = childCnt;
        Child child = null;

        while (--i >= 0) {
            child = children[i];

            if (child.fieldName.equals(curField))
                break;
        }

        if (i == -1) { // Not found.
            // Grows by 6 slots when the array is full.
            if (childCnt == children.length)
                children = Arrays.copyOf(children, children.length + 6);

            children[childCnt++] = child = new Child(curField);
        }

        // A second operator on the same leaf, or a leaf under a field that already has a subtree,
        // is rejected.
        if (off == path.size()) { // No more dots.
            if (child.tfr != null)
                throw new GridMongoException("Conflicting update operators.");

            child.tfr = trans;
        }
        else {
            // Creates intermediate tree nodes on demand, one for each path segment.
            if (child.tfr == null)
                child.tfr = new GridMongoTreeTransformer();
            else if (child.tfr.type() != TREE) // We've got some non-tree transformer for this field.
                throw new GridMongoException("Conflicting update operators.");

            ((GridMongoTreeTransformer)child.tfr).add(path, off + 1, fieldName, trans);
        }
    }

    /**
     * If document was presented, then we have to remember the position of child's field position.
     *
     * @param child Child to init.
     * @param ctx Context.
     * @param sc Document scanner.
     * @throws GridException If failed.
     */
    private void initChild(Child child, GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc)
        throws GridException {
        // A pos of 0 marks a child with no field in the source document. The apply method then
        // writes it as new content instead of seeking to it.
        child.pos = sc == null ? 0 : sc.position();

        child.tfr.init(ctx, sc, child.fieldName);

        // This check is important for proper transformer execution:
        assert sc == null || sc.position() == child.pos;

        if (child.tfr.applicable) {
            delta += child.tfr.delta;

            applicable = true;
        }
    }

    /**
     * Returns an iterator which iterates over all the leaf transformers of tree transformer.
     *
     * @return Leaf transformers.
     */
    public Iterator<GridMongoTransformer> leafTransformers() {
        return IteratorUtils.objectGraphIterator(this, new Transformer() {
            @Override public Object transform(Object o) {
                GridMongoTransformer tfr = (GridMongoTransformer)o;

                if (tfr.type() == TREE)
                    return ((GridMongoTreeTransformer)tfr).childrenIterator();

                return tfr;
            }
        });
    }

    /**
     * @return Iterator over children transformers.
     */
    private Iterator<GridMongoTransformer> childrenIterator() {
        return IteratorUtils.transformedIterator(IteratorUtils.arrayIterator(children, 0, childCnt),
            new Transformer() {
                @Override public Object transform(Object o) {
                    return ((Child)o).tfr;
                }
            });
    }

    /** {@inheritDoc} */
    @Override public void init(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc,
        @Nullable GridMongoByteBuffer curFieldName) throws GridException {
        // Local copies: the count shrinks as fields are matched, so unmatched children stay in [0,
        // childCnt) and the field loop can stop early.
        int childCnt = this.childCnt;

        Child[] children = this.children;

        applicable = false;
        delta = 0;

        if (sc == null) { // Empty document.
            for (int i = 0; i < childCnt; i++)
                initChild(children[i], ctx, null);

            // A new nested document costs a 4-byte size, a type byte, an end marker and its field
            // name.
            if (applicable) // Field name and document.
                delta += 4 + 1 + 1 + ctx.fieldNameSize(curFieldName);

            return;
        }

        int pos = sc.position(); // Save position.

        boolean docStart = sc.isDocumentBegin();
        // Type 4 is the BSON array type. Its element names are decimal indexes.
        boolean arr = !docStart && sc.type() == GridMongoValue.TYPE_ARRAY;

        if (!sc.down())
            throw new GridMongoExecutionException("Document or array expected.");

        try { // Try..finally for position restoration
            // Scroll top-level fields and arrays, split children on missed and closed.
            int fieldsCntr = 0;

            // If all the fields are scrolled, then we will have childCnt == 0 and will break out from the loop.
            while (childCnt != 0 && sc.next()) {
                fieldsCntr++;

                int i = childCnt;
                Child child = null;

                // Find corresponding child.
                while (--i >= 0) {
                    child = children[i];

                    if (sc.fieldNameEquals(child.fieldName))
                        break;
                }

                if (i != -1) { // Have found a child matching current document's field.
                    initChild(child, ctx, sc);

                    // A matched child moves to the tail. The first field in the document goes to
                    // the last slot, so the downward apply loop visits matched children in
                    // document order.
                    if (--childCnt != i) {
                        // Swap childCnt with i.
                        children[i] = children[childCnt];
                        children[childCnt] = child;
                    }
                }
            }

            // Only missing children are sorted. The matched tail keeps its document order.
            if (arr && childCnt > 1) // Order by index descending.
                Arrays.sort(children, 0, childCnt, ARRAY_IDX_COMPARATOR);

            // Init and calculate delta for all the missing fields.
            int nullArrElems = 0;

            for (int i = 0; i < childCnt; i++) {
                Child child = children[i];

                initChild(child, ctx, null);

                if (arr && child.tfr.applicable) {
                    int idx = child.arrayIndex();

                    // First null element.
                    if (idx > fieldsCntr && nullArrElems == 0) {
                        nullArrElems = idx - fieldsCntr;

                        // Just calculate diff of the length of index at positions #fieldsCntr(current)
                        // and #idx - 1 (previous of the new).
                        delta += ctx.sizeOfIndexesUpTo(idx - 1) - ctx.sizeOfIndexesUpTo(fieldsCntr - 1);
                    }
                    else if (nullArrElems > 0) {
                        // A lower index filling one of those slots already counted its name in its
                        // own delta, so the name is taken back and one null is dropped.
                        nullArrElems--;

                        // Field name.
                        delta -= ctx.fieldNameSize(child.fieldName);
                    }
                }
            }

            // Each remaining null costs one type byte, because a null value has no payload.
            delta += nullArrElems;
        }
        finally {
            // The caller's scanner position is restored even on failure.
            sc.position(pos, docStart);
        }
    }

    /** {@inheritDoc} */
    @Override public int apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, int cpFrom,
        @Nullable GridMongoByteBuffer curFieldName, GridMongoDocumentBuilder builder) throws GridException {
        // The delta and the child positions come from init. A prior init call is required.
        assert applicable : "Caller must check isApplicable() flag before creating writer.";

        boolean root = curFieldName == null;

        int pos = -1;
        int docSizePos = -1;
        boolean arr = false;

        int newDocSize;

        if (sc != null) {
            assert root == sc.isDocumentBegin();

            arr = !sc.isDocumentBegin() && sc.type() == GridMongoValue.TYPE_ARRAY;
            pos = sc.position();

            // For a nested field, the old size is the element length minus its type byte and name.
            newDocSize = delta +
                (root ? sc.currentDocumentSize() : sc.nextPosition() - pos - ctx.fieldNameSize(curFieldName) - 1);

            if (!sc.down())
                throw new GridMongoException("Expected doc or array.");

            // Maps the size field's source offset to its offset in the output. The output at
            // builder.position() corresponds to source offset cpFrom.
            docSizePos = builder.position() + sc.position() - cpFrom;
        }
        else {
            assert !root;

            // new doc size = delta - field name - end marker
            newDocSize = delta - ctx.fieldNameSize(curFieldName) - 1;

            builder.startDocument(GridMongoValue.TYPE_DOCUMENT, curFieldName, newDocSize);
        }

        assert newDocSize >= 5 : newDocSize;

        int childCnt = this.childCnt;

        int lastArrIdx = -1;

        // We have to loop over all children starting with last because
        // positions of later children are cached and if we will change something
        // while applying some children then positions of later elements will not be valid.
        while (--childCnt >= 0) {
            Child child = children[childCnt];

            if (!child.tfr.applicable)
                continue;

            GridMongoByteBuffer childName = child.fieldName;

            // The child exists in the source. The scanner seeks straight to it, and the child
            // copies from cpFrom up to its field.
            if (child.pos != 0 && sc != null) { // We can skip previous elements.
                sc.position(child.pos, childName.size() + 1);

                cpFrom = child.tfr.apply(ctx, sc, cpFrom, childName, builder);

                // This check is important for proper transformer execution:
                assert sc.position() == child.pos : "Transformer should not modify scanner position.";
            }
            else { // We can not skip, because structure was changed.
                if (sc != null) {
                    // New fields go at the end. Source bytes up to the end of the document or
                    // array are copied first so that the output order is preserved.
                    if (root && sc.isDocumentBegin()) // Enter top level doc.
                        sc.next();
                    else if (arr && sc.next()) { // Skip array elements.
                        while (sc.next());

                        // Tracks the last existing index, so gaps before a new index can be filled
                        // with nulls.
                        lastArrIdx = GridMongoUtil.parseInt(sc.fieldNameBytes());
                    }

                    int nextPos = sc.nextPosition(); // Position or end currentField.

                    assert nextPos >= cpFrom;

                    if (nextPos != cpFrom) {
                        builder.copy(sc.document(), cpFrom, nextPos - cpFrom);

                        cpFrom = nextPos;
                    }
                }

                if (arr) {
                    int newIdx = child.arrayIndex();

                    // For example, if lastArrIdx is 1 and newIdx is 4, nulls are written at
                    // indexes 2 and 3, matching the delta from init.
                    if (newIdx > lastArrIdx + 1) { // Insert missed nulls.
                        int nullVals = newIdx - lastArrIdx - 1;

                        for (int i = 0; i < nullVals; i++)
                            builder.writeField(GridMongoUtil.arrayIndexBytes(lastArrIdx + i + 1),
                                GridMongoValueAdapter.VALUE_NULL.raw());
                    }

                    lastArrIdx = newIdx;
                }

                child.tfr.apply(ctx, null, -1, childName, builder);
            }
        }

        if (sc == null) {
            builder.endDocument();
        }
        else {
            // The size is patched after the children are written, because its position in the
            // output is known only now.
            builder.updateDocumentSize(docSizePos, newDocSize);

            if (root) { // Copy tail and exit.
                GridMongoByteBuffer doc = sc.document();

                sc.position(pos, true); // Reset to top-level document.

                int docSize = sc.currentDocumentSize();

                // Copies everything after the last change up to the end of the top-level document.
                builder.copy(doc, cpFrom, docSize + pos - cpFrom);

                // The root returns the full source document size, not a copy offset.
                return docSize;
            }
        }

        if (sc == null || sc.position() == pos) // Scanner is moved to the last child or we don't have scanner.
            return cpFrom;

        // Returns the scanner to this field, so the parent's check that its position is unchanged
        // holds.
        sc.position(pos, curFieldName.size() + 1);

        return cpFrom;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoTreeTransformer.class, this,
            "children", Arrays.toString(children));
    }

    /**
     *
     */
    private static class Child {
        /** */
        @GridToStringExclude
        private final GridMongoByteBuffer fieldName;

        /** */
        private int arrIdx = -1;

        /** */
        private GridMongoTransformer tfr;

        /** Position for document scanner. */
        private int pos;

        /**
         * @param fieldName Field name.
         */
        Child(GridMongoByteBuffer fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * @return Array index if it is an array element.
         */
        int arrayIndex() {
            // A negative value means the index is not parsed yet. The parsed value is cached.
            if (arrIdx < 0)
                arrIdx = GridMongoUtil.parseInt(fieldName);

            return arrIdx;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(Child.class, this,
                "fieldName", new String(fieldName.toArray()));
        }
    }

    /** {@inheritDoc} */
    @Override public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        // The format is the count followed by name/transformer pairs, which is the order readFrom
        // consumes.
        out.writeInt(childCnt);

        for (int i = 0; i < childCnt; i++) {
            Child child = children[i];

            child.fieldName.writeTo(out);

            child.tfr.writeTo(out);
        }
    }

    /**
     * @param in Input.
     * @return Transformer.
     * @throws IOException If failed.
     */
    public static GridMongoTreeTransformer readFrom(DataInput in) throws IOException {
        int childCnt = in.readInt();

        Child[] children = new Child[childCnt];

        for (int i = 0 ; i < childCnt; i++){
            GridMongoByteBuffer fieldName = GridMongoByteBuffer.readFrom(in);

            Child child = new Child(fieldName);

            child.tfr = GridMongoTransformerFactory.readFrom(in);

            children[i] = child;
        }

        return new GridMongoTreeTransformer(children);
    }
}
