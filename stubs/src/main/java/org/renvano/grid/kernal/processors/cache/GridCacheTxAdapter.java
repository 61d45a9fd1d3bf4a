/* Stand-in for the grid kernel's local transaction: holds the cache's transaction lock from start to close; updates apply at once (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import java.util.concurrent.locks.ReentrantLock;
import org.renvano.grid.GridFuture;
import org.renvano.grid.util.future.GridFutureAdapter;

public class GridCacheTxAdapter<K, V> implements GridCacheTxEx<K, V> {
    private final GridCacheTxManager tm;
    private final ReentrantLock lock;
    private final long topVer;
    private final GridFutureAdapter<Object> finishFut = new GridFutureAdapter<>();

    GridCacheTxAdapter(GridCacheTxManager tm, ReentrantLock lock, long topVer) {
        this.tm = tm;
        this.lock = lock;
        this.topVer = topVer;
        lock.lock();
        tm.onTxStarted(this);
    }

    @Override public void commit() { }

    @Override public void close() throws org.renvano.grid.GridException {
        if (finishFut.onDone((Object)null)) {
            tm.onTxFinished(this);
            lock.unlock();
        }
    }

    @Override public boolean local() { return true; }

    @Override public long topologyVersion() { return topVer; }

    @Override public GridFuture<?> finishFuture() { return finishFut; }
}
