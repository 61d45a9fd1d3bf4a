package org.renvano.grid.kernal.processors.mongo;

import org.renvano.grid.GridException;
import org.jetbrains.annotations.Nullable;

/**
 * Mongo exception.
 */
public class GridMongoException extends GridException {
    /**
     * @param msg Error message.
     * @param cause Error cause.
     */
    public GridMongoException(String msg, @Nullable Throwable cause) {
        // Extends GridException, so code catching GridException also catches this and its
        // subclasses.
        super(msg, cause);
    }

    /**
     * @param cause Error cause.
     */
    public GridMongoException(Throwable cause) {
        super(cause);
    }

    /**
     * @param msg Error message.
     */
    public GridMongoException(String msg) {
        super(msg);
    }
}
