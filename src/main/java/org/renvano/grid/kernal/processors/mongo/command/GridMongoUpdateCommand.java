/*
 * Carries an update request for one collection. A filter and query document select documents, a
 * new document or a list of transformers changes them, and two flags control upsert and
 * multi-update. The Externalizable methods define its wire form after the parent command's fields:
 * a presence flag before each optional part, then a length or -1 for the transformer list, then
 * the two flags. readExternal must read these in exactly the order writeExternal writes them.
 */
package org.renvano.grid.kernal.processors.mongo.command;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilterFactory;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformer;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformerFactory;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

public class GridMongoUpdateCommand extends GridMongoCollectionCommand {
    /** Filter. */
    private GridMongoFilter fltr;

    /** Transformers. */
    private GridMongoTransformer[] tfrs;

    /** Query document. */
    private GridMongoByteBuffer qryDoc;

    /** Document to be inserted/updated. */
    private GridMongoByteBuffer doc;

    /** Upsert flag. */
    private boolean upsert;

    /** Multiupdate flag. */
    private boolean multiUpdate;

    /**
     * For {@link java.io.Externalizable}
     */
    public GridMongoUpdateCommand() {
        // The type code is set here, so the full constructor calls this() and a deserialized
        // instance gets the same code.
        type = CMD_UPDATE;
    }

    /**
     * @param colId Collection id.
     * @param name Collection name bytes.
     */
    public GridMongoUpdateCommand(long colId, byte[] name, @Nullable GridMongoFilter fltr,
        @Nullable GridMongoTransformer[] tfrs, @Nullable GridMongoByteBuffer qryDoc,
        @Nullable GridMongoByteBuffer doc, boolean upsert, boolean multiUpdate) {
        this();

        this.fltr = fltr;
        this.tfrs = tfrs;
        this.qryDoc = qryDoc;
        this.doc = doc;
        this.colId = colId;
        this.name = name;
        this.upsert = upsert;
        this.multiUpdate = multiUpdate;
    }

    /**
     * @return Filter.
     */
    public GridMongoFilter filter() {
        return fltr;
    }

    /**
     * @return Tranformers.
     */
    public GridMongoTransformer[] transformers() {
        return tfrs;
    }

    /**
     * @return Query document.
     */
    public GridMongoByteBuffer queryDocument() {
        return qryDoc;
    }

    /**
     * @return Document.
     */
    public GridMongoByteBuffer document() {
        return doc;
    }

    /**
     * @return Upsert flag.
     */
    public boolean upsert() {
        return upsert;
    }

    /**
     * @return Multi update flag.
     */
    public boolean multiUpdate() {
        return multiUpdate;
    }

    /**
     * @param fltr Filter.
     */
    public void filter(GridMongoFilter fltr) {
        this.fltr = fltr;
    }

    /**
     * @param tfrs Tranformers.
     */
    public void transformers(GridMongoTransformer[] tfrs) {
        this.tfrs = tfrs;
    }

    /**
     * @param doc Document.
     */
    public void document(GridMongoByteBuffer doc) {
        this.doc = doc;
    }

    public void upsert(boolean upsert) {
        this.upsert = upsert;
    }

    public void multiUpdate(boolean multiUpdate) {
        this.multiUpdate = multiUpdate;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Parent fields come first, matching writeExternal. Each optional part is read only when
        // its presence flag is true, so absent parts stay null.
        super.readExternal(in);

        if (in.readBoolean())
            fltr = GridMongoFilterFactory.readFrom(in);

        if (in.readBoolean())
            qryDoc = GridMongoByteBuffer.readFrom(in);

        if (in.readBoolean())
            doc = GridMongoByteBuffer.readFrom(in);

        // A count of 0 yields an empty array and -1 yields null, so the two stay distinct after a
        // round trip.
        int size = in.readInt();

        if (size >= 0) {
            tfrs = new GridMongoTransformer[size];

            for (int i = 0; i < tfrs.length; i++)
                tfrs[i] = GridMongoTransformerFactory.readFrom(in);
        }
        else
            assert size == -1;

        // multiUpdate is read before upsert, reversing the field order, because writeExternal
        // writes them that way.
        multiUpdate = in.readBoolean();
        upsert = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeBoolean(fltr != null);

        if (fltr != null)
            fltr.writeTo(out);

        out.writeBoolean(qryDoc != null);

        if (qryDoc != null)
            qryDoc.writeTo(out);

        out.writeBoolean(doc != null);

        if (doc != null)
            doc.writeTo(out);

        // Each element is written through writeTo, so a present array must hold no null entries.
        if (tfrs != null) {
            out.writeInt(tfrs.length);

            for (GridMongoTransformer tfr : tfrs)
                tfr.writeTo(out);
        }
        else
            out.writeInt(-1);

        out.writeBoolean(multiUpdate);
        out.writeBoolean(upsert);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // Arrays.toString renders the transformer array element by element rather than by array
        // identity.
        return S.toString(GridMongoUpdateCommand.class, this,
            "tfrs", Arrays.toString(tfrs),
            "parent", super.toString());
    }
}
