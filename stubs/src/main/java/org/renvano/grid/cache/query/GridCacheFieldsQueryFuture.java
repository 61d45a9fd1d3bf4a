/*
 * Stand-in for the grid kernel's future of a fields query: rows of field values.
 */
package org.renvano.grid.cache.query;

import java.util.List;

/**
 * Fields query future.
 */
public interface GridCacheFieldsQueryFuture extends GridCacheQueryFuture<List<?>> {
    // No-op.
}
