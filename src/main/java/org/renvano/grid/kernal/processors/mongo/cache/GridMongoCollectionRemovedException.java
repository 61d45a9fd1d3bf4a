/*
 * GridException subclass that only carries a message, passed unchanged to the parent constructor.
 */
package org.renvano.grid.kernal.processors.mongo.cache;

import org.renvano.grid.GridException;

public class GridMongoCollectionRemovedException extends GridException {
    /**
     * @param msg Message
     */
    public GridMongoCollectionRemovedException(String msg) {
        super(msg);
    }
}
