/*
 * Accumulates the values of one group into a single result. A caller feeds each value through
 * aggregate and then reads the result through aggregatedValue. Each instance keeps its own running
 * state, so the static factories hand out a fresh accumulator every call. The array and average
 * kinds come in split pairs: one half produces partial results (arrays, or documents holding
 * fields s and c), and a reducer half folds those partials into a final value. The reducer halves
 * expect compression to be off.
 */
package org.renvano.grid.kernal.processors.mongo.transform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValue;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;

/**
 * Aggregation expression for group operator.
 */
public abstract class GridMongoGroupExpression {
    /**
     * @param ctx Execution context.
     * @param val Value to aggregate.
     */
    public abstract void aggregate(GridMongoExecutionContext ctx, GridMongoValueAdapter val)
        throws GridException;

    /**
     * @param ctx Execution context.
     * @return Aggregated result.
     */
    public abstract GridMongoValueAdapter aggregatedValue(GridMongoExecutionContext ctx)
        throws GridException;

    /**
     * @return Aggregation expression.
     */
    public static GridMongoGroupExpression addToSet() {
        // Backed by a TreeSet, so values that compare equal are kept once and the array comes out
        // in compareTo order rather than arrival order.
        return new GroupToArray(true);
    }

    /**
     * @return Aggregation expression.
     */
    public static GridMongoGroupExpression addToSetReducer() {
        // Flattens incoming partial arrays into one set, so duplicates across partials are also
        // dropped.
        return new GroupToArrayReducer(true);
    }

    /**
     * @return Aggregation expression.
     */
    public static GridMongoGroupExpression push() {
        // Backed by an ArrayList, so arrival order and duplicates are both kept.
        return new GroupToArray(false);
    }

    /**
     * @return Aggregation expression.
     */
    public static GridMongoGroupExpression pushReducer() {
        return new GroupToArrayReducer(false);
    }

    /**
     * @return Aggregation expression.
     */
    public static GridMongoGroupExpression sum() {
        return new Sum();
    }

    /**
     * @return Aggregation expression.
     */
    public static GridMongoGroupExpression first() {
        return new First();
    }

    /**
     * @return Aggregation expression.
     */
    public static GridMongoGroupExpression last() {
        return new Last();
    }

    /**
     * @return Aggregation expression.
     */
    public static GridMongoGroupExpression average() {
        return new Average();
    }

    /**
     * @return Map part of average expression.
     */
    public static GridMongoGroupExpression averageRemote() {
        return new AverageRemote();
    }

    /**
     * @return Reduce part of average expression.
     */
    public static GridMongoGroupExpression averageReducer() {
        return new AverageLocal();
    }

    /**
     * @return Aggregation expression.
     */
    public static GridMongoGroupExpression max() {
        return new Max();
    }

    /**
     * @return Aggregation expression.
     */
    public static GridMongoGroupExpression min() {
        return new Min();
    }

    /**
     * Shares the collection and the array-building step between the direct and reducer forms,
     * which differ only in how values enter col.
     */
    private abstract static class AbstractGroupToArray extends GridMongoGroupExpression {
        protected Collection<GridMongoValueAdapter> col;

        /**
         * @param unique Flag for unique values.
         */
        private AbstractGroupToArray(boolean unique) {
            if (unique)
                col = new TreeSet<>();
            else
                col = new ArrayList<>();
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter aggregatedValue(GridMongoExecutionContext ctx) throws GridException {
            // Document size header and trailing terminator.
            int arrSize = 5;

            // Values are converted and sized before anything is written, because the builder needs
            // the full document size up front.
            GridMongoRawValue[] vals = new GridMongoRawValue[col.size()];

            int i = 0;

            for (GridMongoValueAdapter val : col) {
                // Uncompressed raw form is what the builder writes, and its byte size feeds
                // arrSize.
                GridMongoRawValue raw = GridMongoUtil.uncompressToRaw(ctx, val);

                vals[i++] = raw;

                arrSize += raw.valueRawBytes().size();
            }

            GridMongoDocumentMetadata resMeta = GridMongoUtil.UNCOMPRESSED_META;

            // Adds the bytes of the index names 0..n-1 and one type byte per element, the
            // per-field layout also counted in AverageRemote. For three elements this gives 5 +
            // value bytes + sizeOfIndexesUpTo(2) + 3.
            arrSize += resMeta.sizeOfIndexesUpTo(vals.length - 1) + vals.length;

            GridMongoDocumentBuilder builder = resMeta.builder(arrSize);

            // The root is started with the same size given to the builder, so the two must agree.
            builder.startRootDocument(arrSize);

            int cntr = 0;

            // Array keys are consecutive indexes from 0 in the collection's iteration order, which
            // for the TreeSet case is sorted order.
            for (GridMongoRawValue raw : vals)
                builder.writeField(GridMongoUtil.arrayIndexBytes(cntr++), raw);

            builder.endDocument();

            // Type 4 is an array.
            return GridMongoValueAdapter.documentValue(resMeta, GridMongoValue.TYPE_ARRAY, builder.document());
        }
    }

    /**
     * Collects values as they arrive. TYPE_UNDEFINED values are skipped, and values of any other
     * type are kept.
     */
    private static class GroupToArray extends AbstractGroupToArray {
        /**
         * @param unique Flag for unique values.
         */
        private GroupToArray(boolean unique) {
            super(unique);
        }

        /** {@inheritDoc} */
        @Override public void aggregate(GridMongoExecutionContext ctx, GridMongoValueAdapter val) throws GridException {
            // Skip values of type 6.
            if (val.type() != GridMongoValue.TYPE_UNDEFINED)
                col.add(val);
        }
    }

    /**
     * Takes whole arrays produced by the map side and adds each element separately, so the result
     * is one merged array and not an array of arrays.
     */
    private static class GroupToArrayReducer extends GroupToArray {
        /**
         * @param unique Flag for unique values.
         */
        private GroupToArrayReducer(boolean unique) {
            super(unique);
        }

        /** {@inheritDoc} */
        @Override public void aggregate(GridMongoExecutionContext ctx, GridMongoValueAdapter val) {
            assert !ctx.compressionEnabled();
            assert val.type() == GridMongoValue.TYPE_ARRAY;

            // The scanner walks the array document field by field. Each element is copied out at
            // the scanner's current position before next() moves on.
            GridMongoDocumentScanner sc = new GridMongoDocumentScanner(val.valueBytes());

            while (sc.next())
                col.add(GridMongoValueAdapter.copyValue(ctx, sc));
        }
    }

    /**
     * Non-numeric values are ignored, and SumHelper decides the type of the running total.
     */
    private static class Sum extends GridMongoGroupExpression {
        private GridMongoExpression.SumHelper sum = new GridMongoExpression.SumHelper();

        /** {@inheritDoc} */
        @Override public void aggregate(GridMongoExecutionContext ctx, GridMongoValueAdapter val) throws GridException {
            if (!GridMongoUtil.isNumber(val.type()))
                return;

            sum.add(val);
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter aggregatedValue(GridMongoExecutionContext ctx) {
            return sum.sum();
        }
    }

    private static class First extends GridMongoGroupExpression {
        private GridMongoValueAdapter res;

        /** {@inheritDoc} */
        @Override public void aggregate(GridMongoExecutionContext ctx, GridMongoValueAdapter val) throws GridException {
            // Keeps the first value fed, whatever its type. Later values are ignored.
            if (res == null)
                res = val;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter aggregatedValue(GridMongoExecutionContext ctx) {
            assert res != null;

            // The value is held as received and uncompressed only when read. The assert requires
            // at least one aggregate call first.
            return GridMongoUtil.uncompressIfNeeded(ctx, res);
        }
    }

    private static class Last extends GridMongoGroupExpression {
        private GridMongoValueAdapter res;

        /** {@inheritDoc} */
        @Override public void aggregate(GridMongoExecutionContext ctx, GridMongoValueAdapter val) throws GridException {
            // Overwritten on every call, so the result is the last value in feed order.
            res = val;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter aggregatedValue(GridMongoExecutionContext ctx) {
            assert res != null;

            return GridMongoUtil.uncompressIfNeeded(ctx, res);
        }
    }

    /**
     * Non-numeric values are neither summed nor counted. They do not lower the average.
     */
    private static class Average extends GridMongoGroupExpression {
        protected final GridMongoExpression.SumHelper sum = new GridMongoExpression.SumHelper();

        protected long cnt;

        /** {@inheritDoc} */
        @Override public void aggregate(GridMongoExecutionContext ctx, GridMongoValueAdapter val) throws GridException {
            byte type = val.type();

            if (!GridMongoUtil.isNumber(type))
                return;

            sum.add(val);

            cnt++;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter aggregatedValue(GridMongoExecutionContext ctx) throws GridException {
            double res = 0;

            // With no numeric input, the result is 0.0. Otherwise the total is divided by the
            // count in double arithmetic. For example, 1, 2 and 4 give 7 / 3 = 2.333… rather than
            // an integer 2, and 1.5 and 2 give 3.5 / 2 = 1.75.
            if (cnt > 0) {
                GridMongoValueAdapter val = sum.sum();

                // Type 1 is a double.
                res = val.type() == GridMongoValue.TYPE_DOUBLE ? val.valueDouble() / cnt :
                    (double) GridMongoUtil.numberValueAsLong(val) / cnt;
            }

            return GridMongoValueAdapter.doubleValue(res);
        }
    }

    /** "s" in bytes. */
    private static final GridMongoByteBuffer S = GridMongoUtil.bytes("s");

    /** "c" in bytes. */
    private static final GridMongoByteBuffer C = GridMongoUtil.bytes("c");

    /**
     * Map part of average: emits a document with the partial sum and count.
     */
    private static class AverageRemote extends Average {
        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter aggregatedValue(GridMongoExecutionContext ctx) {
            // Emits the partial sum and count unaveraged, so the reducer can weight each partial
            // correctly. Field s is written before c, and AverageLocal reads them in that order.
            GridMongoRawValue sumVal = sum.sum().raw();

            GridMongoDocumentMetadata resMeta = GridMongoUtil.UNCOMPRESSED_META;

            // Size header, two fields (type byte, name, value) and terminator.
            int docSize = 4 +
                (1 + resMeta.fieldNameSize(S) + sumVal.valueRawBytes().size()) +
                (1 + resMeta.fieldNameSize(C) + 8) +
                1;

            // With an 8-byte sum the size is 23 plus the name sizes of s and c.
            GridMongoDocumentBuilder builder = resMeta.builder(docSize);

            builder.startRootDocument(docSize);

            builder.writeField(S, sumVal);
            // The count is written as a 64-bit long, matching the 8 bytes in docSize and valueLong
            // in the reducer.
            builder.writeField(C, GridMongoValueAdapter.longValue(cnt).raw());

            builder.endDocument();

            // Type 3 is an embedded document.
            return GridMongoValueAdapter.documentValue(resMeta, GridMongoValue.TYPE_DOCUMENT, builder.document());
        }
    }

    /**
     * Reduce part of average: merges partial sums and counts.
     */
    private static class AverageLocal extends Average {
        /** {@inheritDoc} */
        @Override public void aggregate(GridMongoExecutionContext ctx, GridMongoValueAdapter val) throws GridException {
            // Adds each partial's s to the running sum and its c to cnt. The inherited
            // aggregatedValue then divides the totals. For example, partials {s:6, c:3} and {s:4,
            // c:1} give 10 / 4 = 2.5.
            assert !ctx.compressionEnabled();
            assert val.type() == GridMongoValue.TYPE_DOCUMENT;

            GridMongoDocumentScanner sc = new GridMongoDocumentScanner(val.valueBytes());

            // A document missing either field raises GridMongoException rather than yielding a
            // wrong average.
            if (!sc.next())
                throw new GridMongoException("Empty value.");

            assert sc.fieldNameEquals(S);

            // The scanner is positioned on s, so SumHelper reads the partial sum straight from it.
            sum.add(sc);

            if (!sc.next())
                throw new GridMongoException("Empty value.");

            assert sc.fieldNameEquals(C);

            cnt += sc.valueLong();
        }
    }

    private static class Max extends GridMongoGroupExpression {
        private GridMongoValueAdapter res;

        /** {@inheritDoc} */
        @Override public void aggregate(GridMongoExecutionContext ctx, GridMongoValueAdapter val) throws GridException {
            // Values of type 6 compare as null.
            if (val.type() == GridMongoValue.TYPE_UNDEFINED)
                val = GridMongoValueAdapter.VALUE_NULL;

            // The comparison is strict, so among values that compare equal the earliest one stays.
            // TYPE_UNDEFINED takes part as null.
            if (res == null || res.compareTo(val) < 0)
                res = val;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter aggregatedValue(GridMongoExecutionContext ctx) {
            // At least one value must have been fed before the result is read.
            assert res != null;

            return GridMongoUtil.uncompressIfNeeded(ctx, res);
        }
    }

    private static class Min extends GridMongoGroupExpression {
        private GridMongoValueAdapter res;

        /** {@inheritDoc} */
        @Override public void aggregate(GridMongoExecutionContext ctx, GridMongoValueAdapter val) throws GridException {
            // Values of type 6 compare as null.
            if (val.type() == GridMongoValue.TYPE_UNDEFINED)
                val = GridMongoValueAdapter.VALUE_NULL;

            // As in Max, the strict comparison keeps the earliest of equal minimums, and undefined
            // values compete as null.
            if (res == null || res.compareTo(val) > 0)
                res = val;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter aggregatedValue(GridMongoExecutionContext ctx) {
            assert res != null;

            return GridMongoUtil.uncompressIfNeeded(ctx, res);
        }
    }
}
