/*
 * Carries documents to insert into one collection as serialized buffers, plus a continue-on-error
 * flag. The serialized form is the collection fields from the parent class, then the document
 * count, each document, and the flag. readExternal must read them back in the same order. toString
 * shows each document as decoded text.
 */
package org.renvano.grid.kernal.processors.mongo.command;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.typedef.C1;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringExclude;

/**
 * Insert command.
 */
public class GridMongoInsertCommand extends GridMongoCollectionCommand {

    /**
     * Left out of the default field dump because toString adds a decoded view of the documents
     * itself.
     */
    @GridToStringExclude
    private ArrayList<GridMongoByteBuffer> docs;

    private boolean continueOnError;

    /**
     * Default constructor.
     */
    public GridMongoInsertCommand() {
        super();

        // Sets the kind here because the type byte is not in the serialized stream, so
        // deserialized commands depend on this constructor.
        type = CMD_INSERT;
    }

    /**
     * @param colId Collection id.
     * @param name Collection name.
     * @param docs Documents.
     * @param continueOnError Continue on error.
     */
    public GridMongoInsertCommand(long colId, byte[] name, ArrayList<GridMongoByteBuffer> docs, boolean continueOnError) {
        this();

        // An insert needs at least one document; this is checked only when assertions are enabled.
        assert !docs.isEmpty();

        this.colId = colId;
        this.name = name;
        this.docs = docs;
        this.continueOnError = continueOnError;
    }

    /**
     * @return Documents.
     */
    public ArrayList<GridMongoByteBuffer> documents() {
        return docs;
    }

    /**
     * @param docs New documents.
     */
    public void documents(ArrayList<GridMongoByteBuffer> docs) {
        this.docs = docs;
    }

    /**
     * @return Continue on error.
     */
    public boolean continueOnError() {
        return continueOnError;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // The count written by writeExternal, which tells the loop below how many buffers follow.
        int size = in.readInt();

        // Matches the constructor's rule: a valid stream never holds an empty batch.
        assert size > 0;

        docs = new ArrayList<>(size);

        for (int i = 0; i < size; i++)
            docs.add(GridMongoByteBuffer.readFrom(in));

        // Read last because writeExternal writes it after all the documents.
        continueOnError = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);


        // Written before the documents so the reader can size its list and stop after the last
        // buffer.
        out.writeInt(docs.size());

        for (GridMongoByteBuffer doc : docs)
            doc.writeTo(out);

        out.writeBoolean(continueOnError);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // Parent fields are appended under "parent", and each buffer is copied to an array and
        // decoded as an uncompressed document.
        return S.toString(GridMongoInsertCommand.class, this,
            "docs", F.viewReadOnly(docs, new C1<GridMongoByteBuffer, String>() {
                @Override public String apply(GridMongoByteBuffer e) {
                    return GridMongoUtil.uncompressedDocToString(e.toArray());
                }
            }),
            "parent", super.toString());
    }
}
