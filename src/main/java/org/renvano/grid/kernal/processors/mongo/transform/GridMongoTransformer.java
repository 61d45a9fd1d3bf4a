/*
 * Base class for document transformers, holding a type code that identifies each concrete kind, an
 * applicable flag set by init() and a byte-count delta. The default apply() copies the untouched
 * source bytes from a given offset up to the scanner's current position into the builder and
 * returns that position, so a later copy can resume there. writeTo() writes only the type byte;
 * subclasses append their own state after calling it, and readers consume this byte to choose the
 * subclass.
 */
package org.renvano.grid.kernal.processors.mongo.transform;

import java.io.DataOutput;
import java.io.IOException;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.jetbrains.annotations.Nullable;

/**
 *
 */
public abstract class GridMongoTransformer {
    /** Field increment. */
    public static final byte INC = 1;

    /** Field rename to. */
    public static final byte RENAME_SET = 2;

    /** Field set. */
    public static final byte SET = 3;

    /** Field unset. */
    public static final byte UNSET = 4;

    /** Tree transformers. */
    public static final byte TREE = 5;

    /** Field rename from. */
    public static final byte RENAME_UNSET = 6;

    /** Set on insert. */
    public static final byte SET_ON_INSERT = 7;

    /** */
    public static final byte PUSH = 8;

    /** */
    public static final byte ADD_TO_SET = 9;

    /** */
    public static final byte PULL = 10;

    /** */
    public static final byte PROJECTION = 11;

    /** */
    public static final byte POP_FIRST = 12;

    /** */
    public static final byte POP_LAST = 13;

    /** */
    public static final byte SLICE_EMPTY = 14;

    /** */
    public static final byte SLICE_FIRST = 15;

    /** */
    public static final byte SLICE_LAST = 16;

    /** */
    public static final byte ARRAY_UPDATE_$ = 17;

    /** */
    public static final byte PROJECTION_$ = 18;

    /** */
    public static final byte ELEM_MATCH = 19;

    /** */
    public static final byte SORT_ARRAY = 20;

    /** */
    public static final byte REMOVE_OPERATORS = 21;

    /** */
    public static final byte INIT_OPERANDS = 22;

    /** */
    public static final byte EXPRESSION = 23;

    /** */
    private final byte type;

    /** */
    protected boolean applicable;

    /** */
    protected int delta;

    /**
     * @param type Transformer type.
     */
    protected GridMongoTransformer(byte type) {
        this.type = type;
    }

    /**
     * @return Type.
     */
    public byte type() {
        return type;
    }

    /**
     * @return Delta.
     */
    public int delta() {
        return delta;
    }

    /**
     * @return Applicable.
     */
    public boolean isApplicable() {
        return applicable;
    }

    /**
     * Initializes transformer.
     *
     * @param ctx Context.
     * @param sc Scanner.
     */
    public abstract void init(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, @Nullable GridMongoByteBuffer curFieldName) throws GridException;

    /**
     * Applies transformer.
     *
     * @param ctx Context.
     * @param sc Source scanner.
     * @param cpFrom Copy from.
     * @param builder Document builder.
     */
    public int apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, int cpFrom,
        @Nullable GridMongoByteBuffer curFieldName, GridMongoDocumentBuilder builder) throws GridException {
        // Callers must call init() first and apply only when it reported the transformer
        // applicable.
        assert applicable : "Not applicable: " + getClass();

        // With no scanner nothing is copied and the start offset is returned unchanged.
        if (sc == null)
            return cpFrom;

        int pos = sc.position();

        // Copies the span from cpFrom up to the current position; with cpFrom 10 and position 25,
        // 15 bytes are copied and 25 is returned.
        builder.copy(sc.document(), cpFrom, pos - cpFrom);

        return pos;
    }

    /**
     * Writes transformer to stream.
     *
     * @param out Output.
     * @throws IOException In case of error.
     */
    public void writeTo(DataOutput out) throws IOException {
        // A single leading byte is the tag that readers check before choosing how to read the
        // rest.
        out.writeByte(type);
    }
}
