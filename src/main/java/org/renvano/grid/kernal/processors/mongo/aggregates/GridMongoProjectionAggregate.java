/*
 * Wraps an incoming document cursor so that every document pulled through it is rebuilt by a fixed
 * array of transformers, and the new buffer is returned as a document. The aggregate runs only as
 * a remote stage: remote() returns this instance and local() returns null. writeTo emits the base
 * header, then the transformer count, then each transformer. readFrom starts at the count, so
 * whatever the base writeTo emits must already have been consumed by its caller.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectOutput;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecuteManager;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformer;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformerFactory;
import org.jetbrains.annotations.Nullable;

/**
 * Projection aggregate.
 */
public class GridMongoProjectionAggregate extends GridMongoAggregate {
    /** Transformers applied to each document. */
    private final GridMongoTransformer[] tfrs;

    /**
     * Projection aggregate constructor.
     *
     * @param tfrs Transformers.
     */
    public GridMongoProjectionAggregate(GridMongoTransformer[] tfrs) {
        super(AGG_PROJECTION);

        this.tfrs = tfrs;
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(final GridMongoExecutionContext ctx,
        final GridMongoCursor<GridMongoDocument> cursor) {

        return new GridMongoCursor<GridMongoDocument>(){
            @Nullable @Override public GridMongoDocument next() throws GridException {
                GridMongoDocument doc = cursor.next();

                // A null from the source cursor means the input is exhausted and is passed on
                // unchanged, so end-of-stream propagates to the consumer.
                if (doc != null) {
                    // The context supplies a scanner over the source document's raw bytes, and
                    // applyTransformers builds the projected buffer from that scanner and the
                    // transformer array.
                    GridMongoByteBuffer newDoc = GridMongoExecuteManager.applyTransformers(ctx.scanner(doc.bytes()),
                        ctx, tfrs);

                    doc = new GridMongoDocumentAdapter(newDoc);
                }

                return doc;
            }

            @Override public void close() {
                // The wrapper holds no resources of its own, so closing it just closes the source
                // cursor.
                cursor.close();
            }
        };
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate remote() {
        return this;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate local() {
        // Null means no local stage follows.
        return null;
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        super.writeTo(out);

        // The count is written before the transformers so that readFrom can size its array before
        // reading them back.
        out.writeInt(tfrs.length);

        for (GridMongoTransformer tfr : tfrs)
            tfr.writeTo(out);
    }

    /**
     * Reads aggregate from input.
     * @param in Input.
     * @return Aggregate.
     * @throws IOException If failed.
     */
    public static GridMongoProjectionAggregate readFrom(DataInput in) throws IOException {
        int tfrNum = in.readInt();

        GridMongoTransformer[] tfrs = new GridMongoTransformer[tfrNum];

        for (int i = 0; i < tfrNum; i++)
            tfrs[i] = GridMongoTransformerFactory.readFrom(in);

        return new GridMongoProjectionAggregate(tfrs);
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        return true;
    }
}
