package org.renvano.grid.kernal.processors.mongo.index;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexDescriptor;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexMetadata;
import org.jetbrains.annotations.Nullable;

/**
 * Collection of indexes over the entries.
 *
 */
public class GridMongoIndexedCollection implements Iterable<GridMongoIndex> {
    /** */
    private final AtomicReference<GridMongoIndex> pk = new AtomicReference<>();

    /** */
    private final AtomicReference<GridMongoIndex> shardKeyIdx = new AtomicReference<>();

    /** */
    private volatile boolean deleted;

    /** For bulk updates. See {@link #awaitSteadyState(GridMongoCacheKey)} for details. */
    private final ConcurrentHashMap<GridMongoCacheKey, EntryState> states = new ConcurrentHashMap<>();

    /** */
    private GridMongoDocumentMetadata docMeta;

    /**
     * @param docMeta Document metadata.
     */
    public GridMongoIndexedCollection(@Nullable GridMongoDocumentMetadata docMeta) {
        this.docMeta = docMeta;
    }

    /**
     * @param docMeta Document metadata.
     */
    public void documentMetadata(GridMongoDocumentMetadata docMeta) {
        this.docMeta = docMeta;
    }

    /**
     * @return Document metadata.
     */
    public GridMongoDocumentMetadata documentMetadata() {
        return docMeta;
    }

    /** {@inheritDoc} */
    @Override public Iterator<GridMongoIndex> iterator() {
        // Walks the chain starting from primaryKey() and following nextIndex(). Removal is not
        // supported, so the chain is only changed through addIndex, dropIndex and reIndex.
        return new Iterator<GridMongoIndex>() {
            private GridMongoIndex curr = primaryKey();

            @Override
            public boolean hasNext() {
                return curr != null;
            }

            @Override
            public GridMongoIndex next() {
                GridMongoIndex res = curr;

                if (res == null)
                    throw new NoSuchElementException();

                curr = res.nextIndex();

                return res;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Builds a non-primary range index from the metadata. The metadata's shardIndex flag decides
     * whether it also becomes the shard key.
     */
    public void addIndex(final GridMongoIndexMetadata idxMeta) throws GridException, InterruptedException {
        GridMongoIndexDescriptor idxDesc = idxMeta.keyDefinition();
        addIndex(new GridMongoRangeIndex(
                idxMeta.indexName(),
                this,
                false,
                idxMeta.sparse(),
                idxDesc.paths(),
                idxDesc.reverse()), idxMeta.shardIndex());
    }

    /**
     * Iterates over primary key updating snapshot.
     *
     * @param idx Index.
     * @param shardIdx If {@code true} then sets the index as shard key.
     * @throws GridException If failed.
     * @throws InterruptedException If thread was interrupted.
     */
    public void addIndex(GridMongoIndex idx, boolean shardIdx) throws GridException, InterruptedException {
        assert idx != null;

        // The first index ever added becomes the head of the chain. It must be primary and cannot
        // be the shard key. It starts from an empty cursor because no entries exist yet.
        if (pk.compareAndSet(null, idx)) {
            assert !shardIdx;
            assert idx.primary();

            idx.init(GridMongoCursor.empty());

            return;
        }

        // shardKey() casts to GridMongoRangeIndex, so any other index type is rejected here.
        if (shardIdx && !(idx instanceof GridMongoRangeIndex)) {
            throw new GridMongoException("Failed to add shard key index " +
                    "(should be an instance of GridMongoRangeIndex): " + idx);
        }

        // If an equal index already exists, a plain add fails. A shard add instead reuses the
        // existing index as the shard key, if no shard key is set yet.
        for (GridMongoIndex p = primaryKey(); p != null; p = p.nextIndex(idx)) {
            if (idx.equals(p)) {
                if (!shardIdx)
                    throw new GridMongoException("Such index already exists.");

                if (shardKeyIdx.compareAndSet(null, p))
                    return;

                throw new GridMongoException("Such index already exists.");
            }
        }

        // The shard key is set only after the index has been filled, so shardKey() never returns
        // an index that failed to initialize.
        initIndex(idx);

        if (shardIdx)
            shardKeyIdx.set(idx);
    }

    /**
     * Builds a probe that matches the target through equals(). Passing true means the current
     * shard key index cannot be dropped this way.
     */
    public boolean dropIndex(GridMongoIndexMetadata idxMeta) throws GridException {
        GridMongoIndexDescriptor idxDesc = idxMeta.keyDefinition();

        GridMongoRangeIndex idx = new GridMongoRangeIndex(
                idxMeta.indexName(),
                this,
                false,
                idxMeta.sparse(),
                idxDesc.paths(),
                idxDesc.reverse());

        return dropIndex(idx, true);
    }

    /**
     * @param idx Index.
     * @param checkForShardKey If check for shard key index.
     * @return {@code True} if dropped.
     * @throws GridException If failed.
     */
    private boolean dropIndex(GridMongoIndex idx, boolean checkForShardKey) throws GridException {
        // After markDeleted() nothing is dropped, and false is returned.
        if (deleted)
            return false;

        GridMongoIndex prev = pk.get();

        // The search starts after the head, so the primary key is never dropped here. prev is kept
        // so the match can be unlinked from its predecessor.
        for (GridMongoIndex p = prev.nextIndex(); p != null; p = p.nextIndex()) {
            if (idx.equals(p))
                return dropIndex(prev, p, checkForShardKey);

            prev = p;
        }

        return false;
    }

    public void reIndex(final GridMongoIndexMetadata idxMeta) throws GridException, InterruptedException {
        assert idxMeta != null;
        assert idxMeta.replacedIndexName() != null;

        if (deleted)
            return;

        // The name "_id_" marks a replacement of the primary key index.
        boolean pkReplace = "_id_".equals(idxMeta.replacedIndexName());

        GridMongoIndexDescriptor idxDesc = idxMeta.keyDefinition();
        GridMongoRangeIndex idx = new GridMongoRangeIndex(
                idxMeta.indexName(),
                this,
                pkReplace,  //Primary
                idxMeta.sparse(),
                idxDesc.paths(),
                idxDesc.reverse());

        if (pkReplace) {
            GridMongoIndex replacedPk = pk.get();

            if (!replacedPk.initialized()) {
                return;
            }

            // The new index is linked in front of the old primary key and made the head.
            // primaryKey() skips heads that are not initialized, so readers keep getting the old
            // index. If another thread has already changed the head, the CAS fails and nothing is
            // done.
            idx.setNextIndex(replacedPk);

            if (!pk.compareAndSet(replacedPk, idx))
                return;

            // Filled from primaryKey().snapshot(), which still resolves to the old primary key
            // while the new head is not initialized.
            initIndex(idx);

            // Unlinks the old primary key by pointing the new head at its successor.
            if (!idx.replaceIndex(replacedPk, replacedPk.nextIndex()))
                throw new GridMongoException("Old primary key index is not found.");

            // The new index takes over the replaced name, "_id_".
            idx.name(idxMeta.replacedIndexName());

            replacedPk.destroy();
        }
        else {

            // Find index to compare
            GridMongoIndex prev = null;
            GridMongoIndex replacedIdx = null;

            // Probe that matches the existing index by the replaced name and the same key
            // definition.
            GridMongoRangeIndex oldIdx = new GridMongoRangeIndex(
                    idxMeta.replacedIndexName(),
                    this,
                    false,
                    idxMeta.sparse(),
                    idxDesc.paths(),
                    idxDesc.reverse());

            for (GridMongoIndex p = primaryKey(); p != null; p = p.nextIndex(idx)) {
                if (idx.equals(p))
                    throw new GridMongoException("Such index already exists.");

                if (p.equals(oldIdx)) {
                    replacedIdx = p;
                }

                prev = p;
            }

            // no index to replace
            if (replacedIdx == null) {
                // then drop renamed index
                dropIndex(prev, idx, true);
                return;
            }

            if (!replacedIdx.initialized()) {
                // then drop renamed index
                dropIndex(prev, idx, true);
                return;
            }

            // The new index is filled before the old one is unlinked, so a matching index exists
            // throughout.
            initIndex(idx);

            // Passing false lets a shard key index be dropped here, because the shard key is moved
            // to the new index just below.
            if (dropIndex(replacedIdx, false)) {
                idx.name(idxMeta.replacedIndexName());

                shardKeyIdx.compareAndSet(replacedIdx, idx); // if it was the shard key, then replace shard key
            }
            else {
                // then drop renamed index
                dropIndex(prev, idx, true);
            }
        }
    }

    /**
     * @param idx Index to initialize.
     * @throws GridException If failed.
     * @throws GridMongoIndexUpdateException If failed.
     */
    private void initIndex(GridMongoIndex idx) throws GridException, InterruptedException {
        // A null snapshot is reported as a concurrent drop of the collection.
        GridMongoIndexData data = primaryKey().snapshot();

        if (data == null)
            throw new GridMongoException("Collection was concurrently dropped.");

        GridMongoCursor<GridMongoCollectionEntry> cursor = data.apply(null);

        assert cursor != null;

        try {
            idx.init(cursor);
        }
        catch (GridMongoIndexUpdateException e) {
            // Only on an update failure is the partly filled index unlinked before rethrowing.
            // Other GridExceptions propagate without a drop.
            dropIndex(idx, true);

            throw e;
        }
        finally {
            data.close();
        }
    }

    /**
     * @return Primary key index.
     */
    public GridMongoIndex primaryKey() {
        // Returns the first initialized index in the chain. During a primary key swap this is the
        // old index until the new one is initialized. Throws if no index is initialized.
        GridMongoIndex p = pk.get();
        GridMongoIndex next = p.nextIndex();
        while (p != null) {
            if (p.initialized()) {
                assert p.primary();

                return p;
            }

            p = next;
            next = p == null ? null : p.nextIndex();
        }

        throw new GridMongoRuntimeException("Primary key is not found");
    }

    /**
     * @return Shard key index.
     */
    public GridMongoRangeIndex shardKey() {
        return (GridMongoRangeIndex)shardKeyIdx.get();
    }

    /**
     * Marks collection as deleted.
     */
    public void markDeleted() {
        deleted = true;
    }

    /**
     * @param prev Previous index in list.
     * @param idx Index.
     * @param checkForShardKey If check for shard key index.
     * @return {@code True} if dropped.
     * @throws GridException If failed.
     */
    private boolean dropIndex(GridMongoIndex prev, GridMongoIndex idx, boolean checkForShardKey)
            throws GridException {
        // The shard key index is protected from drops unless the caller is replacing it.
        if (checkForShardKey && shardKeyIdx.get() == idx)
            throw new GridMongoException("Failed to drop index (index was set as shard key): " + idx);

        boolean res = prev.replaceIndex(idx, idx.nextIndex());

        // The index is destroyed only if this call actually unlinked it.
        if (res)
            idx.destroy();

        return res;
    }

    /**
     * Replaces old entry with new entry.
     *
     * @param entry New entry.
     * @param old Old entry.
     * @throws GridException If failed.
     * @throws InterruptedException If interrupted.
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public void put(GridMongoCollectionEntry entry, GridMongoCollectionEntry old) throws GridException, InterruptedException {
        GridMongoCacheKey key = entry.key();

        // Allows only one put per key at a time. A second concurrent put fails instead of waiting.
        // The state is registered before indexes are touched, so awaitSteadyState sees it.
        if (states.putIfAbsent(key, new EntryState()) != null)
            throw new GridMongoException("Concurrent updates for a single key: " + key);

        boolean succeeded = false;

        try {
            // Goes to the head of the chain even if it is not yet initialized, so a replacing
            // primary key also receives the update.
            pk.get().put(entry, old);

            succeeded = true;
        }
        finally {
            // Remove entry and countdown latch.
            states.remove(key).finish(succeeded);
        }
    }

    /**
     * Removes entry from collection.
     *
     * @param old Old entry.
     * @throws GridException If failed.
     */
    public void remove(GridMongoCollectionEntry old) throws GridException {
        // No EntryState is registered for removals, so awaitSteadyState never waits on them.
        pk.get().remove(old);
    }

    /**
     * @return Current size.
     */
    public int size() {
        return primaryKey().size();
    }

    /**
     * @param e1 Entry 1.
     * @param e2 Entry 2.
     * @return If equal.
     */
    static boolean eq(GridMongoCollectionEntry e1, GridMongoCollectionEntry e2) {
        // Two nulls are equal. Non-null entries are equal when their keys are equal, regardless of
        // content.
        return e1 == e2 || e1 != null && e2 != null && e1.key().equals(e2.key());
    }

    /**
     * Before update all indexes must be updated concurrently.
     * For each key we add a latch, that after countdown means that this key is updated in all indexes.
     *
     * @param key Key.
     * @return {@code true} If updated successfully.
     * @throws InterruptedException If interrupted.
     */
    boolean awaitSteadyState(GridMongoCacheKey key) throws InterruptedException {
        EntryState state = states.get(key);

        // No registered state means no put is in flight for the key, which counts as success.
        return state == null || state.await();
    }

    /**
     * Entry state for awaiting.
     */
    private static class EntryState {
        /** */
        private final CountDownLatch latch = new CountDownLatch(1);

        /** */
        private boolean succeeded;

        /**
         * @return {@code true} If succeeded.
         */
        boolean await() throws InterruptedException {
            latch.await();

            return succeeded;
        }

        /**
         * @param succeeded {@code true} If succeeded.
         */
        void finish(boolean succeeded) {
            // succeeded is written before countDown, and await() returns only after the countdown,
            // so waiters read this value.
            this.succeeded = succeeded;

            latch.countDown();
        }
    }
}
