/* Stand-in for the grid kernel's DR external batch response: a receiver hub's answer to a batch (kernel DR message). */
package org.renvano.grid.kernal.processors.dr.messages.external;

import java.io.Serializable;
import org.renvano.grid.GridUuid;

public class GridDrExternalBatchResponse implements Serializable {
    private final GridUuid reqId;
    private final Throwable err;

    public GridDrExternalBatchResponse(GridUuid reqId, Throwable err) {
        this.reqId = reqId;
        this.err = err;
    }

    public GridUuid requestId() { return reqId; }

    public Throwable error() { return err; }

    @Override public String toString() { return "GridDrExternalBatchResponse [reqId=" + reqId + ", err=" + err + ']'; }
}
