/*
 * An internal task that splits into a random number of sleeping empty jobs and reduces their
 * results to nothing.
 */
package org.renvano.visor.utils

import java.util.{Collection => JCollection, List => JList}

import scala.collection.JavaConversions._
import scala.util.Random

import org.renvano.grid.compute._
import org.renvano.grid.kernal.processors.task.GridInternal

@GridInternal
class VisorEmptyTask extends GridComputeTaskSplitAdapter[String, Unit] {
    override def split(gridSize: Int, arg: String): JCollection[_ <: GridComputeJob] = {
        val rnd = new Random(System.currentTimeMillis())

        // nextInt(gridSize) gives 0 to gridSize-1, raised to at least one job; for example, a grid
        // size of 4 yields 1 to 3 jobs.
        asJavaCollection(Iterable.fill(math.max(1, rnd.nextInt(gridSize)))(new VisorEmptyJobAdapter()))
    }

    /**
     * Job results are discarded, so the task's result is Unit.
     */
    def reduce(results: JList[GridComputeJobResult]) {
        // No-op.
    }
}
