/*
 * Carries a batch of raw document buffers to insert into one collection, plus a continue-on-error
 * flag. Both constructors set CMD_INSERT, and the full one also stores the collection ID, the name
 * and the documents, which must be non-empty. writeExternal writes the parent's collection fields
 * first, then a count-prefixed list of buffers, then the flag. readExternal reads them back in
 * exactly that order, so the two methods must change together.
 */
package org.renvano.grid.kernal.processors.mongo.cmd;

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

public class GridMongoInsertCommand extends GridMongoCollectionCommand {
    /** Documents. */
    @GridToStringExclude
    private ArrayList<GridMongoByteBuffer> docs;

    /** Continue on error. */
    private boolean continueOnError;

    /**
     * Empty constructor needed for {@link Externalizable}.
     */
    public GridMongoInsertCommand() {
        type = CMD_INSERT;
    }

    /**
     * Constructor.
     *
     * @param colId Collection ID.
     * @param name Name.
     * @param docs Documents. Must be non-empty.
     * @param continueOnError Continue on error.
     */
    public GridMongoInsertCommand(long colId,
        byte[] name,
        ArrayList<GridMongoByteBuffer> docs,
        boolean continueOnError) {
        this();

        // Checked only with assertions enabled; an empty list would also trip the size > 0
        // assertion when the command is read back.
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
     * @param docs Documents.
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

        int size = in.readInt();

        assert size > 0;

        // Presized to the count just read; for example, a count of 3 is followed by three buffers
        // and then the continue-on-error flag.
        docs = new ArrayList<>(size);

        for (int i = 0; i < size; i++)
            docs.add(GridMongoByteBuffer.readFrom(in));

        // The flag is read last because writeExternal writes it after the final buffer.
        continueOnError = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeInt(docs.size());

        for (GridMongoByteBuffer doc : docs)
            doc.writeTo(out);

        out.writeBoolean(continueOnError);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // Documents are excluded from the default field rendering and added here as decoded text,
        // one string per buffer, followed by the parent's rendering.
        return S.toString(GridMongoInsertCommand.class, this,
            "docs",
            F.viewReadOnly(docs, new C1<GridMongoByteBuffer, String>() {
                @Override public String apply(GridMongoByteBuffer e) {
                    return GridMongoUtil.uncompressedDocToString(e.toArray());
                }
        }),
            "parent", super.toString());
    }
}
