/*
 * Wraps a document's bytes as a GridMongoDocument, keeping them in a GridMongoByteBuffer. It
 * serializes them as a length-prefixed byte block. A constructor or readExternal must set the
 * bytes before bytes() is used.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GridMongoDocumentAdapter implements GridMongoDocument {
    /** Document bytes. */
    private GridMongoByteBuffer bytes;

    /**
     * @param bytes Document bytes.
     */
    public GridMongoDocumentAdapter(byte[] bytes) {
        this(GridMongoByteBuffer.wrap(bytes));
    }

    /**
     * Default constructor.
     */
    public GridMongoDocumentAdapter() {
        // No-op
    }

    /**
     * @param bytes Document bytes.
     */
    public GridMongoDocumentAdapter(GridMongoByteBuffer bytes) {
        // trim copies a window into its own array and keeps a whole-array wrapper as it is. The
        // document therefore does not hold a larger shared array.
        this.bytes = bytes.trim();
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer bytes() {
        return bytes;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        bytes.writeTo(out);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // readFrom yields a whole-array wrapper over exactly the bytes that writeTo produced.
        bytes = GridMongoByteBuffer.readFrom(in);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "GridMongoDocumentAdapter[" +
            ']';
    }
}
