/*
 * Splits a task into a random number of jobs that only sleep for a random while and return null.
 */
package org.renvano.visor.utils

import org.renvano.grid._
import collection.JavaConversions._

class VisorEmptyTask extends GridTaskNoReduceSplitAdapter[String] {
    override def split(gridSize: Int, arg: String): java.util.Collection[_ <: GridJob] = {
        val rnd = new scala.util.Random(System.currentTimeMillis())

            // nextInt yields 0 to gridSize-1, so gridSize 4 gives 1 to 3 jobs.
            Iterable.fill(math.max(1, rnd.nextInt(gridSize)))(new VisorEmptyJobAdaper)
    }
}

class VisorEmptyJobAdaper extends GridJobAdapter {
    def execute(): AnyRef = {
        val rnd = new scala.util.Random(System.currentTimeMillis())

        // Sleeps from 3 seconds to just under 33 seconds.
        Thread.sleep(3000 + rnd.nextInt(30000))

        null
    }
}
