/*
 * Carries a batch of raw documents to insert into one collection and serializes it with
 * Externalizable. The parent's readExternal and writeExternal handle the collection fields, and
 * each method here calls them first. The documents follow as a count and then each buffer in turn,
 * so the reader and writer must keep this same order.
 */
package org.renvano.grid.kernal.processors.mongo.cmd;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringInclude;

/**
 * Command to insert batches of documents.
 */
public class GridMongoInsertCommand extends GridMongoCollectionCommand {
    /** Documents. */
    @GridToStringInclude
    private ArrayList<GridMongoByteBuffer> docs;

    /**
     * Required by {@link java.io.Externalizable}.
     */
    public GridMongoInsertCommand() {
        // Set in the no-arg constructor, so instances created during deserialization also carry
        // the insert type.
        type = CMD_INSERT;
    }

    /**
     * Constructor.
     *
     * @param colId Collection ID.
     * @param name Collection name.
     * @param docs Documents.
     */
    public GridMongoInsertCommand(long colId, byte[] name, ArrayList<GridMongoByteBuffer> docs) {
        this();

        // Callers must pass a non-empty batch, a check that only runs when assertions are enabled.
        assert !docs.isEmpty();

        this.colId = colId;
        this.name = name;
        this.docs = docs;
    }

    /**
     * @return Documents.
     */
    public ArrayList<GridMongoByteBuffer> documents() {
        return docs;
    }

    /**
     * @param docs Documents.
     */
    public void documents(ArrayList<GridMongoByteBuffer> docs) {
        this.docs = docs;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        int size = in.readInt();

        assert size > 0;

        if (size < 0)
            throw new IOException("Invalid documents count: " + size);

        // Capacity is capped at 16, so a large count read from the stream does not preallocate a
        // huge list. The list then grows as documents are actually read.
        docs = new ArrayList<>(Math.min(size, 16));

        for (int i = 0; i < size; i++)
            docs.add(GridMongoByteBuffer.readFrom(in));
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeInt(docs.size());

        for (GridMongoByteBuffer doc : docs)
            doc.writeTo(out);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoInsertCommand.class, this, super.toString());
    }
}
