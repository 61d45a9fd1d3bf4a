package org.renvano.grid.kernal.processors.mongo.index;

import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.jetbrains.annotations.Nullable;

/**
 *
 */
public class GridMongoIndexUpdateException extends GridMongoException {
    /**
     * @param msg Error message.
     * @param cause Cause.
     */
    public GridMongoIndexUpdateException(String msg, @Nullable Throwable cause) {
        super(msg, cause);
    }

    /**
     * @param cause Cause.
     */
    public GridMongoIndexUpdateException(Throwable cause) {
        // GridMongoIndexManager.put uses this form to wrap an interruption. addIndex unlinks the
        // new index when its init throws this type.
        super(cause);
    }

    /**
     * @param msg Error message.
     */
    public GridMongoIndexUpdateException(String msg) {
        super(msg);
    }
}
