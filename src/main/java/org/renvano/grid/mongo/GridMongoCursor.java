package org.renvano.grid.mongo;

import org.renvano.grid.GridException;
import org.jetbrains.annotations.Nullable;

/**
 * Different queries cursor.
 */
public interface GridMongoCursor<T> extends AutoCloseable {
    /**
     * Gets next value.
     *
     * @return Value.
     * @throws GridException
     *      If error occurs.
     */
    @Nullable public T next() throws GridException;
}
