/*
 * Runs a garbage collection on each requested node and reports, per node id, the free heap
 * measured just before and just after. Each job reads its node from the injected grid instance,
 * and reduce merges the jobs' id-to-pair results into one map.
 */
package org.renvano.visor.gui.model.impl.tasks

import collection.JavaConversions._

import java.util.{List => JList, UUID}

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.{GridNode, Grid}
import org.renvano.grid.compute.{GridComputeJobAdapter, GridComputeJobResult}
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl

/**
 * Runs GC on nodes.
 */
@GridInternal
class VisorRunGcTask extends VisorMultiNodeTask[VisorNodeIdsArg, Map[UUID, (Long, Long)]] {
    @impl protected def job(nid: UUID, arg: VisorNodeIdsArg) = new GridComputeJobAdapter {
        @GridInstanceResource
        private val g: Grid = null

        // Free heap is maximum minus used, e.g. 1024 MB maximum and 300 MB used gives 724 MB.
        private def freeHeap(locNode: GridNode) = {
            val m = locNode.metrics

            m.getHeapMemoryMaximum - m.getHeapMemoryUsed
        }

        @impl def execute(): (UUID, (Long, Long)) = {
            val locNode = g.localNode()

            val before = freeHeap(locNode)

            System.gc()

            // The key is the executing node's own id, not nid, and the pair is (before, after).
            locNode.id() -> (before, freeHeap(locNode))
        }
    }

    @impl def reduce(results: JList[GridComputeJobResult]): Map[UUID, (Long, Long)] =
        results.map(_.getData[(UUID, (Long, Long))]).toMap
}
