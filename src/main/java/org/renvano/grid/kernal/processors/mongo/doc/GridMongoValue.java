package org.renvano.grid.kernal.processors.mongo.doc;

/**
 * Document value.
 */
public interface GridMongoValue {
    /** */
    public final static byte TYPE_NO_VALUE = 0;

    /** */
    public final static byte TYPE_DOUBLE = 1;

    /** */
    public final static byte TYPE_STRING = 2;

    /** */
    public final static byte TYPE_DOCUMENT = 3;

    /** */
    public final static byte TYPE_ARRAY = 4;

    /** */
    public final static byte TYPE_BINARY = 5;

    /** */
    public final static byte TYPE_UNDEFINED = 6;

    /** */
    public final static byte TYPE_OBJECT_ID = 7;

    /** */
    public final static byte TYPE_BOOLEAN = 8;

    /** */
    public final static byte TYPE_UTC_DATETIME = 9;

    /** */
    public final static byte TYPE_NULL = 10;

    /** */
    public final static byte TYPE_REGEXP = 11;

    /** */
    public final static byte TYPE_DB_POINTER = 12;

    /** */
    public final static byte TYPE_JS_CODE = 13;

    /** */
    public final static byte TYPE_SYMBOL = 14;

    /** */
    public final static byte TYPE_JS_CODE_WITH_SCOPE = 15;

    /** */
    public final static byte TYPE_INT = 16;

    /** */
    public final static byte TYPE_TIMESTAMP = 17;

    /** */
    public final static byte TYPE_LONG = 18;

    /** */
    public final static byte TYPE_MIN_KEY = (byte)0xFF;

    /** */
    public final static byte TYPE_MAX_KEY = 0x7F;

    /**
     * @return Value type.
     */
    public abstract byte type();

    /**
     * {@code Int} value.
     *
     * @return {@code Int} value.
     */
    public abstract int valueInt();

    /**
     * {@code Long} value.
     *
     * @return {@code Long} value.
     */
    public abstract long valueLong();

    /**
     * {@code Double} value.
     *
     * @return {@code Double} value.
     */
    public abstract double valueDouble();

    /**
     * {@code Boolean} value.
     *
     * @return {@code Boolean} value.
     */
    public abstract boolean valueBoolean();

    /**
     * UTC daytime value.
     *
     * @return  UTC daytime value.
     */
    public abstract long valueUTCDateTime();

    /**
     * Timestamp value.
     *
     * @return Timestamp value.
     */
    public abstract long valueTimestamp();

    /**
     * Get bytes.
     *
     * @return  Bytes.
     */
    public abstract GridMongoByteBuffer valueBytes();

    /**
     * Get value scanner.
     *
     * @return Value scanner.
     */
    public abstract GridMongoDocumentScanner valueScanner();
}
