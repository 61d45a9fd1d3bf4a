package org.renvano.grid.kernal.processors.mongo.filter;

import java.io.DataOutput;
import java.io.IOException;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.jetbrains.annotations.Nullable;

/**
 * Base filter class.
 */
public abstract class GridMongoFilter {
    /** */
    public static final byte NOR = -5;

    /** */
    public static final byte NOT = -4;

    /** */
    public static final byte TREE = -3;

    /** */
    public static final byte OR = -2;

    /** */
    public static final byte AND = -1;

    /** */
    public static final byte EQ = 0;

    /** */
    public static final byte NE = 1;

    /** */
    public static final byte GT = 2;

    /** */
    public static final byte GTE = 3;

    /** */
    public static final byte LT = 4;

    /** */
    public static final byte LTE = 5;

    /** */
    public static final byte EXISTS = 6;

    /** */
    public static final byte IN = 7;

    /** */
    public static final byte ALL = 8;

    /** */
    public static final byte TYPE = 9;

    /** */
    public static final byte MOD = 10;

    /** */
    public static final byte SIZE = 11;

    /** */
    public static final byte ELEM_MATCH = 12;

    /** */
    public static final byte DOC_EQ = 13;

    /** */
    public static final byte FALSE = 14;

    /** */
    public static final byte TRUE = 15;

    /** */
    public static final byte DOC_EQ_ALL = 16;

    /** */
    public static final byte EQ_ALL = 17;

    /** */
    public static final byte REGEX = 18;

    /** */
    public static final byte SCRIPT = 19;

    /** */
    public static final byte COMPOSITE_GTE = 21;

    /** */
    public static final byte COMPOSITE_LT = 22;

    /** Filter type. */
    private byte type;

    /** */
    protected GridMongoFilter(byte type) {
        // The type byte is the first thing writeTo emits, so changing a constant's value changes
        // the serialized form.
        this.type = type;
    }

    /**
     * @return Filter type.
     */
    public byte type() {
        return type;
    }

    /**
     * @param ctx Execution context.
     * @param doc Document.
     * @return Filter apply result for the document.
     */
    public boolean apply(GridMongoExecutionContext ctx, GridMongoDocument doc) throws GridException {
        // A whole document is never an element query, so array fields at this level are traversed.
        return apply(ctx, ctx.scanner(doc.bytes()), false);
    }

    /**
     * @param ctx Execution context.
     * @param scanner Document scanner.
     * @param arrElementQry {@code true} for query of array elements (usually this is sub query executed by the
     *      other parent query).
     * @return Filter apply result for document elements.
     */
    public abstract boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner scanner,
        boolean arrElementQry) throws GridException;

    /**
     * @param idx Filter index.
     * @return Sub filter.
     */
    public GridMongoFilter get(int idx) {
        // Leaf filters have no sub filters; size returns 0, so loops bounded by size never reach
        // this.
        throw new UnsupportedOperationException();
    }

    /**
     * @return Sub filters count.
     */
    public int size() {
        return 0;
    }

    /**
     * Reset filter state.
     */
    protected void reset() {
        // No-op.
    }

    /**
     * @param out Output.
     */
    public void writeTo(DataOutput out) throws IOException {
        // Subclasses call this first so the type byte precedes their own data.
        out.writeByte(type);
    }
}
