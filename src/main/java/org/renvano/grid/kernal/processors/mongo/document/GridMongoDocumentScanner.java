/*
 * Walks a BSON-encoded buffer in place as a forward cursor, reading the current element's type,
 * name and value without copying the document. The cursor sits either at a document header
 * (docBegin set, pos at the 4-byte size) or at an element's type byte. next() steps to the
 * following element by working out the current value's length from its type, and down() enters a
 * nested document or array in the same buffer. The end of the current name is found on first use
 * and cached until the cursor moves, and valueScanner() opens a separate cursor over a nested
 * value.
 */
package org.renvano.grid.kernal.processors.mongo.document;

import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;

public class GridMongoDocumentScanner implements GridMongoValue, GridMongoRawValue {
    protected final GridMongoByteBuffer bytes;

    /**
     * Offset of the current document's size field when docBegin is set, otherwise the offset of
     * the current element's type byte.
     */
    protected int pos;

    /**
     * Starts true with pos 0, so a new scanner sits on the root document's header.
     */
    protected boolean docBegin = true;

    /**
     * Cached offset of the current name's zero terminator. 0 means not found yet; it is never a
     * real value, because elements start at offset 4 or later.
     */
    private int fieldNameEnd;

    public GridMongoDocumentScanner(GridMongoByteBuffer bytes) {
        assert bytes != null;

        this.bytes = bytes;
    }

    public GridMongoDocumentScanner(byte[] bytes) {
        this(GridMongoByteBuffer.wrap(bytes));
    }

    public GridMongoDocumentScanner(GridMongoDocument doc) {
        this(doc.bytes());
    }

    public GridMongoByteBuffer document() {
        return bytes;
    }

    /**
     * Returns the end of a length-prefixed value as valStart + len + extra, computed in long so a
     * huge len cannot wrap. A len below minLen, or an end past the buffer, is rejected. For
     * example, string "ab" (len 3, counting its zero) at offset 10, with extra 4 for the length
     * field, ends at 17.
     */
    private int valueEnd(int valStart, int len, int minLen, int extra) {
        long end = (long)valStart + len + extra;

        if (len < minLen || end > bytes.size())
            throw new GridMongoRuntimeException("Invalid value length: " + len);

        return (int)end;
    }

    /**
     * Returns the offset of the zero byte that ends the C string at p, and fails if the buffer
     * ends first; callers add 1 to step past it.
     */
    private int cstringEnd(int p) {
        int size = bytes.size();

        while (p < size && bytes.get(p) != 0)
            p++;

        if (p >= size)
            throw new GridMongoRuntimeException("Unterminated string at position: " + p);

        return p;
    }

    /**
     * Maps a value's type and start offset to the offset just past the value. Fixed-width types
     * add their width. Documents and arrays use their own size, which includes the size field, so
     * it is at least 5 with the terminator. Strings add the 4-byte length field, binary adds that
     * field plus the subtype byte, and a DB pointer adds the length field plus a 12-byte id. Types
     * without a value take no bytes.
     */
    private int nextPos(byte type, int valStart) {
        switch (type) {
            case TYPE_DOUBLE:
            case TYPE_UTC_DATETIME:
            case TYPE_LONG:
            case TYPE_TIMESTAMP:
                return valStart + 8;

            case TYPE_OBJECT_ID:
                return valStart + 12;

            case TYPE_DOCUMENT:
            case TYPE_ARRAY:
                return valueEnd(valStart, bytes.getInt(valStart), 5, 0);

            case TYPE_JS_CODE:
            case TYPE_STRING:
            case TYPE_SYMBOL:
                return valueEnd(valStart, bytes.getInt(valStart), 1, 4);

            case TYPE_BINARY:
                return valueEnd(valStart, bytes.getInt(valStart), 0, 5);

            case TYPE_INT:
                return valStart + 4;

            case TYPE_BOOLEAN:
                return valStart + 1;

            // A regular expression is two C strings, pattern then options, so the scan steps past
            // both terminators.
            case TYPE_REGEXP:
                valStart = cstringEnd(valStart);

                valStart = cstringEnd(valStart + 1);

                return valStart + 1;

            case TYPE_DB_POINTER:
                return valueEnd(valStart, bytes.getInt(valStart), 1, 16);

            case TYPE_JS_CODE_WITH_SCOPE:
                return valueEnd(valStart, bytes.getInt(valStart), 4, 0);

            case TYPE_UNDEFINED:
            case TYPE_NULL:
            case TYPE_MAX_KEY:
            case TYPE_MIN_KEY:
                return valStart;

            default:
                throw new GridMongoRuntimeException("Unknown value type: " + type);
        }
    }

    /**
     * At a header, the first element follows the 4-byte size; otherwise, the next element follows
     * the current value.
     */
    public int nextPosition() {
        if (docBegin)
            return pos + 4;

        return nextPos(bytes.get(pos), fieldNameEnd() + 1);
    }

    /**
     * A zero type byte is the document's terminator, so the method returns false and leaves the
     * cursor where it was, and repeated calls keep returning false.
     */
    public boolean next() {
        int p = nextPosition();

        byte type = bytes.get(p);

        if (type == 0)
            return false;

        assert type >= -1 && type <= 18 || type == 127 : (int)type;

        pos = p;

        docBegin = false;

        // Clears the name cache, since it belonged to the previous element.
        fieldNameEnd = 0;

        return true;
    }

    /**
     * Scans from just after the type byte on first use, then returns the cached offset.
     */
    public int fieldNameEnd() {
        assert !docBegin;

        int p = fieldNameEnd;

        if (p != 0)
            return p;

        // Scan to 0.
        p = cstringEnd(pos + 1);

        return (fieldNameEnd = p);
    }

    /**
     * Enters the current document or array value by placing the cursor on its size field as a
     * header. At a header the cursor is already inside, so it stays put and returns true; other
     * types return false without moving. No method here moves back to the parent; returning means
     * restoring a saved offset with position(int, boolean).
     */
    public boolean down() {
        if (docBegin)
            return true;

        byte type = bytes.get(pos);

        if (type != TYPE_DOCUMENT && type != TYPE_ARRAY)
            return false;

        pos = fieldNameEnd() + 1;

        docBegin = true;

        return true;
    }

    public boolean isDocumentBegin() {
        return docBegin;
    }

    public int position() {
        return pos;
    }

    /**
     * Moves to any offset, either as a document header or as an element's type byte, and drops the
     * name cache.
     */
    public void position(int pos, boolean docBegin) {
        assert pos >= 0 : pos;

        this.pos = pos;

        this.docBegin = docBegin;

        this.fieldNameEnd = 0;
    }

    /**
     * Moves to an element whose name length is known, so no scan is needed. fieldNameLen is the
     * distance from the type byte to the name's terminator; for example, name "ab" at offset 4
     * gives 3, with the terminator at 7.
     */
    public void position(int pos, int fieldNameLen) {
        assert pos > 3 : pos; // Greater than document size field.

        int nameEnd = pos + fieldNameLen;

        // Length 255 means the actual name end has to be found by scanning.
        if (fieldNameLen == 255)
            nameEnd = cstringEnd(nameEnd);

        this.pos = pos;

        this.docBegin = false;

        this.fieldNameEnd = nameEnd;
    }

    public String fieldName() {
        assert !docBegin;

        int start = pos + 1;

        return GridMongoUtil.string(bytes.sub(start, fieldNameEnd() - start).toArray());
    }

    public GridMongoByteBuffer fieldNameBytes() {
        assert !docBegin;

        int start = pos + 1;

        return bytes.sub(start, fieldNameEnd() - start);
    }

    /**
     * Compares the current name with name byte by byte, without decoding. On a match, the
     * terminator offset is cached so later value reads skip the scan.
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

        if (bytes.get(p) != 0)
            return false;

        fieldNameEnd = p;

        return true;
    }

    /**
     * Reads the size field under the header, which counts the whole document, including that field
     * and its terminator.
     */
    public int currentDocumentSize() {
        assert docBegin;

        return bytes.getInt(pos);
    }

    /**
     * True when the name starts with '$'; an empty name reads its terminator and gives false.
     */
    public boolean isFieldName$() {
        assert !docBegin;

        return bytes.get(pos + 1) == '$';
    }

    @Override public byte type() {
        assert !docBegin;

        return bytes.get(pos);
    }

    /**
     * Each typed getter reads at the byte after the name's terminator, where the value starts; the
     * type asserts check only when assertions are on.
     */
    @Override public int valueInt() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_INT;

        int p = fieldNameEnd() + 1;

        return bytes.getInt(p);
    }

    @Override public long valueLong() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_LONG;

        int p = fieldNameEnd() + 1;

        return bytes.getLong(p);
    }

    @Override public double valueDouble() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_DOUBLE;

        int p = fieldNameEnd() + 1;

        return bytes.getDouble(p);
    }

    @Override public boolean valueBoolean() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_BOOLEAN;

        int p = fieldNameEnd() + 1;

        if (bytes.get(p) == 1) // True if equal to 1.
            return true;

        // A byte other than 0 or 1 fails only under assertions, and otherwise reads as false.
        assert bytes.get(p) == 0;

        return false;
    }

    @Override public long valueUTCDateTime() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_UTC_DATETIME;

        int p = fieldNameEnd() + 1;

        return bytes.getLong(p);
    }

    @Override
    public long valueTimestamp() {
        assert !docBegin;
        assert bytes.get(pos) == TYPE_TIMESTAMP;

        int p = fieldNameEnd() + 1;

        return bytes.getLong(p);
    }

    /**
     * Slices the current value from just after the name to its computed end, then trims prefixLen
     * bytes from the front and suffixLen bytes from the back.
     */
    private GridMongoByteBuffer valueRawBytes(int prefixLen, int suffixLen) {
        assert !docBegin;

        int begin = fieldNameEnd() + 1;

        int end = nextPos(bytes.get(pos), begin);

        begin = begin + prefixLen;

        return bytes.sub(begin, end - begin - suffixLen);
    }

    @Override public GridMongoByteBuffer valueRawBytes() {
        return valueRawBytes(0, 0);
    }

    /**
     * Strips framing by type. Strings, code and symbols lose the length field and the trailing
     * zero, so "ab" yields 2 bytes. Binary loses only the length field and keeps the subtype byte
     * first. Other types, documents included, return the full raw value.
     */
    @Override public GridMongoByteBuffer valueBytes() {
        switch (bytes.get(pos)) {
            case TYPE_STRING:
            case TYPE_JS_CODE:
            case TYPE_SYMBOL:
                return valueRawBytes(4,1);
            case TYPE_BINARY:
                return valueRawBytes(4,0);
            default:
                return valueRawBytes(0,0);
        }
    }

    /**
     * A document or array value keeps its own size field and terminator, so the slice is a
     * complete document. The new scanner starts at its offset 0 as a header and moves
     * independently of this one.
     */
    @Override public GridMongoDocumentScanner valueScanner() {
        assert !docBegin;

        byte type = bytes.get(pos);

        assert type == TYPE_DOCUMENT || type == TYPE_ARRAY;

        return new GridMongoDocumentScanner(valueBytes());
    }
}
