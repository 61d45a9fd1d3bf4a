package org.renvano.grid.kernal.processors.mongo.scripting;

import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.jetbrains.annotations.Nullable;

/**
 * {@code MongoDB} related scripting exception.
 */
public class GridMongoScriptingException extends GridMongoRuntimeException {
    /**
     * @param msg Message.
     * @param cause Cause.
     */
    public GridMongoScriptingException(String msg, @Nullable Throwable cause) {
        // The cause is nullable, so a caller with only a message can still use this constructor
        // and pass null.
        super(msg, cause);
    }

    /**
     * @param cause Cause.
     */
    public GridMongoScriptingException(Throwable cause) {
        super(cause);
    }

    /**
     * @param msg Message.
     */
    public GridMongoScriptingException(String msg) {
        super(msg);
    }
}
