/*
 * Runs garbage collection on each given node and reports free heap before and after. Each
 * VisorRunGcJob returns its node ID with both readings, and reduce builds a map keyed by node ID.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.{UUID, List => JavaList}
import org.renvano.grid._
import resources._
import org.renvano.grid.compute._
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._

/**
 * Job that run GC on node.
 */
@SerialVersionUID(0L)
class VisorRunGcJob extends GridComputeJobAdapter {
    @GridInstanceResource
    val g: Grid = null

    /**
     * Calculate free heap.
     *
     * @param locNode Grid node to calculate on.
     * @return Free heap memory in bytes
     */
    private def freeHeap(locNode: GridNode): Long = {
        val m = locNode.metrics()

        // Free heap is maximum minus used heap; for example, a 1024 MB maximum with 600 MB used
        // gives 424 MB.
        m.getHeapMemoryMaximum - m.getHeapMemoryUsed
    }

    @impl def execute(): (UUID, (Long, Long)) = {
        val locNode = g.localNode

        val before = freeHeap(locNode)

        System.gc()

        (locNode.id, (before, freeHeap(locNode)))
    }
}

/**
 * Run GC on nodes.
 */
@GridInternal
class VisorRunGcTask extends VisorMultiNodeTask[VisorNodeIdsArg, Map[UUID, (Long, Long)]] {
    @impl protected def job(nid: UUID, arg: VisorNodeIdsArg) = new VisorRunGcJob()

    @impl def reduce(results: JavaList[GridComputeJobResult]): Map[UUID, (Long, Long)] = {
        // Each result's data is the tuple built by execute, so toMap yields node ID to (before,
        // after).
        results.map(_.getData[(UUID, (Long, Long))]).toMap
    }
}
