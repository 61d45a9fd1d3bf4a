package org.renvano.grid.kernal.processors.mongo.index;

import java.util.concurrent.atomic.AtomicReference;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAware;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.util.GridSnapshotLock;
import org.jetbrains.annotations.Nullable;

/**
 * Mongo index operating on documents associated with cache keys.
 */
@SuppressWarnings("all")
public abstract class GridMongoIndex<F extends GridMongoIndexFilter> {
    /** Lock. */
    private final GridSnapshotLock<GridMongoIndexData> lock = new GridSnapshotLock<GridMongoIndexData>() {
        // The snapshot lock gets its data from the subclass's doSnapshot.
        @Override protected GridMongoIndexData doSnapshot() {
            return GridMongoIndex.this.doSnapshot();
        }
    };

    /** Next index during index build process. */
    private final AtomicReference<GridMongoIndex> nextIdx = new AtomicReference<>();

    /** Collection. */
    protected final GridMongoIndexedCollection col;

    /** Name. */
    private volatile String name;

    /** Primary flag. */
    private final boolean pk;

    /**
     * Constructor.
     *
     * @param name Name.
     * @param col Collection.
     * @param pk Primary key flag.
     */
    protected GridMongoIndex(String name, GridMongoIndexedCollection col, boolean pk) {
        // name is volatile so a rename is visible to other threads without locking.
        this.name = name;
        this.col = col;
        this.pk = pk;
    }

    /**
     * @return {@code true} if this is a primary key index.
     */
    public boolean primary() {
        return pk;
    }

    /**
     * @return Index name.
     */
    public String name() {
        return name;
    }

    /**
     * Rename index.
     *
     * @param name New name.
     */
    public void name(String name) {
        this.name = name;
    }

    /**
     * Sets next index if none is set yet.
     *
     * @param idx Index to set.
     * @return {@code null} if set, otherwise assigned index.
     */
    public GridMongoIndex nextIndex(GridMongoIndex idx) {
        // Only the first caller sets the next index. A losing caller gets the value read after the
        // failed CAS, which a concurrent replaceIndex or setNextIndex may already have changed.
        if (nextIdx.compareAndSet(null, idx))
            return null;

        return nextIdx.get();
    }

    /**
     * Gets next index.
     *
     * @return Next index.
     */
    public GridMongoIndex nextIndex() {
        return nextIdx.get();
    }

    /**
     * Sets next index if previous equals to expected.
     *
     * @param expected Expected index.
     * @param idx Index to set.
     * @return {@code true} if succeeded.
     */
    public boolean replaceIndex(GridMongoIndex expected, GridMongoIndex idx) {
        // Compares by reference, not by equals().
        return nextIdx.compareAndSet(expected, idx);
    }

    /**
     * Sets next index.
     *
     * @param idx Index to set.
     */
    public void setNextIndex(GridMongoIndex idx) {
        // Overwrites unconditionally, whatever nextIndex or replaceIndex did before.
        nextIdx.set(idx);
    }

    /**
     * Create index filter out of given filter and sort (or only filter).
     *
     * @param fltr Filter to optimize.
     * @param sort Sort to use.
     * @return Index-specific filter or {@code null} if this index is not applicable.
     */
    @Nullable public abstract F indexFilter(@Nullable GridMongoFilter fltr, @Nullable GridMongoSortAware sort);

    /**
     * Create index filter out of given filter.
     *
     * @param fltr Filter to optimize.
     * @return Index-specific filter or {@code null} if this index is not applicable for given filter.
     */
    @Nullable public F indexFilter(GridMongoFilter fltr) {
        // With no sort, the filter alone decides whether this index applies.
        return indexFilter(fltr, null);
    }

    /**
     * Adds value to index.
     *
     * @param newEntry New entry.
     * @param oldEntry Old entry that matches to new one if exists.
     * @throws GridException If failed.
     * @throws InterruptedException If interrupted.
     */
    public abstract void put(GridMongoCollectionEntry newEntry, GridMongoCollectionEntry oldEntry) throws
        GridException, InterruptedException;

    /**
     * Initializes index data in the given entries.
     *
     * @param iter Documents iterator.
     * @throws GridException If failed.
     * @throws InterruptedException If interrupted.
     */
    public abstract void init(GridMongoCursor<GridMongoCollectionEntry> iter) throws GridException, InterruptedException;

    /**
     * @return {@code true} if this index has already been initialized.
     */
    public abstract boolean initialized();

    /**
     * Removes value from index.
     *
     * @param entry Removed entry.
     * @throws GridException If failed.
     */
    public abstract void remove(GridMongoCollectionEntry entry) throws GridException;

    /** {@inheritDoc} */
    @Override public abstract boolean equals(Object o);

    /**
     * @return Approximate index size.
     */
    public abstract int size();

    /**
     * Creates index snapshot that is consistent until closed.
     *
     * @return Index data.
     */
    @Nullable public GridMongoIndexData snapshot() {
        // Can return null when doSnapshot does. A non-null result holds the snapshot until it is
        // closed, so callers should close it.
        return lock.snapshot();
    }

    /**
     * Gets current index data.
     *
     * @return Index data.
     */
    @Nullable protected abstract GridMongoIndexData<F> doSnapshot();

    /**
     * Lock index on update.
     */
    protected void lockForUpdate() {
        // Must be paired with unlockAfterUpdate on every path, including failures.
        lock.beginUpdate();
    }

    /**
     * Unlock index on update.
     */
    protected void unlockAfterUpdate() {
        lock.endUpdate();
    }

    /**
     * Destroys index.
     */
    public void destroy() {
        // NO-op.
    }
}
