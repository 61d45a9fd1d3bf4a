package org.renvano.grid.kernal.processors.mongo.index;

import java.util.concurrent.atomic.AtomicReference;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.util.GridSnapshotLock;
import org.jetbrains.annotations.Nullable;

/**
 *
 */
public abstract class GridMongoIndex<F extends GridMongoIndexFilter> {
    /** */
    private final GridSnapshotLock<GridMongoIndexData> lock = new GridSnapshotLock<GridMongoIndexData>() {
        // Snapshots are taken through the lock, so they are coordinated with updates bracketed by
        // lockForUpdate and unlockAfterUpdate.
        @Override protected GridMongoIndexData doSnapshot() {
            return GridMongoIndex.this.doSnapshot();
        }
    };

    /** */
    private final AtomicReference<GridMongoIndex> nextIdx = new AtomicReference<>();

    /** */
    protected final GridMongoIndexedCollection col;

    /** */
    private String name;

    /**
     * @param name Name.
     * @param col Collection.
     */
    protected GridMongoIndex(String name, GridMongoIndexedCollection col) {
        this.name = name;
        this.col = col;
    }

    /**
     * @return Name.
     */
    public String name() {
        return name;
    }

    /**
     * Set next index atomic.
     *
     * @param idx Next index.
     * @return GridMongoIndex Null if idx was set to internal field, there was not other index previously.
     */
    public GridMongoIndex nextIndex(GridMongoIndex idx) {
        // idx is appended only when there is no successor yet. Otherwise the current successor is
        // returned so the caller can keep walking; addIndex relies on this to scan and append in
        // one pass.
        if (nextIdx.compareAndSet(null, idx))
            return null;

        return nextIdx.get();
    }

    /**
     * @return Next index.
     */
    public GridMongoIndex nextIndex() {
        return nextIdx.get();
    }

    /**
     * Replace next index via CAS.
     *
     * @param old Old value.
     * @param idx New value.
     * @return {@code true} If replaced.
     */
    public boolean replaceIndex(GridMongoIndex old, GridMongoIndex idx) {
        // The swap fails if the successor has changed since old was read.
        return nextIdx.compareAndSet(old, idx);
    }

    /**
     * @param fltr Filter.
     * @return New index filter or {@code null} if this index is not applicable.
     */
    @Nullable public abstract F indexFilter(GridMongoFilter fltr);

    /**
     * Puts new key value into index.
     *
     * @param doc Document.
     * @param old Old document ({@code null} if none).
     * @throws GridException If failed.
     */
    public abstract void put(GridMongoCollectionEntry doc, GridMongoCollectionEntry old)
        throws GridException, InterruptedException;

    /**
     * Init cursor.
     *
     * @param cursor Cursor.
     * @throws GridException If failed.
     * @throws InterruptedException If interrupted.
     */
    public abstract void init(GridMongoCursor<GridMongoCollectionEntry> cursor) throws GridException,
        InterruptedException;

    /**
     * Remove document from index.
     *
     * @param doc Document.
     * @throws GridException If failed.
     */
    public abstract void remove(GridMongoCollectionEntry doc) throws GridException;

    /**
     * @param obj Object to compare.
     * @return Whether this index equal to other object.
     */
    @SuppressWarnings("EqualsDoesntCheckParameterClass")
    @Override public abstract boolean equals(Object obj);

    /**
     * @return Index size.
     */
    public abstract int size();

    /**
     * @return Snapshot of index state.
     */
    @SuppressWarnings("unchecked")
    @Nullable public GridMongoIndexData snapshot() {
        // This can be null; addIndex treats null as the collection having been dropped.
        return lock.snapshot();
    }

    /**
     * @return Data.
     */
    @Nullable protected abstract GridMongoIndexData<F> doSnapshot();

    /**
     * Starts update phase.
     */
    protected void lockForUpdate() {
        lock.beginUpdate();
    }

    /**
     * Ends update phase.
     */
    protected void unlockAfterUpdate() {
        lock.endUpdate();
    }

    /**
     * Cancels pending operations and destroys this index.
     */
    public void destroy() {
        // No-op.
    }
}
