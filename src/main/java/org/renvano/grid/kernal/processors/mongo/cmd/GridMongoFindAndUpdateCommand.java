/*
 * Single-item query command that carries what an update needs besides the query: an optional sort,
 * a return-new flag, transformers, the query document, the replacement document and an upsert
 * flag. Like the find-and-delete command, it reports single() and ensureSingleNode() as true,
 * keeps the projection in the parent's aggregate slot with explain off, and its execute dispatches
 * to the executor's findAndUpdate. After the parent's fields the serialized layout is returnNew,
 * then the flag-prefixed sort, query document and document, then a transformer count with -1
 * meaning null, then upsert.
 */
package org.renvano.grid.kernal.processors.mongo.cmd;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoProjectionAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAggregate;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformer;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformerFactory;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

public class GridMongoFindAndUpdateCommand extends GridMongoAbstractQueryCommand {
    /** Sort. */
    private GridMongoSortAggregate sort;

    /** Return updated document. */
    private boolean returnNew;

    /** Transformers. */
    private GridMongoTransformer[] tfrs;

    /** Query document. */
    private GridMongoByteBuffer qryDoc;

    /** Updated document. */
    private GridMongoByteBuffer doc;

    /** Upsert. */
    private boolean upsert;

    /**
     * Empty constructor needed for {@link Externalizable}.
     */
    public GridMongoFindAndUpdateCommand() {
        type = CMD_FIND_AND_UPDATE;
    }

    /**
     * Constructor.
     *
     * @param name Name.
     * @param fltr Filter.
     * @param prj Projection.
     * @param sort Sort.
     * @param returnNew Return new.
     * @param tfrs Transformers.
     * @param qryDoc Query document.
     * @param doc Updated document.
     * @param upsert Upsert flag.
     */
    public GridMongoFindAndUpdateCommand(byte[] name,
        @Nullable GridMongoFilter fltr,
        @Nullable GridMongoProjectionAggregate prj,
        @Nullable GridMongoSortAggregate sort,
        boolean returnNew,
        GridMongoTransformer[] tfrs,
        GridMongoByteBuffer qryDoc,
        GridMongoByteBuffer doc,
        boolean upsert) {
        super(name, fltr, prj, false);

        // Reassigned because super(...) does not run this class's no-arg constructor, so type
        // would otherwise remain 0.
        type = CMD_FIND_AND_UPDATE;

        this.sort = sort;
        this.returnNew = returnNew;
        this.tfrs = tfrs;
        this.qryDoc = qryDoc;
        this.doc = doc;
        this.upsert = upsert;
    }

    /**
     * @return Return new.
     */
    public boolean returnNew() {
        return returnNew;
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
     * @return Sort.
     */
    @Nullable public GridMongoSortAggregate sort() {
        return sort;
    }

    /** {@inheritDoc} */
    @Override public boolean single() {
        return true;
    }

    /** {@inheritDoc} */
    @Override public boolean ensureSingleNode() {
        return true;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAbstractQueryCommand createCommand(GridMongoAggregate rmtAggr) {
        // Only a projection aggregate may be passed on.
        assert rmtAggr == null || rmtAggr.type() == 6;

        // Every field except the aggregate is passed by reference, so the new command shares the
        // transformer array and the buffers with this one. The cast rejects any non-projection
        // aggregate, and collection ID and range IDs start unset.
        return new GridMongoFindAndUpdateCommand(name,
            filter(),
            (GridMongoProjectionAggregate)rmtAggr,
            sort,
            returnNew,
            tfrs,
            qryDoc,
            doc,
            upsert);
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> execute(GridMongoContext ctx) throws GridException {
        return ctx.exec().findAndUpdate(this);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // returnNew is read first, mirroring writeExternal; the parent has already consumed the
        // filter and the projection.
        returnNew = in.readBoolean();

        // The sort is read through the generic aggregate reader and cast, so the writer must have
        // put a sort aggregate here.
        if (in.readBoolean())
            sort = (GridMongoSortAggregate)GridMongoAggregate.readFrom(in);

        if (in.readBoolean())
            qryDoc = GridMongoByteBuffer.readFrom(in);

        if (in.readBoolean())
            doc = GridMongoByteBuffer.readFrom(in);

        // Count sentinel: -1 restores a null transformer array, 0 an empty one, and n reads n
        // transformers in turn; for example, 2 reads two transformers before the upsert flag.
        int size = in.readInt();

        if (size >= 0) {
            tfrs = new GridMongoTransformer[size];

            for (int i = 0; i < tfrs.length; i++)
                tfrs[i] = GridMongoTransformerFactory.readFrom(in);
        }
        else
            assert size == -1;

        upsert = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeBoolean(returnNew);

        out.writeBoolean(sort != null);

        if (sort != null)
            sort.writeTo(out);

        out.writeBoolean(qryDoc != null);

        if (qryDoc != null)
            qryDoc.writeTo(out);

        out.writeBoolean(doc != null);

        if (doc != null)
            doc.writeTo(out);

        // A null array is written as -1 so the reader can restore null rather than an empty array.
        if (tfrs != null) {
            out.writeInt(tfrs.length);

            for (GridMongoTransformer tfr : tfrs)
                tfr.writeTo(out);
        }
        else
            out.writeInt(-1);

        // Upsert is the last value in both methods; any field added here must be added at the same
        // point in readExternal.
        out.writeBoolean(upsert);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoFindAndUpdateCommand.class, this, super.toString());
    }
}
