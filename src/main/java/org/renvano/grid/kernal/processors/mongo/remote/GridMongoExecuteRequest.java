package org.renvano.grid.kernal.processors.mongo.remote;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.kernal.processors.mongo.command.GridMongoCommand;
import org.renvano.grid.typedef.internal.S;

/**
 * Remote command execution request.
 */
public class GridMongoExecuteRequest implements Externalizable {
    private long opId;

    private long reqId;

    private GridMongoCommand cmd;

    /**
     * Empty constructor for {@link Externalizable}.
     */
    public GridMongoExecuteRequest() {
        // No-op.
    }

    /**
     * @param opId Operation ID.
     * @param reqId Request ID.
     * @param cmd Command.
     */
    public GridMongoExecuteRequest(long opId, long reqId, GridMongoCommand cmd) {
        this.opId = opId;
        this.reqId = reqId;
        this.cmd = cmd;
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
     * @return Command to execute.
     */
    GridMongoCommand command() {
        return cmd;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Field order must match readExternal exactly: opId, reqId, then the command.
        out.writeLong(opId);
        out.writeLong(reqId);
        // The command travels through Java object serialization, so it must be serializable.
        out.writeObject(cmd);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in the same order writeExternal wrote.
        opId = in.readLong();
        reqId = in.readLong();
        cmd = (GridMongoCommand)in.readObject();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoExecuteRequest.class, this);
    }
}
