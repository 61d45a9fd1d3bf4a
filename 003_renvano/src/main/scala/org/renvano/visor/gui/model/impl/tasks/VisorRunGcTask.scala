/*
 * Sends a job to each node that reads free heap from the local node's metrics, calls System.gc(),
 * then reads free heap again. The reduce step collects each job's (node ID, (before, after)) pair
 * into a map keyed by node ID.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import java.util.UUID
import org.renvano.grid.{GridJobResult, GridJobAdapter, GridRichNode, Grid}
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._

/**
 * Task that runs GC on nodes.
 */
@GridInternal
class VisorRunGcTask extends VisorMultiNodeTask[VisorNodeIdsArg, Map[UUID, (Long, Long)]] {
    @impl def job(nid: UUID, arg: VisorNodeIdsArg) = new GridJobAdapter {
            @GridInstanceResource
            private val g: Grid = null

            @impl def execute(): (UUID, (Long, Long)) = {
                def freeHeap(locNode: GridRichNode): Long = {
                    val m = locNode.metrics

                    // Free heap here is maximum heap minus used heap, e.g. 1024 MB max with 300 MB
                    // used gives 724 MB.
                    m.getHeapMemoryMaximum - m.getHeapMemoryUsed
                }

                val locNode = g.localNode

                val before = freeHeap(locNode)

                // System.gc() only requests a collection, so the after value can equal the before
                // value.
                System.gc()

                (locNode.id(), (before, freeHeap(locNode)))
            }
        }

    @impl def reduce(results: java.util.List[GridJobResult]) = {
        val seq = results

        // If two results carried the same node ID, toMap would keep the later pair.
        seq.map((res: GridJobResult) => res.getData[(UUID, (Long, Long))]).toMap[UUID, (Long, Long)]
    }
}
