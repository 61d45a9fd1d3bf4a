package org.renvano.grid.kernal.processors.mongo.index;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexMetadata;

/**
 *
 */
public class GridMongoIndexedCollection implements Iterable<GridMongoIndex> {
    /** */
    private GridMongoIndex pk;

    /** */
    private volatile GridMongoIndex shardKeyIdx;

    /** */
    private volatile boolean deleted;

    /** */
    private final ConcurrentHashMap<GridMongoCacheKey, EntryState> states = new ConcurrentHashMap<>();

    /** */
    private GridMongoDocumentMetadata docMeta;

    /**
     * @param docMeta Document metadata.
     */
    public GridMongoIndexedCollection(GridMongoDocumentMetadata docMeta) {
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
        return new Iterator<GridMongoIndex>() {
            // Iteration follows nextIndex links from pk, reading each link only when advancing, so
            // indexes linked or unlinked meanwhile may or may not be seen.
            private GridMongoIndex curr = pk;

            @Override public boolean hasNext() {
                return curr != null;
            }

            @Override public GridMongoIndex next() {
                GridMongoIndex res = curr;

                if (res == null)
                    throw new NoSuchElementException();

                curr = res.nextIndex();

                return res;
            }

            @Override public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Add new index to list.
     *
     * @param idx New index.
     * @param shardIdx {@code True} if index is a shard index.
     * @throws GridException If failed.
     * @throws InterruptedException If interrupted.
     */
    public void addIndex(GridMongoIndex idx, boolean shardIdx) throws GridException, InterruptedException {
        assert idx != null;

        // The first index becomes the primary key. It starts from an empty cursor because there is
        // no data to load yet, and it may not be a shard index.
        if (pk == null) {
            assert !shardIdx;

            pk = idx;

            idx.init(GridMongoCursor.<GridMongoCollectionEntry>empty());

            return;
        }

        // A shard key must be a range index because shardKey() casts to GridMongoRangeIndex.
        if (shardIdx && !(idx instanceof GridMongoRangeIndex))
            throw new GridMongoException("Failed to add shard key index " +
                "(should be an instance of GridMongoRangeIndex): " + idx);

        GridMongoIndex prev = null;

        // nextIndex(idx) appends idx when p has no successor, so this loop both checks for
        // duplicates and links idx at the tail. prev ends as its predecessor.
        for (GridMongoIndex p = pk; p != null; p = p.nextIndex(idx)) {
            if (idx.equals(p)) {
                // An equal index that already exists can be promoted to shard key once; in every
                // other case an equal index is an error.
                if (shardIdx && shardKeyIdx == null) {
                    shardKeyIdx = p;

                    return;
                }

                throw new GridMongoException("Such index already exists.");
            }

            prev = p;
        }

        // idx is already linked into the chain when this snapshot of the primary key is taken.
        GridMongoIndexData data = pk.snapshot();

        if (data == null)
            throw new GridMongoException("Collection was concurrently dropped.");

        try {
            GridMongoCursor<GridMongoCollectionEntry> cursor = data.apply(null);

            assert cursor != null;

            try {
                idx.init(cursor);
            }
            catch (GridMongoIndexUpdateException e) {
                // Init failed with an index update error, so idx is unlinked and destroyed before the
                // error is rethrown.
                dropIndex(prev, idx);

                throw e;
            }
        }
        finally {
            data.close();
        }

        // The shard key is published only after init succeeds.
        if (shardIdx)
            shardKeyIdx = idx;
    }

    /**
     * Drop index with specified metadata.
     *
     * @param idxMeta Index metadata.
     * @throws GridException If failed.
     */
    public void dropIndex(GridMongoIndexMetadata idxMeta) throws GridException {
        if (deleted)
            return;

        // This index is built from the metadata only to be compared through equals(). The search
        // starts after pk, so the primary key is never dropped here.
        GridMongoRangeIndex idx = new GridMongoRangeIndex(idxMeta.indexName(), this, false, idxMeta.sparse(),
            idxMeta.keyDefinition().paths(), idxMeta.keyDefinition().reverse());

        GridMongoIndex prev = pk;

        for (GridMongoIndex p = pk.nextIndex(); p != null; p = p.nextIndex()) {
            if (idx.equals(p)) {
                dropIndex(prev, p);

                return;
            }

            prev = p;
        }
    }

    /**
     * @return Primary key.
     */
    public GridMongoIndex primaryKey() {
        return pk;
    }

    /**
     * @return Shard key index. {@code Null} if collection has no shard index.
     */
    public GridMongoRangeIndex shardKey() {
        return (GridMongoRangeIndex)shardKeyIdx;
    }

    /**
     * Mark collection as deleted.
     */
    public void markDeleted() {
        deleted = true;
    }

    /**
     * Remove index.
     *
     * @param prev Previous index.
     * @param idx Current index.
     * @throws GridException If failed.
     */
    private void dropIndex(GridMongoIndex prev, GridMongoIndex idx) throws GridException {
        // The current shard key index can never be dropped.
        if (shardKeyIdx == idx)
            throw new GridMongoException("Failed to drop index (index was set as shard key): " + idx);

        // idx is unlinked by swapping prev's successor to idx's successor, and destroyed
        // afterwards.
        prev.replaceIndex(idx, idx.nextIndex());

        idx.destroy();
    }

    /**
     * Puts the value for a given key.
     *
     * @param entry Entry.
     * @param old Old entry.
     * @throws GridException If failed.
     * @throws InterruptedException If interrupted.
     */
    public void put(GridMongoCollectionEntry entry, GridMongoCollectionEntry old) throws GridException,
            InterruptedException {
        GridMongoCacheKey key = entry.key();

        // Only one update per key may run at a time; a concurrent second put fails rather than
        // waits. The registered state lets awaitSteadyState callers wait for the outcome.
        if (states.putIfAbsent(key, new EntryState()) != null)
            throw new GridMongoException("Concurrent updates for a single key: " + key);

        boolean succeeded = false;

        try {
            pk.put(entry, old);

            succeeded = true;
        }
        finally {
            // The state is removed and then finished, which releases any waiter holding it. Later
            // callers find no state and treat the key as steady.
            states.remove(key).finish(succeeded);
        }
    }

    /**
     * Removes the value from a given key.
     *
     * @param old Old entry.
     * @throws GridException If failed.
     */
    public void remove(GridMongoCollectionEntry old) throws GridException {
        pk.remove(old);
    }

    /**
     * @return Size of the primary key index.
     */
    public int size() {
        return pk.size();
    }

    /**
     * @param e1 First entry.
     * @param e2 Second entry.
     * @return If entries are equal by key.
     */
    static boolean eq(GridMongoCollectionEntry e1, GridMongoCollectionEntry e2) {
        // True for the same instance, including two nulls, or for two non-null entries with equal
        // keys.
        return e1 == e2 || (e1 != null && e2 != null && e1.key().equals(e2.key()));
    }

    /**
     * Await entry to have permanent state.
     *
     * @param key Key.
     * @return Operation state.
     * @throws InterruptedException If interrupted.
     */
    boolean awaitSteadyState(GridMongoCacheKey key) throws InterruptedException {
        EntryState state = states.get(key);

        // A key with no pending update counts as succeeded.
        return state == null || state.await();
    }

    /**
     */
    private static class EntryState {
        /**
         * Latch for operation completion.
         */
        private final CountDownLatch latch = new CountDownLatch(1);

        /**
         * Succeeded.
         */
        private boolean succeeded;

        /**
         * @return Operation state.
         * @throws InterruptedException If interrupted.
         */
        boolean await() throws InterruptedException {
            // Blocks until finish(). The latch orders the write of succeeded before this read.
            latch.await();

            return succeeded;
        }

        /**
         * @param succeeded Succeeded.
         */
        void finish(boolean succeeded) {
            this.succeeded = succeeded;

            latch.countDown();
        }
    }
}
