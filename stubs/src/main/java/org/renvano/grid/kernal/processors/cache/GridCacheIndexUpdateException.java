/*
 * Stand-in for the grid kernel's GridCacheIndexUpdateException (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.GridException;

/** A cache update failed because an index of the cached value could not be updated (e.g. a unique key). */
public class GridCacheIndexUpdateException extends GridException {
    public GridCacheIndexUpdateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
