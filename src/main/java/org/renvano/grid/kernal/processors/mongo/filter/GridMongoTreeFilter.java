package org.renvano.grid.kernal.processors.mongo.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.jetbrains.annotations.Nullable;

/**
 *
 */
public final class GridMongoTreeFilter extends GridMongoFilter {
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
        // Tree filter type.
        super(TREE);
    }

    /**
     * @param curFltr Current filter or {@code null} if none.
     */
    private GridMongoTreeFilter(@Nullable GridMongoFilter curFltr) {
        // Delegating to the default constructor sets the type byte -3, which add() and apply()
        // check before casting a child to a tree filter.
        this();

        this.curFltr = curFltr;
    }

    /**
     * @param curFltr Current filter or {@code null} if none.
     * @param children Children.
     */
    private GridMongoTreeFilter(@Nullable GridMongoFilter curFltr, Child[] children) {
        this(curFltr);

        // The array is taken as is, with no spare slots; add() grows it when it is full.
        this.children = children;

        childCnt = children.length;
    }

    /**
     * @param fltr New current filter.
     */
    public void currentFilter(@Nullable GridMongoFilter fltr) {
        curFltr = fltr;
    }

    /**
     * @return Current filter.
     */
    public GridMongoFilter currentFilter() {
        return curFltr;
    }

    /**
     * @return Total child count (including current filter if it is not {@code null}).
     */
    @Override public int size() {
        // The current filter counts as one extra position after the children, at index childCnt,
        // as get() expects.
        return curFltr == null ? childCnt : childCnt + 1;
    }

    /**
     * @return Child count.
     */
    public int childCount() {
        return childCnt;
    }

    /**
     * Retrieves the child at the specified position in this filter.
     *
     * @param idx Index of the filter to return.
     * @return Filter at the specified position in this filter.
     */
    @Override public GridMongoFilter get(int idx) {
        // Children occupy indexes 0 to childCnt - 1; index childCnt addresses the current filter
        // and is valid only when one is set.
        assert idx >= 0 && (idx < childCnt || idx == childCnt && curFltr != null);

        return idx == childCnt ? curFltr : children[idx].fltr;
    }

    /**
     * Retrieves field name of the child at the specified position in this filter.
     *
     * @param idx Index of the filter to return.
     * @return Child's field name.
     */
    public GridMongoByteBuffer fieldName(int idx) {
        assert idx >= 0 && idx < childCnt;

        return children[idx].fieldName;
    }

    /**
     * Retrieves child filter by specified field name.
     *
     * @param name Field name.
     * @return Child filter with specified field name, or {@code null} if not found.
     */
    public @Nullable GridMongoFilter getChildByName(GridMongoByteBuffer name) {
        for (int i = 0; i < childCnt; i++) {
            Child child = children[i];

            if (name.equals(child.fieldName))
                return child.fltr;
        }

        return null;
    }

    /**
     * Retrieves filter by specified field path.
     *
     * @param fieldPath Field path.
     * @param off Field path offset.
     * @return Child filter with specified field name, or {@code null} if not found.
     */
    public @Nullable GridMongoFilter getChildByPath(GridMongoByteBuffer fieldPath, int off) {
        // The path component runs from off to end; when end is not the path size, a single
        // separator byte follows, so the next component starts at end + 1.
        int end = GridMongoParseManager.findFieldNameEnd(fieldPath, off);

        int size = end - off;

        int i = childCnt;

        Child child = null;

        // A child matches only if its name has the component's length and its bytes appear at off.
        while (--i >= 0) {
            child = children[i];

            if (child.fieldName.size() == size && fieldPath.contains(child.fieldName, off))
                break;
        }

        if (i == -1)
            return null;

        // This was the last component, so the child's own filter is the result.
        if (end == fieldPath.size())
            return child.fltr;

        // Next path component.
        return ((GridMongoTreeFilter)child.fltr).getChildByPath(fieldPath, end + 1);
    }

    /**
     * Adds the specified filter at the end of the filter's children.
     *
     * @param fieldPath Field path.
     * @param off Field path offset.
     * @param fltr New child filter.
     */
    public void add(GridMongoByteBuffer fieldPath, int off, GridMongoFilter fltr) {
        int end = GridMongoParseManager.findFieldNameEnd(fieldPath, off);

        int size = end - off;

        int i = childCnt;

        Child child = null;

        while (--i >= 0) {
            child = children[i];

            if (child.fieldName.size() == size && fieldPath.contains(child.fieldName, off))
                break;
        }

        // No child exists for this component: grow the array by six slots when it is full, then
        // append a child holding the component's bytes.
        if (i == -1) {
            if (childCnt == children.length)
                children = Arrays.copyOf(children, children.length + 6);

            children[childCnt++] = child = new Child(fieldPath.sub(off, size));
        }

        // At the last component, a tree child keeps its deeper children and takes the new filter
        // as its current filter; any other child has its filter replaced.
        if (end == fieldPath.size()) {
            if (child.fltr != null &&  child.fltr.type() == TREE)
                ((GridMongoTreeFilter)child.fltr).curFltr = fltr;
            else
                child.fltr = fltr;
        }
        else {
            // For a deeper path, an existing leaf filter becomes the current filter of a new tree,
            // so it is kept, and the rest of the path is added under that tree.
            if (child.fltr == null || child.fltr.type() != TREE)
                child.fltr = new GridMongoTreeFilter(child.fltr);

            ((GridMongoTreeFilter)child.fltr).add(fieldPath, end + 1, fltr);
        }
    }

    /**
     * Tests document for compliance with the filter conditions.
     *
     * @param sc Document scanner.
     * @param arrElementQry {@code True} if query targets array element.
     * @param ctx Execution context.
     * @return True if the document matches the filter conditions.
     * @throws GridException On error.
     */
    @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc,
        boolean arrElementQry) throws GridException {

        // At the start of a document, the found flags and child state left by the previous
        // document are cleared.
        if (sc != null && sc.isDocumentBegin())
            reset();

        // The current filter must pass before any child is tested.
        if (curFltr != null && !curFltr.apply(ctx, sc, arrElementQry))
            return false;

        int childCnt = this.childCnt;

        // A null scanner means there is no value at this level. A leaf child whose field was seen
        // but did not match fails here; every other child must accept a missing value.
        if (sc == null) {
            for (int i = 0; i < childCnt; i++) {
                Child child = children[i];

                if (child.found && child.fltr.type() != TREE)
                    return false;

                if (!child.fltr.apply(ctx, null, false))
                    return false;
            }

            return true;
        }

        // applyToDoc moves matched children past the returned count, so only unmatched children
        // remain in slots 0 to childCnt - 1.
        childCnt = applyToDoc(ctx, sc, childCnt);

        // An unmatched leaf child whose field was present fails; a child whose field never
        // appeared must accept absence through apply with a null scanner.
        while (childCnt > 0) {
            Child child = children[--childCnt];

            if (child.found && child.fltr.type() != TREE)
                return false;

            if (!child.fltr.apply(ctx, null, false))
                return false;
        }

        return true;
    }

    /**
     *
     * @param ctx Execution context.
     * @param sc Document scanner.
     * @param childCnt Child count.
     * @return Child count.
     * @throws GridException If failed.
     */
    private int applyToDoc(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc, int childCnt)
        throws GridException {
        // The position and document-begin flag are saved so the finally block hands the scanner
        // back where the caller left it.
        int pos = sc.position();

        boolean docStart = sc.isDocumentBegin();

        // Type 4 is an array.
        boolean arr = !docStart && sc.type() == GridMongoValue.TYPE_ARRAY;

        // There are no nested elements, so nothing matched and every child remains.
        if (!sc.down())
            return childCnt;

        try {
            // The scan stops early once every child has matched.
            while (childCnt > 0 && sc.next()) {
                for (int i = 0; i < childCnt; i++) {
                    Child child = children[i];

                    if (sc.fieldNameEquals(child.fieldName)) {
                        child.found = true;

                        // A matched child is swapped into the last live slot and the live count
                        // shrinks, so it is not tested again. add() never creates two children
                        // with one name, so the swapped-in child cannot match the current field.
                        if (child.fltr.apply(ctx, sc, arr) && --childCnt != i) {
                            children[i] = children[childCnt];

                            children[childCnt] = child;
                        }
                    }

                    // Type 3 is an embedded document.
                    if (childCnt > 0 && arr && sc.type() == GridMongoValue.TYPE_DOCUMENT) {
                        // Inside an array, an embedded document element is searched for the same
                        // children. If any of them match, the element's offset from the array
                        // start is recorded in the context.
                        int childCntBefore = childCnt;

                        childCnt = applyToDoc(ctx, sc, childCnt);

                        if (childCnt != childCntBefore)
                            ctx.matchElementOffset(sc.position() - pos);
                    }
                }
            }

            return childCnt;
        }
        finally {
            // Runs on both return and exception, so recursive calls always restore the scanner for
            // the enclosing loop.
            sc.position(pos, docStart);
        }
    }

    /**
     * Reset all containing filters.
     */
    @Override protected void reset() {
        for (int i = 0; i < childCnt; i++) {
            children[i].found = false;

            children[i].fltr.reset();
        }
    }

    /**
     */
    private static class Child {
        /** */
        private final GridMongoByteBuffer fieldName;

        /** */
        private GridMongoFilter fltr;

        /** */
        private boolean found;

        /**
         * @param fieldName Field name.
         */
        Child(GridMongoByteBuffer fieldName) {
            this.fieldName = fieldName;
        }
    }

    /**
     * Writes this instance to the given output.
     *
     * @param out Output.
     * @throws IOException On error.
     */
    @Override public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        // Layout after the base part: a presence flag, the current filter if present, the child
        // count, then a name and filter for each child. readFrom reads the same sequence.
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
     * Constructs filter from input.
     *
     * @param in Input.
     * @return Tree filter.
     * @throws IOException On error.
     */
    public static GridMongoTreeFilter readFrom(DataInput in) throws IOException {
        GridMongoFilter curFltr = in.readBoolean() ? GridMongoFilterFactory.readFrom(in) : null;

        int childCnt = in.readInt();

        // The array is sized exactly to the count; add() grows it on the next insert.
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
