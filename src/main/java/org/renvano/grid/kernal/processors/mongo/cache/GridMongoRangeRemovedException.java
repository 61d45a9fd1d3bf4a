package org.renvano.grid.kernal.processors.mongo.cache;

import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.jetbrains.annotations.Nullable;

/**
 * Mongo exception signalling a removed range. The message-and-cause constructor accepts a null
 * cause, and the others pass straight to GridMongoException.
 */
public class GridMongoRangeRemovedException extends GridMongoException {
    /**
     * Creates a new Exception with the given message and cause.
     *  @param msg the message
     * @param cause the cause
     */
    public GridMongoRangeRemovedException(final String msg, @Nullable final Throwable cause) {
        super(msg, cause);
    }

    /**
     * Creates a new Exception with the given cause.
     *
     * @param cause the cause
     */
    public GridMongoRangeRemovedException(final Throwable cause) {
        super(cause);
    }

    /**
     * Creates a new Exception with the given message.
     *
     * @param msg the message
     */
    public GridMongoRangeRemovedException(final String msg) {
        super(msg);
    }
}
