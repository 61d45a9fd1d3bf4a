/*
 * Filters a document while copying it into a builder, keeping only the listed fields when include
 * is true and dropping them when it is false. Both add() overloads turn a field path into a tree
 * of Child nodes with nested transformers for deeper segments, each sharing the same include flag:
 * one from a parsed segment list plus a leaf name, the other from a dotted byte path. apply()
 * scans the source fields, copies the kept ones, and adds the bytes written to the inherited
 * delta, so the root and each embedded document can have its size header patched once its contents
 * are known. Arrays on a projected path are filtered element by element, with kept elements
 * renumbered from 0. writeTo and readFrom serialize the include flag and the tree depth-first.
 */
package org.renvano.grid.kernal.processors.mongo.transform;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.jetbrains.annotations.Nullable;

/**
 *
 */
public class GridMongoProjectionTransformer extends GridMongoTransformer {
    /** */
    private Child[] children = new Child[4];

    /** */
    private int childCnt;

    /** */
    private boolean include;

    /**
     * @param include Include.
     */
    public GridMongoProjectionTransformer(boolean include) {
        super(PROJECTION);

        this.include = include;
    }

    /**
     * @param include Include.
     * @param children Children nodes.
     */
    protected GridMongoProjectionTransformer(boolean include, Child[] children) {
        this(include);

        this.children = children;
        this.childCnt = children.length;
    }

    /**
     * @param path Path.
     * @param off Offset.
     * @param fieldName Field name.
     */
    public void add(List<GridMongoByteBuffer> path, int off, GridMongoByteBuffer fieldName) throws GridException {
        // An empty segment list falls back to treating fieldName as a dotted path.
        if (!path.isEmpty()) {
            // With explicit segments the leaf name must be a single segment, otherwise the
            // projection is rejected.
            if (GridMongoParseManager.indexOf(fieldName, (byte)'.', 0) != -1)
                throw new GridMongoException("Dotted field names are only allowed at the top level.");

            // off walks the segments, then the leaf name; for segments [a, b] and leaf c, offsets
            // 0, 1 and 2 select a, b and c, and recursion stops at c.
            GridMongoByteBuffer curField = off < path.size() ? path.get(off) : fieldName;

            Child child = null;

            int i = childCnt;

            while (--i >= 0) {
                child = children[i];

                // Matches by byte equality; a fall-through leaves i at -1 and child stale, which
                // the next block replaces.
                if (child.fieldName.equals(curField))
                    break;
            }

            if (i == -1) {
                if (childCnt == children.length)
                    children = Arrays.copyOf(children, children.length + 6);

                children[childCnt++] = child = new Child(curField);
            }

            // Only non-leaf positions create or reuse a nested transformer.
            if (off < path.size()) {
                if (child.tfr == null)
                    child.tfr = new GridMongoProjectionTransformer(include);

                child.tfr.add(path, off + 1, fieldName);
            }
        }
        else
            add(fieldName, 0);
    }

    /**
     * @param fieldPath Full field path.
     * @param off Start offset.
     */
    public void add(GridMongoByteBuffer fieldPath, int off) {
        // Same segment split as the list form: the segment ends at end, and end equal to the path
        // size marks the leaf.
        final int end = GridMongoParseManager.findFieldNameEnd(fieldPath, off);

        final int size = end - off;

        Child child = null;

        int i = childCnt;

        while (--i >= 0) {
            child = children[i];

            if (child.fieldName.size() == size && fieldPath.contains(child.fieldName, off))
                break;
        }

        if (i == -1) {
            if (childCnt == children.length)
                children = Arrays.copyOf(children, children.length + 6);

            children[childCnt++] = child = new Child(fieldPath.sub(off, size));
        }

        // A path that continues past this segment recurses from end + 1, just after the separator.
        if (end != fieldPath.size()) {
            if (child.tfr == null)
                child.tfr = new GridMongoProjectionTransformer(include);

            child.tfr.add(fieldPath, end + 1);
        }
    }

    /** {@inheritDoc} */
    @Override public void init(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc,
        @Nullable GridMongoByteBuffer curFieldName) {
        // Projection always applies, and delta starts from zero for each document.
        applicable = true;

        delta = 0;
    }

    /** {@inheritDoc} */
    @Override public int apply(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc, int cpFrom,
        @Nullable GridMongoByteBuffer curFieldName, GridMongoDocumentBuilder builder) {
        assert sc != null && sc.isDocumentBegin();

        int pos = sc.position();

        try {
            delta = 0;

            // A null field name marks the top level; nested calls from copyDocument pass the field
            // name because the caller has already started that document.
            boolean root = curFieldName == null;

            int sizePos = 0;

            if (root) {
                // Remembers where the root header goes and writes it with size 0, to be patched
                // once delta is known.
                sizePos = builder.position();

                builder.startRootDocument(0);
            }

            // Counts children still unmatched, so the include case stops scanning once all are
            // found.
            int childCnt = this.childCnt;

            while (childCnt != 0 && sc.next()) {
                int i = this.childCnt;

                Child child = null;

                while (--i >= 0) {
                    child = children[i];

                    if (sc.fieldNameEquals(child.fieldName))
                        break;
                }

                // A field not named in the projection is kept only when excluding.
                if (i == -1) {
                    if (!include)
                        copyField(sc, sc.fieldNameBytes(), ctx, builder);
                }
                else {
                    childCnt--;

                    // When including, a leaf child keeps the whole field, while a child with
                    // deeper paths keeps only document or array values after filtering; with "a.b"
                    // included, a scalar a is dropped.
                    if (include) {
                        if (child.tfr == null)
                            copyField(sc, sc.fieldNameBytes(), ctx, builder);
                        else {
                            byte type = sc.type();

                            // Document (3) or array (4).
                            if (type == GridMongoValue.TYPE_DOCUMENT || type == GridMongoValue.TYPE_ARRAY)
                                copyDocument(ctx, child, sc, sc.fieldNameBytes(), builder);
                        }
                    }
                    else if (child.tfr != null) {
                        byte type = sc.type();

                        // Document (3) or array (4).
                        if (type == GridMongoValue.TYPE_DOCUMENT || type == GridMongoValue.TYPE_ARRAY)
                            copyDocument(ctx, child, sc, sc.fieldNameBytes(), builder);
                        else
                            copyField(sc, sc.fieldNameBytes(), ctx, builder);
                    }
                }
            }

            // When excluding, fields left after the last match are copied as they are; when
            // including they are ignored.
            if (!include) {
                while (sc.next())
                    copyField(sc, sc.fieldNameBytes(), ctx, builder);
            }

            if (root) {
                // The root size covers the copied bytes plus the 4-byte length and the terminator,
                // so a delta of 20 gives 25.
                int docSize = delta + 4/* size */ + 1/* term */;

                builder.updateDocumentSize(sizePos, docSize);

                builder.endDocument();
            }
        }
        finally {
            // Restores the scanner to this document's start even on failure.
            sc.position(pos, true);
        }

        return 0;
    }

    /**
     *
     * @param sc Scanner.
     * @param fieldName Field name.
     * @param ctx Context.
     * @param builder Builder.
     */
    private void copyField(GridMongoDocumentScanner sc, GridMongoByteBuffer fieldName, GridMongoExecutionContext ctx, GridMongoDocumentBuilder builder) {
        // delta grows by one byte, plus the field name size from the context, plus the raw value
        // length; a name of size 2 with a 4-byte value adds 7.
        GridMongoByteBuffer val = sc.valueRawBytes();

        delta += 1 + ctx.fieldNameSize(fieldName) + val.size();

        builder.writeField(fieldName, sc.type(), val);
    }

    /**
     * @param ctx Context.
     * @param child Child.
     * @param sc Scanner.
     * @param fieldName Field name.
     * @param builder Builder.
     */
    private void copyDocument(GridMongoExecutionContext ctx, Child child, GridMongoDocumentScanner sc, GridMongoByteBuffer fieldName, GridMongoDocumentBuilder builder) {
        byte type = sc.type();

        boolean arr = type == GridMongoValue.TYPE_ARRAY;

        int pos = sc.position();

        try {
            // Enters the embedded value so its fields or elements can be scanned.
            sc.down();

            // Starts the embedded document with size 0; the 4-byte size slot is taken to end where
            // the builder position now stands.
            builder.startDocument(type, fieldName, 0);

            int sizePos = builder.position() - 4;

            if (arr) {
                // Elements add to delta through recursive calls, so the array body size is the
                // growth from this snapshot.
                int sizeBefore = delta;

                int arrIdx = 0; // Array index changes if we exclude some elements.

                // Document and array elements are filtered with the same child and get the next
                // index; scalars are kept only when excluding, so including turns [1, {x}, 2] into
                // one element at index 0.
                while (sc.next()) {
                    byte type0 = sc.type();

                    // Document (3) or array (4).
                    if (type0 == GridMongoValue.TYPE_DOCUMENT || type0 == GridMongoValue.TYPE_ARRAY)
                        copyDocument(ctx, child, sc, GridMongoUtil.arrayIndexBytes(arrIdx++), builder);
                    else if (!include)
                        copyField(sc, GridMongoUtil.arrayIndexBytes(arrIdx++), ctx, builder);
                }

                builder.updateDocumentSize(sizePos, delta - sizeBefore + 4/* size */ + 1/* term */);
            }
            else {
                // The nested transformer writes into the document already started here and counts
                // only the bytes it copies into its own delta.
                child.tfr.apply(ctx, sc, 0, fieldName, builder);

                delta += child.tfr.delta;

                // Patches the embedded size to the nested body plus length and terminator.
                builder.updateDocumentSize(sizePos, child.tfr.delta + 5/* size + term */);
            }

            // Adds this field's own overhead to the parent's delta: one byte, the name size, the
            // 4-byte length and the terminator.
            delta += 1 + ctx.fieldNameSize(fieldName) + 4/* size */ + 1/* term */;

            builder.endDocument();
        }
        finally {
            // Restores the position from before down(), leaving the parent scan on this field.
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
        private GridMongoProjectionTransformer tfr;

        /**
         * @param fieldName Field name.
         */
        Child(GridMongoByteBuffer fieldName) {
            this.fieldName = fieldName;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(Child.class, this, "fieldName", new String(fieldName.toArray()));
        }
    }

    /** {@inheritDoc} */
    @Override public void writeTo(DataOutput out) throws IOException {
        // After the type byte come the include flag, the child count, and per child its name, a
        // presence flag and any nested tree.
        super.writeTo(out);

        out.writeBoolean(include);
        out.writeInt(childCnt);

        for (int i = 0; i < childCnt; i++) {
            Child child = children[i];

            child.fieldName.writeTo(out);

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
    public static GridMongoProjectionTransformer readFrom(DataInput in) throws IOException {
        // The caller must already have consumed this node's type byte; nested nodes read their own
        // include flag.
        boolean include = in.readBoolean();

        int childCnt = in.readInt();

        Child[] children = new Child[childCnt];

        for (int i = 0; i < childCnt; i++) {
            GridMongoByteBuffer fieldName = GridMongoByteBuffer.readFrom(in);

            Child child = new Child(fieldName);

            if (in.readBoolean()) {
                byte type = in.readByte();

                // A nested node with any other type code aborts deserialization.
                if (type != PROJECTION)
                    throw new IOException("Invalid transformer type for projection: " + type);

                child.tfr = GridMongoProjectionTransformer.readFrom(in);
            }

            children[i] = child;
        }

        // The array is sized exactly, so the next add() grows it by 6.
        return new GridMongoProjectionTransformer(include, children);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoProjectionTransformer.class, this, "children", Arrays.toString(children));
    }
}
