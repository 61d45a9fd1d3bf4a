package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Serializable;

/**
 * Meta cache value of a stored JavaScript function: its body.
 */
public class GridMongoJsFunctionMetadata implements Serializable {
    /** Function body. */
    private final String body;

    /**
     * @param body Function body.
     */
    public GridMongoJsFunctionMetadata(String body) {
        this.body = body;
    }

    /** @return Function body. */
    public String body() {
        return body;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "GridMongoJsFunctionMetadata [body=" + body + ']';
    }
}
