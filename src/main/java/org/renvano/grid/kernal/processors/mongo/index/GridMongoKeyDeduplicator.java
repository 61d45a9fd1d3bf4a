/*
 * Filters collection entries so each cache key passes once: the first entry seen for a key is
 * accepted, and every later entry with the same key is rejected.
 */
package org.renvano.grid.kernal.processors.mongo.index;

import java.util.HashSet;

import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.lang.GridPredicate;

/**
 * Class for keys deduplication.
 *
 */
public class GridMongoKeyDeduplicator extends GridPredicate<GridMongoCollectionEntry> {
    /** */
    private final HashSet<GridMongoCacheKey> keys = new HashSet<>();

    /** {@inheritDoc} */
    @Override public boolean apply(GridMongoCollectionEntry e) {
        // HashSet.add returns false when the key is already recorded, which rejects the duplicate;
        // keys are never removed, so one instance remembers every key it has seen.
        return keys.add(e.key());
    }
}
