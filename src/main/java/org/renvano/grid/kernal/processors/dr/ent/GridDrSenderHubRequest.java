package org.renvano.grid.kernal.processors.dr.ent;

import java.nio.ByteBuffer;

import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStoreEntry;

/**
 * Pending replication request.
 */
public class GridDrSenderHubRequest {
    /** Store entry . */
    private final GridDrSenderHubStoreEntry storeEntry;

    /** Message size. */
    private final int msgSize;

    /** Entry count. */
    private final int entryCnt;

    /** Request data size. */
    private final int reqDataSize;

    /** Send time. */
    private long sndTime;

    /**
     * @param storeEntry Store entry.
     * @param msgSize Message size.
     * @param entryCnt Entry count.
     * @param reqDataSize Messag data size.
     */
    public GridDrSenderHubRequest(GridDrSenderHubStoreEntry storeEntry, int msgSize, int entryCnt, int reqDataSize) {
        // msgSize includes the 4-byte length prefix in front of the message, as computed in
        // GridDrSenderRemoteDataCenter.refresh.
        this.storeEntry = storeEntry;
        this.msgSize = msgSize;
        this.entryCnt = entryCnt;
        this.reqDataSize = reqDataSize;
    }

    /**
     * @return Store entry accosicated with this request.
     */
    public GridDrSenderHubStoreEntry storeEntry() {
        return storeEntry;
    }

    /**
     * @return Entry count.
     */
    public int entryCnt() {
        return entryCnt;
    }

    /**
     * @return Request data size.
     */
    public int reqDataSize() {
        return reqDataSize;
    }

    /**
     * @return Time request was sent.
     */
    public long sendTime() {
        return sndTime;
    }

    /**
     * @param sndTime Time request was sent.
     */
    public void sendTime(long sndTime) {
        // Stays 0 until set by the caller.
        this.sndTime = sndTime;
    }

    /**
     * Gets data buffer.
     *
     * @return Byte buffer.
     */
    public ByteBuffer data() {
        // No copy is made: the buffer shares the entry's array, with limit msgSize. The trailer
        // after the message (entry count, data size, id) is beyond the limit.
        return ByteBuffer.wrap(storeEntry.data(), 0, msgSize);
    }
}
