package org.renvano.grid.kernal.processors.mongo.index;

import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.jetbrains.annotations.Nullable;

/**
 * Exception indicating error while processing index update.
 */
public class GridMongoIndexUpdateException extends GridMongoException {
    /**
     * @param msg Message.
     * @param cause Cause.
     */
    public GridMongoIndexUpdateException(String msg, @Nullable Throwable cause) {
        super(msg, cause);
    }

    /**
     * @param cause Cause.
     */
    public GridMongoIndexUpdateException(Throwable cause) {
        // The index manager uses this to wrap an InterruptedException raised while updating a
        // collection's indexes.
        super(cause);
    }

    /**
     * @param msg Message.
     */
    public GridMongoIndexUpdateException(String msg) {
        super(msg);
    }
}
