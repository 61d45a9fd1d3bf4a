package org.renvano.grid.kernal.processors.mongo.transform;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecuteManager;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionException;

import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.EMPTY_BUF;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.EMPTY_DOC;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.bytes;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.compressIfNeeded;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.isNumber;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.longOrIntValue;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.numberValueAsInt;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.numberValueAsLong;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.string;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.toBool;
import static org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter.VALUE_NULL;
import static org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter.VALUE_UNDEFINED;

/**
 * Mongo internal transformer expression.
 */
public abstract class GridMongoExpression {
    /** Expression type. */
    public static final byte CONST = 1;

    /** Expression type. */
    public static final byte REF = 2;

    /** Expression type. */
    public static final byte DOC = 3;

    /** Expression type. */
    public static final byte EQ = 4;

    /** Expression type. */
    public static final byte GT = 5;

    /** Expression type. */
    public static final byte GTE = 6;

    /** Expression type. */
    public static final byte LT = 7;

    /** Expression type. */
    public static final byte LTE = 8;

    /** Expression type. */
    public static final byte NE = 9;

    /** Expression type. */
    public static final byte CMP = 10;

    /** Expression type. */
    public static final byte AND = 11;

    /** Expression type. */
    public static final byte OR = 12;

    /** Expression type. */
    public static final byte NOT = 13;

    /** Expression type. */
    public static final byte ADD = 14;

    /** Expression type. */
    public static final byte DIVIDE = 15;

    /** Expression type. */
    public static final byte MOD = 16;

    /** Expression type. */
    public static final byte MULTIPLY = 17;

    /** Expression type. */
    public static final byte SUBTRACT = 18;

    /** Expression type. */
    public static final byte CONDITIONAL = 19;

    /** Expression type. */
    public static final byte IF_NULL = 20;

    /** Expression type. */
    public static final byte DAY_OF_YEAR = 21;

    /** Expression type. */
    public static final byte DAY_OF_MONTH = 22;

    /** Expression type. */
    public static final byte DAY_OF_WEEK = 23;

    /** Expression type. */
    public static final byte YEAR = 24;

    /** Expression type. */
    public static final byte MONTH = 25;

    /** Expression type. */
    public static final byte WEEK = 26;

    /** Expression type. */
    public static final byte HOUR = 27;

    /** Expression type. */
    public static final byte MINUTE = 28;

    /** Expression type. */
    public static final byte SECOND = 29;

    /** Expression type. */
    public static final byte MILLISECOND = 30;

    /** Expression type. */
    public static final byte CONCAT = 31;

    /** Expression type. */
    public static final byte STRCASECMP = 32;

    /** Expression type. */
    public static final byte SUBSTR = 33;

    /** Expression type. */
    public static final byte TO_LOWER = 34;

    /** Expression type. */
    public static final byte TO_UPPER = 35;

    /** Expression type. */
    private byte type;

    /**
     *
     * @param type Expression type.
     */
    GridMongoExpression(byte type) {
        this.type = type;
    }

    /**
     *
     * @return Expression type.
     */
    public byte type() {
        return type;
    }

    /**
     * Evaluates expression value.
     *
     * @param ctx Execution context.
     * @return Expression value.
     * @throws GridException In case of error.
     */
    public abstract GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException;

    /**
     * Writes expression to data output.
     *
     * @param out Output.
     * @throws IOException In case of IO error.
     */
    public void writeTo(DataOutput out) throws IOException {
        // The type byte always comes first. Subclasses append their payload after calling this,
        // and readFrom switches on this byte.
        out.write(type);
    }

    /**
     * Reads mongo expression from data input.
     *
     * @param in Input.
     * @return Expression.
     * @throws IOException In case of IO error.
     */
    public static GridMongoExpression readFrom(DataInput in) throws IOException {
        byte type = in.readByte();

        // The type codes are the wire format. Each case must read exactly what the matching
        // writeTo wrote after the type byte. Renumbering a constant makes existing serialized
        // expressions unreadable.
        switch (type) {
            case CONST:
                return new ConstExpression(GridMongoValueAdapter.readFrom(in));

            case REF:
                // Only the id is written to the stream, so every deserialized reference has a null
                // path.
                return new ReferenceExpression(in.readInt(), null);

            case DOC:
                return new DocumentExpression(GridMongoTransformerFactory.readFrom(in));

            case EQ:
                // Java evaluates arguments left to right, so the first readFrom call reads the
                // first operand. This keeps the order in which BinaryOperator.writeTo wrote expr1
                // and then expr2.
                return eq(readFrom(in), readFrom(in));

            case GT:
                return gt(readFrom(in), readFrom(in));

            case GTE:
                return gte(readFrom(in), readFrom(in));

            case LT:
                return lt(readFrom(in), readFrom(in));

            case LTE:
                return lte(readFrom(in), readFrom(in));

            case NE:
                return ne(readFrom(in), readFrom(in));

            case CMP:
                return cmp(readFrom(in), readFrom(in));

            case AND:
                return and(readExpressionsArray(in));

            case OR:
                return or(readExpressionsArray(in));

            case NOT:
                return not(readFrom(in));

            case ADD:
                return add(readExpressionsArray(in));

            case DIVIDE:
                return divide(readFrom(in), readFrom(in));

            case MOD:
                return mod(readFrom(in), readFrom(in));

            case MULTIPLY:
                return multiply(readExpressionsArray(in));

            case SUBTRACT:
                return subtract(readFrom(in), readFrom(in));

            case CONDITIONAL:
                return conditional(readExpressionsArray(in));

            case IF_NULL:
                return ifNull(readFrom(in), readFrom(in));

            case DAY_OF_YEAR:
                return dayOfYear(readFrom(in));

            case DAY_OF_MONTH:
                return dayOfMonth(readFrom(in));

            case DAY_OF_WEEK:
                return dayOfWeek(readFrom(in));

            case YEAR:
                return year(readFrom(in));

            case MONTH:
                return month(readFrom(in));

            case WEEK:
                return week(readFrom(in));

            case HOUR:
                return hour(readFrom(in));

            case MINUTE:
                return minute(readFrom(in));

            case SECOND:
                return second(readFrom(in));

            case MILLISECOND:
                return millisecond(readFrom(in));

            case CONCAT:
                return concat(readExpressionsArray(in));

            case STRCASECMP:
                return strcasecmp(readFrom(in), readFrom(in));

            case SUBSTR:
                return substr(readExpressionsArray(in));

            case TO_LOWER:
                return toLower(readFrom(in));

            case TO_UPPER:
                return toUpper(readFrom(in));

            default:
                throw new IOException("Invalid expression type: " + type);
        }
    }

    /**
     * Constant expression.
     */
    private static class ConstExpression extends GridMongoExpression {
        /** Constant value. */
        private GridMongoValueAdapter val;

        /** Evaluation status. */
        private boolean evaluated;

        /**
         * Constructor.
         *
         * @param val Constant value.
         */
        private ConstExpression(GridMongoValueAdapter val) {
            super(CONST);

            this.val = val;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) {
            // Compression happens once per instance. The first context passed in decides it, and
            // every later call returns the cached value whatever context is given.
            if (!evaluated) {
                val = compressIfNeeded(ctx, val);

                evaluated = true;
            }

            return val;
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            val.writeTo(out);
        }
    }

    /**
     * Reference expression.
     */
    public static class ReferenceExpression extends GridMongoExpression {
        /** ID in execution context to store and access value. */
        private int id;

        /** Path in document to transform. */
        private GridMongoByteBuffer path;

        /**
         * Constructor.
         *
         * @param id ID of the value in execution context.
         * @param path Path in document to transform. Can be {@code null}.
         */
        private ReferenceExpression(int id, GridMongoByteBuffer path) {
            super(REF);

            this.id = id;
            this.path = path;
        }

        /**
         *
         * @return Path in document to transform.
         */
        public GridMongoByteBuffer path() {
            return path;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) {
            // An id with no stored value evaluates as undefined, which valueMissing treats as
            // missing.
            GridMongoValueAdapter val = (GridMongoValueAdapter)ctx.takeValue(id);

            return val != null ? val : VALUE_UNDEFINED;
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            out.writeInt(id);
        }
    }

    /**
     * Document expression.
     */
    public static class DocumentExpression extends GridMongoExpression {
        /** Transformer to apply to document. */
        private GridMongoTransformer tfr;

        /**
         * Constructor.
         *
         * @param tfr Transformer to apply to document.
         */
        private DocumentExpression(GridMongoTransformer tfr) {
            super(DOC);

            this.tfr = tfr;
        }

        /**
         *
         * @return Transformer to apply to document.
         */
        public GridMongoTransformer transformer() {
            return tfr;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
            // The transformer is applied to an empty document, so the result holds only what the
            // transformer itself produces.
            GridMongoByteBuffer doc =
                GridMongoExecuteManager.applyTransformer(ctx.scanner(EMPTY_DOC), ctx, tfr).document();

            return GridMongoValueAdapter.documentValue(ctx, GridMongoValue.TYPE_DOCUMENT, doc);
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            tfr.writeTo(out);
        }
    }

    /**
     * Unary operator.
     */
    private abstract static class UnaryOperator extends GridMongoExpression {
        /** Expression. */
        protected GridMongoExpression expr;

        /**
         * Constructor.
         *
         * @param type Expression type.
         * @param expr Expression to perform operation on.
         */
        private UnaryOperator(byte type, GridMongoExpression expr) {
            super(type);

            this.expr = expr;
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            expr.writeTo(out);
        }
    }

    /**
     * Binary operator.
     */
    private abstract static class BinaryOperator extends GridMongoExpression {
        /** First expression. */
        protected GridMongoExpression expr1;

        /** Second expression. */
        protected GridMongoExpression expr2;

        /**
         * Constructor.
         *
         * @param type Expression type.
         * @param expr1 First expression.
         * @param expr2 Second expression.
         */
        private BinaryOperator(byte type, GridMongoExpression expr1, GridMongoExpression expr2) {
            super(type);

            this.expr1 = expr1;
            this.expr2 = expr2;
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            expr1.writeTo(out);
            expr2.writeTo(out);
        }
    }

    /**
     * Expression based on array of sub-expressions.
     */
    private abstract static class ArrayOperator extends GridMongoExpression {
        /** Sub-expressions. */
        protected GridMongoExpression[] exprs;

        /**
         * Constructor.
         *
         * @param type Expression type.
         * @param exprs Sub-expressions.
         */
        private ArrayOperator(byte type, GridMongoExpression[] exprs) {
            super(type);

            this.exprs = exprs;
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            // The count is written before the elements so that readExpressionsArray knows how many
            // nested expressions to read.
            out.writeInt(exprs.length);

            for (GridMongoExpression expr : exprs)
                expr.writeTo(out);
        }
    }

    /**
     * Constant expression.
     *
     * @param val Constant value.
     * @return Constant expression.
     */
    public static GridMongoExpression constantExpression(GridMongoValueAdapter val) {
        return new ConstExpression(val);
    }

    /**
     * Creates ID reference to a document or a path in the execution context.
     *
     * @param id ID of the value in execution context.
     * @param path Path in document to transform. Can be {@code null}.
     * @return Reference expression.
     */
    public static GridMongoExpression referenceExpression(int id, GridMongoByteBuffer path) {
        return new ReferenceExpression(id, path);
    }

    /**
     * Creates document expression.
     *
     * @param tfr Transformer to apply to document.
     * @return Document expression.
     */
    public static GridMongoExpression documentExpression(GridMongoTransformer tfr) {
        return new DocumentExpression(tfr);
    }

    /**
     * Sum helper class.
     */
    static class SumHelper {
        /** Intermediate long result. */
        private long resLong;

        /** Intermediate double result. */
        private double resDouble;

        /** Current result type. */
        private byte resType = GridMongoValue.TYPE_INT;

        /**
         * Adds long value.
         *
         * @param val Value to add.
         */
        void addLong(long val) {
            // This path is used for date milliseconds and never changes resType. A later long
            // still promotes the result to long, and a later double still promotes it to double.
            if (resType == GridMongoValue.TYPE_DOUBLE)
                resDouble += val;
            else
                resLong += val;
        }

        /**
         * Adds value.
         *
         * @param val Value to add.
         */
        void add(GridMongoValue val) {
            // resType only moves from int to long to double and never back. A double moves the
            // long total into resDouble first so nothing is lost. A long that comes after a double
            // is added as a double. For example, int 2 plus long 3 gives long 5, and int 2 plus
            // 1.5 gives double 3.5.
            switch (val.type()) {
                case GridMongoValue.TYPE_DOUBLE:
                    if (resType != GridMongoValue.TYPE_DOUBLE) {
                        resDouble = resLong;

                        resType = GridMongoValue.TYPE_DOUBLE;
                    }

                    resDouble += val.valueDouble();

                    break;

                case GridMongoValue.TYPE_INT:
                    if (resType == GridMongoValue.TYPE_DOUBLE)
                        resDouble += val.valueInt();
                    else
                        resLong += val.valueInt();

                    break;

                case GridMongoValue.TYPE_LONG:
                    if (resType == GridMongoValue.TYPE_DOUBLE)
                        resDouble += val.valueLong();
                    else {
                        resType = GridMongoValue.TYPE_LONG;

                        resLong += val.valueLong();
                    }

                    break;

                default:
                    throw new GridMongoRuntimeException("Unknown value type " + val.type());
            }
        }

        /**
         *
         * @return Sum value.
         */
        GridMongoValueAdapter sum() {
            switch (resType) {
                case GridMongoValue.TYPE_DOUBLE:
                    return GridMongoValueAdapter.doubleValue(resDouble);

                case GridMongoValue.TYPE_INT:
                    // Int-only sums are kept in a long, so adding two ints cannot wrap before
                    // longOrIntValue picks the result form.
                    return longOrIntValue(resLong);

                case GridMongoValue.TYPE_LONG:
                    return GridMongoValueAdapter.longValue(resLong);

                default:
                    throw new GridMongoRuntimeException("Unknown type: " + resType);
            }
        }

        /**
         *
         * @return Sum as datetime value.
         */
        GridMongoValueAdapter sumAsDate() {
            // A double total is cast to long, which truncates toward zero. For example, date
            // millis plus 1.9 adds 1 ms.
            return GridMongoValueAdapter.datetimeValue(resType == GridMongoValue.TYPE_DOUBLE ? (long) resDouble : resLong);
        }
    }

    /**
     * Creates add operator expression. All array elements should be numbers or one element should be a date and
     * other numbers.
     *
     * @param exprs Sub-expressions.
     * @return Add operator expression.
     */
    public static GridMongoExpression add(GridMongoExpression[] exprs) {
        return new ArrayOperator(ADD, exprs) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                boolean date = false;

                SumHelper sum = new SumHelper();

                for (GridMongoExpression expr : exprs) {
                    GridMongoValueAdapter val = expr.evaluate(ctx);

                    // Any null or undefined element makes the whole sum null. Later elements are
                    // then not evaluated, so their type errors are not raised.
                    if (valueMissing(val))
                        return VALUE_NULL;

                    // At most one date is accepted. Its milliseconds join the numeric total, and
                    // the result is a date only if a date was seen.
                    if (val.type() == GridMongoValue.TYPE_UTC_DATETIME) {
                        if (date)
                            throw new GridMongoExecutionException("Only one date allowed in an $add expression.");

                        date = true;

                        sum.addLong(val.valueUTCDateTime());
                    }
                    else if (isNumber(val.type()))
                        sum.add(val);
                    else
                        throw new GridMongoExecutionException("$add only supports numeric or date types.");
                }

                // An empty element list gives the int-typed zero from sum().
                return date ? sum.sumAsDate() : sum.sum();
            }
        };
    }

    /**
     * Creates divide operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Divide operator expression.
     */
    public static GridMongoExpression divide(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(DIVIDE, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                GridMongoValue v1 = expr1.evaluate(ctx);

                if (valueMissing(v1))
                    return VALUE_NULL;

                GridMongoValue v2 = expr2.evaluate(ctx);

                if (valueMissing(v2))
                    return VALUE_NULL;

                if (isNumber(v1.type()) && isNumber(v2.type())) {
                    // Any numeric zero divisor throws, including 0.0 and -0.0, so a double divisor
                    // never produces Infinity or NaN here. The check runs only after both operands
                    // are known to be numbers, which zero() requires.
                    if (zero(v2))
                        throw new GridMongoExecutionException("Can not $divide by zero.");

                    // Both ternaries mix a double branch with a long branch, so Java promotes each
                    // of them to double and the division is never integer division. For example,
                    // int 7 divided by int 2 gives 3.5, not 3.
                    return GridMongoValueAdapter.doubleValue(
                        (v1.type() == GridMongoValue.TYPE_DOUBLE ?
                            v1.valueDouble() :
                            numberValueAsLong(v1)) /
                        (v2.type() == GridMongoValue.TYPE_DOUBLE ? v2.valueDouble() :
                            numberValueAsLong(v2)));
                }
                else
                    throw new GridMongoExecutionException("$divide supports only numeric types.");
            }
        };
    }

    /**
     * Creates mod operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Mod operator expression.
     */
    public static GridMongoExpression mod(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(MOD, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                GridMongoValue v1 = expr1.evaluate(ctx);

                if (valueMissing(v1))
                    return VALUE_NULL;

                GridMongoValue v2 = expr2.evaluate(ctx);

                if (valueMissing(v2))
                    return VALUE_NULL;

                if (isNumber(v1.type()) && isNumber(v2.type())) {
                    if (zero(v2))
                        throw new GridMongoExecutionException("Can not $mod by zero.");

                    // If arguments are exactly integers, then do integer Java module operation.
                    if (!handleAsDouble(v1) && !handleAsDouble(v2)) {
                        // Any long operand makes the result a long. The sign follows the dividend
                        // under Java's %, so -7 mod 2 gives -1 and 7 mod -2 gives 1.
                        if (v1.type() == GridMongoValue.TYPE_LONG || v2.type() == GridMongoValue.TYPE_LONG) {
                            long l1 = numberValueAsLong(v1);
                            long l2 = numberValueAsLong(v2);

                            return GridMongoValueAdapter.longValue(l1 % l2);
                        }
                        else {
                            // This branch is reached only when neither operand is a long and any
                            // double has a whole value, so both are narrowed to int.
                            int i1 = numberValueAsInt(v1);
                            int i2 = numberValueAsInt(v2);

                            return GridMongoValueAdapter.intValue(i1 % i2);
                        }
                    }
                    else {
                        // Both ternaries have type double, so at least one operand here has a
                        // fractional part and Java's floating remainder applies. For example, 7.5
                        // mod 2 gives 1.5.
                        return GridMongoValueAdapter.doubleValue(
                            (v1.type() == GridMongoValue.TYPE_DOUBLE ?
                                v1.valueDouble() :
                                numberValueAsLong(v1)) %
                            (v2.type() == GridMongoValue.TYPE_DOUBLE ? v2.valueDouble() :
                                numberValueAsLong(v2)));
                    }
                }
                else
                    throw new GridMongoExecutionException("$mod supports only numeric types.");
            }

            // A double with a whole value counts as an integer, so double 7.0 mod int 2 takes the
            // int branch and returns int 1 rather than double 1.0.
            private boolean handleAsDouble(GridMongoValue val) throws GridException {
                return val.type() == GridMongoValue.TYPE_DOUBLE && val.valueDouble() != numberValueAsInt(val);
            }
        };
    }

    /**
     * Creates multiply operator expression.
     *
     * @param exprs Sub-expressions.
     * @return Multiply operator expression.
     */
    public static GridMongoExpression multiply(GridMongoExpression[] exprs) {
        return new ArrayOperator(MULTIPLY, exprs) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // The product starts at 1 with int type, so an empty element list gives
                // longOrIntValue(1).
                long resLong = 1;

                double resDouble = 1;

                byte resType = GridMongoValue.TYPE_INT;

                for (GridMongoExpression expr : exprs) {
                    GridMongoValueAdapter val = expr.evaluate(ctx);

                    // A missing factor makes the result null and stops evaluation of the remaining
                    // factors.
                    if (valueMissing(val))
                        return VALUE_NULL;

                    // Type promotion follows the same order as SumHelper: int, then long, then
                    // double. Long products use Java arithmetic, which wraps on overflow without
                    // any error.
                    switch (val.type()) {
                        case GridMongoValue.TYPE_DOUBLE:
                            if (resType != GridMongoValue.TYPE_DOUBLE) {
                                resDouble = resLong;

                                resType = GridMongoValue.TYPE_DOUBLE;
                            }

                            resDouble *= val.valueDouble();

                            break;

                        case GridMongoValue.TYPE_INT:
                            if (resType == GridMongoValue.TYPE_DOUBLE)
                                resDouble *= val.valueInt();
                            else
                                resLong *= val.valueInt();

                            break;

                        case GridMongoValue.TYPE_LONG:
                            if (resType == GridMongoValue.TYPE_DOUBLE)
                                resDouble *= val.valueLong();
                            else {
                                resType = GridMongoValue.TYPE_LONG;

                                resLong *= val.valueLong();
                            }

                            break;

                        default:
                            throw new GridMongoExecutionException("$multiply only supports numeric types.");
                    }
                }

                switch (resType) {
                    case GridMongoValue.TYPE_DOUBLE:
                        return GridMongoValueAdapter.doubleValue(resDouble);

                    case GridMongoValue.TYPE_INT:
                        return longOrIntValue(resLong);

                    case GridMongoValue.TYPE_LONG:
                        return GridMongoValueAdapter.longValue(resLong);

                    default:
                        throw new GridMongoExecutionException("Unknown result type: " + resType);
                }
            }
        };
    }

    /**
     * Creates subtract operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Subtract operator expression.
     */
    public static GridMongoExpression subtract(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(SUBTRACT, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                GridMongoValue v1 = expr1.evaluate(ctx);

                if (valueMissing(v1))
                    return VALUE_NULL;

                GridMongoValue v2 = expr2.evaluate(ctx);

                if (valueMissing(v2))
                    return VALUE_NULL;

                // Date minus date gives a long count of milliseconds. Date minus number gives a
                // date. Number minus date throws.
                if (v1.type() == GridMongoValue.TYPE_UTC_DATETIME) {
                    long time = v1.valueUTCDateTime();

                    if (v2.type() == GridMongoValue.TYPE_UTC_DATETIME)
                        return GridMongoValueAdapter.longValue(time - v2.valueUTCDateTime());
                    else if (isNumber(v2.type()))
                        return GridMongoValueAdapter.datetimeValue(time - numberValueAsLong(v2));
                    else
                        throw new GridMongoExecutionException("Can subtract only date from date or number from date.");
                }
                else if (isNumber(v1.type()) && isNumber(v2.type())) {
                    // As in divide, a double branch promotes the other ternary branch to double,
                    // so int 5 minus 1.5 gives 3.5.
                    if (v1.type() == GridMongoValue.TYPE_DOUBLE || v2.type() == GridMongoValue.TYPE_DOUBLE)
                        return GridMongoValueAdapter.doubleValue(
                            (v1.type() == GridMongoValue.TYPE_DOUBLE ?
                                v1.valueDouble() :
                                numberValueAsLong(v1))
                            - (v2.type() == GridMongoValue.TYPE_DOUBLE ? v2.valueDouble() :
                                numberValueAsLong(v2)));
                    else {
                        // The difference is computed in long, so two int operands cannot wrap
                        // before longOrIntValue sees it.
                        if (v1.type() == GridMongoValue.TYPE_LONG || v2.type() == GridMongoValue.TYPE_LONG)
                            return GridMongoValueAdapter.longValue(
                                numberValueAsLong(v1) - numberValueAsLong(v2));
                        else
                            return longOrIntValue(numberValueAsLong(v1) - numberValueAsLong(v2));
                    }
                }
                else
                    throw new GridMongoExecutionException("$subtract supports only numeric and date types.");
            }
        };
    }

    /**
     * Creates conditional operator expression.
     *
     * @param exprs Sub-expressions.
     * @return Conditional operator expression.
     */
    public static GridMongoExpression conditional(GridMongoExpression[] exprs) {
        // The length is checked only when assertions are enabled. Exactly three parts are
        // expected: condition, then-branch and else-branch.
        assert exprs.length == 3;

        return new ArrayOperator(CONDITIONAL, exprs) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // Only the chosen branch is evaluated, so errors in the other branch are not
                // raised.
                return toBool(exprs[0].evaluate(ctx)) ?
                    exprs[1].evaluate(ctx) : exprs[2].evaluate(ctx);
            }
        };
    }

    /**
     * Creates ifnull operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Ifnull operator expression.
     */
    public static GridMongoExpression ifNull(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(IF_NULL, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                GridMongoValueAdapter val1 = expr1.evaluate(ctx);

                // expr2 is evaluated only when expr1 is null or undefined.
                return valueMissing(val1) ? expr2.evaluate(ctx) : val1;
            }
        };
    }

    /**
     * Creates day of year operator expression.
     *
     * @param expr Sub-expression.
     * @return Day of year operator expression.
     */
    public static GridMongoExpression dayOfYear(GridMongoExpression expr) {
        return new UnaryOperator(DAY_OF_YEAR, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.intValue(toCalendar(expr.evaluate(ctx)).get(Calendar.DAY_OF_YEAR));
            }
        };
    }

    /**
     * Creates day of month operator expression.
     *
     * @param expr Sub-expression.
     * @return Day of month operator expression.
     */
    public static GridMongoExpression dayOfMonth(GridMongoExpression expr) {
        return new UnaryOperator(DAY_OF_MONTH, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.intValue(toCalendar(expr.evaluate(ctx)).get(Calendar.DAY_OF_MONTH));
            }
        };
    }

    /**
     * Creates day of week operator expression.
     *
     * @param expr Sub-expression.
     * @return Day of week operator expression.
     */
    public static GridMongoExpression dayOfWeek(GridMongoExpression expr) {
        return new UnaryOperator(DAY_OF_WEEK, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // This returns Calendar's own numbering, 1 for Sunday through 7 for Saturday.
                return GridMongoValueAdapter.intValue(toCalendar(expr.evaluate(ctx)).get(Calendar.DAY_OF_WEEK));
            }
        };
    }

    /**
     * Creates year operator expression.
     *
     * @param expr Sub-expression.
     * @return Year operator expression.
     */
    public static GridMongoExpression year(GridMongoExpression expr) {
        return new UnaryOperator(YEAR, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.intValue(toCalendar(expr.evaluate(ctx)).get(Calendar.YEAR));
            }
        };
    }

    /**
     * Creates month operator expression.
     *
     * @param expr Sub-expression.
     * @return Month operator expression.
     */
    public static GridMongoExpression month(GridMongoExpression expr) {
        return new UnaryOperator(MONTH, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // Calendar months are zero-based, so the +1 maps them to 1 through 12.
                return GridMongoValueAdapter.intValue(toCalendar(expr.evaluate(ctx)).get(Calendar.MONTH) + 1);
            }
        };
    }

    /**
     * Creates week operator expression.
     *
     * @param expr Sub-expression.
     * @return Week operator expression.
     */
    public static GridMongoExpression week(GridMongoExpression expr) {
        return new UnaryOperator(WEEK, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // Week of the year with weeks starting on Sunday; days before the first Sunday are in week 0.
                Calendar calendar = toCalendar(expr.evaluate(ctx));

                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives the day of year
                // of the previous Saturday, and the +7 then /7 counts Sundays seen so far. For
                // example, day of year 1 on a Saturday gives (1 - 7 + 7) / 7 = 0, and day of year
                // 2, a Sunday, gives (2 - 1 + 7) / 7 = 1.
                int prevSundayDayOfYear = calendar.get(Calendar.DAY_OF_YEAR) -
                    calendar.get(Calendar.DAY_OF_WEEK);

                int nextSundayDayOfYear = prevSundayDayOfYear + 7;

                return GridMongoValueAdapter.intValue(nextSundayDayOfYear / 7);
            }
        };
    }

    /**
     * Creates hour operator expression.
     *
     * @param expr Sub-expression.
     * @return Hour operator expression.
     */
    public static GridMongoExpression hour(GridMongoExpression expr) {
        return new UnaryOperator(HOUR, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // HOUR_OF_DAY gives 0 through 23 rather than the 12-hour HOUR field.
                return GridMongoValueAdapter.intValue(toCalendar(expr.evaluate(ctx)).get(Calendar.HOUR_OF_DAY));
            }
        };
    }

    /**
     * Creates minute operator expression.
     *
     * @param expr Sub-expression.
     * @return Minute operator expression.
     */
    public static GridMongoExpression minute(GridMongoExpression expr) {
        return new UnaryOperator(MINUTE, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.intValue(toCalendar(expr.evaluate(ctx)).get(Calendar.MINUTE));
            }
        };
    }

    /**
     * Creates second operator expression.
     *
     * @param expr Sub-expression.
     * @return Second operator expression.
     */
    public static GridMongoExpression second(GridMongoExpression expr) {
        return new UnaryOperator(SECOND, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.intValue(toCalendar(expr.evaluate(ctx)).get(Calendar.SECOND));
            }
        };
    }

    /**
     * Creates millisecond operator expression.
     *
     * @param expr Sub-expression.
     * @return Millisecond operator expression.
     */
    public static GridMongoExpression millisecond(GridMongoExpression expr) {
        return new UnaryOperator(MILLISECOND, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.intValue(toCalendar(expr.evaluate(ctx)).get(Calendar.MILLISECOND));
            }
        };
    }

    /**
     * Creates concat operator expression.
     *
     * @param exprs Sub-expressions.
     * @return Concat operator expression.
     */
    public static GridMongoExpression concat(GridMongoExpression[] exprs) {
        return new ArrayOperator(CONCAT, exprs) {
            /** Reused collection to put strings in. */
            private Collection<GridMongoByteBuffer> strings = new ArrayList<>(exprs.length);

            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // The list belongs to this expression instance and is cleared on each call. One
                // instance must therefore not be evaluated by two threads at once.
                strings.clear();

                int resSize = 0;

                // All parts are checked and their sizes summed before anything is copied, so the
                // result is allocated once. Any missing part makes the whole result null, and any
                // non-string part throws.
                for (GridMongoExpression expr : exprs) {
                    GridMongoValueAdapter val = expr.evaluate(ctx);

                    if (valueMissing(val))
                        return VALUE_NULL;

                    if (val.type() == GridMongoValue.TYPE_STRING) {
                        GridMongoByteBuffer str = val.valueBytes();

                        resSize += str.size();

                        strings.add(str);
                    }
                    else
                        throw new GridMongoExecutionException("$concat only supports strings.");
                }

                byte[] res = new byte[resSize];

                int off = 0;

                for (GridMongoByteBuffer str : strings) {
                    str.copyTo(res, off);

                    off += str.size();
                }

                return GridMongoValueAdapter.stringValue(GridMongoValue.TYPE_STRING, GridMongoByteBuffer.wrap(res));
            }
        };
    }

    /**
     * Creates strcasecmp operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Strcasecmp operator expression.
     */
    public static GridMongoExpression strcasecmp(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(STRCASECMP, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                GridMongoByteBuffer str1 = asString(expr1.evaluate(ctx));
                GridMongoByteBuffer str2 = asString(expr2.evaluate(ctx));

                // Null or undefined operands compare as empty strings. The raw comparison result
                // is folded to -1, 0 or 1, so "a" against "B" gives -1.
                int cmp = string(str1.toArray()).compareToIgnoreCase(string(str2.toArray()));

                return GridMongoValueAdapter.intValue(cmp == 0 ? cmp : (cmp > 0 ? 1 : -1));
            }
        };
    }

    /**
     * Creates substr operator expression.
     *
     * @param exprs Sub-expressions.
     * @return Substr operator expression.
     */
    public static GridMongoExpression substr(GridMongoExpression[] exprs) {
        // The three parts are string, character offset and character length. This check runs only
        // when assertions are enabled.
        assert exprs.length == 3;

        return new ArrayOperator(SUBSTR, exprs) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // A null or undefined string becomes an empty buffer through asString, but a
                // non-numeric offset or length always throws.
                GridMongoByteBuffer str = asString(exprs[0].evaluate(ctx));

                GridMongoValueAdapter offVal = exprs[1].evaluate(ctx);

                if (!isNumber(offVal.type()))
                    throw new GridMongoExecutionException("Starting index must be a numeric type.");

                GridMongoValueAdapter lenVal = exprs[2].evaluate(ctx);

                if (!isNumber(lenVal.type()))
                    throw new GridMongoExecutionException("Length must be a numeric type.");

                int off = numberValueAsInt(offVal);
                int len = numberValueAsInt(lenVal);

                // This compares a character offset with a byte size. If off is below the byte size
                // but at or past the character count, the skip loop runs off the end and the copy
                // loop then yields an empty string.
                if (off >= str.size())
                    return GridMongoValueAdapter.stringValue(GridMongoValue.TYPE_STRING, EMPTY_BUF);

                // The result can never be longer than the source, so it is sized to the full byte
                // length, and only resIdx bytes are wrapped at the end.
                byte[] res = new byte[str.size()];

                int idx = 0;

                int utf8Off = 0;

                // off counts characters, not bytes. Each step skips one whole UTF-8 sequence,
                // judged by its leading byte. A negative off skips nothing, so the result starts
                // at the first character.
                while (utf8Off < off && idx < str.size()) {
                    utf8Off++;

                    idx += utf8Length(str.get(idx) & 0xFF);
                }

                int resLen = 0;

                int resIdx = 0;

                // len also counts characters. A zero or negative len copies nothing and gives an
                // empty string. For example, the 6-byte string "héllo" with off 1 and len 2 copies
                // 3 bytes, giving "él".
                while (idx < str.size() && resLen < len) {
                    resLen++;

                    int cLen = utf8Length(str.get(idx) & 0xFF);

                    for (int i = 0; i < cLen; i++)
                        res[resIdx++] = str.get(idx + i);

                    idx += cLen;
                }

                return GridMongoValueAdapter.stringValue(GridMongoValue.TYPE_STRING, GridMongoByteBuffer.wrap(res, 0, resIdx));
            }
        };
    }

    /**
     * Creates to_lower operator expression.
     *
     * @param expr Sub-expression.
     * @return To_lower operator expression.
     */
    public static GridMongoExpression toLower(GridMongoExpression expr) {
        return new UnaryOperator(TO_LOWER, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                String str = string(asString(expr.evaluate(ctx)).toArray());

                // String.toLowerCase without a locale uses the JVM default locale, so results can
                // differ between hosts. A missing input gives an empty string.
                return GridMongoValueAdapter.stringValue(GridMongoValue.TYPE_STRING, bytes(str.toLowerCase()));
            }
        };
    }

    /**
     * Creates to_upper operator expression.
     *
     * @param expr Sub-expression.
     * @return To_upper operator expression.
     */
    public static GridMongoExpression toUpper(GridMongoExpression expr) {
        return new UnaryOperator(TO_UPPER, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                String str = string(asString(expr.evaluate(ctx)).toArray());

                // String.toUpperCase without a locale uses the JVM default locale. A missing input
                // gives an empty string.
                return GridMongoValueAdapter.stringValue(GridMongoValue.TYPE_STRING, bytes(str.toUpperCase()));
            }
        };
    }

    /**
     * Creates eq operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Equals operator expression.
     */
    public static GridMongoExpression eq(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(EQ, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // Both sides are always evaluated. Equality means compareTo returns 0, so it
                // follows the value ordering rather than reference identity.
                return GridMongoValueAdapter.boolValue(expr1.evaluate(ctx).compareTo(
                    expr2.evaluate(ctx)) == 0);
            }
        };
    }

    /**
     * Creates greater than operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Greater than operator expression.
     */
    public static GridMongoExpression gt(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(GT, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.boolValue(expr1.evaluate(ctx).compareTo(
                    expr2.evaluate(ctx)) > 0);
            }
        };
    }

    /**
     * Creates greater than or equals operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Greater than or equals operator expression.
     */
    public static GridMongoExpression gte(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(GTE, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.boolValue(expr1.evaluate(ctx).compareTo(
                    expr2.evaluate(ctx)) >= 0);
            }
        };
    }

    /**
     * Creates less than operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Less than operator expression.
     */
    public static GridMongoExpression lt(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(LT, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.boolValue(expr1.evaluate(ctx).compareTo(
                    expr2.evaluate(ctx)) < 0);
            }
        };
    }

    /**
     * Creates less than or equals operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Less than or equals operator expression.
     */
    public static GridMongoExpression lte(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(LTE, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.boolValue(expr1.evaluate(ctx).compareTo(expr2.evaluate(ctx)) <= 0);
            }
        };
    }

    /**
     * Creates not equals operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Not equals operator expression.
     */
    public static GridMongoExpression ne(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(NE, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return
                    GridMongoValueAdapter.boolValue(expr1.evaluate(ctx).compareTo(expr2.evaluate(ctx)) != 0);
            }
        };
    }

    /**
     * Creates cmp operator expression.
     *
     * @param expr1 First expression.
     * @param expr2 Second expression.
     * @return Cmp operator expression.
     */
    public static GridMongoExpression cmp(GridMongoExpression expr1, GridMongoExpression expr2) {
        return new BinaryOperator(CMP, expr1, expr2) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                int cmp = expr1.evaluate(ctx).compareTo(expr2.evaluate(ctx));

                // compareTo may return any magnitude, so it is reduced to -1, 0 or 1.
                return GridMongoValueAdapter.intValue(cmp == 0 ? cmp : (cmp > 0) ? 1 : -1);
            }
        };
    }

    /**
     * Creates and operator expression.
     *
     * @param exprs Sub-expressions.
     * @return And operator expression.
     */
    public static GridMongoExpression and(GridMongoExpression[] exprs) {
        return new ArrayOperator(AND, exprs) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // This stops at the first false value, so later expressions are not evaluated. An
                // empty list gives true.
                for (GridMongoExpression expr : exprs) {
                    if (!toBool(expr.evaluate(ctx)))
                        return GridMongoValueAdapter.boolValue(false);
                }

                return GridMongoValueAdapter.boolValue(true);
            }
        };
    }

    /**
     * Creates or operator expression.
     *
     * @param exprs Sub-expressions.
     * @return Or operator expression.
     */
    public static GridMongoExpression or(GridMongoExpression[] exprs) {
        return new ArrayOperator(OR, exprs) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                // This stops at the first true value. An empty list gives false.
                for (GridMongoExpression expr : exprs) {
                    if (toBool(expr.evaluate(ctx)))
                        return GridMongoValueAdapter.boolValue(true);
                }

                return GridMongoValueAdapter.boolValue(false);
            }
        };
    }

    /**
     * Creates not operator expression.
     *
     * @param expr Sub-expression.
     * @return Not operator expression.
     */
    public static GridMongoExpression not(GridMongoExpression expr) {
        return new UnaryOperator(NOT, expr) {
            @Override public GridMongoValueAdapter evaluate(GridMongoExecutionContext ctx) throws GridException {
                return GridMongoValueAdapter.boolValue(!toBool(expr.evaluate(ctx)));
            }
        };
    }

    /**
     * Returns whether the specified value is missing or not.
     *
     * @param val Value.
     * @return {@code True} if null or undefined value, otherwise {@code false}.
     */
    private static boolean valueMissing(GridMongoValue val) {
        // This is the single test used by every operator that turns missing input into null.
        return val.type() == GridMongoValue.TYPE_NULL || val.type() == GridMongoValue.TYPE_UNDEFINED;
    }

    /**
     * Reads array of expressions from data input.
     *
     * @param in Input.
     * @return Array of expressions.
     * @throws IOException In case of IO error.
     */
    private static GridMongoExpression[] readExpressionsArray(DataInput in) throws IOException {
        // Per Java, a negative count read from the stream makes the array allocation throw
        // NegativeArraySizeException.
        int len = in.readInt();

        GridMongoExpression[] expressions = new GridMongoExpression[len];

        for (int i = 0; i < len; i++)
            expressions[i] = readFrom(in);

        return expressions;
    }

    /** GMT time zone. */
    private static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");

    /** Reused calendar instance. */
    private static final ThreadLocal<Calendar> calendar = new ThreadLocal<Calendar>() {
        // GMT is fixed so that date fields do not depend on the JVM default time zone.
        @Override protected Calendar initialValue() {
            return new GregorianCalendar(GMT_TIMEZONE);
        }
    };

    /**
     * Converts value to calendar.
     *
     * @param val Value.
     * @return Instance of calendar.
     */
    private static Calendar toCalendar(GridMongoValue val) throws GridException {
        long time;

        // A timestamp keeps seconds in its upper 32 bits. The unsigned shift stops the top bit
        // from sign-extending, and the product turns seconds into milliseconds, so an upper half
        // of 60 gives 60000 ms. Any other type, null and undefined included, throws.
        if (val.type() == GridMongoValue.TYPE_UTC_DATETIME)
            time = val.valueUTCDateTime();
        else if (val.type() == GridMongoValue.TYPE_TIMESTAMP)
            time = (val.valueTimestamp() >>> 32) * 1000L;
        else
            throw new GridMongoExecutionException("Date or timestamp value is expected.");

        // Each thread has one GMT calendar that this method overwrites. Callers must read the
        // field they need before calling toCalendar again on the same thread.
        Calendar res = calendar.get();

        res.setTimeInMillis(time);

        return res;
    }

    /**
     * Returns length in bytes of a UTF-8 encoded character by its leading byte.
     *
     * @param ch Leading byte as unsigned value.
     * @return Character length in bytes.
     */
    private static int utf8Length(int ch) {
        // The leading byte decides the length: 0xxxxxxx is 1 byte, 1110xxxx is 3 bytes and
        // 11110xxx is 4 bytes. Everything else counts as 2. The callers step by these lengths, so
        // for valid UTF-8 they only ever pass leading bytes.
        if (ch <= 0x7F)
            return 1;
        else if (ch >= 0xF0)
            return 4;
        else if (ch >= 0xE0)
            return 3;
        else
            return 2;
    }

    /**
     * Converts value to string.
     *
     * @param str Value.
     * @return String in bytes.
     */
    private static GridMongoByteBuffer asString(GridMongoValue str) {
        // Missing values become an empty string. Any other value is read as bytes without a type
        // check.
        return valueMissing(str) ? EMPTY_BUF : str.valueBytes();
    }

    /**
     * Determines if value is number and its value is zero.
     *
     * @param val Value.
     * @return {@code true} if the value is number and its value is zero.
     * @throws GridException In case of error.
     */
    private static boolean zero(GridMongoValue val) throws GridException {
        // Callers check isNumber first. A non-number reaching here throws rather than counting as
        // non-zero.
        switch (val.type()) {
            case GridMongoValue.TYPE_DOUBLE:
                return val.valueDouble() == 0;

            case GridMongoValue.TYPE_INT:
                return val.valueInt() == 0;

            case GridMongoValue.TYPE_LONG:
                return val.valueLong() == 0;

            default:
                throw new GridMongoExecutionException("Value is not a number: " + val.type());
        }
    }
}
