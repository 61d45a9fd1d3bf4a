package org.renvano.grid.kernal.processors.mongo.cache;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.renvano.grid.GridFuture;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.lang.utils.GridConcurrentHashMap;
import org.renvano.grid.lang.utils.GridUuid;
import org.renvano.grid.typedef.F;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.future.GridFutureAdapterEx;
import org.jetbrains.annotations.Nullable;

/**
 * Per-range lock. Readers hold counted cookies, and one write request waits until all readers have
 * released. Status only moves forward, INITIAL to PENDING_WRITE to WRITE_LOCKED to FINISHED, so
 * the lock is one-shot.
 */
public class GridMongoRangeReadWriteLock {
    private static final int STATUS_INITIAL = 0;

    private static final int STATUS_PENDING_WRITE = 1;

    private static final int STATUS_WRITE_LOCKED = 2;

    private static final int STATUS_FINISHED = 3;

    /**
     * Read and unlock calls share the read side and run concurrently. Write calls take the write
     * side, so no reader can register between a status change and checkComplete.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private long rangeId;

    /** Read lock cookies. */
    private ConcurrentMap<GridUuid, AtomicInteger> readLocks = new GridConcurrentHashMap<>();

    private volatile int status;

    private GridFutureAdapterEx<Boolean> writeLockFut;

    private RangeLockFutureAdapter writeUnlockFut;

    /**
     * @param rangeId Range ID.
     */
    public GridMongoRangeReadWriteLock(long rangeId) {
        this.rangeId = rangeId;
    }

    /**
     * @return Range ID.
     */
    public long rangeId() {
        return rangeId;
    }

    /**
     * Locks range for reading.
     *
     * @param readLockCookie Read lock cookie provided by server node. May be {@code null} if new cookie
     *      should be assigned.
     * @return Lock future.
     */
    public GridMongoRangeLockFuture readLock(@Nullable GridUuid readLockCookie) {
        lock.readLock().lock();

        try {
            // An existing cookie with a live counter is granted even while a write is pending or
            // held, so a current holder never waits on the writer that is waiting for it.
            if (readLockCookie != null) {
                AtomicInteger cnt = readLocks.get(readLockCookie);

                if (cnt != null && increment(cnt))
                    return new GridMongoRangeLockFinishedFuture(rangeId, readLockCookie);
            }

            // New readers after a write request get the write-unlock future. It completes with
            // null on writeUnlock and always reports failed().
            if (status != STATUS_INITIAL)
                return writeUnlockFut;
            else {
                GridUuid cookie = readLockCookie == null ? GridUuid.randomUuid() : readLockCookie;

                for (;;) {
                    AtomicInteger cnt = readLocks.get(cookie);

                    if (cnt == null)
                        cnt = F.addIfAbsent(readLocks, cookie, new AtomicInteger());

                    if (increment(cnt))
                        return new GridMongoRangeLockFinishedFuture(rangeId, cookie);

                    // Race between read unlock and read lock. We need to retry locking because
                    // read unlock will eliminate the entry.
                    readLocks.remove(cookie, cnt);
                }
            }
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unlocks range after reading.
     *
     * @param readLockCookie Read lock cookie received from #readLock() method.
     */
    public void readUnlock(GridUuid readLockCookie) {
        lock.readLock().lock();

        try {
            AtomicInteger cnt = readLocks.get(readLockCookie);

            // An unknown cookie, or more unlocks than locks, ends here.
            if (cnt == null)
                throw new GridMongoRuntimeException("Read lock cookie not found: " + readLockCookie);

            assert cnt.get() > 0;

            int val = cnt.decrementAndGet();

            // Setting 0 to -1 marks the counter dead, so a concurrent increment fails instead of
            // reviving a removed entry. If a reader incremented first, the CAS fails and the entry
            // stays.
            if (val == 0 && cnt.compareAndSet(0, -1)) {
                readLocks.remove(readLockCookie, cnt);

                // The last reader leaving may complete a pending write lock.
                checkComplete();
            }
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Locks range for writing.
     *
     * @param ctx Context.
     * @return Write lock future.
     */
    public GridFuture<Boolean> writeLock(GridKernalContext ctx) {
        lock.writeLock().lock();

        try {
            // Later calls, even after FINISHED, get the same write-lock future.
            if (status != STATUS_INITIAL) {
                assert writeLockFut != null;

                return writeLockFut;
            }

            writeUnlockFut = new RangeLockFutureAdapter(ctx, rangeId);
            writeLockFut = new GridFutureAdapterEx<>();

            status = STATUS_PENDING_WRITE;

            // Completes the future at once when no read locks are held.
            checkComplete();

            return writeLockFut;
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Unlocks range after writing.
     */
    public void writeUnlock() {
        lock.writeLock().lock();

        try {
            // A repeated unlock after FINISHED is accepted.
            if (status != STATUS_WRITE_LOCKED && status != STATUS_FINISHED)
                throw new GridMongoRuntimeException("Invalid lock status for write unlock: " + status);

            writeUnlockFut.onDone((GridUuid)null);

            status = STATUS_FINISHED;
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * @param cnt Counter.
     * @return {@code True} if increment succeeded, {@code false} if counter is already released.
     */
    private boolean increment(AtomicInteger cnt) {
        // Fails only on the -1 released marker. Otherwise it retries until the CAS lands.
        int val;

        do {
            val = cnt.get();

            if (val == -1)
                return false;
        }
        while (!cnt.compareAndSet(val, val + 1));

        return true;
    }

    /**
     * Completes write lock future if write is pending and no read locks are held.
     */
    private void checkComplete() {
        if (readLocks.isEmpty() && status == STATUS_PENDING_WRITE) {
            status = STATUS_WRITE_LOCKED;

            writeLockFut.onDone(true);
        }
    }

    /**
     * Future returned to readers blocked by a write. failed() is always true, and it completes
     * with null when the write is unlocked.
     */
    private static class RangeLockFutureAdapter extends GridFutureAdapter<GridUuid>
        implements GridMongoRangeLockFuture {
        private long rangeId;

        /**
         * Default constructor.
         */
        public RangeLockFutureAdapter() {
            // No-op.
        }

        /**
         * @param ctx Context.
         * @param rangeId Range ID.
         */
        private RangeLockFutureAdapter(GridKernalContext ctx, long rangeId) {
            super(ctx);

            this.rangeId = rangeId;
        }

        /** {@inheritDoc} */
        @Override public long rangeId() {
            return rangeId;
        }

        /** {@inheritDoc} */
        @Override public boolean failed() {
            return true;
        }
    }
}
