/*
 * Wraps typed document values (numbers, strings, binary data, documents, timestamps and others) in
 * immutable objects that can be ordered, written to a DataOutput and turned into raw byte form.
 * Factory methods build one anonymous subclass per type, while null, undefined, min key, max key
 * and the two booleans are shared constants. Ordering runs in two steps: compareTo first ranks
 * values by a group from typeOrder(byte), and only when both sides share a group does it call the
 * per-type typeOrderSafeCompareTo. writeTo emits a type byte and then a payload, and readFrom
 * reads that layout back by feeding a stream-backed view into copyValue.
 */
package org.renvano.grid.kernal.processors.mongo.document;

import com.mongodb.util.Util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.renvano.grid.kernal.processors.mongo.GridMongoPrimitives;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValue;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValueAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.typedef.internal.S;

/**
 * Each instance holds its type code and a cached group rank; the anonymous subclasses override
 * only the accessors matching their type and leave every other accessor to throw
 * UnsupportedOperationException.
 */
public abstract class GridMongoValueAdapter implements GridMongoValue, Comparable<GridMongoValue> {
    /**
     * Built with the two-argument constructor and an explicit order of -1 because
     * typeOrder(TYPE_NO_VALUE) throws; every method except type() and toString() throws, so this
     * constant only marks absence, and copyValue passes it through by identity.
     */
    public static final GridMongoValueAdapter NO_VALUE = new GridMongoValueAdapter(TYPE_NO_VALUE, (byte)-1) {
        @Override public byte typeOrder() {
            throw new GridMongoRuntimeException("No value.");
        }

        @Override public int compareTo(GridMongoValue val) {
            throw new GridMongoRuntimeException("No value.");
        }

        @SuppressWarnings("NullableProblems")
        @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
            throw new UnsupportedOperationException();
        }

        @Override public GridMongoRawValue raw() {
            throw new GridMongoRuntimeException("No value.");
        }

        @Override public void writeTo(DataOutput out) {
            throw new GridMongoRuntimeException("No value.");
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[No value]";
        }
    };

    public static final GridMongoValueAdapter VALUE_NULL = new GridMongoValueAdapter(TYPE_NULL) {
        // The raw form of null is the type code with an empty payload, built once and returned
        // from every raw() call.
        private final GridMongoRawValue raw = new GridMongoRawValueAdapter(TYPE_NULL, GridMongoUtil.EMPTY_BUF);

        // Null is the only type in its group, so any value that reaches here through compareTo is
        // another null and compares equal.
        @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
            return 0;
        }

        @Override public GridMongoRawValue raw() {
            return raw;
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[null]";
        }
    };

    public static final GridMongoValueAdapter VALUE_UNDEFINED = new GridMongoValueAdapter(TYPE_UNDEFINED) {
        private final GridMongoRawValue raw = new GridMongoRawValueAdapter(TYPE_UNDEFINED, GridMongoUtil.EMPTY_BUF);

        // Undefined sits alone in group 1, so a same-group value is always another undefined.
        @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
            return 0;
        }

        @Override public GridMongoRawValue raw() {
            return raw;
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[undefined]";
        }
    };

    public static final GridMongoValueAdapter VALUE_MIN = new GridMongoValueAdapter(TYPE_MIN_KEY) {
        private final GridMongoRawValue raw = new GridMongoRawValueAdapter(TYPE_MIN_KEY, GridMongoUtil.EMPTY_BUF);

        // Min key is alone in group 0, the lowest rank, so compareTo places it before every other
        // value and this method only meets another min key.
        @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
            return 0;
        }

        @Override public GridMongoRawValue raw() {
            return raw;
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[MIN]";
        }
    };

    public static final GridMongoValueAdapter VALUE_MAX = new GridMongoValueAdapter(TYPE_MAX_KEY) {
        private final GridMongoRawValue raw = new GridMongoRawValueAdapter(TYPE_MAX_KEY, GridMongoUtil.EMPTY_BUF);

        // Max key is alone in group 15, the highest rank, so it sorts after every other value and
        // only meets another max key here.
        @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
            return 0;
        }

        @Override public GridMongoRawValue raw() {
            return raw;
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[MAX]";
        }
    };

    public static final GridMongoValueAdapter VALUE_TRUE = new GridMongoValueAdapter(TYPE_BOOLEAN) {
        private final GridMongoRawValue raw = new GridMongoRawValueAdapter(TYPE_BOOLEAN, new byte[] { 1 });

        @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
            // True sorts above false: against another true the result is 0, against false it is 1.
            return val.valueBoolean() ? 0 : 1;
        }

        @Override public void writeTo(DataOutput out) throws IOException {
            // super.writeTo emits the type byte first and then one boolean payload byte, which
            // readFrom reads back through valueBoolean before copyValue maps it to one of the two
            // constants.
            super.writeTo(out);

            out.writeBoolean(true);
        }

        @Override public boolean valueBoolean() {
            return true;
        }

        @Override public GridMongoRawValue raw() {
            return raw;
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[boolVal=true]";
        }
    };

    public static final GridMongoValueAdapter VALUE_FALSE = new GridMongoValueAdapter(TYPE_BOOLEAN) {
        private final GridMongoRawValue raw = new GridMongoRawValueAdapter(TYPE_BOOLEAN, new byte[] { 0 });

        @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
            // Mirror of the true constant: 0 against false and -1 against true, so comparing in
            // either direction gives opposite signs.
            return !val.valueBoolean() ? 0 : -1;
        }

        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            out.writeBoolean(false);
        }

        @Override public boolean valueBoolean() {
            return false;
        }

        @Override public GridMongoRawValue raw() {
            return raw;
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[boolVal=false]";
        }
    };

    /**
     * Type code as stored in the document format, returned by type() and written first by writeTo.
     */
    private final byte type;

    /**
     * Group rank used by compareTo; it is fixed at construction, so comparisons do not recompute
     * it.
     */
    private final byte typeOrder;

    /**
     * @param type Type.
     */
    protected GridMongoValueAdapter(byte type) {
        // Derives the group from the type; this throws for TYPE_NO_VALUE or an unknown code, so no
        // subclass with such a type can be built through this constructor.
        this(type, typeOrder(type));
    }

    /**
     * @param type Type.
     * @param typeOrder Type order.
     */
    protected GridMongoValueAdapter(byte type, byte typeOrder) {
        this.type = type;
        this.typeOrder = typeOrder;
    }

    /**
     * @param in Input.
     * @return Value.
     */
    public static GridMongoValueAdapter readFrom(final DataInput in) throws IOException {
        // Stream-backed view in which each accessor consumes the next bytes of in, so results
        // depend on call order; copyValue calls type() exactly once and then only the accessor its
        // switch selects, matching the type-byte-then-payload layout that writeTo produces.
        GridMongoValue val = new GridMongoValue() {
            @Override public byte type() {
                try {
                    return in.readByte();
                }
                catch (IOException e) {
                    // The interface methods cannot throw IOException, so it is wrapped here and
                    // unwrapped again after copyUncompressed returns.
                    throw new GridMongoRuntimeException(e);
                }
            }

            @Override public int valueInt() {
                try {
                    return in.readInt();
                }
                catch (IOException e) {
                    throw new GridMongoRuntimeException(e);
                }
            }

            @Override public long valueLong() {
                try {
                    return in.readLong();
                }
                catch (IOException e) {
                    throw new GridMongoRuntimeException(e);
                }
            }

            @Override public double valueDouble() {
                try {
                    return in.readDouble();
                }
                catch (IOException e) {
                    throw new GridMongoRuntimeException(e);
                }
            }

            @Override public boolean valueBoolean() {
                try {
                    return in.readBoolean();
                }
                catch (IOException e) {
                    throw new GridMongoRuntimeException(e);
                }
            }

            @Override public long valueUTCDateTime() {
                try {
                    return in.readLong();
                }
                catch (IOException e) {
                    throw new GridMongoRuntimeException(e);
                }
            }

            @Override public long valueTimestamp() {
                try {
                    return in.readLong();
                }
                catch (IOException e) {
                    throw new GridMongoRuntimeException(e);
                }
            }

            @Override public GridMongoByteBuffer valueBytes() {
                try {
                    // Payloads of every buffer-backed type, including documents, arrays and JS
                    // code with scope, are read whole through GridMongoByteBuffer.readFrom.
                    return GridMongoByteBuffer.readFrom(in);
                }
                catch (IOException e) {
                    throw new GridMongoRuntimeException(e);
                }
            }

            @Override public GridMongoDocumentScanner valueScanner() {
                // Not reached by copyValue, which rebuilds documents and arrays from valueBytes
                // rather than from a scanner.
                throw new UnsupportedOperationException();
            }
        };

        // Documents and arrays read from the stream are bound to the uncompressed metadata, since
        // the stream carries no metadata of its own.
        try {
            return copyUncompressed(val);
        }
        catch (GridMongoRuntimeException e) {
            // Restores the IOException wrapped by the view so callers see the stream failure as a
            // checked exception; other runtime failures, such as an unknown type byte, propagate
            // unchanged.
            if (e.getCause() instanceof IOException)
                throw (IOException)e.getCause();

            throw e;
        }
    }

    /**
     * @param val Value.
     * @return Copy.
     */
    @SuppressWarnings("unchecked")
    public static GridMongoValueAdapter copyUncompressed(GridMongoValue val) {
        // Same as copyValue with GridMongoUtil.UNCOMPRESSED_META, the metadata later used to scan
        // any copied document or array.
        return copyValue(GridMongoUtil.UNCOMPRESSED_META, val);
    }

    /**
     * @param docMeta Document metadata.
     * @param val Value.
     * @return Copy.
     */
    public static GridMongoValueAdapter copyValue(GridMongoDocumentMetadata docMeta, GridMongoValue val) {
        // This identity check runs before type() is read: any other object reporting TYPE_NO_VALUE
        // would fall to the default branch and throw.
        if (val == NO_VALUE)
            return NO_VALUE;

        // Read once and kept in a local because, for the stream view from readFrom, every type()
        // call consumes another byte.
        final byte type = val.type();

        // Payload-free types return their shared constants, numbers and dates are copied by
        // primitive value, and byte-based types hold on to the buffer returned by valueBytes.
        switch (type) {
            case TYPE_NULL:
                return VALUE_NULL;

            case TYPE_UNDEFINED:
                return VALUE_UNDEFINED;

            case TYPE_MIN_KEY:
                return VALUE_MIN;

            case TYPE_MAX_KEY:
                return VALUE_MAX;

            case TYPE_DOUBLE:
                return doubleValue(val.valueDouble());

            case TYPE_INT:
                return intValue(val.valueInt());

            case TYPE_LONG:
                return longValue(val.valueLong());

            case TYPE_BOOLEAN:
                return boolValue(val.valueBoolean());

            case TYPE_UTC_DATETIME:
                return datetimeValue(val.valueUTCDateTime());

            case TYPE_TIMESTAMP:
                return timestampValue(val.valueTimestamp());

            case TYPE_STRING:
            case TYPE_JS_CODE:
            case TYPE_SYMBOL:
                // String, JavaScript code and symbol share one representation; only the type code
                // stored in the new value differs.
                return stringValue(type, val.valueBytes());

            case TYPE_OBJECT_ID:
                return objectIdValue(val.valueBytes());

            case TYPE_DOCUMENT:
            case TYPE_ARRAY:
                // Documents and arrays keep docMeta so later comparisons and valueScanner calls
                // parse the bytes with the same metadata.
                return documentValue(docMeta, type, val.valueBytes());

            case TYPE_BINARY:
            case TYPE_REGEXP:
            case TYPE_DB_POINTER:
                // Binary data, regular expressions and DB pointers each sit alone in groups 7, 11
                // and 12, so the comparison below always meets another value of the same type.
                final GridMongoByteBuffer bytesVal = val.valueBytes();

                return new GridMongoValueAdapter(type) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
                        // Compares whole buffers with compareTo, not with the unsigned variant
                        // used for strings and object IDs.
                        return bytesVal.compareTo(val.valueBytes());
                    }

                    @Override public void writeTo(DataOutput out) throws IOException {
                        super.writeTo(out);

                        bytesVal.writeTo(out);
                    }

                    @Override public GridMongoByteBuffer valueBytes() {
                        return bytesVal;
                    }

                    @Override public GridMongoRawValue raw() {
                        // For TYPE_BINARY the buffer starts with the sub-type byte, and the raw form
                        // prefixes a length that excludes it. Example: sub-type plus 3 data bytes
                        // gives size 4, an 8-byte array and a length field of 3.
                        if (type() == TYPE_BINARY) {
                            byte[] bytes = new byte[bytesVal.size() + 4];

                            GridMongoPrimitives.writeInt(bytes, 0, bytesVal.size() - 1); // Excluding sub-type byte.

                            bytesVal.copyTo(bytes, 4);

                            return new GridMongoRawValueAdapter(type(), bytes);
                        }

                        // Regular expression and DB pointer buffers serve as their raw form
                        // unchanged, with no length prefix.
                        return new GridMongoRawValueAdapter(type(), bytesVal);
                    }

                    @SuppressWarnings("unchecked")
                    @Override public String toString() {
                        return type() == TYPE_REGEXP ? "GridMongoValueAdapter[regexp=" +
                            GridMongoUtil.string(bytesVal) + ']' : "GridMongoValueAdapter[bytes=" + bytesVal + ']';
                    }
                };

            case TYPE_JS_CODE_WITH_SCOPE:
                final GridMongoByteBuffer allBytes = val.valueBytes();

                // The int at offset 4 gives the code length; the code starts at offset 8 and the
                // scope fills the rest. Example: a 40-byte buffer with codeSize 12 gives code
                // bytes 8 to 19 and a 20-byte scope starting at offset 20.
                final int codeSize = allBytes.getInt(4);

                final GridMongoByteBuffer code = allBytes.sub(8, codeSize);
                final GridMongoByteBuffer scope = allBytes.sub(8 + codeSize, allBytes.size() - 8 - codeSize);

                return new GridMongoValueAdapter(type) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
                        GridMongoByteBuffer otherBytes = val.valueBytes();

                        // The other value is split with the same offsets, read from its own
                        // buffer.
                        int codeSize = otherBytes.getInt(4);

                        // Code is compared first as unsigned bytes; the scope decides only when
                        // the code parts are equal.
                        int codeCompare = code.compareToUnsigned(otherBytes.sub(8, codeSize));

                        if (codeCompare != 0)
                            return codeCompare;

                        return scope.compareTo(otherBytes.sub(8 + codeSize, otherBytes.size() - 8 - codeSize));
                    }

                    @Override public GridMongoByteBuffer valueBytes() {
                        return allBytes;
                    }

                    @Override public void writeTo(DataOutput out) throws IOException {
                        super.writeTo(out);

                        allBytes.writeTo(out);
                    }

                    @Override public GridMongoRawValue raw() {
                        // The raw form is the full buffer, leading ints included.
                        return new GridMongoRawValueAdapter(type(), allBytes);
                    }
                };

            default:
                throw new GridMongoRuntimeException("Unknown value type: " + type);
        }
    }

    /**
     * @param ts Timestamp.
     * @return Value.
     */
    public static GridMongoValueAdapter timestampValue(final long ts) {
        // The upper 32 bits become time and the lower 32 bits the ordinal. Example: ts
        // 0x0000000700000002 gives time 7 and ordinal 2.
        final int time = (int)(ts >>> 32);
        final int ordinal = (int)(ts & 0xFFFFFFFFL);

        return new GridMongoValueAdapter(TYPE_TIMESTAMP) {
            @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
                // A date-time shares the group with a timestamp and always orders before it.
                if (val.type() == TYPE_UTC_DATETIME)
                    return 1;

                // Only timestamps and date-times share group 10, so any other type here means the
                // method was called directly rather than through compareTo.
                if (val.type() != TYPE_TIMESTAMP)
                    throw new GridMongoRuntimeException("Value type should be: 17 instead of " + val.type());

                long otherTs = val.valueTimestamp();

                int otherTime = (int)(otherTs >>> 32);

                // Time decides and the ordinal only breaks ties. Example: (7, 2) against (7, 5)
                // gives -1, and (8, 0) against (7, 5) gives 1.
                if (time == otherTime) {
                    int otherOrdinal = (int)(otherTs & 0xFFFFFFFFL);

                    return ordinal > otherOrdinal ? 1 : ordinal == otherOrdinal ? 0 : -1;
                }

                return time > otherTime ? 1 : -1;
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                // The packed long is written whole, so the readFrom view gets it back in one
                // valueTimestamp call.
                out.writeLong(ts);
            }

            @Override public long valueTimestamp() {
                return ts;
            }

            @Override public GridMongoRawValue raw() {
                byte[] bytes = new byte[8];

                GridMongoPrimitives.writeLong(bytes, 0, ts);

                return new GridMongoRawValueAdapter(type(), bytes);
            }

            @Override public String toString() {
                return "GridMongoValueAdapter[ts=" + ts + ']';
            }
        };
    }

    /**
     * @param type Type.
     * @param charsVal Chars.
     * @return Value.
     */
    public static GridMongoValueAdapter stringValue(byte type, final GridMongoByteBuffer charsVal) {
        // JS code uses this representation even though typeOrder gives it group 13, apart from
        // strings and symbols in group 4.
        assert type == TYPE_STRING || type == TYPE_SYMBOL || type == TYPE_JS_CODE;

        return new GridMongoValueAdapter(type) {
            @SuppressWarnings("unchecked")
            @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
                // Unsigned bytewise order of the encoded characters; strings and symbols share
                // group 4, so either can be on the other side.
                return charsVal.compareToUnsigned(val.valueBytes());
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                charsVal.writeTo(out);
            }

            @Override public GridMongoByteBuffer valueBytes() {
                return charsVal;
            }

            @Override public GridMongoRawValue raw() {
                // Layout is a 4-byte length, the characters, then one trailing byte left zero by
                // array allocation. Example: a 3-byte buffer gives an 8-byte array, a length field
                // of 4 that counts the trailing byte, characters at offsets 4 to 6 and zero at 7.
                byte[] bytes = new byte[charsVal.size() + 5];

                GridMongoPrimitives.writeInt(bytes, 0, charsVal.size() + 1);

                charsVal.copyTo(bytes, 4);

                return new GridMongoRawValueAdapter(type(), bytes);
            }

            @SuppressWarnings("unchecked")
            @Override public String toString() {
                // The characters are turned into a String only for display.
                return "GridMongoValueAdapter[charsVal=" + GridMongoUtil.string(charsVal.toArray()) + ']';
            }
        };
    }

    /**
     * @param dateTimeVal Date-time.
     * @return Value.
     */
    public static GridMongoValueAdapter datetimeValue(final long dateTimeVal) {
        return new GridMongoValueAdapter(TYPE_UTC_DATETIME) {
            @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
                // Mirror of the check in timestampValue, so comparing a date-time and a timestamp
                // in either direction gives opposite signs.
                if (val.type() == TYPE_TIMESTAMP)
                    return -1;

                if (val.type() != TYPE_UTC_DATETIME)
                    throw new GridMongoRuntimeException("Value type should be: 9 instead of " + val.type());

                long otherDateTime = val.valueUTCDateTime();

                // Plain signed comparison of the two stored long values.
                return dateTimeVal > otherDateTime ? 1 : dateTimeVal == otherDateTime ? 0 : -1;
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                out.writeLong(dateTimeVal);
            }

            @Override public long valueUTCDateTime() {
                return dateTimeVal;
            }

            @Override public GridMongoRawValue raw() {
                byte[] bytes = new byte[8];

                GridMongoPrimitives.writeLong(bytes, 0, dateTimeVal);

                return new GridMongoRawValueAdapter(type(), bytes);
            }

            @Override public String toString() {
                return "GridMongoValueAdapter[dateTimeVal=" + dateTimeVal + ']';
            }
        };
    }

    /**
     * @param doubleVal Double.
     * @return Value.
     */
    public static GridMongoValueAdapter doubleValue(final double doubleVal) {
        return new GridMongoValueAdapter(TYPE_DOUBLE) {
            @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
                // Only numeric types share group 3, so int, long and double are compared by value
                // across types. In Java an int or long compared with a double is promoted to
                // double first. A NaN on either side makes both tests false and yields -1.
                switch (val.type()) {
                    case TYPE_DOUBLE:
                        double otherDouble = val.valueDouble();

                        return doubleVal > otherDouble ? 1 : doubleVal == otherDouble ? 0 : -1;

                    case TYPE_INT:
                        int otherInt = val.valueInt();

                        return doubleVal > otherInt ? 1 : doubleVal == otherInt ? 0 : -1;

                    case TYPE_LONG:
                        long otherLong = val.valueLong();

                        return doubleVal > otherLong ? 1 : doubleVal == otherLong ? 0 : -1;

                    default:
                        // Reached only by a direct call with a non-numeric value, since compareTo
                        // filters other groups out.
                        throw new GridMongoRuntimeException("Unknown value type: " + val.type());
                }
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                out.writeDouble(doubleVal);
            }

            @Override public double valueDouble() {
                return doubleVal;
            }

            @Override public GridMongoRawValue raw() {
                byte[] bytes = new byte[8];

                GridMongoPrimitives.writeDouble(bytes, 0, doubleVal);

                return new GridMongoRawValueAdapter(type(), bytes);
            }

            @Override public String toString() {
                return "GridMongoValueAdapter[doubleVal=" + doubleVal + ']';
            }
        };
    }

    /**
     * @param longVal Long.
     * @return Value.
     */
    public static GridMongoValueAdapter longValue(final long longVal) {
        return new GridMongoValueAdapter(TYPE_LONG) {
            @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
                switch (val.type()) {
                    case TYPE_DOUBLE:
                        double otherDouble = val.valueDouble();

                        // The long is promoted to double for this comparison.
                        return longVal > otherDouble ? 1 : longVal == otherDouble ? 0 : -1;

                    case TYPE_INT:
                        int otherInt = val.valueInt();

                        return longVal > otherInt ? 1 : longVal == otherInt ? 0 : -1;

                    case TYPE_LONG:
                        long otherLong = val.valueLong();

                        return longVal > otherLong ? 1 : longVal == otherLong ? 0 : -1;

                    default:
                        throw new GridMongoRuntimeException("Unknown value type: " + val.type());
                }
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                out.writeLong(longVal);
            }

            @Override public long valueLong() {
                return longVal;
            }

            @Override public GridMongoRawValue raw() {
                byte[] bytes = new byte[8];

                GridMongoPrimitives.writeLong(bytes, 0, longVal);

                return new GridMongoRawValueAdapter(type(), bytes);
            }

            @Override public String toString() {
                return "GridMongoValueAdapter[longVal=" + longVal + ']';
            }
        };
    }

    /**
     * @param intVal Integer.
     * @return Value.
     */
    public static GridMongoValueAdapter intValue(final int intVal) {
        return new GridMongoValueAdapter(TYPE_INT) {
            @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
                switch (val.type()) {
                    case TYPE_DOUBLE:
                        double otherDouble = val.valueDouble();

                        return intVal > otherDouble ? 1 : intVal == otherDouble ? 0 : -1;

                    case TYPE_INT:
                        int otherInt = val.valueInt();

                        return intVal > otherInt ? 1 : intVal == otherInt ? 0 : -1;

                    case TYPE_LONG:
                        long otherLong = val.valueLong();

                        // The int is widened to long, so this comparison is exact for every pair.
                        return intVal > otherLong ? 1 : intVal == otherLong ? 0 : -1;

                    default:
                        throw new GridMongoRuntimeException("Unknown value type: " + val.type());
                }
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                out.writeInt(intVal);
            }

            @Override public int valueInt() {
                return intVal;
            }

            @Override public GridMongoRawValue raw() {
                byte[] bytes = new byte[4];

                GridMongoPrimitives.writeInt(bytes, 0, intVal);

                return new GridMongoRawValueAdapter(type(), bytes);
            }

            @Override public String toString() {
                return "GridMongoValueAdapter[intVal=" + intVal + ']';
            }
        };
    }

    /**
     * @param boolVal Boolean value.
     * @return Constant value.
     */
    public static GridMongoValueAdapter boolValue(boolean boolVal) {
        // Always returns one of the two shared constants, so no new boolean instances are ever
        // created.
        return boolVal ? VALUE_TRUE : VALUE_FALSE;
    }

    /**
     * @param docMeta Document metadata.
     * @param type Type.
     * @param bytes Bytes.
     * @return Value.
     */
    public static GridMongoValueAdapter documentValue(final GridMongoDocumentMetadata docMeta, final byte type,
        final GridMongoByteBuffer bytes) {
        // Documents and arrays fall in separate groups 5 and 6, so each only ever compares with
        // its own kind.
        assert type == TYPE_ARRAY || type == TYPE_DOCUMENT;

        return new GridMongoValueAdapter(type) {
            @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
                // A new scanner over these bytes is built on each call and compared with the other
                // value's scanner, so the other value must support valueScanner, which the
                // readFrom view does not.
                return GridMongoUtil.compareDocuments(docMeta, docMeta.scanner(bytes), val.valueScanner());
            }

            @Override public GridMongoByteBuffer valueBytes() {
                return bytes;
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                bytes.writeTo(out);
            }

            @Override public GridMongoRawValue raw() {
                return new GridMongoRawValueAdapter(type(), bytes);
            }

            @Override public GridMongoDocumentScanner valueScanner() {
                // Each call builds a new scanner from docMeta over the same bytes.
                return docMeta.scanner(bytes);
            }

            @Override public String toString() {
                return "GridMongoValueAdapter[bytes=" + Arrays.toString(bytes.toArray()) + ']';
            }
        };
    }

    /**
     * @param objectIdVal Object ID.
     * @return Value.
     */
    public static GridMongoValueAdapter objectIdValue(final GridMongoByteBuffer objectIdVal) {
        return new GridMongoValueAdapter(TYPE_OBJECT_ID) {
            @Override public int typeOrderSafeCompareTo(GridMongoValue val) {
                // Unsigned bytewise order; object IDs sit alone in group 8.
                return objectIdVal.compareToUnsigned(val.valueBytes());
            }

            @Override public GridMongoByteBuffer valueBytes() {
                return objectIdVal;
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                objectIdVal.writeTo(out);
            }

            @Override public GridMongoRawValue raw() {
                // The buffer serves as the raw form as is, without the length prefix that strings
                // get.
                return new GridMongoRawValueAdapter(type(), objectIdVal);
            }

            @Override public String toString() {
                return "GridMongoValueAdapter[objectId=" + Util.toHex(objectIdVal.toArray()) + ']';
            }
        };
    }

    /** {@inheritDoc} */
    @Override public final byte type() {
        return type;
    }

    /**
     * @return Type order.
     */
    public byte typeOrder() {
        return typeOrder;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("NullableProblems")
    @Override public int compareTo(GridMongoValue val) {
        // The group of the other value is computed from its type and throws for TYPE_NO_VALUE or
        // an unknown type. Example: an int (group 3) against a string (group 4) returns -1 without
        // reading either value.
        byte order = typeOrder(val.type());

        // Only same-group values reach the per-type comparison, which is why each implementation
        // reads the other side with the accessor of its own type or a sibling type in that group.
        if (typeOrder == order)
            return typeOrderSafeCompareTo(val);

        return typeOrder > order ? 1 : -1;
    }

    /**
     * @param val Value.
     * @return Compare result.
     */
    public abstract int typeOrderSafeCompareTo(GridMongoValue val);

    /**
     * @param out Output.
     */
    public void writeTo(DataOutput out) throws IOException {
        // Every subclass calls this before writing its payload, so the type byte always comes
        // first as readFrom expects; null, undefined, min key and max key write nothing more.
        out.writeByte(type);
    }

    /**
     * @return Raw value.
     */
    public abstract GridMongoRawValue raw();

    /**
     * @param type Actual type.
     * @return Type order.
     */
    public static byte typeOrder(byte type) {
        // Ranks run from min key at 0 up to max key at 15; types that share a rank are compared
        // with each other by value, and any type outside the switch throws.
        switch (type) {
            case TYPE_UNDEFINED:
                return 1;

            case TYPE_NULL:
                return 2;

            case TYPE_DOUBLE:
            case TYPE_INT:
            case TYPE_LONG:
                // Int, long and double collapse into one group so numbers order by value whatever
                // their stored type.
                return 3;

            case TYPE_STRING:
            case TYPE_SYMBOL:
                // JS code is not in this group even though stringValue builds it.
                return 4;

            case TYPE_DOCUMENT:
                return 5;

            case TYPE_ARRAY:
                return 6;

            case TYPE_BINARY:
                return 7;

            case TYPE_OBJECT_ID:
                return 8;

            case TYPE_BOOLEAN:
                return 9;

            // Types 9 and 17 share a group; a date-time orders before a timestamp.
            case TYPE_UTC_DATETIME:
            case TYPE_TIMESTAMP:
                return 10;

            case TYPE_REGEXP:
                return 11;

            case TYPE_DB_POINTER:
                return 12;

            case TYPE_MIN_KEY:
                return 0;

            case TYPE_MAX_KEY:
                return 15;

            case TYPE_JS_CODE:
                return 13;

            case TYPE_JS_CODE_WITH_SCOPE:
                return 14;

            // The absence marker has no group, which is why NO_VALUE passes its own order to the
            // constructor.
            case TYPE_NO_VALUE:
                throw new GridMongoRuntimeException("No value.");

            default:
                throw new GridMongoRuntimeException("Unknown type: " + type);
        }
    }

    /** {@inheritDoc} */
    @Override public int valueInt() {
        // Default for every typed accessor: it throws and names the actual type code, and each
        // subclass overrides only the accessor that matches its type.
        throw new UnsupportedOperationException("Actual type: " + type);
    }

    /** {@inheritDoc} */
    @Override public long valueLong() {
        throw new UnsupportedOperationException("Actual type: " + type);
    }

    /** {@inheritDoc} */
    @Override public double valueDouble() {
        throw new UnsupportedOperationException("Actual type: " + type);
    }

    /** {@inheritDoc} */
    @Override public boolean valueBoolean() {
        throw new UnsupportedOperationException("Actual type: " + type);
    }

    /** {@inheritDoc} */
    @Override public long valueUTCDateTime() {
        throw new UnsupportedOperationException("Actual type: " + type);
    }

    /** {@inheritDoc} */
    @Override public long valueTimestamp() {
        throw new UnsupportedOperationException("Actual type: " + type);
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer valueBytes() {
        throw new UnsupportedOperationException("Actual type: " + type);
    }

    /** {@inheritDoc} */
    @Override public GridMongoDocumentScanner valueScanner() {
        // Only document and array values override this; every other type throws here.
        throw new UnsupportedOperationException("Actual type: " + type);
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        // Both equals and hashCode throw on every call, so these values cannot serve as hash keys
        // or in equals-based collections; content equality is checked through compareTo returning
        // 0.
        throw new UnsupportedOperationException("Actual type: " + type);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        throw new UnsupportedOperationException("Actual type: " + type);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override public String toString() {
        return S.toString(GridMongoValueAdapter.class, this);
    }
}
