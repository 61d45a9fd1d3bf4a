/* Stand-in for the grid kernel's in-memory sender hub store (public DR API): the default store of a sender hub. */
package org.renvano.grid.dr.hub.sender.store.memory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import org.renvano.grid.GridException;
import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStore;
import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStoreCursor;
import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStoreEntry;
import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStoreOverflowException;

public class GridDrSenderHubInMemoryStore implements GridDrSenderHubStore {
    private final ConcurrentSkipListMap<Long, Record> recs = new ConcurrentSkipListMap<>();
    private final AtomicLong seq = new AtomicLong();
    private int maxSize = 8192;

    public int getMaxSize() { return maxSize; }

    public void setMaxSize(int maxSize) { this.maxSize = maxSize; }

    /** @return Number of entries still waiting for a data centre. */
    public int size() { return recs.size(); }

    @Override public void store(byte[] dataCenterIds, byte[] data) throws GridException {
        if (maxSize > 0 && recs.size() >= maxSize)
            throw new GridDrSenderHubStoreOverflowException();
        Record rec = new Record(data);
        for (byte id : dataCenterIds)
            rec.pending.add(id);
        recs.put(seq.incrementAndGet(), rec);
    }

    @Override public GridDrSenderHubStoreCursor cursor(final byte dataCenterId) {
        return new GridDrSenderHubStoreCursor() {
            private long pos;

            @Override public GridDrSenderHubStoreEntry next() {
                for (Map.Entry<Long, Record> e : recs.tailMap(pos, false).entrySet()) {
                    pos = e.getKey();
                    final Record rec = e.getValue();
                    if (rec.pending.contains(dataCenterId)) {
                        final long key = e.getKey();
                        return new GridDrSenderHubStoreEntry() {
                            @Override public byte[] data() { return rec.data; }

                            @Override public void acknowledge() {
                                rec.pending.remove(dataCenterId);
                                if (rec.pending.isEmpty())
                                    recs.remove(key, rec);
                            }
                        };
                    }
                }
                return null;
            }

            @Override public void close() { }
        };
    }

    private static class Record {
        private final byte[] data;
        private final Set<Byte> pending = ConcurrentHashMap.newKeySet();

        private Record(byte[] data) { this.data = data; }
    }
}
