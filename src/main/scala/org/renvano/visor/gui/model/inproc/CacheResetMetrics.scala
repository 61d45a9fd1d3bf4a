/*
 * Resets metrics for each named cache present on the executing node and skips names that do not
 * match a cache.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.lang.GridAbsClosure
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl

/**
 * Reset metrics for specified caches on node.
 *
 * @param cacheNames Names of caches.
 */
@GridInternal
class CacheResetMetrics(cacheNames: Seq[String]) extends GridAbsClosure {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def apply() {
        cacheNames.map(cacheName => {
            // Names are passed as given, with no "<default>" translation.
            val cache = grid.asInstanceOf[GridEx].cachex[Any, Any](cacheName)

            // A missing cache yields null here, and it is skipped without error.
            if (cache != null)
                cache.resetMetrics()
        })
    }
}
