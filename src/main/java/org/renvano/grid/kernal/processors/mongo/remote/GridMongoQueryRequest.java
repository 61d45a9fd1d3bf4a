package org.renvano.grid.kernal.processors.mongo.remote;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.typedef.internal.S;

/**
 * Fetch next page request.
 */
public class GridMongoQueryRequest implements Externalizable {
    private long opId;

    private long reqId;

    /**
     * Not set by the constructor, so it is false unless finished(true) is called before sending.
     */
    private boolean finished;

    /**
     * Empty constructor for {@link Externalizable}.
     */
    public GridMongoQueryRequest() {
        // No-op.
    }

    /**
     * @param opId Operation ID.
     * @param reqId Request ID.
     */
    public GridMongoQueryRequest(long opId, long reqId) {
        this.opId = opId;
        this.reqId = reqId;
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
     * @param finished {@code true} if finished.
     */
    void finished(boolean finished) {
        this.finished = finished;
    }

    /**
     * @return {@code true} if finished.
     */
    boolean finished() {
        return finished;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Field order must match readExternal: opId, reqId, finished.
        out.writeLong(opId);
        out.writeLong(reqId);
        out.writeBoolean(finished);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        opId = in.readLong();
        reqId = in.readLong();
        finished = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoQueryRequest.class, this);
    }
}
