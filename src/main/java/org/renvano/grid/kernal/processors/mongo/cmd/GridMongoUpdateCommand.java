/*
 * Update over one collection without a query result: an optional filter, plus transformers, a
 * query document, a replacement document, and upsert and multi-update flags. Both constructors set
 * CMD_UPDATE; the full one chains through the no-arg constructor, so unlike the query commands it
 * needs no second type assignment. Every field except the query document also has a setter. After
 * the parent's collection fields the serialized layout is the flag-prefixed filter, query document
 * and document, then a transformer count with -1 for null, then multiUpdate and upsert.
 */
package org.renvano.grid.kernal.processors.mongo.cmd;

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

    /** Updated document. */
    private GridMongoByteBuffer doc;

    /** Upsert flag. */
    private boolean upsert;

    /** Multi update flag. */
    private boolean multiUpdate;

    /**
     * Empty constructor needed for {@link Externalizable}.
     */
    public GridMongoUpdateCommand() {
        type = CMD_UPDATE;
    }

    /**
     * Constructor.
     *
     * @param colId Collection ID.
     * @param name Name.
     * @param fltr Filter.
     * @param tfrs Transformers.
     * @param qryDoc Query document.
     * @param doc Updated document.
     * @param upsert Upsert flag.
     * @param multiUpdate MultiUpdate flag.
     */
    public GridMongoUpdateCommand(long colId,
        byte[] name,
        @Nullable GridMongoFilter fltr,
        @Nullable GridMongoTransformer[] tfrs,
        @Nullable GridMongoByteBuffer qryDoc,
        @Nullable GridMongoByteBuffer doc,
        boolean upsert,
        boolean multiUpdate) {
        // Running the no-arg constructor first is what sets the type; the remaining assignments
        // may be in any order.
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
     * @return Transformers.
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
     * @return Updated document.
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
     * @param tfrs Transformers.
     */
    public void transformers(GridMongoTransformer[] tfrs) {
        this.tfrs = tfrs;
    }

    /**
     * @param doc Updated document.
     */
    public void document(GridMongoByteBuffer doc) {
        this.doc = doc;
    }

    /**
     * @param upsert Upsert.
     */
    public void upsert(boolean upsert) {
        this.upsert = upsert;
    }

    /**
     * @param multiUpdate Multi-update.
     */
    public void multiUpdate(boolean multiUpdate) {
        this.multiUpdate = multiUpdate;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // Each optional part is preceded by a boolean; false leaves the field null, matching a
        // null on the writing side.
        if (in.readBoolean())
            fltr = GridMongoFilterFactory.readFrom(in);

        if (in.readBoolean())
            qryDoc = GridMongoByteBuffer.readFrom(in);

        if (in.readBoolean())
            doc = GridMongoByteBuffer.readFrom(in);

        // -1 restores a null array and 0 an empty one; a count of 3 reads three transformers
        // through the factory before the two flags.
        int size = in.readInt();

        if (size >= 0) {
            tfrs = new GridMongoTransformer[size];

            for (int i = 0; i < tfrs.length; i++)
                tfrs[i] = GridMongoTransformerFactory.readFrom(in);
        }
        else
            assert size == -1;

        // multiUpdate comes before upsert here and in writeExternal; swapping the order on only
        // one side would exchange the two flags when read back.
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

        // Transformers are written after the documents, unlike the constructor's parameter order,
        // and -1 marks a null array.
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
        // The transformer array is rendered explicitly with Arrays.toString, which prints null for
        // a null array, followed by the parent's rendering.
        return S.toString(GridMongoUpdateCommand.class, this,
            "tfrs", Arrays.toString(tfrs),
            "parent", super.toString());
    }
}
