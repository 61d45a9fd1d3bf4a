package org.renvano.grid.kernal.processors.mongo.parser;

import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.jetbrains.annotations.Nullable;

/**
 * Parsing error.
 */
public class GridMongoParserException extends GridMongoException {
    /**
     * @param msg Message.
     * @param cause Cause.
     */
    public GridMongoParserException(String msg, @Nullable Throwable cause) {
        // All constructors pass their arguments unchanged to GridMongoException. The cause may be
        // null here.
        super(msg, cause);
    }

    /**
     * @param cause Cause.
     */
    public GridMongoParserException(Throwable cause) {
        super(cause);
    }

    /**
     * @param msg Message.
     */
    public GridMongoParserException(String msg) {
        super(msg);
    }
}
