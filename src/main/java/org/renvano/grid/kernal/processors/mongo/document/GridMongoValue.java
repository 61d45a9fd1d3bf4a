/*
 * Lists the BSON element type codes and the typed getters a value exposes. The scanner reads these
 * codes from each element's first byte and uses them to size and decode values.
 */
package org.renvano.grid.kernal.processors.mongo.document;

public interface GridMongoValue {
        /**
         * Zero is also the byte that ends a document, which is how the scanner's next() detects
         * the end.
         */
        byte TYPE_NO_VALUE = 0x0;

        byte TYPE_DOUBLE = 0x1;

        byte TYPE_STRING = 0x2;

        byte TYPE_DOCUMENT = 0x3;

        byte TYPE_ARRAY = 0x4;

        byte TYPE_BINARY = 0x5;

        byte TYPE_UNDEFINED = 0x6;

        byte TYPE_OBJECT_ID = 0x7;

        byte TYPE_BOOLEAN = 0x8;

        byte TYPE_UTC_DATETIME = 0x9;

        byte TYPE_NULL = 0xA;

        byte TYPE_REGEXP = 0xB;

        byte TYPE_DB_POINTER = 0xC;

        byte TYPE_JS_CODE = 0xD;

        byte TYPE_SYMBOL = 0xE;

        byte TYPE_JS_CODE_WITH_SCOPE = 0xF;

        byte TYPE_INT = 0x10;

        byte TYPE_TIMESTAMP = 0x11;

        byte TYPE_LONG = 0x12;

        /**
         * Min key is stored as byte -1 and max key as 127, outside the 1 to 18 range of the other
         * codes.
         */
        byte TYPE_MIN_KEY = (byte)0xFF;

        byte TYPE_MAX_KEY = (byte)0x7F;

        public byte type();

        public int valueInt();

        public long valueLong();

        public double valueDouble();

        public boolean valueBoolean();

        public long valueUTCDateTime();

        public long valueTimestamp();

        public GridMongoByteBuffer valueBytes();

        public GridMongoDocumentScanner valueScanner();
}
