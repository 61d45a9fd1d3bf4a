/*
 * Carries one page of a split query's results between nodes: operation and request IDs that match
 * it to its request, a last-page flag, an optional error, and the documents as a cursor. Writing
 * sends the header fields, then a document count and each document in turn. Reading rebuilds the
 * documents into an in-memory list cursor in the same order.
 */
package org.renvano.grid.kernal.processors.mongo.remote;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.typedef.internal.S;

/**
 * Remote split query response.
 */
public class GridMongoQueryResponse implements Externalizable {
    private long opId;

    private long reqId;

    /**
     * Null when there are no documents; after reading, an empty page also comes back as null.
     */
    private GridMongoCursor<GridMongoDocument> docs;

    private boolean last;

    private Throwable err;

    /**
     * Empty constructor for {@link Externalizable}.
     */
    public GridMongoQueryResponse() {
        // No-op.
    }

    /**
     * @param opId Operation ID.
     * @param reqId Request ID.
     * @param docs Result.
     * @param last Last packet flag.
     */
    public GridMongoQueryResponse(long opId, long reqId, GridMongoCursor<GridMongoDocument> docs, boolean last) {
        this.opId = opId;
        this.reqId = reqId;
        this.docs = docs;
        this.last = last;
    }

    /**
     * @return Operation ID.
     */
    long operationId() {
        return opId;
    }

    /**
     * @return Request ID.
     */
    long requestId() {
        return reqId;
    }

    /**
     * @return Result.
     */
    GridMongoCursor<GridMongoDocument> documents() {
        return docs;
    }

    /**
     * @return Last packet flag.
     */
    boolean last() {
        return last;
    }

    /**
     * @param err Error.
     */
    void error(Throwable err) {
        this.err = err;
    }

    /**
     * @return Error.
     */
    Throwable error() {
        return err;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        opId = in.readLong();
        reqId = in.readLong();
        last = in.readBoolean();
        err = (Throwable)in.readObject();
        
        // The count is -1 when the sender had no cursor, but any count of zero or less leaves docs
        // null here, so an empty page and a missing one look the same.
        final int size = in.readInt();

        if (size > 0) {
            ArrayList<GridMongoDocument> list = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                // Each document gets a fresh adapter that reads its own bytes, in the same order
                // writeExternal wrote them.
                GridMongoDocumentAdapter doc = new GridMongoDocumentAdapter();

                doc.readExternal(in);

                list.add(doc);
            }

            docs = GridMongoCursor.fromCollection(list);
        }
        else
            docs = null;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(opId);
        out.writeLong(reqId);
        out.writeBoolean(last);
        out.writeObject(err);

        if (docs != null) {
            // The reader trusts this count, so it must equal the number of documents next()
            // returns in the loop below.
            int size = docs.size();

            assert size >= 0 : size;

            out.writeInt(size);

            try {
                GridMongoDocument doc;

                // Advances the cursor until it returns null, writing each document right after the
                // count.
                while ((doc = docs.next()) != null)
                    doc.writeExternal(out);
            }
            catch (GridException e) {
                // writeExternal may only throw IOException, so cursor failures are wrapped with
                // their cause kept.
                throw new IOException(e);
            }
        }
        else
            out.writeInt(-1);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoQueryResponse.class, this);
    }
}
