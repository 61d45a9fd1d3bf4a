package org.renvano.grid.kernal.processors.mongo.cache;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Message for synchronizing tasks.
 */
public class GridMongoSyncMessage extends GridMongoCacheMessage {
    /** */
    private long nodeOrder;

    /** */
    private boolean res;

    /**
     * Empty constructor.
     */
    public GridMongoSyncMessage() {
        // No-op.
    }

    /**
     * @param nodeOrder Node order for which this message is being sent.
     * @param res Response flag.
     */
    public GridMongoSyncMessage(long nodeOrder, boolean res) {
        this.nodeOrder = nodeOrder;
        this.res = res;
    }

    /**
     * @return Response flag.
     */
    public boolean response() {
        return res;
    }

    /**
     * The node order.
     *
     * @return Node order.
     */
    public long nodeOrder() {
        return nodeOrder;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // The field order here must match readExternal: long first, then boolean.
        out.writeLong(nodeOrder);
        out.writeBoolean(res);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads fields in the same order writeExternal wrote them.
        nodeOrder = in.readLong();
        res = in.readBoolean();
    }
}
