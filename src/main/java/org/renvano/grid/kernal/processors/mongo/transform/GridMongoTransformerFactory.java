/*
 * Builds the transformers that rewrite binary documents field by field for update operators and
 * projections, and rebuilds them from a serialized stream. A caller first gives each transformer
 * `init`, passing a scanner placed on the target field, or null when the field is absent. `init`
 * sets `applicable` and computes `delta`, the byte size change the rewrite will cause. `apply`
 * then writes the new field into a `GridMongoDocumentBuilder` and returns a position for the
 * caller to continue from. Methods that walk into an array save the scanner position and restore
 * it in a finally block, so the cursor ends up back on the field. `writeTo` appends each
 * transformer's parameters after the base data, and `readFrom` reads a type byte and calls the
 * matching factory method, reading fields in the same order.
 */
package org.renvano.grid.kernal.processors.mongo.transform;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoSortOrder;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKeyDefinition;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoLazyCompositeKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValue;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValueAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionException;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilterFactory;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoComparator;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.h2.util.IntArray;
import org.jetbrains.annotations.Nullable;

/**
 * Transformation Factory.
 */
public class GridMongoTransformerFactory {
    /**
     * @param valType Value type.
     * @param rawVal Raw value.
     * @return Transformer.
     */
    public static GridMongoTransformer set(final byte valType, final GridMongoByteBuffer rawVal) {
        // Builds a Set whose value is fixed when it is created; Set.init and Set.apply get the
        // value's size and bytes through valueType and rawValue.
        return new Set(GridMongoTransformer.SET) {
            /** Field value. */
            private GridMongoByteBuffer valToSet;

            @Override protected byte valueType() {
                return valType;
            }

            // Compresses rawVal on the first call and caches the result, so the size used by
            // Set.init and the bytes written by Set.apply come from the same buffer; the context
            // from the first call decides the compression.
            @Override protected GridMongoByteBuffer rawValue(GridMongoExecutionContext ctx) {
                if (valToSet == null)
                    valToSet = GridMongoUtil.compressIfNeeded(ctx, valType, rawVal);
                return valToSet;
            }

            // The uncompressed rawVal is serialized, not the cached valToSet, after the value type
            // byte; the SET case of readFrom reads these back in the same order.
            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                out.writeByte(valType);
                rawVal.writeTo(out);
            }
        };
    }

    /**
     * @param sortOrder Sort order.
     * @return Transformer.
     */
    public static GridMongoTransformer sortArray(final GridMongoSortOrder sortOrder) {
        return new GridMongoTransformer(GridMongoTransformer.SORT_ARRAY) {
            // Each array element document is wrapped as a lazy composite key over these sort
            // fields, so only the fields named by the sort order are read for comparison.
            private final GridMongoCompositeKeyDefinition keyDef =
                new GridMongoCompositeKeyDefinition(Arrays.asList(sortOrder.fields()));

            @Override public void init(GridMongoExecutionContext ctx,
                GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName) {
                assert sc != null && sc.type() == GridMongoValue.TYPE_ARRAY;

                // Sorting only reorders whole elements, and indexes are rewritten as 0..n-1 again,
                // so the same index names and value bytes appear and the array size is unchanged:
                // delta is 0.
                applicable = true;
                delta = 0;
            }

            @Override public int apply(GridMongoExecutionContext ctx,
                GridMongoDocumentScanner sc,
                int cpFrom,
                GridMongoByteBuffer curFieldName,
                GridMongoDocumentBuilder builder) throws GridException {
                super.apply(ctx, sc, cpFrom, curFieldName, builder);

                // The original array size can be passed directly because delta is zero.
                builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName, sc.valueRawBytes().size());

                // The position is saved so the finally block can return the scanner to the array
                // field; without that, nextPosition would be taken from the last element.
                int pos = sc.position();
                try {
                    sc.down();

                    List<GridMongoLazyCompositeKey> vals = new ArrayList<>();

                    // Every element must be a document; any other element type throws, and by then
                    // startDocument has already been called on the builder.
                    while (sc.next()) {
                        if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                            throw new GridMongoExecutionException("$sort can only be applied to array of documents.");
                        vals.add(new GridMongoLazyCompositeKey(ctx, keyDef, sc.valueRawBytes()));
                    }

                    // Collections.sort is a stable merge sort, so elements whose keys compare
                    // equal keep their original relative order.
                    Collections.sort(vals, new GridMongoComparator(sortOrder.order(), true));

                    // Elements are written under fresh indexes in sorted order, e.g. [{a:3},{a:1}]
                    // sorted ascending on a becomes "0":{a:1}, "1":{a:3}.
                    int cntr = 0;
                    for (GridMongoLazyCompositeKey key : vals)
                        builder.writeField(GridMongoUtil.arrayIndexBytes(cntr++), GridMongoValue.TYPE_DOCUMENT, key.document());

                    builder.endDocument();
                }
                finally {
                    sc.position(pos, false);
                }

                return sc.nextPosition();
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                sortOrder.writeTo(out);
            }
        };
    }

    /**
     * @param val Value to add.
     * @return Transformer.
     */
    public static GridMongoTransformer push(GridMongoRawValue val) {
        // The single value goes into a mutable ArrayList because the transformer built by
        // push(ArrayList) replaces list entries in place.
        ArrayList<GridMongoRawValue> vals = new ArrayList<>(1);

        vals.add(val);

        return push(vals);
    }

    /**
     * @param vals Values to add.
     * @return Transformer.
     */
    public static GridMongoTransformer push(final ArrayList<GridMongoRawValue> vals) {
        return new Push(GridMongoTransformer.PUSH) {
            /** Compressed flag. */
            private boolean compressed;

            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName) throws GridException {
                // Compression runs once, on the first init, and overwrites entries of the caller's
                // list; from then on the list and any later writeTo hold the compressed forms.
                if (!compressed) {
                    for (int i = 0; i < vals.size(); i++)
                        vals.set(i, GridMongoUtil.compressIfNeeded(ctx, vals.get(i)));
                    compressed = true;
                }

                // Push.init then sizes the change from these values, so compression must come
                // first for delta to match the bytes written.
                super.init(ctx, sc, curFieldName);
            }

            @Override protected List<GridMongoRawValue> valuesToAdd() {
                return vals;
            }

            // Writes the value count, then each value's type byte and raw bytes; the PUSH case of
            // readFrom reads exactly this layout.
            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                out.writeInt(vals.size());
                for (GridMongoRawValue val  : vals) {
                    out.writeByte(val.type());
                    val.valueRawBytes().writeTo(out);
                }
            }
        };
    }

    /**
     * @param val Value to add.
     * @return Transformer.
     */
    public static GridMongoTransformer addToSet(GridMongoValueAdapter val) {
        return addToSet(Collections.singletonList(val));
    }

    /**
     * @param vals Values to add.
     * @return Transformer.
     */
    public static GridMongoTransformer addToSet(Collection<GridMongoValueAdapter> vals) {
        // The collection is kept as given; compression and duplicate removal happen lazily in
        // AddToSet.init.
        return new AddToSet(vals);
    }

    /**
     * @param valType Value type.
     * @param rawVal Raw value.
     * @return Transformer.
     */
    public static GridMongoTransformer setOnInsert(final byte valType, final GridMongoByteBuffer rawVal) {
        // Same as set, except it takes effect only when the execution context is an upsert.
        return new Set(GridMongoTransformer.SET_ON_INSERT) {
            /** Field value. */
            private GridMongoByteBuffer valToSet;

            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName)
                throws GridException {
                // Outside an upsert the transformer is not applicable and Set.init is skipped, so
                // delta keeps whatever value it had before.
                applicable = ctx.upsert();

                if (applicable)
                    super.init(ctx, sc, curFieldName);
            }

            @Override protected byte valueType() {
                return valType;
            }

            // The value is compressed lazily and cached, in the same way as the plain set
            // transformer.
            @Override protected GridMongoByteBuffer rawValue(GridMongoExecutionContext ctx) {
                if (valToSet == null)
                    valToSet = GridMongoUtil.compressIfNeeded(ctx, valType, rawVal);
                return valToSet;
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                out.writeByte(valType);
                rawVal.writeTo(out);
            }
        };
    }

    /**
     * @return Transformer.
     */
    public static GridMongoTransformer unset() {
        // Removes the field when it exists; missing fields are left alone.
        return new Unset(GridMongoTransformer.UNSET);
    }

    /**
     * @param exchangeId Exchange ID.
     * @return Transformer.
     */
    public static GridMongoTransformer renameSet(int exchangeId) {
        // Writes the value that a renameUnset with the same exchange id stored in the execution
        // context, under the current field name.
        return new Set(GridMongoTransformer.RENAME_SET) {
            /** Field value. */
            private GridMongoRawValue val;

            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName) throws GridException {
                // A value is found only if a renameUnset with this id has already run its init on
                // the same context and found its source field; otherwise the result is null and
                // the target is left untouched.
                val = (GridMongoRawValue)ctx.takeValue(exchangeId);

                applicable = val != null;

                if (applicable)
                    super.init(ctx, sc, curFieldName);
            }

            // This is called only after init has found a value; val is null when the transformer
            // is not applicable.
            @Override protected byte valueType() {
                return val.type();
            }

            @Override protected GridMongoByteBuffer rawValue(GridMongoExecutionContext ctx) {
                return val.valueRawBytes();
            }

            // Only the exchange id is serialized; the value itself is exchanged through the
            // context at run time.
            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                out.writeInt(exchangeId);
            }
        };
    }

    /**
     * @param exchangeId Exchange ID.
     * @return Transformer.
     */
    public static GridMongoTransformer renameUnset(final int exchangeId) {
        return new Unset(GridMongoTransformer.RENAME_UNSET) {
            /** {@inheritDoc} */
            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName) {
                // Unset.init sets applicable only when the source field exists, and computes delta
                // as the negative field length.
                super.init(ctx, sc, curFieldName);

                // A copy of the source value is stored under exchangeId during init, so a
                // renameSet that runs init afterwards on the same context can write it under the
                // new name.
                if (applicable)
                    ctx.putValue(exchangeId, GridMongoRawValueAdapter.copy(sc));
            }

            /** {@inheritDoc} */
            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                out.writeInt(exchangeId);
            }
        };
    }

    /**
     * @return Transformer.
     */
    public static GridMongoTransformer popLast() {
        // Removes the last element of an array; a missing field or an empty array is left
        // unchanged.
        return new GridMongoTransformer(GridMongoTransformer.POP_LAST) {
            /** {@inheritDoc} */
            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                @Nullable GridMongoByteBuffer curFieldName)
                throws GridException {
                // A missing field has nothing to pop, and this is not treated as an error.
                if (sc == null) {
                    applicable = false;

                    return;
                }

                if (sc.type() != GridMongoValue.TYPE_ARRAY)
                    throw new GridMongoExecutionException("Can not apply $pop to non array.");

                int pos = sc.position();
                try {
                    sc.down();

                    // For an empty array there is nothing to remove, so it is not applicable.
                    if (!sc.next()) {
                        applicable = false;

                        return;
                    }

                    applicable = true;

                    // Counts the elements; after the loop the scanner rests on the last element,
                    // which is the one whose size is read below.
                    int arrLen = 1;
                    while (sc.next())
                        arrLen++;

                    // The shrink is the last element's value size, plus its type byte, plus the
                    // size of its index name. For three elements ending in an int, that is -(4 + 1
                    // + indexSize(2)).
                    delta = -(sc.valueRawBytes().size() + 1 + ctx.indexSize(arrLen - 1));
                }
                finally {
                    sc.position(pos, false);
                }
            }

            /** {@inheritDoc} */
            @Override public int apply(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                int cpFrom,
                @Nullable GridMongoByteBuffer curFieldName,
                GridMongoDocumentBuilder builder) throws GridException {
                super.apply(ctx, sc, cpFrom, curFieldName, builder);

                int nextPos = sc.nextPosition();

                // Starts the array without a size; the length prefix at arrSizePos is patched
                // after copying.
                builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName);

                int arrSizePos = builder.position();

                GridMongoByteBuffer arr = sc.valueRawBytes();
                // arr.size() + delta is the new array size. Copying one byte less takes the old
                // length prefix and every element except the last, and leaves out the trailing
                // byte so endDocument can close the array.
                builder.copy(arr, 0, arr.size() + delta - 1);

                builder.endDocument();

                // Overwrites the copied old length prefix with the reduced size.
                builder.updateDocumentSize(arrSizePos, arr.size() + delta);

                return nextPos;
            }
        };
    }

    /**
     * @return Transformer.
     */
    public static GridMongoTransformer popFirst() {
        // Removes the first array element and renumbers the remaining elements down by one; a
        // missing field or an empty array is left unchanged.
        return new GridMongoTransformer(GridMongoTransformer.POP_FIRST) {
            /** {@inheritDoc} */
            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                @Nullable GridMongoByteBuffer curFieldName)
                throws GridException {
                if (sc == null) {
                    applicable = false;

                    return;
                }

                if (sc.type() != GridMongoValue.TYPE_ARRAY)
                    throw new GridMongoExecutionException("Can not apply $pop to non array.");

                int pos = sc.position();
                try {
                    sc.down();

                    if (!sc.next()) {
                        applicable = false;

                        return;
                    }

                    applicable = true;

                    // Starts the shrink with the first element's value size plus its type byte.
                    delta = -(sc.valueRawBytes().size() + 1);

                    int arrLen = 1;
                    while (sc.next())
                        arrLen++;

                    // After renumbering, indexes 0..n-2 remain, so the index name that disappears
                    // is that of the last index n-1, not the first element's.
                    delta -= ctx.indexSize(arrLen - 1);
                }
                finally {
                    sc.position(pos, false);
                }
            }

            /** {@inheritDoc} */
            @Override public int apply(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                int cpFrom,
                @Nullable GridMongoByteBuffer curFieldName,
                GridMongoDocumentBuilder builder) throws GridException {
                super.apply(ctx, sc, cpFrom, curFieldName, builder);

                int nextPos = sc.nextPosition();

                // Here the new size is known up front, because delta was fully computed in init.
                builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName, sc.valueRawBytes().size() + delta);

                int pos = sc.position();
                try {
                    sc.down();

                    // Skips the first element but keeps its name. Each following element is
                    // written under the name of the element before it, so "1" becomes "0", "2"
                    // becomes "1", and so on.
                    sc.next();

                    GridMongoByteBuffer fieldName = sc.fieldNameBytes();
                    while (sc.next()) {
                        builder.writeField(fieldName, sc);

                        fieldName = sc.fieldNameBytes();
                    }

                    builder.endDocument();
                }
                finally {
                    sc.position(pos, false);
                }

                return nextPos;
            }
        };
    }

    /**
     * @param inc Value to increment.
     * @return Transformer.
     */
    public static GridMongoTransformer inc(final GridMongoValueAdapter inc) {
        // This check runs only when assertions are enabled; in other cases a non-number is caught
        // by setSum or by the switch in apply.
        assert GridMongoUtil.isNumber(inc.type());

        return new GridMongoTransformer(GridMongoTransformer.INC) {
            /** Next position. */
            private int nextPos;

            /** Sum value type. */
            private byte sumType;

            /** Sum as Integer. */
            private int sumIntVal;

            /** Sum as Long. */
            private long sumLongVal;

            /** Sum as Double. */
            private double sumDoubleVal;

            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName) throws GridException {
                applicable = true;

                // A missing field is created holding the increment itself. Delta is the name size,
                // the type byte, and 4 bytes for an int or 8 for a long or double.
                if (sc == null) {
                    nextPos = -1;

                    setSum(inc);

                    delta = ctx.fieldNameSize(curFieldName) + 1 + (sumType == GridMongoValue.TYPE_INT ? 4 : 8);
                }
                else {
                    byte valType = sc.type();

                    if (!GridMongoUtil.isNumber(valType))
                        throw new GridMongoExecutionException("Can not increment non number type: " + sc.type());

                    nextPos = sc.nextPosition();

                    // Adds the increment to the current value; the sum's type may be wider than
                    // the stored field's type.
                    calculateSum(inc, sc);

                    // Only an int field that becomes a long or double grows, by 4 bytes. A long or
                    // double keeps 8 bytes, so its delta is 0.
                    delta = (valType == GridMongoValue.TYPE_INT && sumType != GridMongoValue.TYPE_INT ? 4 : 0);
                }
            }

            @Override public int apply(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                int cpFrom,
                GridMongoByteBuffer curFieldName,
                GridMongoDocumentBuilder builder) throws GridException {
                super.apply(ctx, sc, cpFrom, curFieldName, builder);

                GridMongoValueAdapter sum;

                // The sum type picks which cached sum field holds the result.
                switch (sumType) {
                    case GridMongoValue.TYPE_DOUBLE:
                        sum = GridMongoValueAdapter.doubleValue(sumDoubleVal);

                        break;

                    case GridMongoValue.TYPE_INT:
                        sum = GridMongoValueAdapter.intValue(sumIntVal);

                        break;

                    case GridMongoValue.TYPE_LONG:
                        sum = GridMongoValueAdapter.longValue(sumLongVal);

                        break;

                    default:
                        throw new GridMongoException("Non number type: " + sumType);
                }

                // The sum replaces the old value under the same name.
                builder.writeField(curFieldName, sum.raw());

                // Returns -1 when the field was absent, as set in init.
                return nextPos;
            }

            /**
             * Calculate sum of two number values.
             *
             * @param val1 First value.
             * @param val2 Second value.
             * @throws GridException
             */
            private void calculateSum(GridMongoValue val1, GridMongoValue val2) throws GridException {
                byte type1 = val1.type();
                byte type2 = val2.type();

                // Overflow is detected before adding. For a positive second value, overflow means
                // the first exceeds MAX_VALUE minus it; otherwise it means the first is below
                // MIN_VALUE minus it. So 2147483647 + 1 becomes the long 2147483648, while 5 + -3
                // stays the int 2.
                if (type1 == GridMongoValue.TYPE_INT && type2 == GridMongoValue.TYPE_INT) {
                    int intVal1 = val1.valueInt();
                    int intVal2 = val2.valueInt();

                    boolean overflow = intVal2 > 0 ? intVal1 > Integer.MAX_VALUE - intVal2 :
                        intVal1 < Integer.MIN_VALUE - intVal2;

                    if (overflow) {
                        sumType = GridMongoValue.TYPE_LONG;
                        sumLongVal = (long) intVal1 + intVal2;
                    }
                    else {
                        sumType = GridMongoValue.TYPE_INT;
                        sumIntVal = intVal1 + intVal2;
                    }
                }
                else if ((type1 == GridMongoValue.TYPE_INT || type1 == GridMongoValue.TYPE_LONG) &&
                    (type2 == GridMongoValue.TYPE_INT || type2 == GridMongoValue.TYPE_LONG)) {
                    // A mix of int and long is summed as long, with no overflow check.
                    sumType = GridMongoValue.TYPE_LONG;
                    sumLongVal = GridMongoUtil.numberValueAsLong(val1) + GridMongoUtil.numberValueAsLong(val2);
                }
                else {
                    // If either operand is a double the sum is a double; a non-double operand is
                    // first converted through numberValueAsLong.
                    sumType = GridMongoValue.TYPE_DOUBLE;
                    sumDoubleVal = (type1 == GridMongoValue.TYPE_DOUBLE ? val1.valueDouble() : GridMongoUtil.numberValueAsLong(val1)) +
                        (type2 == GridMongoValue.TYPE_DOUBLE ? val2.valueDouble() : GridMongoUtil.numberValueAsLong(val2));
                }
            }

            /**
             * Sets one of fields sumIntVal, sumLongVal or sumDoubleVal.
             *
             * @param val Value from which sum will be initialized.
             * @throws GridException
             */
            private void setSum(GridMongoValue val) throws GridException {
                // The increment's own type becomes the sum type, so a missing field keeps the
                // exact type of the increment.
                sumType = val.type();

                switch (val.type()) {
                    case GridMongoValue.TYPE_DOUBLE:
                        sumDoubleVal = val.valueDouble();

                        break;

                    case GridMongoValue.TYPE_INT:
                        sumIntVal = val.valueInt();

                        break;

                    case GridMongoValue.TYPE_LONG:
                        sumLongVal = val.valueLong();

                        break;

                    default:
                        throw new GridMongoException("Non number type: " + val.type());
                }
            }

            // The increment value follows the base data, and the INC case of readFrom reads it
            // back.
            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                inc.writeTo(out);
            }
        };
    }

    /**
     * @param fltr Filter.
     * @return Transformer.
     */
    public static GridMongoTransformer projection$(GridMongoFilter fltr) {
        // Projects an array down to the single element found by the query match; a non-array field
        // is dropped.
        return new GridMongoTransformer(GridMongoTransformer.PROJECTION_$) {
            /** Element offset. */
            private int elementOff;

            @Override public void init(GridMongoExecutionContext ctx,
                GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName) throws GridException {
                assert sc != null;

                applicable = true;

                int pos = sc.position();

                if (sc.type() == GridMongoValue.TYPE_ARRAY) {
                    // The filter is run for its side effect of recording the matched element
                    // offset in the context; its boolean result is not used.
                    fltr.apply(ctx, sc, false);

                    // The offset is relative to the array field's position and must point at a
                    // matched element.
                    elementOff = ctx.matchElementOffset();

                    assert elementOff > 0;

                    try {
                        int arrSize = sc.valueBytes().size();

                        sc.position(pos + elementOff, false);
                        GridMongoByteBuffer val = sc.valueRawBytes();

                        // The new element is 3 bytes of type byte and index-0 name, plus the
                        // element's value.
                        int elementSize = 3 + val.size();

                        // The new array is a 4-byte length, the one element, and a trailing byte.
                        // For example, an old size of 40 and a 10-byte value give an element of 13
                        // and an array of 18, so delta is -22.
                        delta = elementSize + 4 + 1 - arrSize;
                    }
                    finally {
                        sc.position(pos, false);
                    }
                }
                else {
                    // A non-array field shrinks by its whole length, and apply writes nothing for
                    // it.
                    elementOff = -1;
                    delta = pos - sc.nextPosition();
                }
            }

            @Override public int apply(GridMongoExecutionContext ctx,
                GridMongoDocumentScanner sc,
                int cpFrom,
                GridMongoByteBuffer curFieldName,
                GridMongoDocumentBuilder builder) throws GridException {
                super.apply(ctx, sc, cpFrom, curFieldName, builder);

                if (elementOff > 0) {
                    int pos = sc.position();
                    try {
                        builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName, sc.valueRawBytes().size() + delta);

                        sc.position(pos + elementOff, false);
                        // The matched element is written alone, under index 0.
                        builder.writeField(GridMongoUtil.arrayIndexBytes(0), sc);

                        builder.endDocument();
                    }
                    finally {
                        sc.position(pos, false);
                    }
                }

                return sc.nextPosition();
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                fltr.writeTo(out);
            }
        };
    }

    /**
     * @param tfr Inner transformer.
     * @return Transformer.
     */
    public static GridMongoTransformer arrayUpdate$(GridMongoTransformer tfr) {
        // Runs an inner transformer on the array element found by the query match, and copies the
        // rest of the array around it.
        return new GridMongoTransformer(GridMongoTransformer.ARRAY_UPDATE_$) {
            /** Element offset. */
            private int elementOff;

            @Override public void init(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName)
                throws GridException {
                assert sc != null;

                assert sc.type() == GridMongoValue.TYPE_ARRAY;

                int pos = sc.position();
                try {
                    applicable = true;

                    // The offset comes from earlier query matching on the same context and is
                    // relative to the array field's start.
                    elementOff = ctx.matchElementOffset();

                    assert elementOff > 0;

                    sc.position(pos + elementOff, false);

                    // The inner transformer is given the element's own index name, so its delta
                    // counts bytes within the element.
                    tfr.init(ctx, sc, sc.fieldNameBytes());

                    // The array changes size by exactly the element's change, and the inner
                    // transformer alone decides whether anything happens.
                    delta = tfr.delta;

                    applicable = tfr.applicable;
                }
                finally {
                    sc.position(pos, false);
                }
            }

            @Override public int apply(GridMongoExecutionContext ctx,
                GridMongoDocumentScanner sc,
                int cpFrom,
                GridMongoByteBuffer curFieldName,
                GridMongoDocumentBuilder builder) throws GridException {
                super.apply(ctx, sc, cpFrom, curFieldName, builder);

                int nextPos = sc.nextPosition();

                int pos = sc.position();

                // The array size is patched after the prefix copy, because the inner transformer
                // writes its own bytes.
                builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName);

                int arrSizePos = builder.position();

                GridMongoByteBuffer arrContent = sc.valueRawBytes();

                // contentOff is the offset of the array value within the field: the type byte plus
                // the name size. Subtracting it from elementOff gives the number of value bytes
                // before the element, including the length prefix.
                int contentOff = 1 + ctx.fieldNameSize(curFieldName);

                builder.copy(arrContent, 0, elementOff - contentOff);

                // Overwrites the copied length prefix with the old array size plus the element's
                // delta.
                builder.updateDocumentSize(arrSizePos, arrContent.size() + delta);

                try {
                    sc.position(pos + elementOff, false);

                    int nextElementPos = sc.nextPosition();

                    // Tree transformer works on the element's own fields.
                    if (tfr.type() == GridMongoTransformer.TREE) {
                        // A tree transformer is applied inside the element's document: copying
                        // starts at the element, the scanner steps down into it, and no field name
                        // is passed. Any other transformer works on the element as a field.
                        int cpFrom0 = sc.position();

                        sc.down();

                        tfr.apply(ctx, sc, cpFrom0, null, builder);
                    }
                    else
                        tfr.apply(ctx, sc, sc.position(), sc.fieldNameBytes(), builder);

                    // Copies everything from the end of the element to the end of the array,
                    // including the trailing byte. The field-relative offset is turned into a
                    // value-relative one by subtracting contentOff.
                    builder.copy(arrContent, nextElementPos - pos - contentOff, nextPos - nextElementPos);
                }
                finally {
                    sc.position(pos, false);
                }

                return nextPos;
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                tfr.writeTo(out);
            }
        };
    }

    /**
     * @param fltr Filter.
     * @return Transformer.
     */
    public static GridMongoTransformer pull(GridMongoFilter fltr) {
        // The single filter is wrapped in an immutable list; Pull only reads the list.
        return pull(Collections.singletonList(fltr));
    }

    /**
     * @param fltrs Filters.
     * @return Transformer.
     */
    public static GridMongoTransformer pull(List<GridMongoFilter> fltrs) {
        return new Pull(fltrs);
    }

    /**
     * @return Transformer.
     */
    public static GridMongoTransformer sliceEmpty() {
        // Replaces an array with an empty array; other types and missing fields are left alone.
        return new  GridMongoTransformer(GridMongoTransformer.SLICE_EMPTY) {
            /** Next position. */
            private int nextPos;

            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName) {
                // Applicable only when the field exists and is an array.
                if (!(applicable = sc != null && sc.type() == GridMongoValue.TYPE_ARRAY))
                    return;

                nextPos = sc.nextPosition();

                // Delta is 5 minus the old array value size: the field length minus the name size,
                // minus 6 for the type byte and the 5-byte empty array. For example, a 30-byte
                // field with a 2-byte name gives -(30 - 2 - 6) = -22, which is a 27-byte value
                // becoming 5 bytes.
                delta = -(nextPos - sc.position() - ctx.fieldNameSize(curFieldName) - 6);
            }

            @Override public int apply(GridMongoExecutionContext ctx,
                GridMongoDocumentScanner sc,
                int cpFrom,
                GridMongoByteBuffer curFieldName,
                GridMongoDocumentBuilder builder) throws GridException {
                super.apply(ctx, sc, cpFrom, curFieldName, builder);

                // An empty array is 5 bytes: the 4-byte length and the trailing byte.
                builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName, 5);
                builder.endDocument();

                return nextPos;
            }
        };
    }

    /**
     * Shared apply for the slice transformers: subclasses set cpOff to the field-relative offset
     * of the first kept element, and set delta; apply writes up to limit elements starting there.
     */
    private abstract static class Slice extends GridMongoTransformer {
        /** Offset of elements. */
        protected final int off;

        /** Maximum number of elements to return. */
        protected final int limit;

        /** Position to copy from. */
        protected int cpOff;

        /**
         * @param type Transformer type.
         * @param off Offset of elements.
         * @param limit Maximum number of elements to return.
         */
        private Slice(byte type, int off, int limit) {
            super(type);

            this.off = off;
            this.limit = limit;
        }

        /** {@inheritDoc} */
        @Override public int apply(GridMongoExecutionContext ctx,
            GridMongoDocumentScanner sc,
            int cpFrom,
            GridMongoByteBuffer curFieldName,
            GridMongoDocumentBuilder builder) throws GridException {
            super.apply(ctx, sc, cpFrom, curFieldName, builder);

            int nextPos = sc.nextPosition();

            int pos = sc.position();
            try {
                // The new size is known from the delta computed in init.
                builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName, sc.valueRawBytes().size() + delta);

                // A cpOff of 0 or less means no element is kept, for example when sliceFirst skips
                // past the end, so an empty array is written.
                if (cpOff > 0) {
                    try {
                        sc.position(cpOff + pos, false);

                        // Original index names are reused only when the first kept element sits
                        // right after the type byte, the name, one more byte and the 4-byte
                        // length, i.e. at index 0; otherwise elements are renumbered from 0.
                        boolean updateIndexes = cpOff != curFieldName.size() + 6;

                        int cntr = 0;
                        // The do-while writes the element at cpOff first and stops once limit
                        // elements are written or the array ends.
                        do {
                            builder.writeField(updateIndexes ? GridMongoUtil.arrayIndexBytes(cntr) :
                                    sc.fieldNameBytes(),
                                sc.type(),
                                sc.valueRawBytes());

                            cntr++;
                        }
                        while (sc.next() && cntr < limit);
                    }
                    finally {
                        sc.position(pos, false);
                    }
                }

                builder.endDocument();
            }
            finally {
                sc.position(pos, false);
            }

            return nextPos;
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            // off then limit; readFrom passes in.readInt() twice as arguments, and Java evaluates
            // them left to right, so they come back in this order.
            super.writeTo(out);

            out.writeInt(off);

            out.writeInt(limit);
        }
    }

    /**
     * @param off Offset of elements.
     * @param limit Limit of elements to return.
     * @return Transformer.
     */
    public static GridMongoTransformer sliceLast(int off, int limit) {
        // Both assertions take effect only when assertions are enabled.
        assert off > 0;
        assert limit > 0;

        // The circular buffer has capacity off and holds field-relative element offsets; once
        // full, each add drops the oldest, so after a scan it holds the offsets of the last off
        // elements.
        return new Slice(GridMongoTransformer.SLICE_LAST, off, limit) {
            /** Element buffer. */
            private CircularFifoBuffer buf = new CircularFifoBuffer(off);

            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName) {
                // The instance can be initialised more than once, so offsets from an earlier
                // document are cleared first.
                buf.clear();

                if (!(applicable = sc != null && sc.type() == GridMongoValue.TYPE_ARRAY))
                    return;

                int arrLen = 0;

                int pos = sc.position();
                try {
                    sc.down();

                    while (sc.next()) {
                        arrLen++;
                        buf.add(sc.position() - pos);
                    }
                }
                finally {
                    sc.position(pos, false);
                }

                // When the array has no more than off elements and no more than limit elements,
                // the slice would return the whole array, so nothing is rewritten.
                if (arrLen <= off && arrLen <= limit)
                    applicable = false;

                else {
                    try {
                        applicable = true;

                        // Delta starts as replacing the whole value with an empty 5-byte array;
                        // each kept element then adds back its size.
                        delta = -sc.valueRawBytes().size() + 5;

                        // The oldest buffered offset is the first element kept. For example, with
                        // 10 elements, off 3 and limit 2, the buffer holds elements 7, 8 and 9;
                        // elements 7 and 8 are kept.
                        cpOff = (Integer)buf.get();

                        int cntr = 0;
                        while (!buf.isEmpty() && cntr < limit) {
                            sc.position((Integer)buf.remove() + pos, false);

                            // Each kept element adds its value size plus one type byte.
                            delta += sc.valueRawBytes().size() + 1;

                            cntr++;
                        }

                        // Kept elements are renumbered 0..cntr-1, so those index names are added.
                        delta += ctx.sizeOfIndexesUpTo(cntr - 1);
                    }
                    finally {
                        sc.position(pos, false);
                    }
                }
            }
        };
    }

    /**
     * @param off Offset to skip.
     * @param limit Limit of elements to return.
     * @return Transformer.
     */
    public static GridMongoTransformer sliceFirst(int off, int limit) {
        // Both assertions take effect only when assertions are enabled.
        assert off >= 0;
        assert limit > 0;

        return new Slice(GridMongoTransformer.SLICE_FIRST, off, limit) {
            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                GridMongoByteBuffer curFieldName) {
                if (!(applicable = sc != null && sc.type() == GridMongoValue.TYPE_ARRAY))
                    return;

                // cpOff stays -1 when off is at or past the array length, which makes apply write
                // an empty array.
                cpOff = -1;

                int pos = sc.position();
                try {
                    // Delta starts as an empty 5-byte array in place of the old value, and kept
                    // elements add to it below.
                    delta = -sc.valueRawBytes().size() + 5;

                    sc.down();

                    int cntr = 0;
                    int arrLen = 0;
                    while (sc.next()) {
                        // Records the offset of the element whose zero-based index equals off;
                        // counting starts only from that element.
                        if (arrLen++ == off)
                            cpOff = sc.position() - pos;

                        if (cpOff > 0) {
                            // Only the first limit elements from the offset add their value size
                            // and type byte.
                            if (cntr < limit) {
                                delta += sc.valueRawBytes().size() + 1;

                                cntr++;
                            }
                        }
                    }

                    // An offset of 0 with limit at least the array length keeps everything, so
                    // nothing is rewritten.
                    if (off == 0 && limit >= arrLen)
                        applicable = false;
                    else {
                        applicable = true;

                        // Adds the index names 0..cntr-1 of the kept elements.
                        delta += ctx.sizeOfIndexesUpTo(cntr - 1);
                    }
                }
                finally {
                    sc.position(pos, false);
                }
            }
        };
    }

    /**
     * @param fltr Filter.
     * @return Transformer.
     */
    public static GridMongoTransformer elemMatchProjection(GridMongoFilter fltr) {
        // Projects an array down to its first document element that the filter accepts; when there
        // is no match, or the field is not an array, the field is dropped.
        return new GridMongoTransformer(GridMongoTransformer.ELEM_MATCH) {
            /** Element offset. */
            private int elementOff;

            /** {@inheritDoc} */
            @Override public void init(GridMongoExecutionContext ctx,
                @Nullable GridMongoDocumentScanner sc,
                @Nullable GridMongoByteBuffer curFieldName) throws GridException {
                // A missing field is not applicable; any existing field is applicable, because it
                // is either reduced or removed.
                if (!(applicable = sc != null))
                    return;

                elementOff = -1;

                int pos = sc.position();

                if (sc.type() == GridMongoValue.TYPE_ARRAY) {
                    try {
                        int arrSize = sc.valueBytes().size();

                        sc.down();

                        while (sc.next()) {
                            // Only document elements are tested by the filter.
                            if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                                continue;

                            // The first matching element wins, and the scan stops there.
                            if (fltr.apply(ctx, sc, false)) {
                                elementOff = sc.position() - pos;

                                GridMongoByteBuffer val = sc.valueRawBytes();

                                // The element size is the type byte, the size of the index-0 name
                                // as the context reports it, and the value.
                                int elementSize = 1 + ctx.fieldNameSize(GridMongoUtil.arrayIndexBytes(0)) + val.size();

                                // The new array is the 4-byte length, the single element and a
                                // trailing byte, minus the old array size.
                                delta = elementSize + 4 + 1 - arrSize;

                                break;
                            }
                        }
                    }
                    finally {
                        sc.position(pos, false);
                    }
                }

                // With no match, delta is minus the whole field length, and apply writes nothing
                // for the field.
                if (elementOff == -1)
                    delta = pos - sc.nextPosition();
            }

            /** {@inheritDoc} */
            @Override public int apply(GridMongoExecutionContext ctx,
                GridMongoDocumentScanner sc,
                int cpFrom,
                GridMongoByteBuffer curFieldName,
                GridMongoDocumentBuilder builder) throws GridException {
                super.apply(ctx, sc, cpFrom, curFieldName, builder);

                // A positive offset means a match was found; otherwise nothing is written and the
                // field is skipped.
                if (elementOff > 0) {
                    int pos = sc.position();
                    try {
                        builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName, sc.valueRawBytes().size() + delta);

                        sc.position(pos + elementOff, false);
                        builder.writeField(GridMongoUtil.arrayIndexBytes(0), sc);

                        builder.endDocument();
                    }
                    finally {
                        sc.position(pos, false);
                    }
                }

                return sc.nextPosition();
            }

            /** {@inheritDoc} */
            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                fltr.writeTo(out);
            }
        };
    }

    /**
     * @param include Include flag.
     * @param paths Paths.
     * @return Transformer.
     */
    @SuppressWarnings("BooleanParameter")
    public static GridMongoTransformer projection(boolean include, Collection<GridMongoByteBuffer> paths) {
        // Include decides whether the listed paths are kept or dropped.
        GridMongoProjectionTransformer tfr = new GridMongoProjectionTransformer(include);

        // Every path is registered with the same second argument, 0.
        for (GridMongoByteBuffer path : paths)
            tfr.add(path, 0);

        return tfr;
    }

    /**
     * @return Transformer.
     */
    public static GridMongoTransformer removeOperators() {
        // Rewrites the current document without the fields whose value is a document starting with
        // an operator field; the other fields are copied in their order.
        return new GridMongoTransformer(GridMongoTransformer.REMOVE_OPERATORS) {
            /** Copy positions. */
            private IntArray cpyPositions;

            @Override public void init(GridMongoExecutionContext ctx,
                GridMongoDocumentScanner sc,
                @Nullable GridMongoByteBuffer curFieldName) {
                int pos = sc.position();
                try {
                    // The state is reset because the instance can be initialised again for another
                    // document.
                    applicable = false;
                    delta = 0;
                    cpyPositions = null;

                    // Walks the fields at the scanner's current level.
                    while (sc.next()) {
                        boolean cp = true;

                        int pos0 = sc.position();

                        // Looks only at the first subfield of a nested document to decide whether
                        // it is an operator document, then returns the scanner to the field.
                        if (sc.type() == GridMongoValue.TYPE_DOCUMENT) {
                            sc.down();

                            if (sc.next() && GridMongoParseManager.isOperator(sc))
                                cp = false;

                            sc.position(pos0, false);
                        }

                        if (!cp) {
                            applicable = true;
                            // A dropped field shrinks the document by its name size, type byte and
                            // value size.
                            delta -= ctx.fieldNameSize(sc.fieldNameBytes()) + 1 + sc.valueRawBytes().size();
                        }
                        else {
                            if (cpyPositions == null)
                                cpyPositions = new IntArray();

                            // Positions of kept fields are recorded in order for apply to copy.
                            cpyPositions.add(pos0);
                        }
                    }
                }
                finally {
                    sc.position(pos, true);
                }
            }

            @Override public int apply(GridMongoExecutionContext ctx,
                GridMongoDocumentScanner sc,
                int cpFrom,
                @Nullable GridMongoByteBuffer curFieldName,
                GridMongoDocumentBuilder builder) {
                int pos = sc.position();
                try {
                    // The root document's new size is the current size plus the negative delta.
                    builder.startRootDocument(sc.currentDocumentSize() + delta);

                    // With no kept fields the list stays null, and an empty document is written.
                    if (cpyPositions != null) {
                        for (int i = 0; i < cpyPositions.size(); i++) {
                            sc.position(cpyPositions.get(i), false);

                            builder.writeField(sc.fieldNameBytes(), sc);
                        }
                    }

                    builder.endDocument();
                }
                finally {
                    sc.position(pos, true);
                }

                // Returns 0, unlike the field transformers, which return the next field position.
                return 0;
            }
        };
    }

    /**
     * @param expr Expression.
     * @return Transformer.
     */
    public static GridMongoTransformer expression(GridMongoExpression expr) {
        return new SetExpression(expr);
    }

    /**
     * @param in Input stream.
     * @return Transformer.
     * @throws IOException
     */
    public static GridMongoTransformer readFrom(DataInput in) throws IOException {
        // The leading type byte selects the factory; each case then reads the fields that the
        // matching writeTo appends, in the same order.
        byte type = in.readByte();

        switch (type) {
            case GridMongoTransformer.INC:
                return inc(GridMongoValueAdapter.readFrom(in));

            case GridMongoTransformer.SET:
                return set(in.readByte(), GridMongoByteBuffer.readFrom(in));

            case GridMongoTransformer.UNSET:
                return unset();

            case GridMongoTransformer.RENAME_SET:
                return renameSet(in.readInt());

            case GridMongoTransformer.SET_ON_INSERT:
                return setOnInsert(in.readByte(), GridMongoByteBuffer.readFrom(in));

            case GridMongoTransformer.RENAME_UNSET:
                return renameUnset(in.readInt());

            case GridMongoTransformer.PROJECTION:
                return GridMongoProjectionTransformer.readFrom(in);

            case GridMongoTransformer.ELEM_MATCH:
                return elemMatchProjection(GridMongoFilterFactory.readFrom(in));

            case GridMongoTransformer.PROJECTION_$:
                return projection$(GridMongoFilterFactory.readFrom(in));

            case GridMongoTransformer.ARRAY_UPDATE_$:
                // The nested transformer is read by a recursive call, matching the inner writeTo
                // that follows the outer data.
                return arrayUpdate$(GridMongoTransformerFactory.readFrom(in));

            case GridMongoTransformer.PUSH: {
                int valsNum = in.readInt();
                // push(ArrayList) needs a mutable ArrayList, because its transformer compresses
                // entries in place.
                ArrayList<GridMongoRawValue> vals = new ArrayList<>(valsNum);

                for (int i = 0; i < valsNum; i++)
                    vals.add(GridMongoRawValueAdapter.readFrom(in));

                return push(vals);
            }

            case GridMongoTransformer.POP_LAST:
                return popLast();

            case GridMongoTransformer.POP_FIRST:
                return popFirst();

            case GridMongoTransformer.ADD_TO_SET:
                return addToSet(AddToSet.readValues(in));

            case GridMongoTransformer.PULL: {
                int size = in.readInt();
                List<GridMongoFilter> fltrs = new ArrayList<>(size);

                for (int i = 0; i < size; i++)
                    fltrs.add(GridMongoFilterFactory.readFrom(in));

                return pull(fltrs);
            }

            case GridMongoTransformer.SLICE_FIRST:
                // The arguments are read left to right, so off comes first and then limit,
                // matching Slice.writeTo.
                return sliceFirst(in.readInt(), in.readInt());

            case GridMongoTransformer.SLICE_LAST:
                return sliceLast(in.readInt(), in.readInt());

            case GridMongoTransformer.SLICE_EMPTY:
                return sliceEmpty();

            case GridMongoTransformer.TREE:
                return GridMongoTreeTransformer.readFrom(in);

            case GridMongoTransformer.SORT_ARRAY:
                return sortArray(GridMongoSortOrder.readFrom(in));

            case GridMongoTransformer.REMOVE_OPERATORS:
                return removeOperators();

            case GridMongoTransformer.INIT_OPERANDS:
                return GridMongoOperandInitTransformer.readFrom(in);

            case GridMongoTransformer.EXPRESSION: {
                return expression(GridMongoExpression.readFrom(in));
            }

            default:
                // An unknown type byte stops deserialization with an IOException.
                throw new IOException("Invalid transformer type: " + type);
        }
    }

    /** Pull transformer. */
    private static class Pull extends GridMongoTransformer {
        /** Filters to apply. */
        private List<GridMongoFilter> fltrs;

        /** Run of consecutive array elements to keep. */
        private static class CopyData {
            /** Start offset of the run. */
            private int startOff;

            /** End offset of the run. */
            private int endOff;

            /** Number of elements in the run. */
            private int cnt = 1;

            /**
             * @param startOff Start offset.
             * @param endOff End offset.
             */
            private CopyData(int startOff, int endOff) {
                // A run starts with one element; addCopyData extends it.
                this.startOff = startOff;
                this.endOff = endOff;
            }
        }

        /** Data to copy. */
        private ArrayList<CopyData> cpyData = new ArrayList<>();

        /**
         * @param fltrs Filters.
         */
        private Pull(List<GridMongoFilter> fltrs) {
            super(PULL);

            this.fltrs = fltrs;
        }

        /** {@inheritDoc} */
        @Override public void init(GridMongoExecutionContext ctx,
            @Nullable GridMongoDocumentScanner sc,
            @Nullable GridMongoByteBuffer curFieldName) throws GridException {
            // The runs from an earlier init are cleared, since the instance is reused.
            cpyData.clear();

            applicable = false;

            // A missing field is not applicable and is not an error; a non-array field is an
            // error.
            if (sc == null)
                return;

            if (sc.type() != GridMongoValue.TYPE_ARRAY)
                throw new GridMongoExecutionException("Can not apply $pull/$pullAll to non-array.");

            delta = 0;

            int pos = sc.position();
            try {
                sc.down();

                // Run offsets are relative to this position, which is the start of the array
                // value, so the first element sits at offset 4, just past the length prefix.
                int arrStartPos = sc.position();

                int arrLen = 0;
                int rmvCntr = 0;
                while (sc.next()) {
                    arrLen++;

                    boolean rmv = false;
                    // An element is removed if any filter matches; it shrinks the array by its
                    // value size plus its type byte.
                    for (GridMongoFilter fltr : fltrs) {
                        if (fltr.apply(ctx, sc, false)) {
                            rmvCntr++;
                            rmv = true;
                            delta -= sc.valueRawBytes().size() + 1;

                            break;
                        }
                    }

                    // Kept elements are recorded as offset ranges, and adjacent ones merge into
                    // one run.
                    if (!rmv)
                        addCopyData(sc.position() - arrStartPos, sc.nextPosition() - arrStartPos);
                }

                // When nothing matched, the array is left as is.
                if (rmvCntr == 0)
                    return;

                applicable = true;

                // When every element is removed, all index names disappear. The separate branch
                // avoids calling sizeOfIndexesUpTo with arrLen - rmvCntr - 1 = -1.
                if (arrLen == rmvCntr)
                    delta -= ctx.sizeOfIndexesUpTo(arrLen - 1);
                else {
                    // Survivors are renumbered 0..kept-1, so the index names lost are those of the
                    // highest indexes. For example, removing 3 of 12 elements loses the names of
                    // 9, 10 and 11.
                    delta -= ctx.sizeOfIndexesUpTo(arrLen - 1) - ctx.sizeOfIndexesUpTo(arrLen - rmvCntr - 1);
                }
            }
            finally {
                sc.position(pos, false);
            }
        }

        /**
         * @param startOff Start offset.
         * @param endOff End offset.
         */
        private void addCopyData(int startOff, int endOff) {
            // A kept element that starts where the last run ends extends that run, so consecutive
            // survivors become one range.
            if (!cpyData.isEmpty()) {
                CopyData cpy = cpyData.get(cpyData.size() - 1);

                if (cpy.endOff == startOff) {
                    cpy.endOff = endOff;
                    cpy.cnt++;

                    return;
                }
            }

            cpyData.add(new CopyData(startOff, endOff));
        }

        /** {@inheritDoc} */
        @Override
        public int apply(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc, int cpFrom, GridMongoByteBuffer curFieldName,
            GridMongoDocumentBuilder builder) throws GridException {
            super.apply(ctx, sc, cpFrom, curFieldName, builder);

            int pos = sc.position();
            try {
                GridMongoByteBuffer arr = sc.valueRawBytes();

                sc.down();
                int arrStartPos = sc.position();

                // The size is taken from init's delta.
                builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName, arr.size() + delta);

                int cntr = 0;

                for (CopyData cpy : cpyData) {
                    // Run starts at the first element, so its indexes stay the same: copy raw bytes.
                    if (cpy.startOff == 4) {
                        // The offset is turned into an absolute position in the scanner's document
                        // by adding arrStartPos.
                        builder.copy(sc.document(), arrStartPos + cpy.startOff, cpy.endOff - cpy.startOff);

                        cntr += cpy.cnt;
                    }

                    // Elements after a removed one get new indexes.
                    else {
                        sc.position(arrStartPos + cpy.startOff, false);

                        // Each element of the run is rewritten with the next index, and the
                        // scanner then steps to the following element.
                        for (int i = 0; i < cpy.cnt; i++) {
                            builder.writeField(GridMongoUtil.arrayIndexBytes(cntr++), sc.type(), sc.valueRawBytes());
                            sc.next();
                        }
                    }
                }

                builder.endDocument();
            }
            finally {
                sc.position(pos, false);
            }

            return sc.nextPosition();
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            // The filter count goes first, then each filter; the PULL case of readFrom reads this
            // layout.
            out.writeInt(fltrs.size());
            for (GridMongoFilter fltr : fltrs)
                fltr.writeTo(out);
        }
    }

    /** AddToSet transformer. */
    private static class AddToSet extends Push {
        /** Values to add. */
        private Collection<GridMongoValueAdapter> vals;

        /** Values to add. */
        private TreeMap<GridMongoValueAdapter, GridMongoRawValue> valsMap;

        /** Filtered values. */
        private final TreeMap<GridMongoValueAdapter, GridMongoRawValue> filteredVals = new TreeMap<>();

        /**
         * @param vals Values to add.
         */
        private AddToSet(Collection<GridMongoValueAdapter> vals) {
            // Values are kept as given; the map used for the set test is built on the first init.
            super(ADD_TO_SET);

            this.vals = vals;
        }

        /** {@inheritDoc} */
        @Override public void init(GridMongoExecutionContext ctx,
            @Nullable GridMongoDocumentScanner sc,
            @Nullable GridMongoByteBuffer curFieldName) throws GridException {
            // Built once: values are compressed and keyed in a TreeMap, so equal values collapse
            // into one entry.
            if (valsMap == null) {
                valsMap = new TreeMap<>();

                for (GridMongoValueAdapter val : vals) {
                    val = GridMongoUtil.compressIfNeeded(ctx, val);

                    valsMap.put(val, val.raw());
                }
            }

            // Each init starts from the full value set, because values found in an earlier
            // document must not stay removed.
            filteredVals.clear();
            filteredVals.putAll(valsMap);

            if (sc != null) {
                if (sc.type() != GridMongoValue.TYPE_ARRAY)
                    throw new GridMongoExecutionException("Can not apply $addToSet to non-array.");

                int pos = sc.position();
                try {
                    sc.down();

                    // Removes values already in the array, and stops scanning early once every
                    // value has been found.
                    while (sc.next() && !filteredVals.isEmpty())
                        filteredVals.remove(GridMongoValueAdapter.copyValue(ctx, sc));
                }
                finally {
                    sc.position(pos, false);
                }
            }

            // Push.init runs only when some values are still missing, so delta covers just those
            // values.
            if (applicable = !filteredVals.isEmpty())
                super.init(ctx, sc, curFieldName);
        }

        /** {@inheritDoc} */
        @Override protected Collection<GridMongoRawValue> valuesToAdd() {
            // Values come out in TreeMap key order, not in the order they were given.
            return filteredVals.values();
        }

        /** {@inheritDoc} */
        @Override
        public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            // The original, uncompressed values are serialized; readValues reads the count and
            // values back.
            out.writeInt(vals.size());
            for (GridMongoValueAdapter val : vals)
                val.writeTo(out);
        }

        /**
         * @param in Input.
         * @return Values.
         * @throws IOException
         */
        private static List<GridMongoValueAdapter> readValues(DataInput in) throws IOException {
            int valsNum = in.readInt();

            List<GridMongoValueAdapter> vals = new ArrayList<>(valsNum);

            for (int i = 0; i < valsNum; i++)
                vals.add(GridMongoValueAdapter.readFrom(in));

            return vals;
        }
    }

    /** Push values to array transformer. */
    private static abstract class Push extends GridMongoTransformer {
        /** Next position. */
        private int nextPos;

        /** Array flag. */
        private boolean createNewArr;

        /** Array length. */
        private int arrLen;

        /**
         * @param type Transformer type.
         */
        private Push(byte type) {
            super(type);
        }

        /** {@inheritDoc} */
        @Override public void init(GridMongoExecutionContext ctx,
            @Nullable GridMongoDocumentScanner sc,
            GridMongoByteBuffer curFieldName)
            throws GridException {
            // Pushing always applies: a missing field becomes a new array, and a non-array throws.
            applicable = true;

            final Collection<GridMongoRawValue> vals = valuesToAdd();

            int valsNum = vals.size();

            int totalValsSize = 0;

            // Sums the raw value bytes of the values to append.
            for (GridMongoRawValue val : vals)
                totalValsSize += val.valueRawBytes().size();

            if (sc == null) {
                createNewArr = true;
                nextPos = -1;

                // A new field takes the type byte, the name, the 4-byte length, index names
                // 0..n-1, one type byte per value, the values and a trailing byte. For two ints
                // that is 1 + nameSize + 4 + sizeOfIndexesUpTo(1) + 2 + 8 + 1.
                delta = 1 + ctx.fieldNameSize(curFieldName) + 4 + ctx.sizeOfIndexesUpTo(valsNum - 1) + valsNum + totalValsSize + 1;
            }
            else {
                if (sc.type() != GridMongoValue.TYPE_ARRAY)
                    throw new GridMongoExecutionException("Can not apply $push/$pushAll to non-array.");

                createNewArr = false;

                nextPos = sc.nextPosition();

                arrLen = 0;

                int pos = sc.position();
                try {
                    sc.down();

                    while (sc.next())
                        arrLen++;
                }
                finally {
                    sc.position(pos, false);
                }

                // Appending adds a type byte and the bytes of each value, plus the names of the
                // new indexes arrLen..arrLen+valsNum-1. For example, with 9 elements and 2 values,
                // those are the names of 9 and 10.
                delta = valsNum + totalValsSize + (ctx.sizeOfIndexesUpTo(arrLen + valsNum - 1) - ctx.sizeOfIndexesUpTo(arrLen - 1));
            }
        }

        /** {@inheritDoc} */
        @Override public int apply(GridMongoExecutionContext ctx,
            GridMongoDocumentScanner sc,
            int cpFrom,
            GridMongoByteBuffer curFieldName,
            GridMongoDocumentBuilder builder) throws GridException {
            super.apply(ctx, sc, cpFrom, curFieldName, builder);

            Collection<GridMongoRawValue> vals = valuesToAdd();

            if (createNewArr) {
                // The array value size is delta without the field's type byte and name.
                builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName, delta - 1 - ctx.fieldNameSize(curFieldName));

                int cntr = 0;
                for (GridMongoRawValue val : vals)
                    builder.writeField(GridMongoUtil.arrayIndexBytes(cntr++), val);

                builder.endDocument();
            }
            else {
                builder.startDocument(GridMongoValue.TYPE_ARRAY, curFieldName);

                int arrSizePos = builder.position();

                GridMongoByteBuffer arr = sc.valueRawBytes();
                // Copies the whole old array value, including its length prefix and trailing byte.
                builder.copy(arr, 0, arr.size());

                // Patches the length prefix with the old size plus delta.
                builder.updateDocumentSize(arrSizePos, arr.size() + delta);

                // Steps back one byte so the appended elements overwrite the old trailing byte,
                // which endDocument follows.
                builder.position(builder.position() - 1);

                // New elements continue numbering from arrLen.
                int cntr = 0;
                for (GridMongoRawValue val : vals)
                    builder.writeField(GridMongoUtil.arrayIndexBytes(cntr++ + arrLen), val);

                builder.endDocument();
            }

            return nextPos;
        }

        /**
         * @return Values to add.
         */
        protected abstract Collection<GridMongoRawValue> valuesToAdd();
    }

    /** Unset transformer. */
    private static class Unset extends GridMongoTransformer {
        /** Next position. */
        private int nextPos;

        /**
         * @param type Transformer type.
         */
        private Unset(byte type) {
            super(type);
        }

        /** {@inheritDoc} */
        @Override public void init(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc,
            GridMongoByteBuffer curFieldName) {
            // Applicable only when the field exists; otherwise delta is left as it was.
            if (applicable = sc != null) {
                nextPos = sc.nextPosition();

                // The shrink is the whole field length, the distance from the field's start to the
                // next field.
                delta = sc.position() - nextPos;
            }
        }

        /** {@inheritDoc} */
        @Override public int apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc,
            int cpFrom,
            GridMongoByteBuffer curFieldName,
            GridMongoDocumentBuilder builder) throws GridException {
            super.apply(ctx, sc, cpFrom, curFieldName, builder);

            // Writes nothing and returns the position after the field, so the field's bytes are
            // left out.
            return nextPos;
        }
    }

    /** Set to expression transformer. */
    public static class SetExpression extends Set {
        /** Expression. */
        private GridMongoExpression expr;

        /** Resulting raw values. */
        private GridMongoRawValue res;

        /**
         * @param expr Expression.
         */
        private SetExpression(GridMongoExpression expr) {
            super(EXPRESSION);

            this.expr = expr;
        }

        /**
         * @return Expression.
         */
        public GridMongoExpression expression() {
            return expr;
        }

        /** {@inheritDoc} */
        @Override public void init(GridMongoExecutionContext ctx,
            @Nullable GridMongoDocumentScanner sc,
            GridMongoByteBuffer curFieldName)
            throws GridException {
            // The expression is evaluated on each init against the current context.
            GridMongoValueAdapter val = expr.evaluate(ctx);

            // An undefined result means nothing is set, and the field is left as it was.
            applicable = val.type() != GridMongoValue.TYPE_UNDEFINED;

            if (applicable) {
                // The result is stored so valueType and rawValue can serve Set.init and Set.apply.
                res = val.raw();

                super.init(ctx, sc, curFieldName);
            }
        }

        /** {@inheritDoc} */
        @Override protected byte valueType() {
            return res.type();
        }

        /** {@inheritDoc} */
        @Override protected GridMongoByteBuffer rawValue(GridMongoExecutionContext ctx) {
            return res.valueRawBytes();
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);
            // Only the expression is serialized; its result is recomputed after reading.
            expr.writeTo(out);
        }
    }

    /** Set transformer. */
    private static abstract class Set extends GridMongoTransformer {
        /** Next position. */
        private int nextPos;

        /**
         * @param type Transformer type.
         */
        protected Set(byte type) {
            super(type);
        }

        /**
         * @return Value type.
         */
        protected abstract byte valueType();

        /**
         * @return Raw value.
         */
        protected abstract GridMongoByteBuffer rawValue(GridMongoExecutionContext ctx);

        /** {@inheritDoc} */
        @Override public void init(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc,
            GridMongoByteBuffer curFieldName) throws GridException {
            applicable = true;

            // Asking for rawValue here is what triggers the lazy compression in the set and
            // setOnInsert subclasses.
            int size = rawValue(ctx).size();

            if (sc == null) {
                nextPos = -1;

                // A new field takes its name size, a type byte and the value.
                delta = ctx.fieldNameSize(curFieldName) + 1 + size;
            }
            else {
                nextPos = sc.nextPosition();

                // The old value size is the field length minus the name size and type byte. For
                // example, replacing a 4-byte int with an 8-byte value gives a delta of 4.
                delta = size - (nextPos - sc.position() - ctx.fieldNameSize(curFieldName) - 1);
            }
        }

        /** {@inheritDoc} */
        @Override public int apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc,
            int cpFrom,
            GridMongoByteBuffer curFieldName,
            GridMongoDocumentBuilder builder) throws GridException {
            super.apply(ctx, sc, cpFrom, curFieldName, builder);

            // The new value is written under the current name, whatever type the old value had.
            builder.writeField(curFieldName, valueType(), rawValue(ctx));

            // Returns -1 when the field was absent, and otherwise the position after the replaced
            // field.
            return nextPos;
        }
    }
}
