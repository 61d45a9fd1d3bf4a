package org.renvano.grid.kernal.processors.mongo.transform;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;

/**
 * Grouping operator.
 */
public abstract class GridMongoGroupOperator {
    /**
     * These tags are written by writeTo and matched in readFrom. Each must stay unique and
     * unchanged, or a node reading an operator serialized elsewhere builds the wrong expression.
     */
    private static final byte ADD_TO_SET = 1;

    private static final byte ADD_TO_SET_REDUCER = 2;

    private static final byte PUSH = 3;

    private static final byte PUSH_REDUCER = 4;

    private static final byte FIRST = 5;

    private static final byte LAST = 6;

    private static final byte SUM = 7;

    private static final byte AVG = 8;

    private static final byte AVG_REMOTE = 9;

    private static final byte AVG_REDUCER = 10;

    private static final byte MAX = 11;

    private static final byte MIN = 12;

    /** Grouping expression, its arguments. */
    protected GridMongoExpression expr;

    /** Grouping field name. */
    protected GridMongoByteBuffer fieldName;

    /** Operator type, written when serializing. */
    private byte type;

    /**
     * @param type Operator type.
     * @param fieldName Grouping field name.
     * @param expr Grouping expression, its arguments.
     */
    protected GridMongoGroupOperator(byte type, GridMongoByteBuffer fieldName, GridMongoExpression expr) {
        // The type is fixed at construction and used only when serializing.
        this.type = type;
        this.expr = expr;
        this.fieldName = fieldName;
    }

    /**
     * @return Expression.
     */
    public GridMongoExpression operandExpression() {
        return expr;
    }

    /**
     * @return Field name.
     */
    public GridMongoByteBuffer fieldName() {
        return fieldName;
    }

    /**
     * @return Grouping expression.
     */
    public abstract GridMongoGroupExpression createExpression();

    /**
     * @return Map part of group operator.
     * @throws UnsupportedOperationException If group operator does not support map-reduce.
     */
    public GridMongoGroupOperator remote() {
        // This is the default for operators that cannot be split into map and reduce phases. It
        // includes the operators built by localReducer and Average.remote, which do not override
        // it.
        throw new UnsupportedOperationException();
    }

    /**
     * @return Reduce part of group operator.
     * @throws UnsupportedOperationException If group operator does not support map-reduce.
     */
    public GridMongoGroupOperator local() {
        throw new UnsupportedOperationException();
    }

    /**
     * @param out Output.
     * @throws IOException In case of I/O error.
     */
    public void writeTo(DataOutput out) throws IOException {
        // The write order (type, field name, expression) must match the read order in readFrom.
        out.writeByte(type);

        fieldName.writeTo(out);

        expr.writeTo(out);
    }

    /**
     * @param fieldName Grouping field name.
     * @param expr Grouping expression, its arguments.
     * @return Group operator.
     */
    public static GridMongoGroupOperator addToSet(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
        return new AddToSet(fieldName, expr);
    }

    /**
     * @param fieldName Grouping field name.
     * @param expr Grouping expression, its arguments.
     * @return Group operator.
     */
    public static GridMongoGroupOperator push(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
        return new Push(fieldName, expr);
    }

    /**
     * @param fieldName Grouping field name.
     * @param expr Grouping expression, its arguments.
     * @return Group operator.
     */
    public static GridMongoGroupOperator average(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
        return new Average(fieldName, expr);
    }

    /**
     * @param fieldName Grouping field name.
     * @param expr Grouping expression, its arguments.
     * @return Group operator.
     */
    public static GridMongoGroupOperator sum(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
        return new GridMongoGroupOperator(SUM, fieldName, expr) {
            @Override public GridMongoGroupExpression createExpression() {
                return GridMongoGroupExpression.sum();
            }

            @Override public GridMongoGroupOperator remote() {
                // The same expression serves both phases, because summing the per-node sums gives
                // the overall sum.
                return this;
            }

            @Override public GridMongoGroupOperator local() {
                return this;
            }
        };
    }

    /**
     * @param fieldName Grouping field name.
     * @param expr Grouping expression, its arguments.
     * @return Group operator.
     */
    public static GridMongoGroupOperator first(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
        return new GridMongoGroupOperator(FIRST, fieldName, expr) {
            @Override public GridMongoGroupExpression createExpression() {
                return GridMongoGroupExpression.first();
            }

            @Override public GridMongoGroupOperator remote() {
                // Each node keeps its first value, and the reduce phase keeps the first partial
                // result it aggregates.
                return this;
            }

            @Override public GridMongoGroupOperator local() {
                return this;
            }
        };
    }

    /**
     * @param fieldName Grouping field name.
     * @param expr Grouping expression, its arguments.
     * @return Group operator.
     */
    public static GridMongoGroupOperator last(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
        return new GridMongoGroupOperator(LAST, fieldName, expr) {
            @Override public GridMongoGroupExpression createExpression() {
                return GridMongoGroupExpression.last();
            }

            @Override public GridMongoGroupOperator remote() {
                // Each node keeps its last value, and the reduce phase keeps the last partial
                // result it aggregates.
                return this;
            }

            @Override public GridMongoGroupOperator local() {
                return this;
            }
        };
    }

    /**
     * @param fieldName Grouping field name.
     * @param expr Grouping expression, its arguments.
     * @return Group operator.
     */
    public static GridMongoGroupOperator max(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
        return new GridMongoGroupOperator(MAX, fieldName, expr) {
            @Override public GridMongoGroupExpression createExpression() {
                return GridMongoGroupExpression.max();
            }

            @Override public GridMongoGroupOperator remote() {
                // The maximum of the per-node maximums is the overall maximum.
                return this;
            }

            @Override public GridMongoGroupOperator local() {
                return this;
            }
        };
    }

    /**
     * @param fieldName Grouping field name.
     * @param expr Grouping expression, its arguments.
     * @return Group operator.
     */
    public static GridMongoGroupOperator min(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
        return new GridMongoGroupOperator(MIN, fieldName, expr) {
            @Override public GridMongoGroupExpression createExpression() {
                return GridMongoGroupExpression.min();
            }

            @Override public GridMongoGroupOperator remote() {
                // The minimum of the per-node minimums is the overall minimum.
                return this;
            }

            @Override public GridMongoGroupOperator local() {
                return this;
            }
        };
    }

    private static class AddToSet extends GridMongoGroupOperator {
        /**
         * @param fieldName Grouping field name.
         * @param expr Grouping expression, its arguments.
         */
        private AddToSet(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
            super(ADD_TO_SET, fieldName, expr);
        }

        /** {@inheritDoc} */
        @Override public GridMongoGroupExpression createExpression() {
            return GridMongoGroupExpression.addToSet();
        }

        /** {@inheritDoc} */
        @Override public GridMongoGroupOperator remote() {
            // The map phase builds one array per node with the set expression.
            return this;
        }

        /** {@inheritDoc} */
        @Override public GridMongoGroupOperator local() {
            // The reduce phase needs a different expression that unpacks the arrays sent by the
            // map phase instead of nesting them as elements.
            return localReducer(fieldName, expr);
        }

        /**
         * @param fieldName Grouping field name.
         * @param expr Grouping expression, its arguments.
         * @return Group operator.
         */
        static GridMongoGroupOperator localReducer(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
            // This reducer keeps the same field name and expression and carries its own tag, so it
            // round-trips through readFrom.
            return new GridMongoGroupOperator(ADD_TO_SET_REDUCER, fieldName, expr) {
                @Override public GridMongoGroupExpression createExpression() {
                    return GridMongoGroupExpression.addToSetReducer();
                }
            };
        }
    }

    private static class Push extends GridMongoGroupOperator {
        /**
         * @param fieldName Grouping field name.
         * @param expr Grouping expression, its arguments.
         */
        private Push(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
            super(PUSH, fieldName, expr);
        }

        /** {@inheritDoc} */
        @Override public GridMongoGroupExpression createExpression() {
            return GridMongoGroupExpression.push();
        }

        /** {@inheritDoc} */
        @Override public GridMongoGroupOperator remote() {
            return this;
        }

        /** {@inheritDoc} */
        @Override public GridMongoGroupOperator local() {
            // The reduce side unpacks the per-node arrays into one array and keeps duplicates.
            return localReducer(fieldName, expr);
        }

        /**
         * @param fieldName Grouping field name.
         * @param expr Grouping expression, its arguments.
         * @return Group operator.
         */
        static GridMongoGroupOperator localReducer(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
            return new GridMongoGroupOperator(PUSH_REDUCER, fieldName, expr) {
                @Override public GridMongoGroupExpression createExpression() {
                    return GridMongoGroupExpression.pushReducer();
                }
            };
        }
    }

    private static class Average extends GridMongoGroupOperator {
        /**
         * @param fieldName Grouping field name.
         * @param expr Grouping expression, its arguments.
         */
        Average(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
            // AVG computes the average in a single pass when the operator is not split.
            super(AVG, fieldName, expr);
        }

        /** {@inheritDoc} */
        @Override public GridMongoGroupExpression createExpression() {
            return GridMongoGroupExpression.average();
        }

        /** {@inheritDoc} */
        @Override public GridMongoGroupOperator remote() {
            // Per-node averages cannot be combined, so the map phase emits a document holding its
            // partial sum and count.
            return remote(fieldName, expr);
        }

        /** {@inheritDoc} */
        @Override public GridMongoGroupOperator local() {
            // The reduce phase merges those documents into a total sum and count before dividing.
            return localReducer(fieldName, expr);
        }

        /**
         * @param fieldName Grouping field name.
         * @param expr Grouping expression, its arguments.
         * @return Group operator.
         */
        static GridMongoGroupOperator remote(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
            return new GridMongoGroupOperator(AVG_REMOTE, fieldName, expr) {
                @Override public GridMongoGroupExpression createExpression() {
                    return GridMongoGroupExpression.averageRemote();
                }
            };
        }

        /**
         * @param fieldName Grouping field name.
         * @param expr Grouping expression, its arguments.
         * @return Grouping operator.
         */
        static GridMongoGroupOperator localReducer(GridMongoByteBuffer fieldName, GridMongoExpression expr) {
            return new GridMongoGroupOperator(AVG_REDUCER, fieldName, expr) {
                @Override public GridMongoGroupExpression createExpression() {
                    return GridMongoGroupExpression.averageReducer();
                }
            };
        }
    }

    /**
     * @param in Input.
     * @return Group operator instance.
     * @throws IOException In case of I/O error.
     */
    public static GridMongoGroupOperator readFrom(DataInput in) throws IOException {
        // The tag picks the factory, then the field name and expression are read in the order
        // writeTo wrote them. An unknown tag fails with IOException.
        byte type = in.readByte();

        switch (type) {
            case ADD_TO_SET:
                return addToSet(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case ADD_TO_SET_REDUCER:
                return AddToSet.localReducer(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case PUSH:
                return push(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case PUSH_REDUCER:
                return Push.localReducer(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case FIRST:
                return first(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case LAST:
                return last(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case SUM:
                return sum(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case AVG:
                return average(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case AVG_REMOTE:
                return Average.remote(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case AVG_REDUCER:
                return Average.localReducer(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case MAX:
                return max(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            case MIN:
                return min(GridMongoByteBuffer.readFrom(in), GridMongoExpression.readFrom(in));

            default:
                throw new IOException("Invalid group operator type: " + type);
        }
    }
}
