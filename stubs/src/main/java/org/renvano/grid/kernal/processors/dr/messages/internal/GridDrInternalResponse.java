/* Stand-in for the grid kernel's DR internal response: a sender hub's answer to a data node's batch (kernel DR message). */
package org.renvano.grid.kernal.processors.dr.messages.internal;

import org.renvano.grid.util.direct.GridTcpCommunicationMessageAdapter;

public class GridDrInternalResponse extends GridTcpCommunicationMessageAdapter {
    private final long id;
    private final byte[] errBytes;

    public GridDrInternalResponse(long id, byte[] errBytes) {
        this.id = id;
        this.errBytes = errBytes;
    }

    public long id() { return id; }

    /** @return Marshalled error or {@code null} on success. */
    public byte[] errorBytes() { return errBytes; }

    @Override public String toString() {
        return "GridDrInternalResponse [id=" + id + ", err=" + (errBytes != null) + ']';
    }
}
