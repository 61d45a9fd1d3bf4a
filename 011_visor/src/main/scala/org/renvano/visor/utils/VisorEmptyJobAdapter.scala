package org.renvano.visor.utils

import org.renvano.grid.compute.GridComputeJobAdapter
import org.renvano.grid.Grid
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl

/**
 * Job adapter that loads the caches with random entries.
 */
@SerialVersionUID(0L)
class VisorEmptyJobAdapter extends GridComputeJobAdapter {
    /**
     * Grid injected into this job.
     */
    @GridInstanceResource
    val g: Grid = null

    /**
     * Puts random entries into the default, `partitioned` and `partitioned_tx` caches,
     * reads some random keys back and then sleeps for three seconds.
     *
     * @return Always `null`.
     */
    @impl def execute(): AnyRef = {
        val rnd = new scala.util.Random(System.currentTimeMillis())

        // A null name selects the default cache.
        val cache0 = g.cache[Int, Int](null)
        val cache1 = g.cache[Int, Int]("partitioned")
        val cache2 = g.cache[Int, Int]("partitioned_tx")

        // Keys are drawn from 0 to 299999, so repeated keys overwrite and each cache gains at most
        // 1000 distinct entries.
        for (i <- 0 until 1000)
            cache0.put(rnd.nextInt(300000), rnd.nextInt(300000))

        for (i <- 0 until 1000)
            cache1.put(rnd.nextInt(300000), rnd.nextInt(300000))

        for (i <- 0 until 1000)
            cache2.put(rnd.nextInt(300000), rnd.nextInt(300000))

        // Random keys may be absent, so gets can miss; results are discarded.
        for (i <- 0 until 100) {
            cache1.get(rnd.nextInt(300000))
            cache2.get(rnd.nextInt(300000))
        }

        Thread.sleep(3000)

        null
    }
}
