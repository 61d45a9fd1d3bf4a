package org.renvano.grid.kernal.processors.mongo;

import org.renvano.grid.GridRuntimeException;
import org.jetbrains.annotations.Nullable;

/**
 * 
 * GridRuntimeException for mongo processor's errors. 
 *
 */
public class GridMongoRuntimeException extends GridRuntimeException {
    /**
     * Create GridMongoRuntimeException
     * 
     * @param msg Error Message
     * @param cause Root cause
     */
    public GridMongoRuntimeException(String msg, @Nullable Throwable cause) {
        // An unchecked exception, so it can be thrown where a checked GridException cannot be
        // declared.
        super(msg, cause);
    }

    /**
     * Create GridMongoRuntimeException
     * 
     * @param cause Root cause
     */
    public GridMongoRuntimeException(Throwable cause) {
        // The message comes from the cause.
        super(cause);
    }
    /**
     * Create GridMongoRuntimeException
     * 
     * @param msg Error Message
     */
    public GridMongoRuntimeException(String msg) {
        super(msg);
    }
}
