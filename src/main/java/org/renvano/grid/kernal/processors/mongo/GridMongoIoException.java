package org.renvano.grid.kernal.processors.mongo;

import org.jetbrains.annotations.Nullable;

/**
 * IO exception.
 */
public class GridMongoIoException extends GridMongoException {
    /**
     * @param msg Error message.
     * @param cause Error cause.
     */
    public GridMongoIoException(String msg, @Nullable Throwable cause) {
        // Subclass of GridMongoException, so a handler for that type also catches this one. Catch
        // this first when IO failures need separate handling.
        super(msg, cause);
    }

    /**
     * @param cause Error cause.
     */
    public GridMongoIoException(Throwable cause) {
        super(cause);
    }

    /**
     * @param msg Error message.
     */
    public GridMongoIoException(String msg) {
        super(msg);
    }
}
