/*
 * Reports an error raised while a statement executes, with a message, a cause, or both, each
 * passed unchanged to the matching GridMongoException constructor.
 */
package org.renvano.grid.kernal.processors.mongo.execute;

import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.jetbrains.annotations.Nullable;

/**
 * Exception which is used to describe error during statement execution.
 */
public class GridMongoExecutionException extends GridMongoException {
    /** */
    public GridMongoExecutionException(String msg, @Nullable Throwable cause) {
        // The cause may be null, leaving a message alone.
        super(msg, cause);
    }

    /** */
    public GridMongoExecutionException(Throwable cause) {
        super(cause);
    }

    /** */
    public GridMongoExecutionException(String msg) {
        super(msg);
    }
}
