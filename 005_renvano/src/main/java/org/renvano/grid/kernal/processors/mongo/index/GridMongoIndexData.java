package org.renvano.grid.kernal.processors.mongo.index;

import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.jetbrains.annotations.Nullable;

/**
 * Represents query with current data.
 */
public interface GridMongoIndexData<F extends GridMongoIndexFilter> extends AutoCloseable {
    /**
     * Evaluates query.
     *
     * @param filter Index filter.
     * @return Cursor.
     */
    public GridMongoCursor<GridMongoCollectionEntry> apply(@Nullable final F filter);

    /** {@inheritDoc} */
    @Override public void close();
}
