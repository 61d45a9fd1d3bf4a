/* Stand-in for the grid kernel's DR internal request entry: the entries of one source data centre, serialized (kernel DR message). */
package org.renvano.grid.kernal.processors.dr.messages.internal;

import java.io.Serializable;

public class GridDrInternalRequestEntry implements Serializable {
    private final byte dataCenterId;
    private final int entryCnt;
    private final byte[] dataBytes;
    private final int dataLen;

    public GridDrInternalRequestEntry(byte dataCenterId, int entryCnt, byte[] dataBytes, int dataLen) {
        this.dataCenterId = dataCenterId;
        this.entryCnt = entryCnt;
        this.dataBytes = dataBytes;
        this.dataLen = dataLen;
    }

    public byte dataCenterId() { return dataCenterId; }

    public int entryCount() { return entryCnt; }

    public byte[] dataBytes() { return dataBytes; }

    public int dataLength() { return dataLen; }
}
