package org.renvano.grid.kernal.processors.mongo.index;

import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.lang.GridPredicate;
import org.jetbrains.annotations.Nullable;

/**
 * Index data associated with snapshot.
 */
@SuppressWarnings("all")
public abstract class GridMongoIndexData<F extends GridMongoIndexFilter> implements AutoCloseable {
    /**
     * Applies filter to the index data.
     *
     * @param fltr Optimized filter.
     * @param backupFilter  Full scan filter.
     * @return Cursor.
     */
    public abstract GridMongoCursor<GridMongoCollectionEntry> apply(@Nullable F fltr,
        @Nullable GridPredicate<GridMongoCollectionEntry> backupFilter);

    /**
     * Apply without backup filter.
     *
     * @param fltr Filter.
     * @return Cursor.
     */
    public GridMongoCursor<GridMongoCollectionEntry> apply(@Nullable F fltr) {
        // Applies no backup filter. The cursor reads from this snapshot, which stays consistent
        // until close().
        return apply(fltr, null);
    }

    /** {@inheritDoc} */
    @Override public abstract void close();
}
