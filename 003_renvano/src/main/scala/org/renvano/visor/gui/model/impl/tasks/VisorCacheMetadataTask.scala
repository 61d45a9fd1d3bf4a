/*
 * Runs on a single node, looks up one cache by its unescaped name and returns the first SQL
 * metadata entry that cache reports.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._

/**
 * Task that collects SQL metadata from cache.
 */
@GridInternal
class VisorCacheMetadataTask extends VisorOneNodeTask[VisorCacheMetadataArg, GridCacheMetadata] {
    @impl def run(g: GridEx, arg: VisorCacheMetadataArg): GridCacheMetadata = {
        import scala.collection.JavaConversions._

        // Cache names arrive escaped and are unescaped before lookup; head throws if sqlMetadata
        // is empty.
        g.cachex[Any, Any](unescapeName(arg.cacheName)).sqlMetadata.head
    }
}
