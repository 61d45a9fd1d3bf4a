package org.renvano.grid.kernal.processors.mongo.remote;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.GridLongList;
import org.jetbrains.annotations.Nullable;

/**
 * Remote command execution response.
 */
public class GridMongoExecuteResponse implements Externalizable {
    private long opId;

    private long reqId;

    private boolean processed;

    private Throwable err;

    private GridLongList procRanges;

    private GridLongList movedRanges;

    private GridLongList splittedRanges;

    private long topVer;

    /**
     * Empty constructor for {@link Externalizable}.
     */
    public GridMongoExecuteResponse() {
        // No-op.
    }

    /**
     * @param opId Operation ID.
     * @param reqId Request ID.
     * @param processed {@code true} if command was processed.
     * @param err Optional error.
     * @param procRanges Processed ranges.
     * @param movedRanges Moved ranges.
     * @param splittedRanges Splitted ranges.
     */
    public GridMongoExecuteResponse(long opId, long reqId, boolean processed,
        @Nullable Throwable err, @Nullable GridLongList procRanges, @Nullable GridLongList movedRanges,
        @Nullable GridLongList splittedRanges) {
        this.opId = opId;
        this.reqId = reqId;
        this.processed = processed;
        this.err = err;
        this.procRanges = procRanges;
        this.movedRanges = movedRanges;
        this.splittedRanges = splittedRanges;
    }

    /**
     * @return Request ID.
     */
    long requestId() {
        return reqId;
    }

    /**
     * @return Operation ID.
     */
    long operationId() {
        return opId;
    }

    /**
     * @return {@code true} if command was processed.
     */
    boolean processed() {
        return processed;
    }

    /**
     * @return Error.
     */
    @Nullable Throwable error() {
        return err;
    }

    /**
     * @return Processed ranges.
     */
    @Nullable GridLongList processedRanges() {
        return procRanges;
    }

    /**
     * @return Moved ranges.
     */
    @Nullable GridLongList movedRanges() {
        return movedRanges;
    }

    /**
     * @return Splitted ranges.
     */
    @Nullable GridLongList splittedRanges() {
        return splittedRanges;
    }

    /**
     * @param topVer Topology version.
     */
    void topologyVersion(long topVer) {
        // Not set by the constructor. It stays 0 until set, and that 0 is sent as is.
        this.topVer = topVer;
    }

    /**
     * @return Topology version.
     */
    long topologyVersion() {
        return topVer;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // reqId is written before opId here, unlike the constructor argument order. readExternal
        // must mirror this order field by field.
        out.writeLong(reqId);
        out.writeLong(opId);
        out.writeBoolean(processed);
        out.writeObject(err);
        // The topology version sits between the error and the range lists in the stream.
        out.writeLong(topVer);

        // The range lists may be null and are handed to writeTo as they are. readFrom below reads
        // them back in the same order.
        GridLongList.writeTo(out, procRanges);
        GridLongList.writeTo(out, movedRanges);
        GridLongList.writeTo(out, splittedRanges);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        reqId = in.readLong();
        opId = in.readLong();
        processed = in.readBoolean();
        // A null error is written and read back as null. The cast accepts null.
        err = (Throwable)in.readObject();
        topVer = in.readLong();

        procRanges = GridLongList.readFrom(in);
        movedRanges = GridLongList.readFrom(in);
        splittedRanges = GridLongList.readFrom(in);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoExecuteResponse.class, this);
    }
}
