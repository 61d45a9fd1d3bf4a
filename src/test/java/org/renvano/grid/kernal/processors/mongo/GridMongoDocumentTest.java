package org.renvano.grid.kernal.processors.mongo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.junit.Test;
import org.renvano.grid.kernal.processors.mongo.compress.GridMongoCompressedFieldNamesMetadata;
import org.renvano.grid.kernal.processors.mongo.compress.GridMongoCompressedNamesIndex;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.UNCOMPRESSED_META;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.bytes;

/**
 * The Mongo document layer: documents written by its builder read back field by field, plain and with
 * compressed field names.
 */
public class GridMongoDocumentTest {
    /** Writes {@code {name: "grid", n: 42, big: 7000000000, ratio: 0.5, sub: {x: 1}}} with the builder. */
    private static GridMongoByteBuffer write(GridMongoDocumentMetadata meta) {
        GridMongoDocumentBuilder b = meta.builder(128);

        b.startRootDocument(0);

        b.writeField(bytes("name"), GridMongoValueAdapter.stringValue(GridMongoValue.TYPE_STRING, bytes("grid")).raw());
        b.writeField(bytes("n"), GridMongoValueAdapter.intValue(42).raw());
        b.writeField(bytes("big"), GridMongoValueAdapter.longValue(7000000000L).raw());
        b.writeField(bytes("ratio"), GridMongoValueAdapter.doubleValue(0.5).raw());

        b.startDocument(GridMongoValue.TYPE_DOCUMENT, bytes("sub"), 0);

        int subStart = b.position() - 4;

        b.writeField(bytes("x"), GridMongoValueAdapter.intValue(1).raw());
        b.endDocument();
        b.updateDocumentSize(subStart, b.position() - subStart);

        b.endDocument();
        b.updateDocumentSize(0, b.position());

        return b.document();
    }

    /** @return Top-level fields read back by the metadata's scanner, with their values as text. */
    private static Map<String, String> read(GridMongoDocumentMetadata meta, GridMongoByteBuffer doc) {
        Map<String, String> res = new LinkedHashMap<>();

        GridMongoDocumentScanner sc = meta.scanner(doc);

        while (sc.next()) {
            String val;

            switch (sc.type()) {
                case GridMongoValue.TYPE_STRING: val = GridMongoUtil.string(sc.valueBytes()); break;
                case GridMongoValue.TYPE_INT: val = "int " + sc.valueInt(); break;
                case GridMongoValue.TYPE_LONG: val = "long " + sc.valueLong(); break;
                case GridMongoValue.TYPE_DOUBLE: val = "double " + sc.valueDouble(); break;
                case GridMongoValue.TYPE_DOCUMENT: val = "doc " + read(meta, sc.valueRawBytes()); break;
                default: val = "type " + sc.type();
            }

            res.put(sc.fieldName(), val);
        }

        return res;
    }

    /** The expected read-back of {@link #write}. */
    private static String expected() {
        return "{name=grid, n=int 42, big=long 7000000000, ratio=double 0.5, sub=doc {x=int 1}}";
    }

    @Test public void documentWrittenByBuilderReadsBackItsFields() {
        GridMongoByteBuffer doc = write(UNCOMPRESSED_META);

        assertEquals(expected(), read(UNCOMPRESSED_META, doc).toString());

        // The bytes are plain BSON: the driver decodes the same document.
        BSONObject obj = GridMongoUtil.decodeObject(doc.toArray());

        assertEquals(new BasicBSONObject("name", "grid").append("n", 42).append("big", 7000000000L)
            .append("ratio", 0.5).append("sub", new BasicBSONObject("x", 1)), obj);
    }

    @Test public void compressedFieldNamesDocumentReadsBackTheSame() {
        GridMongoDocumentMetadata meta =
            new GridMongoCompressedFieldNamesMetadata(GridMongoCompressedNamesIndex.createNamesIndex());

        GridMongoByteBuffer plain = write(UNCOMPRESSED_META);
        GridMongoByteBuffer compressed = meta.compress(plain);

        // Field names are stored as short indexes, so the document shrinks and is no longer plain BSON.
        assertFalse(compressed.size() >= plain.size());

        assertEquals(expected(), read(meta, compressed).toString());

        // A document written through the compressed builder is the compressed form of the plain one.
        assertArrayEquals(compressed.toArray(), write(meta).toArray());

        assertArrayEquals(plain.toArray(), meta.uncompress(compressed).toArray());
    }
}
