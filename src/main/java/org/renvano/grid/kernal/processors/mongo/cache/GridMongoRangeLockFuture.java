package org.renvano.grid.kernal.processors.mongo.cache;

import org.renvano.grid.GridFuture;
import org.renvano.grid.lang.utils.GridUuid;

/**
 * Range read-lock result that completes with the read lock cookie.
 */
public interface GridMongoRangeLockFuture extends GridFuture<GridUuid> {
    /**
     * @return Range ID.
     */
    public long rangeId();

    /**
     * @return {@code True} if failed;
     */
    public boolean failed();
}
