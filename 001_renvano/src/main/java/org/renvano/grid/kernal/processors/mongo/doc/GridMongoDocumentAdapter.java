/*
 * Wraps raw BSON document bytes, holding them in a trimmed buffer and parsing them into a BSON
 * object only on request. Serialization writes the buffer as a length followed by its bytes and
 * reads it back the same way.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.LazyBSONCallback;
import org.bson.LazyBSONObject;

public class GridMongoDocumentAdapter implements GridMongoDocument {
    /** Raw document bytes. */
    private GridMongoByteBuffer bytes;

    /**
     * Constructor.
     *
     * @param bytes Raw bytes.
     */
    public GridMongoDocumentAdapter(byte[] bytes) {
        this(GridMongoByteBuffer.wrap(bytes));
    }

    /**
     * Required by {@link java.io.Externalizable}.
     */
    public GridMongoDocumentAdapter() {
        // No-op.
    }

    /**
     * Constructor.
     *
     * @param bytes Raw bytes.
     */
    public GridMongoDocumentAdapter(GridMongoByteBuffer bytes) {
        // Trimming copies a sub-range into its own array, so the document does not keep a larger
        // backing array alive. A buffer that already covers a whole array is kept as is.
        this.bytes = bytes.trim();
    }

    /** {@inheritDoc} */
    @Override public BSONObject bson() {
        LazyBSONObject obj = new LazyBSONObject(bytes.toArray(), 0, new LazyBSONCallback());

        return obj;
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
        bytes = GridMongoByteBuffer.readFrom(in);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        try {
            BSONObject res = new BasicBSONObject();
            res.putAll(bson());

            return res.toString();
        }
        catch (RuntimeException e) {
            // Malformed bytes surface as runtime exceptions during conversion, so toString reports
            // the error instead of throwing.
            return "Failed to convert BSON object to String: " + e.getClass().getName() + ": " + e.getMessage();
        }
    }
}
