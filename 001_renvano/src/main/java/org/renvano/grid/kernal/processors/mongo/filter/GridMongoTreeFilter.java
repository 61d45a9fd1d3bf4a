package org.renvano.grid.kernal.processors.mongo.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.jetbrains.annotations.Nullable;

/**
 * Filter for handling sub documents rewritten in flat form (e.g. {@code "a.b.c":1}).
 */
public final class GridMongoTreeFilter extends GridMongoFilter {

    /** */
    private static class Child {
        /** */
        private final GridMongoByteBuffer fieldName;

        /** */
        private GridMongoFilter fltr;

        /** */
        private boolean found;

        /** */
        Child(GridMongoByteBuffer fieldName) {
            this.fieldName = fieldName;
        }
    }

    /** */
    private Child[] children = new Child[4];

    /** */
    private int childCnt;

    /** */
    private GridMongoFilter curFltr;

    /**
     * Default constructor.
     */
    public GridMongoTreeFilter() {
        // Type -3 marks a tree filter; add and apply test type() == -3 to tell tree children apart
        // from leaf filters.
        super((byte)-3);
    }

    /**
     * Constructor.
     *
     * @param curFltr Current filter.
     */
    private GridMongoTreeFilter(@Nullable GridMongoFilter curFltr) {
        this();
        this.curFltr = curFltr;
    }

    /**
     * Constructor.
     *
     * @param curFltr Current filter.
     * @param children Children.
     */
    private GridMongoTreeFilter(@Nullable GridMongoFilter curFltr, Child[] children) {
        this(curFltr);

        this.children = children;
        childCnt = children.length;
    }

    /**
     * Sets current (for this level) filter.
     *
     * @param curFltr Current filter.
     */
    public void currentFilter(@Nullable GridMongoFilter curFltr) {
        this.curFltr = curFltr;
    }

    /**
     * @return Current filter (for this level).
     */
    public GridMongoFilter currentFilter() {
        return curFltr;
    }

    /** {@inheritDoc} */
    @Override public int size() {
        // When the current filter is set, it counts as one extra element at index childCnt, which
        // is how get() exposes it.
        return curFltr == null ? childCnt : childCnt + 1;
    }

    /**
     * @return Child count.
     */
    public int childCount() {
        return childCnt;
    }

    /** {@inheritDoc} */
    @Override public GridMongoFilter get(int idx) {
        assert idx >= 0 && (idx < childCnt || idx == childCnt && curFltr != null);

        // Index childCnt returns the current filter, and lower indexes return the child filters.
        return idx == childCnt ? curFltr : children[idx].fltr;
    }

    /**
     * Gets field name of child by index.
     *
     * @param idx Child index.
     * @return Field name.
     */
    public GridMongoByteBuffer fieldName(int idx) {
        assert idx >= 0 && idx < childCnt;

        return children[idx].fieldName;
    }

    /**
     * Gets child with the given field name. Does not support dot-separated field names.
     *
     * @param name Field name Byte buffer.
     * @return Child.
     */
    @Nullable public GridMongoFilter getChildByName(GridMongoByteBuffer name) {
        for (int i = 0; i < childCnt; i++) {
            Child child = children[i];

            if (name.equals(child.fieldName))
                return child.fltr;
        }

        return null;
    }

    /**
     * Gets child filter for field path.
     *
     * @param fieldPath Field path Byte buffer.
     * @param off Offset.
     * @return Child filter.
     */
    @Nullable public GridMongoFilter getChildByPath(GridMongoByteBuffer fieldPath, int off) {
        // The segment runs from off to end, and end + 1 skips the separator. For example, off 2
        // and end 4 give a 2-byte segment.
        int end = GridMongoParseManager.findFieldNameEnd(fieldPath, off);
        int size = end - off;

        int i = childCnt;
        Child child = null;

        while (--i >= 0) {
            child = children[i];

            // Checking the size first means contains only has to match names of the same length as
            // the segment.
            if (child.fieldName.size() == size && fieldPath.contains(child.fieldName, off))
                break;
        }

        if (i == -1)
            return null;

        // A child at an intermediate segment must be a tree filter, because add() wraps it in one.
        // A path that goes deeper than the tree was built fails this cast.
        return end == fieldPath.size() ? child.fltr :
            ((GridMongoTreeFilter)child.fltr).getChildByPath(fieldPath, end + 1);
    }

    /**
     * Adds filter with field path.
     *
     * @param fieldPath Field path Byte buffer.
     * @param off Offset.
     * @param fltr Filter.
     */
    @SuppressWarnings("all")
    public void add(GridMongoByteBuffer fieldPath, int off, GridMongoFilter fltr) {
        // Finds or creates the child for the segment at off, then either sets its filter or
        // recurses one level down for the remaining segments.
        int end = GridMongoParseManager.findFieldNameEnd(fieldPath, off);
        int size = end - off;

        int i = childCnt;
        Child child = null;

        while (--i >= 0) {
            child = children[i];

            if (child.fieldName.size() == size && fieldPath.contains(child.fieldName, off))
                break;
        }

        // Creating new child.
        if (i == -1) {
            // The array grows by 6 slots when full, so capacity goes 4, 10, 16.
            if (childCnt == children.length)
                children = Arrays.copyOf(children, children.length + 6);

            // The child keeps only the segment's bytes as its name, not the whole path.
            children[childCnt++] = child = new Child(fieldPath.sub(off, size));
        }

        // This is the last field name in sequence like "a.b.c".
        if (end == fieldPath.size()) {
            // We have tree filter already but has no filter defined for this level, let's define it.
            if (child.fltr != null && child.fltr.type() == -3)
                ((GridMongoTreeFilter)child.fltr).curFltr = fltr;
            else
                // Just assigning.
                child.fltr = fltr;
        }
        // Not the last element in sequence like "a.b" in "a.b.c".
        else {
            // Not a tree filter.
            if (child.fltr == null || child.fltr.type() != -3)
                // Replacing filter by tree filter.
                child.fltr = new GridMongoTreeFilter(child.fltr);

            ((GridMongoTreeFilter)child.fltr).add(fieldPath, end + 1, fltr);
        }
    }

    /** {@inheritDoc} */
    @SuppressWarnings("all")
    @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc,
        boolean arrElementQry) throws GridException {
        // Found flags and nested filter state are cleared at the start of each document so matches
        // from the previous document do not carry over.
        if (sc != null && sc.isDocumentBegin())
            reset();

        // This level's own filter must pass before any child is checked.
        if (curFltr != null && !curFltr.apply(ctx, sc, arrElementQry))
            return false;

        int childCnt = this.childCnt;

        // Without a scanner no field can be located. A leaf child whose field was already seen
        // fails, and every other child is applied as if its field were absent.
        if (sc == null) {
            for (int i = 0; i < childCnt; i++) {
                Child child = children[i];

                if (child.found && child.fltr.type() != -3)
                    return false;

                if (!child.fltr.apply(ctx, null, false))
                    return false;
            }

            return true;
        }

        // applyToDoc moves satisfied children to indexes at or above the returned count. Only the
        // unsatisfied prefix is checked below.
        childCnt = applyToDoc(ctx, sc, childCnt);

        while (childCnt > 0) {
            Child child = children[--childCnt];

            // The field was present but its filter did not match, so a leaf child fails. A tree
            // child still gets a chance against an absent value.
            if (child.found && child.fltr.type() != -3)
                return false;

            if (!child.fltr.apply(ctx, null, false))
                return false;
        }

        return true;
    }

    /**
     * Applies to document.
     *
     * @param ctx Context.
     * @param sc Document scanner.
     * @param childCnt Child count.
     * @return New value for {@code childCnt}.
     * @throws GridException If failed.
     */
    private int applyToDoc(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc, int childCnt) throws
        GridException {
        int pos = sc.position();

        // The position and document-begin flag are captured before descending so the finally block
        // can put the scanner back where the caller left it.
        boolean docStart = sc.isDocumentBegin();

        // Type 4 is an array.
        boolean arr = !docStart && sc.type() == 4;

        // If the scanner cannot descend, no field is visited and the count comes back unchanged.
        if (!sc.down())
            return childCnt;

        try {
            // Scanning stops early once every child is satisfied.
            while (childCnt > 0 && sc.next()) {
                for (int i = 0; i < childCnt; i++) {
                    Child child = children[i];

                    if (sc.fieldNameEquals(child.fieldName)) {
                        child.found = true;

                        // arr tells the child it is being applied to an element of an array.
                        if (child.fltr.apply(ctx, sc, arr)) {
                            // Moving satisfied filter to the right.
                            // This will decrease required number of iterations on next step.
                            if (--childCnt != i) {
                                // The satisfied child is swapped with the last unsatisfied one.
                                // For example, with a count of 3 and child 0 satisfied, children 0
                                // and 2 swap and the count becomes 2.
                                children[i] = children[childCnt];

                                children[childCnt] = child;
                            }
                        }
                    }

                    // Type 3 is an embedded document.
                    if (childCnt > 0 && arr && sc.type() == 3) {
                        // Embedded documents inside an array are searched recursively. A drop in
                        // the count means a child matched inside that element.
                        int childCntBefore = childCnt;

                        childCnt = applyToDoc(ctx, sc, childCnt);

                        if (childCnt != childCntBefore) {
                            // The offset is measured from pos, the position before descending into
                            // the array.
                            int matchElemOff = sc.position() - pos;

                            ctx.matchElementOffset(matchElemOff);
                        }
                    }
                }
            }

            return childCnt;
        }
        finally {
            // Restores the scanner even if a nested filter throws.
            sc.position(pos, docStart);
        }
    }

    /** {@inheritDoc} */
    @Override protected void reset() {
        // The first childCnt entries are all the children, because applyToDoc only permutes the
        // array.
        for (int i = 0; i < childCnt; i++) {
            children[i].found = false;

            children[i].fltr.reset();
        }
    }

    /** {@inheritDoc} */
    @Override public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        // Layout: base fields, a presence flag with the current filter, the child count, then a
        // name and filter for each child. readFrom must follow the same order.
        if (curFltr != null) {
            out.writeBoolean(true);

            curFltr.writeTo(out);
        }
        else
            out.writeBoolean(false);

        out.writeInt(childCnt);

        for (int i = 0; i < childCnt; i++) {
            Child child = children[i];

            child.fieldName.writeTo(out);

            child.fltr.writeTo(out);
        }
    }

    /**
     * Reads tree filter.
     *
     * @param in Data input.
     * @return Tree filter.
     * @throws IOException If failed.
     */
    public static GridMongoTreeFilter readFrom(DataInput in) throws IOException {
        // Reads fields in the same order writeTo writes them after the base fields.
        GridMongoFilter curFltr = in.readBoolean() ? GridMongoFilterFactory.readFrom(in) : null;

        int childCnt = in.readInt();

        // The array is sized exactly, and add() grows it when more children arrive. A negative
        // count throws NegativeArraySizeException.
        Child[] children = new Child[childCnt];

        for (int i = 0; i < childCnt; i++) {
            GridMongoByteBuffer fieldName = GridMongoByteBuffer.readFrom(in);

            Child child = new Child(fieldName);

            child.fltr = GridMongoFilterFactory.readFrom(in);

            children[i] = child;
        }

        return new GridMongoTreeFilter(curFltr, children);
    }
}
