/*
 * Finds one cache on the executing node by its display name and returns the first of its SQL
 * metadata entries.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridCallable
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.renvano.grid.Grid
import collection.JavaConversions._

/**
 * Get metadata for specified cache name.
 *
 * @param cache Cache name to poll metadata for.
 */
@GridInternal
class CacheMetadata(cache: String) extends GridCallable[GridCacheMetadata] {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): GridCacheMetadata = {
        val ex = grid.asInstanceOf[GridEx]

        // Turns "<default>" back into the null name, reversing the label the other tasks use for
        // the unnamed cache.
        val c = ex.cachex(if ("<default>".equals(cache)) null else cache)

        // head throws NoSuchElementException if the cache has no SQL metadata.
        c.sqlMetadata().head
    }
}
