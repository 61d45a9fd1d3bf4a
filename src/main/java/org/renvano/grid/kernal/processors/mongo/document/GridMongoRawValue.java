package org.renvano.grid.kernal.processors.mongo.document;

/**
 * A type byte paired with the value's encoded bytes, without a field name.
 */
public interface GridMongoRawValue {
    /**
     * @return Value type, see {@link GridMongoValue}.
     */
    public byte type();

    /**
     * @return Raw value bytes.
     */
    public GridMongoByteBuffer valueRawBytes();
}
