/*
 * Wraps typed document values (numbers, string-like bytes, binary, nested documents, dates,
 * timestamps, booleans and marker values) behind one comparable type. copyValue reads the type
 * from any GridMongoValue, calls the one getter that matches it, and returns an immutable subclass
 * or a shared singleton. Ordering has two levels: compareTo first ranks by the order
 * typeOrder(byte) assigns, and only values with equal order reach the subclass's
 * typeOrderSafeCompareTo. writeTo emits the type byte and then the payload, and readFrom rebuilds
 * a value from that stream through a view that reads lazily, so both sides must keep the same
 * field order.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

import com.mongodb.util.Util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoIoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoPrimitives;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.typedef.internal.S;

/**
 * Abstract value.
 */
public abstract class GridMongoValueAdapter implements GridMongoValue, Comparable<GridMongoValue> {
    /** */
    public static final GridMongoValueAdapter NO_VALUE = new GridMongoValueAdapter((byte)0, (byte)-1) {
        // Marker for an absent value. It is built with type 0 and an explicit type order of -1
        // because the one-argument constructor would call typeOrder(0), which throws. Every
        // operation on it throws, and copyValue returns it unchanged, matched by identity.
        @Override public byte typeOrder() {
            throw new GridMongoException("No value.");
        }

        @Override public int compareTo(GridMongoValue o) {
            throw new GridMongoException("No value.");
        }

        @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
            throw new IllegalStateException();
        }

        @Override public GridMongoRawValue raw() {
            throw new GridMongoException("No value.");
        }

        @Override public void writeTo(DataOutput out) {
            throw new GridMongoException("No value.");
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[No value]";
        }
    };

    /** */
    public static final GridMongoValueAdapter VALUE_NULL = new GridMongoValueAdapter((byte)10) {
        // Null is the only type with type order 2, so any value that reaches this method is also
        // null and compares equal.
        @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
            return 0;
        }

        // Null carries no payload, so its raw form is the type with an empty buffer; writeTo is
        // not overridden and writes only the type byte.
        @Override public GridMongoRawValue raw() {
            return new GridMongoRawValueAdapter(type(), GridMongoUtil.EMPTY_BUF);
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[null]";
        }
    };

    /** */
    public static final GridMongoValueAdapter VALUE_UNDEFINED = new GridMongoValueAdapter((byte)6) {
        // Undefined is the only type with type order 1, so any value reaching here is undefined
        // too and compares equal.
        @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
            return 0;
        }

        @Override public GridMongoRawValue raw() {
            return new GridMongoRawValueAdapter(type(), GridMongoUtil.EMPTY_BUF);
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[undefined]";
        }
    };

    /** */
    public static final GridMongoValueAdapter VALUE_MIN = new GridMongoValueAdapter((byte)-1) {
        // Min key alone has order 0, so through compareTo it sorts below every other type and ties
        // only with another min key.
        @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
            return 0;
        }

        @Override public GridMongoRawValue raw() {
            return new GridMongoRawValueAdapter(type(), GridMongoUtil.EMPTY_BUF);
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[MIN]";
        }
    };

    /** */
    public static final GridMongoValueAdapter VALUE_MAX = new GridMongoValueAdapter((byte)127) {
        // Max key alone has order 15, so it sorts above every other type and ties only with
        // another max key.
        @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
            return 0;
        }

        @Override public GridMongoRawValue raw() {
            return new GridMongoRawValueAdapter(type(), GridMongoUtil.EMPTY_BUF);
        }

        @Override public String toString() {
            return "GridMongoValueAdapter[MAX]";
        }
    };

    /** */
    private final byte type;

    /** */
    private final byte typeOrder;

    /**
     * @param type Type.
     */
    protected GridMongoValueAdapter(byte type) {
        // Derives the order from the type, so type 0 throws GridMongoException and an unmapped
        // type throws IllegalArgumentException before any instance exists.
        this(type, typeOrder(type));
    }

    /**
     * @param type Type.
     * @param typeOrder Type order.
     */
    protected GridMongoValueAdapter(byte type, byte typeOrder) {
        // Takes the order as given, without checking it against the type; apart from the
        // one-argument constructor, only NO_VALUE calls this form directly.
        this.type = type;
        this.typeOrder = typeOrder;
    }

    /**
     * @param in Data input.
     * @return Value.
     * @throws IOException In case of error.
     */
    public static GridMongoValueAdapter readFrom(final DataInput in) throws IOException {
        // Each getter reads straight from the stream when it is called, so bytes are consumed in
        // whatever order copyValue asks for them: type() once, then the single getter for that
        // type. Calling type() a second time would consume another byte. IOException is wrapped in
        // the unchecked GridMongoIoException because the interface getters cannot declare it.
        GridMongoValue val = new GridMongoValue() {
            @Override public byte type() {
                try {
                    return in.readByte();
                }
                catch (IOException e) {
                    throw new GridMongoIoException(e);
                }
            }

            @Override public int valueInt() {
                try {
                    return in.readInt();
                }
                catch (IOException e) {
                    throw new GridMongoIoException(e);
                }
            }

            @Override public long valueLong() {
                try {
                    return in.readLong();
                }
                catch (IOException e) {
                    throw new GridMongoIoException(e);
                }
            }

            @Override public double valueDouble() {
                try {
                    return in.readDouble();
                }
                catch (IOException e) {
                    throw new GridMongoIoException(e);
                }
            }

            @Override public boolean valueBoolean() {
                try {
                    return in.readBoolean();
                }
                catch (IOException e) {
                    throw new GridMongoIoException(e);
                }
            }

            // valueUTCDateTime and valueTimestamp read the same 8-byte long as valueLong; the type
            // byte already read decides which of them copyValue calls.
            @Override public long valueUTCDateTime() {
                try {
                    return in.readLong();
                }
                catch (IOException e) {
                    throw new GridMongoIoException(e);
                }
            }

            @Override public long valueTimestamp() {
                try {
                    return in.readLong();
                }
                catch (IOException e) {
                    throw new GridMongoIoException(e);
                }
            }

            // Byte-based payloads are read by GridMongoByteBuffer.readFrom, the counterpart of the
            // buffer writeTo calls made by the subclasses below.
            @Override public GridMongoByteBuffer valueBytes() {
                try {
                    return GridMongoByteBuffer.readFrom(in);
                }
                catch (IOException e) {
                    throw new GridMongoIoException(e);
                }
            }
        };

        try {
            return copyValue(val);
        }
        catch (GridMongoIoException e) {
            // Unwraps the I/O failure so callers see the original IOException; a
            // GridMongoIoException without an IOException cause is rethrown as is.
            if (e.getCause() instanceof IOException)
                throw (IOException)e.getCause();

            throw e;
        }
    }

    /**
     * @param v Copy this value.
     * @return Copy of the given value.
     */
    public static GridMongoValueAdapter copyValue(GridMongoValue v) {
        // Identity check, because NO_VALUE's type 0 matches no case below and would otherwise
        // reach the default branch and throw.
        if (v == NO_VALUE)
            return NO_VALUE;

        // Read once and reused. This matters for the stream view in readFrom, where every call to
        // type() consumes a byte.
        final byte type = v.type();

        // Each branch captures the payload eagerly into a final local, so the returned value no
        // longer depends on v. Null, undefined, min and max return shared singletons and read no
        // payload.
        switch (type) {
            case 16: { // Int32.
                final int intVal = v.valueInt();

                return new GridMongoValueAdapter((byte)16) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
                        // Types 1, 16 and 18 share type order 3, so an Int32 is compared
                        // numerically with any of them. For example, 5 against the double 5.0
                        // widens 5 to double and returns 0, and 5 against the long 7 returns -1.
                        // Any other type means compareTo was bypassed.
                        switch (o.type()) {
                            case 1:
                                double doubleVal = o.valueDouble();

                                return intVal > doubleVal ? 1 : intVal == doubleVal ? 0 : -1;

                            case 16:
                                int intVal0 = o.valueInt();

                                return intVal > intVal0 ? 1 : intVal == intVal0 ? 0 : -1;

                            case 18:
                                long longVal = o.valueLong();

                                return intVal > longVal ? 1 : intVal == longVal ? 0 : -1;

                            default:
                                throw new IllegalStateException();
                        }
                    }

                    // Writes the type byte first through super and then the 4-byte int, matching
                    // readFrom, which reads the type and then calls valueInt.
                    @Override public void writeTo(DataOutput out) throws IOException {
                        super.writeTo(out);

                        out.writeInt(intVal);
                    }

                    @Override public int valueInt() {
                        return intVal;
                    }

                    // The raw form is the int encoded into a 4-byte array by GridMongoPrimitives.
                    @Override public GridMongoRawValue raw() {
                        byte[] buf = new byte[4];

                        GridMongoPrimitives.writeInt(buf, 0, intVal);

                        return new GridMongoRawValueAdapter(type(), buf);
                    }

                    @Override public String toString() {
                        return "GridMongoValueAdapter[intVal=" + intVal + ']';
                    }
                };
            }

            case 18: { // Int64.
                final long longVal = v.valueLong();

                return new GridMongoValueAdapter((byte)18) {
                    // Same three-way numeric comparison as for Int32: an int on the other side is
                    // widened to long, and against a double the long is widened to double.
                    @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
                        switch (o.type()) {
                            case 1:
                                double doubleVal = o.valueDouble();

                                return longVal > doubleVal ? 1 : longVal == doubleVal ? 0 : -1;

                            case 16:
                                int intVal = o.valueInt();

                                return longVal > intVal ? 1 : longVal == intVal ? 0 : -1;

                            case 18:
                                long longVal0 = o.valueLong();

                                return longVal > longVal0 ? 1 : longVal == longVal0 ? 0 : -1;

                            default:
                                throw new IllegalStateException();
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
                        byte[] buf = new byte[8];

                        GridMongoPrimitives.writeLong(buf, 0, longVal);

                        return new GridMongoRawValueAdapter(type(), buf);
                    }

                    @Override public String toString() {
                        return "GridMongoValueAdapter[longVal=" + longVal + ']';
                    }
                };
            }

            // Null and undefined reuse the singletons; they have no payload, so nothing more is
            // read from v.
            case 10: { // Null.
                return VALUE_NULL;
            }

            case 6: { // Undefined.
                return VALUE_UNDEFINED;
            }

            case 1: { // Double.
                final double doubleVal = v.valueDouble();

                return new GridMongoValueAdapter((byte)1) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
                        switch (o.type()) {
                            case 1:
                                double doubleVal0 = o.valueDouble();

                                // An int or long on the other side is widened to double first, so
                                // 2.5 against the Int32 2 returns 1.
                                return doubleVal > doubleVal0 ? 1 : doubleVal == doubleVal0 ? 0 : -1;

                            case 16:
                                int intVal = o.valueInt();

                                return doubleVal > intVal ? 1 : doubleVal == intVal ? 0 : -1;

                            case 18:
                                long longVal = o.valueLong();

                                return doubleVal > longVal ? 1 : doubleVal == longVal ? 0 : -1;

                            default:
                                throw new IllegalStateException();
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
                        byte[] buf = new byte[8];

                        GridMongoPrimitives.writeDouble(buf, 0, doubleVal);

                        return new GridMongoRawValueAdapter(type(), buf);
                    }

                    @Override public String toString() {
                        return "GridMongoValueAdapter[doubleVal=" + doubleVal + ']';
                    }
                };
            }

            case 2:  // String.
            case 13: // JavaScript code.
            case 14: { // Symbol.
                final GridMongoByteBuffer charsVal = v.valueBytes();

                return new GridMongoValueAdapter(type) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
                        // Types 2 and 14 share order 4, so a string and a symbol compare directly
                        // by unsigned byte order. Type 13 has its own order 13 and only meets
                        // other code values.
                        return charsVal.compareToUnsigned(o.valueBytes());
                    }

                    @Override public void writeTo(DataOutput out) throws IOException {
                        super.writeTo(out);

                        charsVal.writeTo(out);
                    }

                    @Override public GridMongoByteBuffer valueBytes() {
                        return charsVal;
                    }

                    @Override public GridMongoRawValue raw() {
                        // The layout is a 4-byte length, the characters, then a terminating zero
                        // byte that array initialisation leaves in place. For example, 3
                        // characters give an 8-byte array: length 4 at offset 0, characters at 4
                        // to 6 and zero at 7.
                        byte[] buf = new byte[charsVal.size() + 5];

                        GridMongoPrimitives.writeInt(buf, 0, charsVal.size() + 1 /* zero byte */);

                        charsVal.copyTo(buf, 4);

                        return new GridMongoRawValueAdapter(type(), buf);
                    }

                    @Override public String toString() {
                        return "GridMongoValueAdapter[charsVal=" + new String(charsVal.toArray()) + ']';
                    }
                };
            }

            case 5:  // Binary.
            case 7:  // ObjectId.
            case 11: // Regular expression.
            case 12: // DBPointer.
                final GridMongoByteBuffer bytesVal = v.valueBytes();

                return new GridMongoValueAdapter(type) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
                        // Types 5, 7, 11 and 12 each have their own type order, so this only
                        // compares values of the same type. It uses the buffer's compareTo, not
                        // the unsigned form used for strings.
                        return bytesVal.compareTo(o.valueBytes());
                    }

                    @Override public void writeTo(DataOutput out) throws IOException {
                        super.writeTo(out);

                        bytesVal.writeTo(out);
                    }

                    @Override public GridMongoByteBuffer valueBytes() {
                        return bytesVal;
                    }

                    @Override public GridMongoRawValue raw() {
                        // For binary, bytesVal counts one subtype byte besides the data, so the
                        // written length leaves it out. For example, 10 data bytes plus the
                        // subtype give size 11, a length of 10 at offset 0 and the 11 bytes from
                        // offset 4, which is 15 bytes in all.
                        if (type() == 5) {
                            byte[] buf = new byte[bytesVal.size() + 4];

                            GridMongoPrimitives.writeInt(buf, 0, bytesVal.size() - 1 /* binary subtype */);

                            bytesVal.copyTo(buf, 4);

                            return new GridMongoRawValueAdapter(type(), buf);
                        }

                        // ObjectId, regular expression and DBPointer payloads are passed through
                        // unchanged as the raw buffer.
                        return new GridMongoRawValueAdapter(type(), bytesVal);
                    }

                    @Override public String toString() {
                        // Regular expression bytes are decoded with the platform default charset,
                        // ObjectId bytes are shown as hex, and DBPointer falls back to the
                        // buffer's own toString.
                        if (type() == 11)
                            return "GridMongoValueAdapter[regexp=" + new String(bytesVal.toArray()) + ']';

                        if (type() == 7)
                            return "GridMongoValueAdapter[bytes=" + Util.toHex(bytesVal.toArray()) + ']';

                        return "GridMongoValueAdapter[bytes=" + bytesVal + ']';
                    }
                };

            case 3:  // Document.
            case 4: { // Array.
                final GridMongoByteBuffer bytes = v.valueBytes();

                return new GridMongoValueAdapter(type) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
                        // Documents and arrays are compared by GridMongoUtil.compareDocuments over
                        // fresh scanners of both buffers. Types 3 and 4 have separate orders, so a
                        // document is never compared with an array here.
                        return GridMongoUtil.compareDocuments(
                            new GridMongoDocumentScanner(bytes),
                            new GridMongoDocumentScanner(o.valueBytes()));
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

                    @Override public String toString() {
                        return "GridMongoValueAdapter[bytes=" + Arrays.toString(bytes.toArray()) + ']';
                    }
                };
            }

            case 9: { // UTC date time.
                final long dateTimeVal = v.valueUTCDateTime();

                return new GridMongoValueAdapter((byte)9) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
                        // Mirrors the timestamp rule. Against a timestamp, the date time is
                        // smaller whatever the values; two date times compare by their longs.
                        if (o.type() == 17)
                            return -1;

                        if (o.type() != 9)
                            throw new IllegalStateException();

                        long dateTimeVal0 = o.valueUTCDateTime();

                        return dateTimeVal > dateTimeVal0 ? 1 : dateTimeVal == dateTimeVal0 ? 0 : -1;
                    }

                    @Override public void writeTo(DataOutput out) throws IOException {
                        super.writeTo(out);

                        out.writeLong(dateTimeVal);
                    }

                    @Override public long valueUTCDateTime() {
                        return dateTimeVal;
                    }

                    @Override public GridMongoRawValue raw() {
                        byte[] buf = new byte[8];

                        GridMongoPrimitives.writeLong(buf, 0, dateTimeVal);

                        return new GridMongoRawValueAdapter(type(), buf);
                    }

                    @Override public String toString() {
                        return "GridMongoValueAdapter[dateTimeVal=" + dateTimeVal + ']';
                    }
                };
            }

            case 8: { // Boolean.
                final boolean boolVal = v.valueBoolean();

                return new GridMongoValueAdapter((byte)8) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
                        // false sorts before true: true against false gives 1, and false against
                        // true gives -1.
                        return boolVal == o.valueBoolean() ? 0 : boolVal ? 1 : -1;
                    }

                    @Override public void writeTo(DataOutput out) throws IOException {
                        super.writeTo(out);

                        out.writeBoolean(boolVal);
                    }

                    @Override public boolean valueBoolean() {
                        return boolVal;
                    }

                    @Override public GridMongoRawValue raw() {
                        byte[] buf = new byte[1];

                        // The raw form is a single byte, 1 for true and 0 for false.
                        buf[0] = boolVal ? (byte)1 : (byte)0;

                        return new GridMongoRawValueAdapter(type(), buf);
                    }

                    @Override public String toString() {
                        return "GridMongoValueAdapter[boolVal=" + boolVal + ']';
                    }
                };
            }

            case 15: { // JavaScript code with scope.
                final GridMongoByteBuffer allBytes = v.valueBytes();

                // The code size is read at offset 4 and the code starts at offset 8; the scope
                // fills everything after the code.
                int codeSize = allBytes.getInt(4);

                // For example, a 30-byte payload with code size 10 gives code bytes 8 to 17 and a
                // scope of 30 - 8 - 10 = 12 bytes starting at 18.
                final GridMongoByteBuffer code = allBytes.sub(8, codeSize);

                final GridMongoByteBuffer scope = allBytes.sub(8 + codeSize, allBytes.size() - 8 - codeSize);

                return new GridMongoValueAdapter(type) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
                        // The other value is split the same way. The code is compared by unsigned
                        // bytes and, only on a tie, the scopes are compared by the buffer's
                        // compareTo.
                        GridMongoByteBuffer bytes = o.valueBytes();

                        int codeSize = bytes.getInt(4);

                        int cmp = code.compareToUnsigned(bytes.sub(8, codeSize));

                        if (cmp != 0)
                            return cmp;

                        return scope.compareTo(bytes.sub(8 + codeSize, bytes.size() - 8 - codeSize));
                    }

                    @Override public GridMongoByteBuffer valueBytes() {
                        return allBytes;
                    }

                    @Override public void writeTo(DataOutput out) throws IOException {
                        super.writeTo(out);

                        allBytes.writeTo(out);
                    }

                    @Override public GridMongoRawValue raw() {
                        // There is no toString override here, so printing falls back to the base
                        // toString.
                        return new GridMongoRawValueAdapter(type(), allBytes);
                    }
                };
            }

            case 17: { // Timestamp.
                final long ts = v.valueTimestamp();

                // The high 32 bits hold the time and the low 32 bits the ordinal; for example, ts
                // = 0x0000000500000002L gives time 5 and ordinal 2.
                final int time = (int)(ts >>> 32);
                final int ordinal = (int)(ts & 0xFFFFFFFFL);

                return new GridMongoValueAdapter((byte)17) {
                    @Override public int typeOrderSafeCompareTo(GridMongoValue o) {
                        // Date time shares type order 10 with timestamp and always orders before
                        // it. Any other type here means compareTo was bypassed.
                        if (o.type() == 9)
                            return 1;

                        if (o.type() != 17)
                            throw new IllegalStateException();

                        long ts0 = o.valueTimestamp();

                        int time0 = (int)(ts0 >>> 32);

                        // Time decides first and the ordinal only breaks ties, both compared as
                        // signed ints. For example, (5, 9) against (6, 0) gives -1, and (5, 9)
                        // against (5, 2) gives 1.
                        if (time == time0) {
                            int ord0 = (int)(ts0 & 0xFFFFFFFFL);

                            return ordinal > ord0 ? 1 : ordinal == ord0 ? 0 : -1;
                        }
                        else
                            return time > time0 ? 1 : -1;
                    }

                    @Override public void writeTo(DataOutput out) throws IOException {
                        super.writeTo(out);

                        // The packed long is written whole, so readFrom's valueTimestamp reads it
                        // back in one readLong.
                        out.writeLong(ts);
                    }

                    @Override public long valueTimestamp() {
                        return ts;
                    }

                    @Override public GridMongoRawValue raw() {
                        byte[] buf = new byte[8];

                        GridMongoPrimitives.writeLong(buf, 0, ts);

                        return new GridMongoRawValueAdapter(type(), buf);
                    }

                    @Override public String toString() {
                        return "GridMongoValueAdapter[ts=" + ts + ']';
                    }
                };
            }

            // Min and max keys carry no payload and reuse the singletons.
            case -1: // Min key.
                return VALUE_MIN;

            case 127: // Max key.
                return VALUE_MAX;

            default:
                // Unlisted types end here with IllegalStateException, including a 0 read from a
                // stream.
                throw new IllegalStateException("Failed to copy value of type: " + type);
        }
    }

    /** {@inheritDoc} */
    @Override public final byte type() {
        return type;
    }

    /**
     * @return The type order of this value.
     */
    public byte typeOrder() {
        return typeOrder;
    }

    /** {@inheritDoc} */
    @Override public int compareTo(GridMongoValue o) {
        // The other side's order is recomputed from its type, so comparing against NO_VALUE throws
        // from typeOrder(0).
        byte typeOrder = typeOrder(o.type());

        if (this.typeOrder == typeOrder)
            return typeOrderSafeCompareTo(o);

        // Different orders decide on their own. For example, an Int32 (order 3) against a string
        // (order 4) gives -1 without looking at payloads, while equal orders, such as an Int32
        // against a double, go to typeOrderSafeCompareTo.
        return this.typeOrder > typeOrder ? 1 : -1;
    }

    /**
     * @param o Compare with, must have the same type order.
     * @return The result.
     */
    public abstract int typeOrderSafeCompareTo(GridMongoValue o);

    /**
     * @param out Data output.
     * @throws IOException In case of error.
     */
    public void writeTo(DataOutput out) throws IOException {
        // Subclasses call this first and then append their payload. Null, undefined, min and max
        // do not override it, so only their type byte is written.
        out.writeByte(type);
    }

    /**
     * @return Raw value.
     */
    public abstract GridMongoRawValue raw();

    /**
     * @param type Type.
     * @return Type order.
     */
    public static byte typeOrder(byte type) {
        // Maps each type to its rank in the cross-type sort. Min key is lowest, then undefined,
        // null, numbers, strings and symbols, documents, arrays, binary, ObjectId, boolean, date
        // times and timestamps, regular expressions, DBPointer, code, code with scope, and max key
        // highest. Types that share a rank must be comparable with each other in
        // typeOrderSafeCompareTo.
        switch (type) {
            case -1:
                return 0;

            case 6:
                return 1;

            case 10:
                return 2;

            case 1:
            case 16:
            case 18:
                return 3;

            case 2:
            case 14:
                return 4;

            case 3:
                return 5;

            case 4:
                return 6;

            case 5:
                return 7;

            case 7:
                return 8;

            case 8:
                return 9;

            case 9:
            case 17:
                return 10;

            case 11:
                return 11;

            case 12:
                return 12;

            case 13:
                return 13;

            case 15:
                return 14;

            case 127:
                return 15;

            // Type 0 is the absent-value marker and gets the same GridMongoException as NO_VALUE's
            // own methods, not the unknown-type error.
            case 0:
                throw new GridMongoException("No value.");

            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    /** {@inheritDoc} */
    @Override public int valueInt() {
        // Each subclass overrides only the getter for its own payload, so asking for the wrong
        // kind throws IllegalStateException. typeOrderSafeCompareTo relies on this by calling the
        // getter that matches the other value's type.
        throw new IllegalStateException();
    }

    /** {@inheritDoc} */
    @Override public long valueLong() {
        throw new IllegalStateException();
    }

    /** {@inheritDoc} */
    @Override public double valueDouble() {
        throw new IllegalStateException();
    }

    /** {@inheritDoc} */
    @Override public boolean valueBoolean() {
        throw new IllegalStateException();
    }

    /** {@inheritDoc} */
    @Override public long valueUTCDateTime() {
        throw new IllegalStateException();
    }

    /** {@inheritDoc} */
    @Override public long valueTimestamp() {
        throw new IllegalStateException();
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer valueBytes() {
        throw new IllegalStateException();
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        // Both equals and hashCode throw, so these values cannot serve as hash keys or in
        // equals-based lookups; ordering goes through compareTo.
        throw new IllegalStateException();
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        throw new IllegalStateException();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // Used by subclasses that supply no text of their own, such as JavaScript code with scope;
        // NO_VALUE, the singletons and the typed values override it.
        return S.toString(GridMongoValueAdapter.class, this);
    }
}
