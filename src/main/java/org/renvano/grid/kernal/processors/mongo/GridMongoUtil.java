package org.renvano.grid.kernal.processors.mongo;

import com.google.common.primitives.Bytes;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import org.bson.BSON;
import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.LazyBSONCallback;
import org.bson.LazyBSONObject;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteArrayDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValue;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValueAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexDescriptor;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoResponse;
import org.renvano.grid.lang.GridPair;
import org.renvano.grid.typedef.C1;
import org.renvano.grid.typedef.F;

/**
 * Mongo utility constants and methods.
 */
public class GridMongoUtil {
    /** UTF-8 charset. */
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /** UTF-8 decoder. */
    private static final Utf8Decoder decoder = new Utf8Decoder();

    public static final String _ID_STR = "_id";

    public static final GridMongoByteBuffer _ID = bytes(_ID_STR);

    public static final GridMongoIndexDescriptor _ID_KEY = new GridMongoIndexDescriptor(F.asList(_ID));

    public static final String _ID_IDX_NAME = "_id_";

    /** Suffix for collection name for re-indexing. */
    public static final String REINDEX_SUFFIX = "_reIndex_";

    /**
     * A BSON empty document: the little-endian int32 total length 5, followed by the terminating
     * zero byte.
     */
    public static final GridMongoByteBuffer EMPTY_DOC = GridMongoByteBuffer.wrap(new byte[] {5, 0, 0, 0, 0});

    public static final GridMongoByteBuffer EMPTY_BUF = GridMongoByteBuffer.wrap(new byte[0]);

    public static final byte UTF8_$ = '$';

    public static final byte UTF8_POINT = '.';

    public static final byte UTF8_i = 'i';

    public static final byte UTF8_m = 'm';

    public static final byte UTF8_x = 'x';

    public static final byte UTF8_s = 's';

    public static final byte UTF8_ASTERISK = '*';

    public static final byte ZERO = 0;

    /** Cached byte representations of small array indexes. */
    private static final GridMongoByteBuffer[] ARR_IDXS;

    /** "Command" suffix. */
    private static final GridMongoByteBuffer CMD = bytes(".$cmd");

    /** "System indexes" suffix. */
    private static final GridMongoByteBuffer SYS_IDX = bytes(".system.indexes");

    /** "System JS" suffix. */
    private static final GridMongoByteBuffer SYS_JS = bytes(".system.js");

    public static final GridMongoByteBuffer SYS_NAMESPACES = bytes(".system.namespaces");

    public static final GridMongoByteBuffer OK = bytes("ok");

    public static final GridMongoRawValue ONE_DOUBLE = GridMongoValueAdapter.doubleValue(1.0).raw();

    /** System collection prefix.*/
    private static final byte[] SYSTEM_COL_PREFIX = byteArray("system.");

    /**
     * Tries to create an index name matching mongo documentation:
     *
     * <i>The index name. MongoDB, by default, creates an index name by concatenating the indexed keys and each key's
     * direction in the index ( i.e. 1 or -1) using underscores as a separator. For example, an index created on
     * { item : 1, quantity: -1 } has the name item_1_quantity_-1.
     *
     * NOTE: a trailing {_id: 1} path is not written, the method will ignore such path and return
     * name for an index on other fields.
     *
     * @param idxDesc Index descriptor.
     * @return Index name.
     */
    public static String createIndexName(GridMongoIndexDescriptor idxDesc) {
        StringBuilder idxName = new StringBuilder();

        for (int i = 0; i < idxDesc.paths().size(); i++) {
            GridMongoByteBuffer path = idxDesc.paths().get(i);

            // Only a trailing _id path is skipped; _id in any other position is named. A
            // descriptor whose only path is _id yields an empty name.
            if (i == idxDesc.paths().size() - 1 && path.equals(_ID))
                break;

            if (idxName.length() != 0)
                idxName.append('_');

            idxName.append(string(path.toArray()));
            idxName.append('_');
            // A hashed index labels every field "hashed" regardless of direction; otherwise
            // reverse[i] selects -1. Example: paths [a, _id] give "a_1".
            idxName.append(idxDesc.hashed() ? "hashed" : idxDesc.reverse()[i] ? "-1" : "1");
        }

        return idxName.toString();
    }

    /**
     * Strict UTF-8 decoder.
     */
    private static class Utf8Decoder {
        /** Minimal code point encoded with 2 bytes. */
        private static final int MIN_2_BYTES = 0x80;

        /** Minimal code point encoded with 3 bytes. */
        private static final int MIN_3_BYTES = 0x800;

        /** Minimal code point encoded with 4 bytes. */
        private static final int MIN_4_BYTES = 0x10000;

        /** Maximal code point. */
        private static final int MAX_CODE_POINT = 0x10FFFF;

        /**
         * Decodes UTF-8 bytes into characters.
         *
         * @param bytes UTF-8 bytes.
         * @param off Offset.
         * @param len Length.
         * @param chars Target character array.
         * @return Number of decoded characters.
         * @throws GridException If byte sequence is not valid UTF-8.
         */
        public int decode(GridMongoByteBuffer bytes, int off, int len, char[] chars) throws GridException {
            // Decodes bytes [off, off + len) into chars starting at index 0 and returns the number
            // of chars written. Stray continuation bytes, overlong forms, lead bytes 0xF8 and
            // above, code points over 0x10FFFF and encoded surrogates are all rejected.
            int pos = off;

            int cntr = 0;

            int end = len + off;

            try {
                // Fast path for ASCII prefix.
                for (; pos < end; pos++) {
                    // The first negative byte (0x80 and above, read as signed) ends the ASCII run.
                    // The main loop below starts at that same byte.
                    byte ch = bytes.get(pos);

                    if (ch < 0)
                        break;

                    chars[cntr++] = (char)ch;
                }

                while (pos < end) {
                    // Masking with 0xff turns the signed byte into 0..255, so the lead-byte ranges
                    // compare as unsigned.
                    int ch = bytes.get(pos++) & 0xff;

                    if (ch >= 0x80) {
                        // Bytes 0x80..0xBF are continuation bytes and cannot start a sequence.
                        if (ch < 0xc0)
                            throw new GridMongoIoException("Illegal UTF-8 sequence.");

                        if (ch < 0xe0) {
                            ch = (ch & 0x1f) << 6;

                            checkByte(bytes.get(pos));

                            ch |= bytes.get(pos++) & 0x3f;

                            // Lead bytes 0xC0 and 0xC1 give values below 0x80, so they are
                            // rejected here as overlong. Example: C0 80 decodes to 0.
                            checkMinimal(ch, MIN_2_BYTES);
                        }
                        else if (ch < 0xf0) {
                            ch = (ch & 0xf) << 12;

                            checkByte(bytes.get(pos));

                            ch |= (bytes.get(pos++) & 0x3f) << 6;

                            checkByte(bytes.get(pos));

                            ch |= bytes.get(pos++) & 0x3f;

                            checkMinimal(ch, MIN_3_BYTES);
                        }
                        else {
                            // Bytes 0xF8 and above would start five- or six-byte forms, which are
                            // not accepted.
                            if (ch >= 0xf8)
                                throw new GridMongoIoException("Illegal UTF-8 sequence.");

                            ch = (ch & 7) << 18;

                            checkByte(bytes.get(pos));

                            ch |= (bytes.get(pos++) & 0x3f) << 12;

                            checkByte(bytes.get(pos));

                            ch |= (bytes.get(pos++) & 0x3f) << 6;

                            checkByte(bytes.get(pos));

                            ch |= bytes.get(pos++) & 0x3f;

                            checkMinimal(ch, MIN_4_BYTES);
                        }
                    }

                    // Four-byte leads 0xF4..0xF7 can produce values up to 0x1FFFFF. Example: F4 90
                    // 80 80 gives 0x110000, which is rejected.
                    if (ch > MAX_CODE_POINT)
                        throw new GridMongoIoException("Illegal UTF-8 sequence.");

                    // Supplementary code points need two UTF-16 chars. Example U+1F600: 0x1F600 -
                    // 0x10000 = 0xF600, high = 0xD800 + 0x3D = 0xD83D, low = 0xDC00 + 0x200 =
                    // 0xDE00.
                    if (ch > 0xffff) {
                        // Encode as surrogate pair.
                        ch -= 0x10000;

                        chars[cntr++] = (char)(0xd800 + (ch >> 10));

                        chars[cntr++] = (char)(0xdc00 + (ch & 0x3ff));

                        continue;
                    }

                    // Code points 0xD800..0xDFFF are UTF-16 surrogates, so a three-byte encoding
                    // of one (e.g. ED A0 80) is rejected. ASCII bytes that reach the main loop
                    // after a multibyte sequence pass this check unchanged.
                    if (ch >= 0xd800 && ch < 0xe000)
                        throw new GridMongoIoException("Illegal UTF-8 sequence.");

                    chars[cntr++] = (char)ch;
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // An ArrayIndexOutOfBoundsException raised in the loop, including one from writing
                // past the end of chars, is reported as an illegal sequence.
                throw new GridMongoIoException("Illegal UTF-8 sequence.", e);
            }

            // A sequence whose continuation bytes lie past off + len is still read from beyond the
            // requested range. This check rejects it once pos has run past end.
            if (pos > end)
                throw new GridMongoIoException("Illegal UTF-8 sequence.");

            return cntr;
        }

        /**
         * Checks that the byte is a continuation byte.
         *
         * @param ch Byte.
         * @throws GridException If it is not.
         */
        private static void checkByte(int ch) throws GridException {
            // Only bits 6 and 7 are tested, and sign extension of the byte passed in leaves them
            // untouched.
            if ((ch & 0xc0) != 0x80)
                throw new GridMongoIoException("Illegal UTF-8 sequence.");
        }

        /**
         * Checks that the code point is not encoded with more bytes than needed.
         *
         * @param ch Code point.
         * @param minVal Minimal value for the used encoding length.
         * @throws GridException If encoding is not minimal.
         */
        private static void checkMinimal(int ch, int minVal) throws GridException {
            if (ch >= minVal)
                return;

            throw new GridMongoIoException("Illegal UTF-8 sequence.");
        }
    }

    static {
        // Keys 0..99 share these cached buffers.
        ARR_IDXS = new GridMongoByteBuffer[100];

        for (int i = 0; i < ARR_IDXS.length; i++)
            ARR_IDXS[i] = GridMongoByteBuffer.wrap(String.valueOf(i).getBytes());
    }

    /**
     * Converts an array index to byte representation.
     *
     * @param idx Array index.
     * @return Bytes.
     */
    public static GridMongoByteBuffer arrayIndexBytes(int idx) {
        // idx must be non-negative. Indexes from 100 up get a new buffer on each call.
        return idx < ARR_IDXS.length ? ARR_IDXS[idx] : GridMongoByteBuffer.wrap(String.valueOf(idx).getBytes());
    }

    /**
     * Sum of byte sizes of all indexes in range [0, arrIdx].
     *
     * @param arrIdx Upper bound index.
     * @return Size of all indexes in bytes.
     */
    public static int sizeOfIndexesUpTo(int arrIdx) {
        // Indexes above 10^9 are rejected.
        int upperLimit = 1000000000;

        if (arrIdx > upperLimit)
            throw new GridMongoRuntimeException("Array index is too large: " + arrIdx);

        int res = 0;

        // Each key costs its digit count plus the zero byte ending a BSON key, so one-digit keys
        // take 2 bytes and two-digit keys take 3. Each pass adds a whole decade. Example arrIdx
        // 12: keys 0..9 give 10 * 2 = 20 and keys 10..12 give 3 * 3 = 9, for a total of 29.
        int idxSize = 2;

        int idx = 10;

        int start = 0;

        while (arrIdx >= idx) {
            res += (idx - start) * idxSize;

            start = idx;

            idx *= 10;

            idxSize++;
        }

        return res + (arrIdx - start + 1) * idxSize;
    }

    /**
     * Gets size as byte array of specified array index.
     *
     * @param arrIdx Array index.
     * @return Size in bytes of specified array index.
     */
    public static int indexSize(int arrIdx) {
        // Digit count plus one terminating byte. Example: 0 gives 2, 9 gives 2, 100 gives 4.
        return arrIdx == 0 ? 2 : (int)Math.log10(arrIdx) + 2;
    }

    /**
     * Constructs full collection name from "db" portion and "command" portion.
     *
     * @param cmdDB "db" portion.
     * @param colName "command" portion (encoded as a BSON string).
     * @return Full collection name (e.g. my_db.$cmd).
     */
    public static byte[] commandCollectionName(byte[] cmdDB, GridMongoByteBuffer colName) {
        // The last 4 bytes of cmdDB are dropped and colName is appended as is. Example:
        // "admin.$cmd" (10 bytes) keeps "admin." (6 bytes), then colName follows. cmdDB must be at
        // least 4 bytes long.
        byte[] fullColName = new byte[cmdDB.length - 4 + colName.size()];

        System.arraycopy(cmdDB, 0, fullColName, 0, cmdDB.length - 4);

        colName.copyTo(fullColName, cmdDB.length - 4);

        return fullColName;
    }

    /**
     * Encodes a BSON object into bytes.
     *
     * @param obj BSON object.
     * @return BSON object as binary.
     */
    public static byte[] encodeObject(BSONObject obj) {
        try {
            return BSON.encode(obj);
        }
        catch (RuntimeException e) {
            // Runtime failures from the BSON encoder are rethrown as GridMongoRuntimeException
            // with the cause kept.
            throw new GridMongoRuntimeException("Failed to encode a BSONObject into binary.", e);
        }
    }

    /**
     * Decodes bytes into an BSON object.
     *
     * @param bytes BSON object encoded as binary.
     * @return BSON object decoded from the given bytes.
     */
    public static BSONObject decodeObject(byte[] bytes) {
        try {
            return BSON.decode(bytes);
        }
        catch (RuntimeException e) {
            throw new GridMongoRuntimeException("Failed to decode binary into BSONObject.", e);
        }
    }

    /**
     * Creates a Mongo response message from BSON objects.
     *
     * @param objs BSON objects.
     * @return Response message.
     */
    public static GridMongoResponse response(BSONObject... objs) {
        GridMongoResponse res = new GridMongoResponse(GridMongoResponse.FLAG_AWAIT_CAPABLE, 0, 0);

        for (BSONObject obj : objs) {
            // Null objects are skipped, so the reply can hold fewer documents than were passed in.
            if (obj != null)
                res.add(GridMongoByteBuffer.wrap(encodeObject(obj)));
        }

        return res;
    }

    /**
     * Creates a Mongo response message from mongo documents.
     *
     * @param objs Documents.
     * @return Response message.
     */
    public static GridMongoResponse response(GridMongoDocument... objs) {
        GridMongoResponse res = new GridMongoResponse(GridMongoResponse.FLAG_AWAIT_CAPABLE, 0, 0);

        for (GridMongoDocument obj : objs) {
            if (obj != null)
                res.add(obj.bytes());
        }

        return res;
    }

    /**
     * Creates a Mongo response message from byte arrays containing valid BSON objects.
     *
     * @param bsonObjs BSON objects in bytes.
     * @param cursorId Cursor ID. 0 means that there is no cursor available for getting additional data.
     * @param startingFrom Starting from. Specifies offset of the first object in the {@code bsonObjs} array.
     * @return Response message.
     */
    public static GridMongoResponse response(Iterable<GridMongoByteBuffer> bsonObjs, long cursorId, int startingFrom) {
        GridMongoResponse res = new GridMongoResponse(GridMongoResponse.FLAG_AWAIT_CAPABLE, cursorId, startingFrom);

        for (GridMongoByteBuffer obj : bsonObjs) {
            if (obj != null)
                res.add(obj);
        }

        return res;
    }

    /**
     * Builds a Mongo byte array from the given string.
     *
     * @param str String.
     * @return String bytes.
     */
    public static GridMongoByteBuffer bytes(String str) {
        return GridMongoByteBuffer.wrap(byteArray(str));
    }

    /**
     * Decodes UTF-8 byte array to characters.
     *
     * @param bytes UTF-8 bytes.
     * @param chars Allocated character array. Should have enough room for resulting string.
     * @return Number of decoded characters.
     * @throws GridException In case of serialization exception.
     */
    public static int decode(GridMongoByteBuffer bytes, char[] chars) throws GridException {
        // UTF-8 never yields more chars than bytes (four bytes give at most two chars), so a chars
        // array as long as the input is always enough.
        assert bytes.size() <= chars.length;

        return decoder.decode(bytes, 0, bytes.size(), chars);
    }

    /**
     * Gets array of bytes for a given string.
     *
     * @param str String.
     * @return Array of bytes.
     */
    public static byte[] byteArray(String str) {
        return str.getBytes(DEFAULT_CHARSET);
    }

    /**
     * Constructs a string from the given bytes using {@code UTF-8} charset.
     *
     * @param bytes Bytes.
     * @param start Start.
     * @param len Length.
     * @return String.
     */
    public static String string(byte[] bytes, int start, int len) {
        return new String(bytes, start, len, DEFAULT_CHARSET);
    }

    /**
     * Constructs a string from the given bytes using {@code UTF-8} charset.
     *
     * @param bytes Bytes.
     * @return String.
     */
    public static String string(byte[] bytes) {
        return string(bytes, 0, bytes.length);
    }

    /**
     * Constructs a string from the given byte buffer.
     *
     * @param buf Bytes.
     * @return String.
     */
    public static String string(GridMongoByteBuffer buf) {
        return string(buf.toArray());
    }

    /**
     * Returns {@code true} if the given type represents a BSON number.
     *
     * @param type BSON type.
     * @return Whether this is a number.
     */
    public static boolean isNumber(byte type) {
        return type == BSON.NUMBER_INT || type == BSON.NUMBER_LONG || type == BSON.NUMBER;
    }

    /**
     * Interprets the given value as integer number.
     *
     * @param val Value.
     * @return Integer.
     * @throws GridException If value is not a number.
     */
    public static int numberValueAsInt(GridMongoValue val) throws GridException {
        switch (val.type()) {
            case BSON.NUMBER_INT:
                return val.valueInt();

            case BSON.NUMBER_LONG:
                // Narrowing cast: a long keeps its low 32 bits, so 2^32 + 5 becomes 5. A double
                // truncates toward zero, saturates at the int range and maps NaN to 0.
                return (int) val.valueLong();

            case BSON.NUMBER:
                return (int) val.valueDouble();

            default:
                throw new GridMongoException("Value is not a number: " + val.type());
        }
    }

    /**
     * Interprets the given value as long number.
     *
     * @param val Value.
     * @return Long.
     * @throws GridException If value is not a number.
     */
    public static long numberValueAsLong(GridMongoValue val) throws GridException {
        switch (val.type()) {
            case BSON.NUMBER_INT:
                return val.valueInt();

            case BSON.NUMBER_LONG:
                return val.valueLong();

            case BSON.NUMBER:
                // A double truncates toward zero, saturates at the long range, and NaN becomes 0.
                return (long) val.valueDouble();

            default:
                throw new GridMongoException("Value is not a number: " + val.type());
        }
    }

    /**
     * Interprets the given value as boolean value.
     *
     * @param val Value.
     * @return Boolean value.
     */
    public static boolean toBool(GridMongoValue val) {
        switch (val.type()) {
            case BSON.NUMBER:
                double d = val.valueDouble();

                // NaN is not equal to 0, so it counts as true.
                return d != 0d;

            case BSON.UNDEFINED:
            case BSON.NULL:
                return false;

            case BSON.BOOLEAN:
                return val.valueBoolean();

            case BSON.NUMBER_INT:
                return val.valueInt() != 0;

            case BSON.NUMBER_LONG:
                return val.valueLong() != 0;

            default:
                // Every other type, including strings and documents, counts as true even when
                // empty.
                return true;
        }
    }

    /**
     * Compares two embedded document values (compares all their fields).
     *
     * @param docMeta Document's metadata.
     * @param doc1 Document 1.
     * @param doc2 Document 2.
     * @return Compare result: -1 if doc1 precedes doc2, 0 if equals, 1 if doc2 precedes doc1.
     */
    public static int compareDocuments(GridMongoDocumentMetadata docMeta, GridMongoDocument doc1,
        GridMongoDocument doc2) {
        return compareDocuments(docMeta, docMeta.scanner(doc1.bytes()), docMeta.scanner(doc2.bytes()));
    }

    /**
     * Compares two embedded document values (compares all their fields).
     *
     * @param docMeta Document's metadata.
     * @param sc1 Scanner for document 1.
     * @param sc2 Scanner for document 2.
     * @return Compare result: -1 if doc1 precedes doc2, 0 if equals, 1 if doc2 precedes doc1.
     */
    public static int compareDocuments(GridMongoDocumentMetadata docMeta, GridMongoDocumentScanner sc1,
        GridMongoDocumentScanner sc2) {
        // Fields are compared pairwise in order. When all shared fields are equal, the document
        // with more fields sorts after. Example: {a: 1} against {a: 1, b: 2} gives -1.
        while (sc1.next()) {
            if (!sc2.next()) // First has more fields.
                return 1;

            int fieldCompare = compareCurrentFields(docMeta, sc1, sc2);

            if (fieldCompare != 0)
                return fieldCompare;
        }

        return sc2.next() ? -1 : 0;
    }

    /**
     * Compares two fields of embedded document values.
     *
     * @param docMeta Document's metadata.
     * @param sc1 Scanner for document 1.
     * @param sc2 Scanner for document 2.
     * @return Compare result: -1 if doc1 precedes doc2, 0 if equals, 1 if doc2 precedes doc1.
     */
    @SuppressWarnings("ConstantConditions")
    public static int compareCurrentFields(GridMongoDocumentMetadata docMeta, GridMongoDocumentScanner sc1,
        GridMongoDocumentScanner sc2) {
        byte type1 = sc1.type();

        byte type2 = sc2.type();

        // Compare types.
        byte order1 = GridMongoValueAdapter.typeOrder(type1);

        byte order2 = GridMongoValueAdapter.typeOrder(type2);

        // Type order decides first, so fields of different type order are never compared by name
        // or value.
        if (order1 != order2)
            return order1 > order2 ? 1 : -1;

        // Compare field names.
        int fieldNameCompare = sc1.fieldNameBytes().compareTo(sc2.fieldNameBytes());

        // With equal type order, the field name bytes decide next.
        if (fieldNameCompare != 0)
            return fieldNameCompare;

        if (type1 == BSON.OBJECT || type1 == BSON.ARRAY) {
            int pos1 = sc1.position();

            int pos2 = sc2.position();

            try {
                // down() moves each scanner into the nested value. The finally block restores
                // both, so the caller's next() continues from the outer field even if the
                // comparison throws.
                sc1.down();

                sc2.down();

                return compareDocuments(docMeta, sc1, sc2);
            }
            finally {
                sc1.position(pos1, false);

                sc2.position(pos2, false);
            }
        }
        else {
            // Only the first value is copied; the second is compared in place through its scanner.
            GridMongoValueAdapter val1 = GridMongoValueAdapter.copyValue(docMeta, sc1);

            return val1.typeOrderSafeCompareTo(sc2);
        }
    }

    /**
     * Finds fields value inside of document or in array of embedded objects inside of document.
     *
     * @param c Closure to be applied to each scanner over the found value(s).
     * @param sc Scanner.
     * @param fieldName Field name to search.
     * @param arr Whether the scanned document is an array.
     * @param nameStart Position in the field name string to start search from.
     */
    public static void findValues(C1<GridMongoDocumentScanner, Void> c, GridMongoDocumentScanner sc,
        GridMongoByteBuffer fieldName, boolean arr, int nameStart) {
        // fieldName is a dotted path, and [nameStart, nameEnd) is the current segment. The scan
        // starts one past nameStart, so a segment is taken to be at least one byte long. Example:
        // "a.b.c" with nameStart 2 gives segment "b" and nameEnd 3.
        int nameEnd = nameStart + 1;

        while (nameEnd < fieldName.size() && fieldName.get(nameEnd) != UTF8_POINT)
            nameEnd++;

        int pos = sc.position();

        // When nothing matches, findField leaves sc after the last field, hence the rewind before
        // array elements are scanned.
        if (!findField(sc, fieldName, nameStart, nameEnd - nameStart)) {
            // Inside an array, a segment that matches no element name is applied to each embedded
            // object element, so "a.b" reaches b in a: [{b: 1}, {b: 2}].
            if (arr) {
                sc.position(pos, true);

                while (sc.next()) {
                    if (sc.type() == BSON.OBJECT) {
                        int pos0 = sc.position();

                        sc.down();

                        findValues(c, sc, fieldName, false, nameStart);

                        // Returning the scanner to the element lets next() continue with the
                        // following array element.
                        sc.position(pos0, false);
                    }
                }
            }
        }
        else {
            // On the last segment an array is expanded, so c sees each element rather than the
            // array itself. c must leave sc where it found it, since iteration continues from
            // there.
            if (nameEnd == fieldName.size()) {
                if (sc.type() == BSON.ARRAY) {
                    sc.down();

                    while (sc.next())
                        c.apply(sc);
                }
                else
                    c.apply(sc);
            }
            else {
                // Records whether the value being entered is an array, which enables the element
                // fallback one level down.
                arr = sc.type() == BSON.ARRAY;

                // If sc cannot descend, nothing more is found along this path.
                if (sc.down())
                    findValues(c, sc, fieldName, arr, nameEnd + 1);
            }
        }
    }

    /**
     * Search for field inside document.
     *
     * @param sc Document scanner. Will be placed to field location in case when it's found or in the end if it's not
     *     found.
     * @param fieldName Field name.
     * @param nameStart Position in the {@code fieldName} to start search from.
     * @param nameLen Field name length.
     * @return {@code true} If field was found.
     */
    private static boolean findField(GridMongoDocumentScanner sc, GridMongoByteBuffer fieldName, int nameStart,
        int nameLen) {
        while (sc.next()) {
            GridMongoByteBuffer name = sc.fieldNameBytes();

            // Names of another length are skipped before any byte comparison. Bytes are matched
            // against the segment starting at nameStart.
            if (name.size() != nameLen)
                continue;

            boolean namesEqual = true;

            for (int i = 0; i < nameLen; i++) {
                if (name.get(i) != fieldName.get(i + nameStart)) {
                    namesEqual = false;

                    break;
                }
            }

            if (namesEqual)
                return true;
        }

        return false;
    }

    /**
     * Checks whether specified collection name is command.
     *
     * @param col Collection name.
     * @return {@code true} If this is a command.
     */
    public static boolean endsWithCmd(byte[] col) {
        return endsWith(col, CMD);
    }

    /**
     * Checks whether the specified collection name is index collection.
     *
     * @param col Collection name.
     * @return {@code true} If this is index collection.
     */
    public static boolean endsWithSystemIndexes(byte[] col) {
        return endsWith(col, SYS_IDX);
    }

    /**
     * Checks whether the specified collection name is JS collection.
     *
     * @param col Collection name.
     * @return {@code true} If this is JS collection.
     */
    public static boolean endsWithSystemJs(byte[] col) {
        return endsWith(col, SYS_JS);
    }

    /**
     * Checks whether the specified collection name is system collection.
     *
     * @param col Collection name.
     * @return {@code True} If this is a system collection.
     */
    @SuppressWarnings("ConstantConditions") public static boolean systemCollection(byte[] col) throws GridException {
        int pos = Bytes.indexOf(col, UTF8_POINT);

        if (pos == -1)
            throw new GridMongoException("Invalid collection name: " + GridMongoUtil.string(col));

        // The name is too short to hold "system." after the first dot. Example: "db.system.js"
        // gives true, "db.sys" gives false. A name with no dot throws instead of returning false.
        if (col.length < pos + 1 + SYSTEM_COL_PREFIX.length)
            return false;

        int begin = pos + 1;

        for (int i = 0; i < SYSTEM_COL_PREFIX.length; i++) {
            if (col[begin + i] != SYSTEM_COL_PREFIX[i])
                return false;
        }

        return true;
    }

    /**
     * Parses integer.
     *
     * @param s String buffer.
     * @return Integer.
     */
    public static int parseInt(GridMongoByteBuffer s) {
        if (s.size() == 0)
            throw new GridMongoRuntimeException("Size can not be 0");

        int res = 0;

        for (int i = 0; i < s.size(); i++) {
            // The byte is promoted to int, so non-ASCII bytes are negative and rejected like any
            // other non-digit. There is no sign handling, so "-1" fails.
            int digit = Character.digit(s.get(i), 10);

            if (digit < 0)
                throw new GridMongoRuntimeException("Not valid integer: " + string(s.toArray()));

            if (res > (Integer.MAX_VALUE - digit) / 10)
                throw new GridMongoRuntimeException("Not valid integer: " + string(s.toArray()));

            res *= 10;

            res += digit;

            // A result that wraps negative is rejected. Example: "2147483648".
            if (res < 0)
                throw new GridMongoRuntimeException("Not valid integer: " + string(s.toArray()));
        }

        return res;
    }

    /**
     * Checks whether the specified collection name is namespaces collection.
     *
     * @param col Collection name.
     * @return {@code true} If this is namespaces collection.
     */
    public static boolean endsWithSystemNamespaces(byte[] col) {
        return endsWith(col, SYS_NAMESPACES);
    }

    /**
     * Compresses object if it's is an embedded document and compression is enabled.
     *
     * @param docMeta Document metadata.
     * @param val Value to compress.
     * @return Compressed or unchanged object.
     */
    public static GridMongoValueAdapter compressIfNeeded(GridMongoDocumentMetadata docMeta, GridMongoValueAdapter val) {
        // Only documents and arrays are compressed; scalar values pass through unchanged.
        if (docMeta.compressionEnabled() && (val.type() == BSON.OBJECT || val.type() == BSON.ARRAY)) {
            GridMongoByteBuffer compressed = docMeta.compress(val.valueBytes());

            val = GridMongoValueAdapter.documentValue(docMeta, val.type(), compressed);
        }

        return val;
    }

    /**
     * Compresses object if it's is an embedded document and compression is enabled.
     *
     * @param docMeta Document metadata.
     * @param val Value to compress.
     * @return Compressed or unchanged object.
     */
    public static GridMongoRawValue compressIfNeeded(GridMongoDocumentMetadata docMeta, GridMongoRawValue val) {
        if (docMeta.compressionEnabled() && (val.type() == BSON.OBJECT || val.type() == BSON.ARRAY)) {
            GridMongoByteBuffer compressed = docMeta.compress(val.valueRawBytes());

            return new GridMongoRawValueAdapter(val.type(), compressed);
        }

        return val;
    }

    /**
     * Compresses object if it's is an embedded document and compression is enabled.
     *
     * @param docMeta Document metadata.
     * @param type Value type to compress.
     * @param valBytes Value GridMongoByteBuffer.
     * @return Compressed or unchanged object.
     */
    public static GridMongoByteBuffer compressIfNeeded(GridMongoDocumentMetadata docMeta, byte type,
        GridMongoByteBuffer valBytes) {
        if (docMeta.compressionEnabled() && (type == BSON.OBJECT || type == BSON.ARRAY))
            return docMeta.compress(valBytes);

        return valBytes;
    }

    /**
     * Uncompresses object if it's is an embedded document and compression is enabled.
     *
     * @param docMeta Document metadata.
     * @param val Value to compress.
     * @return Uncompressed or unchanged object.
     */
    public static GridMongoValueAdapter uncompressIfNeeded(GridMongoDocumentMetadata docMeta,
        GridMongoValueAdapter val) {
        if (docMeta.compressionEnabled() && (val.type() == BSON.OBJECT || val.type() == BSON.ARRAY)) {
            GridMongoByteBuffer uncompressed = docMeta.uncompress(val.valueBytes());

            // The result carries UNCOMPRESSED_META, so its bytes are read as plain BSON and not
            // uncompressed a second time.
            val = GridMongoValueAdapter.documentValue(UNCOMPRESSED_META, val.type(), uncompressed);
        }

        return val;
    }

    /**
     * Uncompresses object if it's is an embedded document and compression is enabled and creates raw value.
     *
     * @param docMeta Document metadata.
     * @param val Value to uncompress.
     * @return Uncompressed or unchanged object.
     */
    public static GridMongoRawValue uncompressToRaw(GridMongoDocumentMetadata docMeta, GridMongoValueAdapter val) {
        if (docMeta.compressionEnabled()) {
            byte type = val.type();

            if (type == BSON.OBJECT || type == BSON.ARRAY)
                return new GridMongoRawValueAdapter(type, docMeta.uncompress(val.valueBytes()));
        }

        return val.raw();
    }

    /**
     * Gets long or int value depending on the value range.
     *
     * @param val Value.
     * @return Int or long value.
     */
    public static GridMongoValueAdapter longOrIntValue(long val) {
        // Example: 5 becomes an int value, 2^31 becomes a long value.
        return val >= Integer.MIN_VALUE && val <= Integer.MAX_VALUE ? GridMongoValueAdapter.intValue((int) val)
            : GridMongoValueAdapter.longValue(val);
    }

    /**
     * Converts specified document into string representation.
     *
     * @param docMeta Document metadata.
     * @param doc Document to convert.
     * @return String representation.
     */
    public static String documentToString(GridMongoDocumentMetadata docMeta, GridMongoByteBuffer doc) {
        // The BSON decoder needs plain bytes, so the document is uncompressed first.
        return uncompressedDocToString(docMeta.uncompress(doc).toArray());
    }

    /**
     * Converts specified uncompressed document into string representation.
     *
     * @param docBytes Uncompressed document bytes.
     * @return String representation.
     */
    public static String uncompressedDocToString(byte[] docBytes) {
        try {
            BSONObject obj = new BasicBSONDecoder().readObject(docBytes);

            return obj.toString();
        }
        catch (RuntimeException e) {
            // Returns a message instead of throwing, so a malformed document still yields a
            // string.
            return "Failed to convert BSON object to String: " + e.getClass().getName() + ": "
                + e.getMessage();
        }
    }

    /**
     * Converts document into BSON instance.
     *
     * @param doc Original document.
     * @param ctx Execution context.
     * @return BSON instance equivalent.
     */
    public static BSONObject toBson(GridMongoDocument doc, GridMongoExecutionContext ctx) {
        byte[] docBytes = ctx.uncompress(doc.bytes()).toArray();

        // LazyBSONObject parses raw BSON on access, so it must be given uncompressed bytes.
        return new LazyBSONObject(docBytes, 0, new LazyBSONCallback());
    }

    /**
     * Checks whether {@code col} array ends with a given {@code suffix}.
     *
     * @param col Source array.
     * @param suffix Suffix.
     * @return {@code true} if {@code col} ends with {@code suffix}.
     */
    private static boolean endsWith(byte[] col, GridMongoByteBuffer suffix) {
        int len = suffix.size();

        int begin = col.length - len;

        // A name shorter than the suffix cannot match.
        if (begin < 0)
            return false;

        for (int i = 0; i < len; i++) {
            if (col[begin + i] != suffix.get(i))
                return false;
        }

        return true;
    }

    /**
     * Check whether full cache name starts with database name.
     *
     * @param name Full cache name.
     * @param dbName Database name.
     * @return {@code True} if starts with database.
     */
    public static boolean startsWith(byte[] name, byte[] dbName) {
        // name must hold at least one byte after the dot, so "db" matches "db.c" but not "db." or
        // "db".
        if (dbName.length + 1 >= name.length)
            return false;

        for (int i = 0; i < dbName.length; i++) {
            if (name[i] != dbName[i])
                return false;
        }

        // The byte right after the prefix must be the dot, so "db" does not match "dbx.c".
        return name[dbName.length] == UTF8_POINT;
    }

    /**
     * Extracts database name from full collection name.
     *
     * @param namespace Full collection name.
     * @return Database name.
     */
    public static byte[] databaseName(byte[] namespace) {
        assert namespace != null;

        int pos = Bytes.indexOf(namespace, UTF8_POINT);

        // The namespace must contain a dot and must not begin with one. Bytes before the first dot
        // form the database name.
        assert pos > 0;

        byte[] dbName = new byte[pos];

        System.arraycopy(namespace, 0, dbName, 0, pos);

        return dbName;
    }

    /**
     * Splits full collection name into database and collection names.
     *
     * @param namespace Full collection name.
     * @return Database and collection names.
     */
    public static GridPair<byte[]> splitNamespace(byte[] namespace) {
        assert namespace != null;

        int pos = Bytes.indexOf(namespace, UTF8_POINT);

        assert pos > 0;

        byte[] dbName = new byte[pos];

        // Only the first dot splits, so "db.a.b" gives "db" and "a.b".
        byte[] colName = new byte[namespace.length - pos - 1];

        System.arraycopy(namespace, 0, dbName, 0, dbName.length);

        System.arraycopy(namespace, pos + 1, colName, 0, colName.length);

        return new GridPair<>(dbName, colName);
    }

    /**
     * Build namespace name.
     *
     * @param dbName Database name.
     * @param colName Collection name.
     * @return Namespace name bytes.
     */
    public static byte[] namespaceBytes(String dbName, String colName) {
        return byteArray(namespace(dbName, colName));
    }

    /**
     * Build namespace name.
     *
     * @param dbName Database name.
     * @param colName Collection name.
     * @return Namespace name.
     */
    public static String namespace(String dbName, String colName) {
        return dbName + '.' + colName;
    }

    /**
     * Encodes scanner's position and field name size into int value that can be later decoded by {@link
     * #setEncodedPosition}.
     *
     * @param sc Scanner which position should be saved.
     * @return Encoded integer.
     */
    public static int encodePosition(GridMongoDocumentScanner sc) {
        // Packs the position into the upper 24 bits and the field name length into the low 8.
        // Example: position 1000 with length 5 gives 1000 * 256 + 5 = 256005.
        int pos = sc.position();

        int fieldNameLen = sc.fieldNameEnd() - pos;

        // Longer names are stored as 255, so the length is lossy beyond that point.
        if (fieldNameLen > 255)
            fieldNameLen = 255;

        return pos << 8 | fieldNameLen;
    }

    /**
     * Sets position into scanner that was encoded using {@link #encodePosition} method. Field name size is not saved
     * completely and is taken as is from the source scanner.
     *
     * @param sc Scanner.
     * @param encoded Encoded position.
     * @return Passed scanner for chaining.
     */
    public static GridMongoDocumentScanner setEncodedPosition(GridMongoDocumentScanner sc, int encoded) {
        // An encoded value of 0 (position 0 with length 0) is not accepted.
        assert encoded != 0;

        // The unsigned shift restores positions up to 2^24 - 1, even when the packed value is
        // negative.
        int pos = encoded >>> 8;

        int fieldNameLen = encoded & 0xFF;

        sc.position(pos, fieldNameLen);

        return sc;
    }

    /** Metadata for uncompressed documents. */
    public static final GridMongoDocumentMetadata UNCOMPRESSED_META = new GridMongoDocumentMetadata() {
        @Override public GridMongoDocumentScanner scanner(GridMongoByteBuffer doc) {
            return new GridMongoDocumentScanner(doc);
        }

        @Override public GridMongoDocumentBuilder builder(int docSize) {
            return new GridMongoByteArrayDocumentBuilder(docSize);
        }

        @Override public boolean compressionEnabled() {
            return false;
        }

        @Override public GridMongoByteBuffer compress(GridMongoByteBuffer doc) {
            // Compression is off, so both directions return the same buffer.
            return doc;
        }

        @Override public GridMongoByteBuffer uncompress(GridMongoByteBuffer doc) {
            return doc;
        }

        @Override public int fieldNameSize(GridMongoByteBuffer fieldName) {
            // Plus one for the zero byte that ends a BSON key.
            return fieldName.size() + 1;
        }

        @Override public int sizeOfIndexesUpTo(int arrIdx) {
            return GridMongoUtil.sizeOfIndexesUpTo(arrIdx);
        }

        @Override public int indexSize(int arrIdx) {
            return GridMongoUtil.indexSize(arrIdx);
        }

        @Override public GridMongoDocumentMetadata aggregationMetadata() {
            return this;
        }
    };

    /**
     * Lazy sorter for BSON objects.
     *
     * Sorter is quick sort algorithm modified for the case when it necessary to sort specific part of sequence.
     */
    public static class LazySorter<X> {
        /** Array with elements. */
        private final X[] arr;

        /** Comparator. */
        private final Comparator<? super X> cmp;

        /** Offset of unsorted elements. */
        private int off;

        /** Maximal index of sorted element. */
        private int lastSorted = -1;

        /** Number of requested sorted elements. */
        private int batchSize;

        /** Current start sorting index (inclusive). */
        private int start;

        /** Current end sorting index (inclusive). */
        private int end;

        /** Stack for quick sort algorithm. */
        private int[] stack = new int[50];

        /** Stack size. */
        private int stackSize;

        /** Current processing position at stack. */
        private int stackPos;

        /**
         * Constructor.
         *
         * @param arr Array with is source for sort.
         * @param batchSize Max number of sorted elements.
         * @param cmp Comparator.
         */
        public LazySorter(X[] arr, int batchSize, Comparator<? super X> cmp) {
            // Each sortNext call moves the next batchSize smallest remaining elements into their
            // final sorted positions [off, end], partitioning only segments that cross the window.
            // Requires more elements than one batch and a batch of at least two.
            assert arr.length > batchSize;

            assert batchSize > 1;

            this.arr = arr;
            this.batchSize = batchSize;
            this.cmp = cmp;
        }

        /**
         * Sort next set.
         */
        public void sortNext() {
            assert lastSorted() < arr.length - 1;

            start = off;

            // Computed in long so that off + batchSize cannot overflow. The last window is clipped
            // to the array end. Example: length 10, batch 4 gives windows 0..3, 4..7 and 8..9.
            end = (int)Math.min(off + (long)batchSize - 1, arr.length - 1);

            // Only the final window can hold a single element, which is then the largest one and
            // already in place.
            if (start != end) {
                if (stackSize != 0) {
                    // Look for start and end elements in stack.
                    stackPos = stackSize - 1;

                    // Segments are searched from the top of the stack down. Elements up to
                    // lastSorted are already final, so the covering segment's low bound is raised
                    // past them and segments above it are dropped.
                    for (; stackPos >= 0; stackPos--) {
                        int pos = stackPos * 2;

                        int low = stack[pos];

                        int high = stack[pos + 1];

                        if (low <= start && high >= end) {
                            // Update low line.
                            stack[pos] = lastSorted() + 1;

                            // Remove upper elements from stack.
                            stackSize = stackPos + 1;

                            break;
                        }
                    }

                    assert stackPos >= 0;
                }
                else {
                    // Add whole array for processing at stack.
                    addInStack(0, arr.length - 1);
                }

                // Do quick sort steps on collected segments.
                while (stackPos < stackSize) {
                    // Do one quick sort step.
                    int pos = stackPos * 2;

                    int low = stack[pos];

                    int high = stack[pos + 1];

                    // quickSortStep may push new segments, which raises stackSize and keeps this
                    // loop running until no queued segment is left.
                    quickSortStep(low, high);

                    stackPos++;
                }

                // Partitioning only guarantees that the window holds the right set of elements;
                // this call orders them among themselves.
                Arrays.sort(arr, off, end + 1, cmp);
            }

            lastSorted = end;

            off = end + 1;
        }

        /**
         * @return Last sorted element.
         */
        public int lastSorted() {
            return lastSorted;
        }

        /**
         * Quick sort step: Take element at random position, then group all elements with less value to the first part
         * of the segment and with greater value to the second part of the segment.
         *
         * @param low Low index.
         * @param high High index.
         */
        private void quickSortStep(int low, int high) {
            int i = low;

            int j = high;

            ThreadLocalRandom rnd = ThreadLocalRandom.current();

            // Take random pivot index and move the pivot to the middle of the list.
            int p = low + rnd.nextInt(high - low);

            // nextInt(high - low) picks p in [low, high), so high is never the pivot and a segment
            // must have high > low. The i < high and low < j checks below keep that true for
            // queued segments.
            X pivot = arr[p];

            // The unsigned shift keeps the midpoint correct even if low + high exceeds
            // Integer.MAX_VALUE.
            int m = (low + high) >>> 1;

            X temp = arr[m];

            arr[m] = pivot;

            arr[p] = temp;

            // Divide into two lists.
            while (i <= j) {
                // If the current value from the left list is smaller then the pivot element then get the next element
                // from the left list.
                while (cmp.compare(arr[i], pivot) < 0)
                    i++;

                // If the current value from the right list is larger then the pivot element then get the next element
                // from the right list.
                while (cmp.compare(arr[j], pivot) > 0)
                    j--;

                // If we have found a values in the left list which is larger then the pivot element and if we have
                // found a value in the right list which is smaller then the pivot element then we exchange the values.
                // As we are done we can increase i and j.
                if (i <= j) {
                    temp = arr[i];

                    arr[i++] = arr[j];

                    arr[j--] = temp;
                }
            }

            // After partitioning, [low, j] holds elements not greater than the pivot and [i, high]
            // holds elements not less than it. Only non-empty parts are queued.
            if (i < high)
                addInStack(i, high);

            if (low < j)
                addInStack(low, j);
        }

        /**
         * Adds segment for processing into stack.
         *
         * @param low Lower bound.
         * @param high High bound.
         */
        private void addInStack(int low, int high) {
            // A segment is skipped if it lies wholly outside the window or strictly inside it,
            // because the final Arrays.sort orders the window anyway. Example: window 4..7 keeps
            // segments 2..5 and 6..9 but drops 5..6 and 8..9.
            if (low > end || high < start || low > start && high < end) {
                // Do not add unnecessary elements at stack.
                return;
            }

            int pos = stackSize * 2;

            // Each segment takes two ints, and the stack doubles when full.
            if (pos + 1 >= stack.length)
                stack = Arrays.copyOf(stack, stack.length * 2);

            stack[pos] = low;

            stack[pos + 1] = high;

            stackSize++;
        }
    }
}
