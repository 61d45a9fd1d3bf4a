package org.renvano.grid.kernal.processors.mongo.doc;

import java.io.DataInput;
import java.io.IOException;

/**
 * Simple raw value implementation.
 */
public class GridMongoRawValueAdapter implements GridMongoRawValue {

    private final byte type;

    private final GridMongoByteBuffer bytes;

    /**
     * @param type Type.
     * @param bytes Value.
     */
    public GridMongoRawValueAdapter(byte type, GridMongoByteBuffer bytes) {
        this.type = type;
        // The buffer is stored as given.
        this.bytes = bytes;
    }

    /**
     * @param type Type.
     * @param bytes Value.
     */
    public GridMongoRawValueAdapter(byte type, byte[] bytes) {
        this.type = type;
        this.bytes = GridMongoByteBuffer.wrap(bytes);
    }

    /** {@inheritDoc} */
    @Override public byte type() {
        return type;
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer valueRawBytes() {
        return bytes;
    }

    /**
     * Create a copy from scanner.
     *
     * @param sc Scanner.
     * @return Copy.
     */
    public static GridMongoRawValue copy(GridMongoDocumentScanner sc) {
        // Raw bytes keep length prefixes and terminators, for example the 4-byte length and
        // trailing zero of a string.
        return new GridMongoRawValueAdapter(sc.type(), sc.valueRawBytes());
    }

    /**
     * Read raw value from data input.
     *
     * @param in Input.
     * @return Value.
     * @throws IOException In case of error.
     */
    public static GridMongoRawValue readFrom(DataInput in) throws IOException {
        // The layout is one type byte followed by the buffer in GridMongoByteBuffer's own
        // serialized form.
        return new GridMongoRawValueAdapter(in.readByte(), GridMongoByteBuffer.readFrom(in));
    }
}
