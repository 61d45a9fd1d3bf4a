/*
 * Pairs a type code with raw value bytes as a standalone raw value, detached from any scanner
 * position. copy() captures a scanner's current element. readFrom() rebuilds a value from a stream
 * by reading the type byte and then a buffer, so the data must have been written in that order.
 */
package org.renvano.grid.kernal.processors.mongo.document;

import java.io.DataInput;
import java.io.IOException;

public class GridMongoRawValueAdapter implements GridMongoRawValue {

    private final byte type;

    private final GridMongoByteBuffer bytes;

    public GridMongoRawValueAdapter(byte type, GridMongoByteBuffer bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    public GridMongoRawValueAdapter(byte type, byte[] bytes) {
        this.type = type;
        this.bytes = GridMongoByteBuffer.wrap(bytes);
    }

    @Override public byte type() {
        return type;
    }

    @Override public GridMongoByteBuffer valueRawBytes() {
        return bytes;
    }

    /**
     * The bytes come from valueRawBytes(), so framing such as a string's length field and trailing
     * zero is kept.
     */
    public static GridMongoRawValue copy(GridMongoDocumentScanner sc) {
        return new GridMongoRawValueAdapter(sc.type(),sc.valueRawBytes());
    }

    public static GridMongoRawValue readFrom(DataInput in) throws IOException {
        return new GridMongoRawValueAdapter(in.readByte(),GridMongoByteBuffer.readFrom(in));
    }
}
