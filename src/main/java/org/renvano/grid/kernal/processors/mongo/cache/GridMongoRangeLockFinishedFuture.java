package org.renvano.grid.kernal.processors.mongo.cache;

import org.renvano.grid.lang.utils.GridUuid;
import org.renvano.grid.util.future.GridFinishedFutureEx;

/**
 * Already-completed lock result. It either holds a granted read lock with its cookie, or an error.
 */
class GridMongoRangeLockFinishedFuture extends GridFinishedFutureEx<GridUuid>
    implements GridMongoRangeLockFuture {
    private long rangeId;

    /**
     * Default constructor.
     */
    public GridMongoRangeLockFinishedFuture() {
        // No-op.
    }

    /**
     * @param rangeId Range ID.
     * @param readLockCookie Read lock cookie.
     */
    GridMongoRangeLockFinishedFuture(long rangeId, GridUuid readLockCookie) {
        super(readLockCookie);

        this.rangeId = rangeId;
    }

    /**
     * @param rangeId Range ID.
     * @param err Error.
     */
    GridMongoRangeLockFinishedFuture(long rangeId, Throwable err) {
        super(err);

        this.rangeId = rangeId;
    }

    /** {@inheritDoc} */
    @Override public long rangeId() {
        return rangeId;
    }

    /** {@inheritDoc} */
    @Override public boolean failed() {
        // Exposes the inherited status through GridMongoRangeLockFuture.
        return super.failed();
    }
}
