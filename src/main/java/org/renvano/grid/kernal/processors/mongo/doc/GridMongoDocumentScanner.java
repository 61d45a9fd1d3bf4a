package org.renvano.grid.kernal.processors.mongo.doc;

import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;

/**
 * Cursor over BSON-style bytes. When docBegin is set, pos points at a document's 4-byte length.
 * Otherwise it points at a field's type byte, which is followed by the zero-terminated field name
 * and then the value.
 */
public class GridMongoDocumentScanner implements GridMongoValue, GridMongoRawValue {

    protected final GridMongoByteBuffer bytes;

    protected int pos;
    protected boolean docBegin = true;

    /**
     * Cached offset of the current field name's zero terminator. Zero means it has not been
     * computed yet; a real terminator can never sit at 0 because the type byte comes first.
     */
    private int fieldNameEnd;

    /**
     * @param bytes Document bytes.
     */
    public GridMongoDocumentScanner(GridMongoByteBuffer bytes) {
        assert bytes != null;

        this.bytes = bytes;
    }

    /**
     * @param bytes Document bytes.
     */
    public GridMongoDocumentScanner(byte[] bytes) {
        this(GridMongoByteBuffer.wrap(bytes));
    }

    /**
     * @param doc Document wrapper.
     */
    public GridMongoDocumentScanner(GridMongoDocument doc) {
        this(doc.bytes());
    }

    /**
     * @return Document bytes.
     */
    public GridMongoByteBuffer document() {
        return bytes;
    }

    /**
     * @param type ValType.
     * @param valStart Value start.
     * @return Value end index.
     */
    private int nextPos(byte type, int valStart) {
        // Returns the offset just past the value. A string "ab" is stored as length 3 plus "ab\0",
        // so its end is valStart + 3 + 4 = valStart + 7.
        switch (type) {
            case TYPE_MIN_KEY:
            case TYPE_MAX_KEY:
            case TYPE_NULL:
            case TYPE_UNDEFINED: {
                return valStart;
            }

            case TYPE_BOOLEAN: {
                return valStart + 1;
            }

            case TYPE_OBJECT_ID: {
                return valStart + 12;
            }

            // The stored string is followed by a 12-byte id: 4 length bytes + 12 = 16.
            case TYPE_DB_POINTER: {
                return checkedEnd(valStart, valStart + bytes.getInt(valStart) + 16);
            }

            case TYPE_INT: {
                return valStart + 4;
            }

            case TYPE_DOUBLE:
            case TYPE_TIMESTAMP:
            case TYPE_LONG: {
                return valStart + 8;
            }

            case TYPE_STRING:
            case TYPE_JS_CODE:
            case TYPE_SYMBOL: {
                return checkedEnd(valStart, valStart + bytes.getInt(valStart) + 4);
            }

            case TYPE_DOCUMENT:
            case TYPE_ARRAY: {
                // Document and array lengths already include their own 4-byte prefix, so nothing
                // is added.
                return checkedEnd(valStart, valStart + bytes.getInt(valStart));
            }

            case TYPE_JS_CODE_WITH_SCOPE: {
                return checkedEnd(valStart, valStart + bytes.getInt(valStart));
            }

            case TYPE_BINARY: {
                // The stored length covers only the payload. The extra 5 bytes are the length int
                // and the subtype byte.
                return checkedEnd(valStart, valStart + bytes.getInt(valStart) + 5);
            }

            case TYPE_REGEXP: {
                // Pattern and options are two zero-terminated strings. Nothing checks the buffer
                // bounds while searching for the terminators.
                while (bytes.get(valStart) != 0)
                    valStart += 1;

                valStart += 1;

                while (bytes.get(valStart) != 0)
                    valStart += 1;

                return valStart + 1;
            }

            case TYPE_UTC_DATETIME: {
                return valStart + 8;
            }

            default:
                throw new GridMongoRuntimeException("Unknown value type: " + type);
        }
    }

    /**
     * @param valStart Value start.
     * @param end Value end computed from the length stored in the document.
     * @return Value end index.
     */
    private int checkedEnd(int valStart, int end) {
        // If a huge stored length wraps the int negative, end falls below valStart and is rejected
        // here too.
        if (end < valStart || end > bytes.size())
            throw new GridMongoRuntimeException("Invalid value length at position: " + valStart);

        return end;
    }

    /**
     * @return Next value position.
     */
    public int nextPosition() {
        // The first field follows the 4-byte length prefix.
        if (docBegin)
            return pos + 4;

        return nextPos(bytes.get(pos), fieldNameEnd() + 1);
    }

    /**
     * @return {@code true} If the next field is read successfully.
     */
    public boolean next() {
        int p = nextPosition();

        byte type = bytes.get(p);

        // A zero type byte ends the document. pos and docBegin stay unchanged, so the scanner is
        // still on the last field.
        if (type == TYPE_NO_VALUE)
            return false;

        // Accepted types are -1 (min key), 1 to 18, and 127 (max key).
        assert type >= -1 && type <= 18 || type == 127 : (int)type;

        pos = p;
        docBegin = false;
        // The cached name end belonged to the previous field.
        fieldNameEnd = 0;

        return true;
    }

    /**
     * @return Field name end offset.
     */
    public int fieldNameEnd() {
        assert !docBegin;

        int p = fieldNameEnd;

        if (p != 0)
            return p;

        p = pos;

        while (bytes.get(++p) != 0);

        fieldNameEnd = p;

        return p;
    }

    /**
     * Move scanner down the document struct.
     *
     * @return {@code true} If we've moved successfully.
     */
    public boolean down() {
        // Already at a document start, so there is nothing to enter.
        if (docBegin)
            return true;

        byte type = bytes.get(pos);

        if (type != TYPE_ARRAY && type != TYPE_DOCUMENT)
            return false;

        // The nested value starts at its own length prefix, which is exactly a document-begin
        // position.
        pos = fieldNameEnd() + 1;
        docBegin = true;

        return true;
    }

    /**
     * @return {@code true} If we are at document begin.
     */
    public boolean isDocumentBegin() {
        return docBegin;
    }

    /**
     * @return Position.
     */
    public int position() {
        return pos;
    }

    /**
     * Set position.
     *
     * @param pos Position;
     * @param docBegin Document begin.
     */
    public void position(int pos, boolean docBegin) {
        assert pos >= 0 : pos;

        this.pos = pos;
        this.docBegin = docBegin;
        // Any cached name end refers to the old position.
        fieldNameEnd = 0;
    }

    /**
     * Positions the scanner at a field whose name length is known.
     *
     * @param pos Field start position (its type byte).
     * @param fieldNameLen Field name length; 255 if the name end must be found by scanning.
     */
    public void position(int pos, int fieldNameLen) {
        assert pos > 3 : pos; // Greater than document size field.

        this.pos = pos;
        this.docBegin = false;
        // Length 255 leaves the name end to be found by fieldNameEnd().
        this.fieldNameEnd = fieldNameLen == 255 ? 0 : pos + fieldNameLen;
    }

    /**
     * @param pos New field name end position.
     */
    public void fieldNameEnd(int pos) {
        // pos must be the offset of the name's zero terminator. Every value read computes its
        // start from it.
        assert !docBegin;

        fieldNameEnd = pos;
    }

    /**
     * @return Field name.
     */
    public String fieldName() {
        assert !docBegin;

        int start = pos + 1;

        return GridMongoUtil.string(bytes.sub(start, fieldNameEnd() - start).toArray());
    }

    /**
     * @return Field name bytes.
     */
    public GridMongoByteBuffer fieldNameBytes() {
        assert !docBegin;

        int start = pos + 1;

        return bytes.sub(start, fieldNameEnd() - start);
    }

    /**
     * Check if the field is equal to the given name bytes.
     *
     * @param name Field name bytes.
     * @return {@code true} If field name matches to the given.
     */
    public boolean fieldNameEquals(GridMongoByteBuffer name) {
        assert !docBegin;

        int p = pos + 1;

        int len = bytes.size();

        for (int i = 0; i < name.size(); i++) {
            if (p == len || bytes.get(p) != name.get(i))
                return false;

            p++;
        }

        // Requiring the terminator here means a longer name sharing the given prefix does not
        // match.
        if (bytes.get(p) != 0)
            return false;

        // The end is already known, so it is cached for the value reads that follow.
        fieldNameEnd = p;
        return true;
    }

    /**
     * @return Document size in bytes.
     */
    public int currentDocumentSize() {
        // Valid only at a document start, where pos holds the length prefix.
        assert docBegin;

        return bytes.getInt(pos);
    }

    /**
     * @return {@code true} If current field name starts with {@code '$'}.
     */
    public boolean isFieldName$() {
        assert !docBegin;

        // First byte after the field type is '$'.
        return bytes.get(pos + 1) == '$';
    }

    /** {@inheritDoc} */
    @Override public byte type() {
        assert !docBegin;

        return bytes.get(pos);
    }

    /** {@inheritDoc} */
    @Override public int valueInt() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_INT;

        int p = fieldNameEnd() + 1;

        return bytes.getInt(p);
    }

    /** {@inheritDoc} */
    @Override public long valueLong() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_LONG;

        int p = fieldNameEnd() + 1;

        return bytes.getLong(p);
    }

    /** {@inheritDoc} */
    @Override public double valueDouble() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_DOUBLE;

        int p = fieldNameEnd() + 1;

        return bytes.getDouble(p);
    }

    /** {@inheritDoc} */
    @Override public boolean valueBoolean() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_BOOLEAN;

        int p = fieldNameEnd() + 1;

        // Booleans are one byte, 1 or 0.
        if (bytes.get(p) == 1)
            return true;

        assert bytes.get(p) == 0;

        return false;
    }

    /** {@inheritDoc} */
    @Override public long valueUTCDateTime() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_UTC_DATETIME;

        int p = fieldNameEnd() + 1;

        return bytes.getLong(p);
    }

    /** {@inheritDoc} */
    @Override public long valueTimestamp() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_TIMESTAMP;

        int p = fieldNameEnd() + 1;

        return bytes.getLong(p);
    }

    /**
     * @param prefixLen Prefix length.
     * @param suffixLen Suffix length.
     * @return Raw bytes of the document value, taking into account given prefix and suffix.
     */
    private GridMongoByteBuffer valueRawBytes(int prefixLen, int suffixLen) {
        assert !docBegin;

        // For the string "ab", valueBytes passes prefix 4 and suffix 1, which leaves the 2 bytes
        // "ab".
        int begin = fieldNameEnd() + 1;
        int end = nextPos(bytes.get(pos), begin);

        begin += prefixLen;

        return bytes.sub(begin, end - begin - suffixLen);
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer valueRawBytes() {
        return valueRawBytes(0, 0);
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer valueBytes() {
        switch (bytes.get(pos)) {
            case TYPE_BINARY:
                // Skips only the length int. The subtype byte stays in the result.
                return valueRawBytes(4, 0);

            case TYPE_STRING:
            case TYPE_JS_CODE:
            case TYPE_SYMBOL:
                return valueRawBytes(4, 1);

            default:
                // Documents keep their length prefix here, which lets valueScanner start a new
                // scanner at document begin.
                return valueRawBytes(0, 0);
        }
    }

    /** {@inheritDoc} */
    @Override public GridMongoDocumentScanner valueScanner() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_DOCUMENT || bytes.get(pos) == TYPE_ARRAY;

        // Offsets in the new scanner are relative to the nested value, not to this document.
        return new GridMongoDocumentScanner(valueBytes());
    }
}
