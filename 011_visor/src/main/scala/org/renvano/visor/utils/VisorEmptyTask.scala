/*
 * Splits a grid task into a random number of fresh VisorEmptyJobAdapter jobs, ignoring its string
 * argument, and discards every job result in reduce.
 */
package org.renvano.visor.utils

import org.renvano.grid.compute.{GridComputeJob, GridComputeJobResult, GridComputeTaskSplitAdapter}
import java.util.{Collection => JavaCollection, List => JavaList}
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._
import org.renvano.grid.kernal.processors.task.GridInternal

/**
 * Task that splits into a random number of [[VisorEmptyJobAdapter]] jobs.
 */
@GridInternal
class VisorEmptyTask extends GridComputeTaskSplitAdapter[String, Unit] {
    @impl def split(gridSize: Int, arg: String): JavaCollection[_ <: GridComputeJob] = {
        val p = new scala.util.Random(System.currentTimeMillis())

        // nextInt(gridSize) yields 0 to gridSize-1, and max raises 0 to 1, so gridSize 4 gives 1
        // to 3 jobs; nextInt throws if gridSize is 0 or less.
        Iterable.fill(math.max(1, p.nextInt(gridSize)))(new VisorEmptyJobAdapter())
    }

    /**
     * Returns Unit, so job results are never read.
     */
    @impl def reduce(results: JavaList[GridComputeJobResult]) {
        // No-op.
    }
}
