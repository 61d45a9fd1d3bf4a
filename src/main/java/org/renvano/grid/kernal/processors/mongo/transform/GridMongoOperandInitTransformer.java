/*
 * Builds a tree of field-name nodes from dotted operand paths and, at init time, scans a document
 * to copy the value found at each registered path into the execution context under that path's
 * operand ID. add() splits a path segment by segment, reusing or creating a Child per segment and
 * a nested transformer for deeper segments, and assigns an ID to the last segment. init() walks
 * the top-level fields; embedded documents recurse through initDocOperands, while arrays met at
 * the root collect one value per element into lists that are then packed into a new array document
 * per ID. Every scanning pass restores the scanner position in a finally block, so callers can
 * rescan the same document. writeTo and readFrom serialize the tree depth-first, each nested node
 * preceded by its type byte.
 */
package org.renvano.grid.kernal.processors.mongo.transform;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValue;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValueAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParsingContext;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.jetbrains.annotations.Nullable;

/**
 * Initializes operand values to be used in eval.
 */
public class GridMongoOperandInitTransformer extends GridMongoTransformer {
    /** */
    private Child[] children = new Child[4];

    /** */
    private int childCnt;

    /**
     * Empty constructor for marshalling purposes.
     */
    public GridMongoOperandInitTransformer() {
        super(INIT_OPERANDS);
    }

    /**
     * @param children Children nodes.
     */
    protected GridMongoOperandInitTransformer(Child[] children) {
        this();

        this.children = children;
        this.childCnt = children.length;
    }

    /**
     * Adds operand to processed set.
     *
     * @param fieldPath Full field path.
     * @param off Start offset.
     * @param ctx Execution context.
     * @return Operand ID.
     */
    public int add(GridMongoByteBuffer fieldPath, int off, GridMongoParsingContext ctx) {
        // The segment runs from off to end; end equal to fieldPath.size() marks the last segment,
        // otherwise end + 1 starts the next one, so "a.b" is handled as "a" then "b".
        final int end = GridMongoParseManager.findFieldNameEnd(fieldPath, off);

        final int size = end - off;

        Child child = null;

        // Searches existing children backwards by exact length and bytes; if the search falls
        // through, i ends at -1 and child holds a stale value that the next block overwrites.
        int i = childCnt;

        while (--i >= 0) {
            child = children[i];

            if (child.fieldName.size() == size && fieldPath.contains(child.fieldName, off))
                break;
        }

        if (i == -1) {
            // Capacity starts at 4 and grows by 6 each time it fills.
            if (childCnt == children.length)
                children = Arrays.copyOf(children, children.length + 6);

            children[childCnt++] = child = new Child(fieldPath.sub(off, size));
        }

        boolean pathEnd = end == fieldPath.size();

        if (pathEnd) {
            // An id of -1 means no operand has been registered at this node yet; adding the same
            // path twice returns the same ID, so duplicates share one value slot.
            if (child.id == -1)
                child.id = ctx.nextId();

            return child.id;
        }
        else {
            // An intermediate segment gets a nested transformer lazily; one node can be both a
            // leaf with an ID and a parent, as with paths "a" and "a.b".
            if (child.tfr == null)
                child.tfr = new GridMongoOperandInitTransformer();

            return child.tfr.add(fieldPath, end + 1, ctx);
        }
    }

    /** {@inheritDoc} */
    @Override public void init(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc,
        @Nullable GridMongoByteBuffer curFieldName) {
        // A null map makes matched values go straight into the context rather than into per-ID
        // lists.
        initOperands(ctx, sc, null);

        // Marks this transformer as not applicable once operands are loaded.
        applicable = false;
    }

    /** {@inheritDoc} */
    @Override public int apply(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc, int cpFrom,
        @Nullable GridMongoByteBuffer curFieldName, GridMongoDocumentBuilder builder) {
        // This transformer only gathers operand values and never writes output.
        throw new UnsupportedOperationException();
    }

    /**
     * Initializes operands for the given object value.
     *
     * @param ctx Context.
     * @param sc Document scanner.
     * @param arrOperandsMap Map for collecting operands from array.
     */
    private void initOperands(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc,
        @Nullable Map<Integer, List<GridMongoRawValue>> arrOperandsMap) {
        assert sc != null && sc.isDocumentBegin();

        // A non-null map means this call handles one element of an array.
        boolean arrOperands = arrOperandsMap != null;

        int pos = sc.position();

        try {
            // The local count tracks children not yet matched, so the scan stops once all are
            // found; matching still searches the full this.childCnt.
            int childCnt = this.childCnt;

            // Seeds an empty list for every ID'd child, so an ID still gets an array value,
            // possibly empty, when no element contains that field.
            if (arrOperands) {
                for (int i = 0; i < childCnt; i++) {
                    Child child = children[i];

                    List<GridMongoRawValue> vals = arrOperandsMap.get(child.id);

                    if (vals == null && child.id != -1)
                        arrOperandsMap.put(child.id, new ArrayList<GridMongoRawValue>());
                }
            }

            while (childCnt != 0 && sc.next()) {
                int i = this.childCnt;

                Child child = null;

                while (--i >= 0) {
                    child = children[i];

                    if (sc.fieldNameEquals(child.fieldName))
                        break;
                }

                // A matched field decrements the remaining count; this assumes each name appears
                // once per document.
                if (i != -1) {
                    childCnt--;

                    if (child.id != -1) {
                        if (arrOperands) {
                            List<GridMongoRawValue> vals = arrOperandsMap.get(child.id);

                            if (vals == null) {
                                vals = new ArrayList<GridMongoRawValue>();

                                arrOperandsMap.put(child.id, vals);
                            }

                            // In array mode the raw value is appended in element order; the list
                            // later becomes the operand's array.
                            vals.add(GridMongoRawValueAdapter.copy(sc));
                        }
                        else
                            ctx.putValue(child.id, GridMongoValueAdapter.copyValue(ctx, sc));
                    }

                    // Embedded documents are always descended into, but arrays only at the root,
                    // so arrays inside array elements are not expanded.
                    if (child.tfr != null) {
                        byte type = sc.type();

                        if (type == GridMongoValue.TYPE_DOCUMENT) {
                            // Value is document.
                            child.tfr.initDocOperands(ctx, sc, child);
                        }
                        else if (type == GridMongoValue.TYPE_ARRAY && !arrOperands) {
                            // Value is array, we're on root level.
                            child.tfr.initDocOperands(ctx, sc, child);
                        }
                    }
                }
            }
        }
        finally {
            // Runs even on failure, returning the scanner to where this document began.
            sc.position(pos, true);
        }
    }

    /**
     * Initializes operands for the given document.
     *
     * @param ctx Context.
     * @param sc Scanner
     * @param child Child.
     */
    private void initDocOperands(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc, Child child) {
        int pos = sc.position();

        // Checked before down(), while the scanner still sits on this field's value.
        boolean arr = sc.type() == GridMongoValue.TYPE_ARRAY;

        try {
            sc.down();

            if (arr) {
                // Array has an index in path (pos.0.path), so we have to get index map from it.
                Map<Integer, List<GridMongoRawValue>> map = new HashMap<>();

                // Scalar elements are skipped; only document or array elements can hold the nested
                // path.
                while (sc.next()) {
                    byte type = sc.type();

                    // Only document (3) and array (4) elements are scanned.
                    if (type == GridMongoValue.TYPE_DOCUMENT || type == GridMongoValue.TYPE_ARRAY) {
                        int pos0 = sc.position();

                        try {
                            // Enters the element's own document, which initOperands requires to
                            // start at a document begin.
                            sc.down();

                            child.tfr.initOperands(ctx, sc, map);
                        }
                        finally {
                            // Returns to the element so the next call to next() advances to the
                            // following element.
                            sc.position(pos0, false);
                        }
                    }
                }

                // Builds one array document per operand ID, whose elements are the values
                // collected across array elements.
                for (Map.Entry<Integer, List<GridMongoRawValue>> e : map.entrySet()) {
                    List<GridMongoRawValue> vals = e.getValue();

                    // The exact byte size is the length prefix, the index keys as sized by the
                    // context, one null byte per element and the terminator, plus each raw value
                    // below; two values of 5 bytes give 4 + sizeOfIndexesUpTo(1) + 2 + 1 + 10.
                    int arrSize = 4/* size */ + ctx.sizeOfIndexesUpTo(vals.size() - 1) + vals.size()/* nulls */ + 1/* term */;

                    for (GridMongoRawValue val : vals)
                        arrSize += val.valueRawBytes().size();

                    GridMongoDocumentBuilder arrBuilder = ctx.builder(arrSize);

                    // The size is known in advance, so the header is written final here.
                    arrBuilder.startRootDocument(arrSize);

                    for (int i = 0; i < vals.size(); i++) {
                        GridMongoRawValue val = vals.get(i);

                        // Keys are consecutive indexes starting at 0, in the order the values were
                        // collected.
                        arrBuilder.writeField(GridMongoUtil.arrayIndexBytes(i), val);
                    }

                    arrBuilder.endDocument();

                    // The assembled array is stored as the operand's value, wrapped as an
                    // array-typed document value.
                    ctx.putValue(e.getKey(), GridMongoValueAdapter.documentValue(ctx, GridMongoValue.TYPE_ARRAY, arrBuilder.document()));
                }
            }
            else
                child.tfr.initOperands(ctx, sc, null);
        }
        finally {
            // Restores the position held before down(), leaving the caller on this field.
            sc.position(pos, false);
        }
    }

    /**
     *
     */
    private static class Child {
        /** */
        @GridToStringExclude
        private final GridMongoByteBuffer fieldName;

        /** */
        private GridMongoOperandInitTransformer tfr;

        /** Operand ID. */
        private int id;

        /**
         * Constructor.
         *
         * @param fieldName Field name.
         * @param id Operand ID.
         */
        Child(GridMongoByteBuffer fieldName, int id) {
            this.fieldName = fieldName;
            // An id of -1 means the node has no operand of its own and only leads to deeper
            // segments.
            this.id = id;
        }

        /**
         * Constructor.
         *
         * @param fieldName Field name.
         */
        Child(GridMongoByteBuffer fieldName) {
            this(fieldName, -1);
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            // The field name bytes are decoded with the platform default charset for display only.
            return S.toString(Child.class, this, "fieldName", new String(fieldName.toArray()));
        }
    }

    /** {@inheritDoc} */
    @Override public void writeTo(DataOutput out) throws IOException {
        // The superclass writes the type byte first; each child then writes its name, its ID and a
        // presence flag followed by any nested tree.
        super.writeTo(out);

        out.writeInt(childCnt);

        for (int i = 0; i < childCnt; i++) {
            Child child = children[i];

            child.fieldName.writeTo(out);
            out.writeInt(child.id);

            out.writeBoolean(child.tfr != null);

            if (child.tfr != null)
                child.tfr.writeTo(out);
        }
    }

    /**
     * @param in Stream to read from.
     * @return New instance.
     * @throws IOException In case of error.
     */
    public static GridMongoOperandInitTransformer readFrom(DataInput in) throws IOException {
        // The caller must already have consumed this node's type byte; nested nodes have theirs
        // read and checked below.
        int childCnt = in.readInt();

        Child[] children = new Child[childCnt];

        for (int i = 0; i < childCnt; i++) {
            GridMongoByteBuffer fieldName = GridMongoByteBuffer.readFrom(in);

            int id = in.readInt();

            Child child = new Child(fieldName, id);

            if (in.readBoolean()) {
                byte type = in.readByte();

                // A nested node carrying any other type code aborts deserialization.
                if (type != INIT_OPERANDS)
                    throw new IOException("Invalid transformer type for projection: " + type);

                child.tfr = GridMongoOperandInitTransformer.readFrom(in);
            }

            children[i] = child;
        }

        // The array is sized exactly, so the next add() grows it by 6.
        return new GridMongoOperandInitTransformer(children);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoOperandInitTransformer.class, this, "children", Arrays.toString(children));
    }
}
