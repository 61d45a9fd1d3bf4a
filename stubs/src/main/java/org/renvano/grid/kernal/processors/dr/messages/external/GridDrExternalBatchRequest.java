/* Stand-in for the grid kernel's DR external batch request: a batch a sender hub sends to a remote receiver hub (kernel DR message). */
package org.renvano.grid.kernal.processors.dr.messages.external;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import org.renvano.grid.GridException;
import org.renvano.grid.GridUuid;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrUtils;
import org.renvano.grid.marshaller.GridMarshaller;

public class GridDrExternalBatchRequest<K, V> implements Serializable {
    private final GridUuid reqId;
    private final String cacheName;
    private final byte dataCenterId;
    private final int entryCnt;
    private final byte[] dataBytes;
    private transient Collection<GridDrRawEntry<K, V>> data;

    public GridDrExternalBatchRequest(GridUuid reqId, String cacheName, byte dataCenterId, int entryCnt,
        byte[] dataBytes) {
        this.reqId = reqId;
        this.cacheName = cacheName;
        this.dataCenterId = dataCenterId;
        this.entryCnt = entryCnt;
        this.dataBytes = dataBytes;
    }

    public GridUuid requestId() { return reqId; }

    public String cacheName() { return cacheName; }

    /** @return Data centre the entries come from. */
    public byte dataCenterId() { return dataCenterId; }

    public int entryCount() { return entryCnt; }

    public int dataSize() { return dataBytes.length; }

    /** Reads the entries out of the data bytes. */
    public void prepare(GridMarshaller marsh) throws GridException {
        Collection<GridDrRawEntry<K, V>> res = new ArrayList<>(entryCnt);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(dataBytes))) {
            for (int i = 0; i < entryCnt; i++)
                res.add(GridDrUtils.<K, V>readDrEntry(in));
        }
        catch (IOException e) {
            throw new GridException("Failed to read DR entries of batch: " + reqId, e);
        }
        data = res;
    }

    /** @return Entries (after {@link #prepare}). */
    public Collection<GridDrRawEntry<K, V>> data() { return data; }

    @Override public String toString() {
        return "GridDrExternalBatchRequest [reqId=" + reqId + ", cacheName=" + cacheName + ", dataCenterId=" +
            dataCenterId + ", entryCnt=" + entryCnt + ']';
    }
}
