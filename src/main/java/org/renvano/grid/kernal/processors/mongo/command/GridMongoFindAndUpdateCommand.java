package org.renvano.grid.kernal.processors.mongo.command;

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

/**
 * Find and update command.
 */
public class GridMongoFindAndUpdateCommand extends GridMongoAbstractQueryCommand {
    /**
     * Sort that picks which matching document is updated; may be null.
     */
    private GridMongoSortAggregate sort;

    private boolean returnNew;

    /**
     * Transformers; may be null, in which case the count -1 is written.
     */
    private GridMongoTransformer[] tfrs;

    private GridMongoByteBuffer qryDoc;

    private GridMongoByteBuffer doc;

    private boolean upsert;

    /**
     * Default constructor for Externalizable.
     */
    public GridMongoFindAndUpdateCommand() {
        type = CMD_FIND_AND_UPDATE;
    }


    /**
     * @param fltr Optional filter.
     * @param name Collection name.
     * @param prj Optional projection.
     * @param sort Optional sort to apply for choosing a document to update.
     * @param returnNew Return new document flag.
     * @param tfrs Transformers.
     * @param qryDoc Query document.
     * @param doc Update document.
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
        boolean upsert)
    {
        // Explain is always false here and no hint is passed, so initCommand adds no bound filters
        // for this command.
        super(name, fltr, prj, false, null);

        type = CMD_FIND_AND_UPDATE;

        this.sort = sort;
        this.returnNew = returnNew;
        this.tfrs = tfrs;
        this.qryDoc = qryDoc;
        this.doc = doc;
        this.upsert = upsert;
    }

    /**
     * @return Return doc flag. If {@code true} then need to return a document modified by {@link #transformers()},
     *     otherwise - original document.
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
     * @return Update document if no transformers were specified.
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
     * @return Optional sort to apply for choosing a document to update.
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
        // The whole command has to run on a single data node.
        return true;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAbstractQueryCommand createCommand(GridMongoAggregate rmtAggr) {
        // Only null or an AGG_PROJECTION aggregate is accepted, because it is cast to
        // GridMongoProjectionAggregate below.
        assert rmtAggr == null || rmtAggr.type() == GridMongoAggregate.AGG_PROJECTION;

        // The copy takes rmtAggr as its projection and shares this command's transformer array and
        // buffers instead of copying them.
        return new GridMongoFindAndUpdateCommand(name, filter(), (GridMongoProjectionAggregate)rmtAggr,
            sort, returnNew, tfrs, qryDoc, doc, upsert);
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> execute(GridMongoContext ctx)
        throws GridException {
        return ctx.exec().findAndUpdate(this);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order mirrors writeExternal: parent fields, returnNew, sort, query document,
        // update document, transformer count and entries, upsert.
        super.readExternal(in);

        returnNew = in.readBoolean();

        if (in.readBoolean())
            sort = (GridMongoSortAggregate)GridMongoAggregate.readFrom(in);

        // The query and update documents each carry a presence flag, so either may be null after a
        // round-trip.
        if (in.readBoolean())
            qryDoc = GridMongoByteBuffer.readFrom(in);

        if (in.readBoolean())
            doc = GridMongoByteBuffer.readFrom(in);

        // A count of -1 marks null transformers. Any other count is followed by that many
        // transformers.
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

        // Null transformers are written as the count -1 so the reader can tell them apart from an
        // array.
        if (tfrs != null) {
            out.writeInt(tfrs.length);

            for (GridMongoTransformer tfr : tfrs)
                tfr.writeTo(out);
        }
        else
            out.writeInt(-1);

        out.writeBoolean(upsert);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoFindAndUpdateCommand.class, this, super.toString());
    }
}
