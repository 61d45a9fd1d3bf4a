/* Stand-in for the grid kernel's DR internal request: a batch a data node sends to a sender hub (kernel DR message). */
package org.renvano.grid.kernal.processors.dr.messages.internal;

import java.util.Collection;
import org.renvano.grid.util.direct.GridTcpCommunicationMessageAdapter;

public class GridDrInternalRequest extends GridTcpCommunicationMessageAdapter {
    private final long id;
    private final String cacheName;
    private final Collection<Byte> dataCenterIds;
    private final Collection<GridDrInternalRequestEntry> entries;
    private final int entryCnt;

    public GridDrInternalRequest(long id, String cacheName, Collection<Byte> dataCenterIds,
        Collection<GridDrInternalRequestEntry> entries, int entryCnt) {
        this.id = id;
        this.cacheName = cacheName;
        this.dataCenterIds = dataCenterIds;
        this.entries = entries;
        this.entryCnt = entryCnt;
    }

    public long id() { return id; }

    public String cacheName() { return cacheName; }

    /** @return Target data centres, {@code null} for all. */
    public Collection<Byte> dataCenterIds() { return dataCenterIds; }

    public Collection<GridDrInternalRequestEntry> entries() { return entries; }

    public int entryCount() { return entryCnt; }

    @Override public String toString() {
        return "GridDrInternalRequest [id=" + id + ", cacheName=" + cacheName + ", entryCnt=" + entryCnt + ']';
    }
}
