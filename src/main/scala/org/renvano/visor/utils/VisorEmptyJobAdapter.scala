/*
 * Runs a job that does no work: it sleeps for a random interval and then returns null.
 */
package org.renvano.visor.utils

import scala.util.Random

import org.renvano.grid.compute._
import org.renvano.grid.util.scala.impl

@SerialVersionUID(0L)
class VisorEmptyJobAdapter extends GridComputeJobAdapter() {
    @impl def execute(): Object = {
        val rnd = new Random(System.currentTimeMillis())

        // Waits from 3000 ms to just under 33000 ms.
        Thread.sleep(3000 + rnd.nextInt(30000))

        null
    }
}
