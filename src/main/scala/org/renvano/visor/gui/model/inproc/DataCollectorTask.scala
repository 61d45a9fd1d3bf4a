/*
 * Gathers a per-node refresh snapshot. split creates gridSize jobs. Each job reads the executing
 * node's remote events, its license, per-cache statistics, GGFS instances and streamer metrics
 * into a RefreshJobResult. result hands each result with a payload to onResult and returns WAIT so
 * that all jobs are awaited. reduce does nothing, so data leaves the task only through onResult.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid.kernal.processors.task.GridInternal
import java.util
import org.renvano.grid._
import collection.JavaConversions._
import GridJobResultPolicy._
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.cache.GridCacheMode._
import org.renvano.grid.kernal.{GridEx, GridKernal}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * This task is used to collect data about cluster.
 *
 * @param onResult Closure that take job result and called for every successfully fetched result.
 */
@GridInternal
class DataCollectorTask(val onResult: (GridJobResult) => Unit)
    extends GridTaskSplitAdapter[Any, Any] {
    /**
     * Split data collection job.
     *
     * @param gridSize Size of the grid.
     * @param arg Job execution argument.
     * @return List of created jobs.
     */
    @impl def split(gridSize: Int, arg: Any): util.Collection[GridJobAdapter] = {
        val jobs = new util.ArrayList[GridJobAdapter](gridSize)

        // Cache size sampling settings are read here and passed to every job.
        val samplingEnabled = !VisorPreferences.isCacheSizeSamplingDisabled
        val sample = VisorPreferences.getCacheSizeSampling

        // One job per grid node count; the split adapter maps them to nodes.
        for (_ <- 0 until gridSize)
            // Job that will collect data from node.
            jobs.add(new GridJobAdapter {
                // Injected on the node that runs the job, so every reading below is local to that
                // node.
                @GridInstanceResource
                private val grid: Grid = null

                override def execute(): RefreshJobResult = {
                    val res = new RefreshJobResult

                    // Collect node events.
                    res.events = DataCollector.remoteEvents(grid)

                    // The retry loop runs at most five extra reads one second apart, so it adds up
                    // to about five seconds.
                    var lic: GridLicense = grid.license

                    // License may be not ready yet, so retry several times.
                    for (_ <- 1 to 5 if lic == null) {
                        Thread.sleep(1000)

                        lic = grid.license
                    }

                    res.license = if (lic == null) null else new VisorLicenseImpl(grid.license)

                    val node = grid.localNode

                    // No predicate is given, so every cache on the node is described.
                    for (cache <- grid.asInstanceOf[GridEx].cachesx()) {
                        val size = cache.keySize()
                        val set = cache.entrySet()
                        val mode = cache.configuration().getCacheMode
                        val partitioned = mode == PARTITIONED

                        var swapSize = 0L
                        var swapKeys = 0L

                        // -1 in both swap figures marks that they could not be read.
                        try {
                            swapSize = cache.swapSize()
                            swapKeys = cache.swapKeys()
                        }
                        catch {
                            case _: GridException =>
                                swapSize = -1
                                swapKeys = -1
                        }

                        // Pairs each primary partition with its entry count; only PARTITIONED
                        // caches report partitions, and the others get an empty list.
                        val pps =
                            if (partitioned)
                                cache.primaryPartitions(node).
                                    map(p => (p, cache.entrySet(p).size())).toSeq
                            else
                                Seq.empty

                        val bps =
                            if (partitioned)
                                cache.backupPartitions(node).
                                    map(p => (p, cache.entrySet(p).size())).toSeq
                            else
                                Seq.empty

                        // With sampling on and more keys than the sample, the first sample entries
                        // are averaged and scaled. For example, sample 100 with 50,000 bytes and
                        // size 1000 gives 50,000 / 100 * 1000 = 500,000. Otherwise every entry is
                        // summed. sample > 0 prevents division by zero.
                        val memSize =
                            if (samplingEnabled && sample > 0 && size > sample)
                                (set.take(sample).foldLeft(0L)((l, entry) =>
                                    l + entry.memorySize()).toFloat / sample * size).toLong
                            else
                                set.foldLeft(0L)((l, entry) => l + entry.memorySize())

                        // Option turns a null cache name into None.
                        res.caches :+= VisorCacheImpl(
                            Option(cache.name()),
                            mode,
                            memSize,
                            size,
                            cache.nearKeySize(),
                            cache.partitionedKeySize(),
                            cache.primaryKeySize(),
                            cache.offHeapAllocatedSize(),
                            cache.offHeapEntriesCount(),
                            swapSize,
                            swapKeys,
                            cache.partitions(),
                            pps,
                            bps,
                            cache.metrics())
                    }

                    // Reports each GGFS with the host and port of its first management endpoint,
                    // or None when it has none.
                    res.ggfss = grid.asInstanceOf[GridKernal].context.ggfs().ggfsContexts.map(ctx => {
                        VisorGgfsImpl(
                            ctx.ggfs(),
                            ctx.server().endpoints().find(_.isManagement) match {
                                case Some(endpoint) => Some(endpoint.getHost, endpoint.getPort)
                                case _ => None
                            }
                        )
                    }).toSeq

                    // Collect streamers configurations.
                    res.streamers =
                        // A null streamer configuration array becomes an empty list.
                        Option(grid.configuration().getStreamerConfiguration) match {
                            case Some(cfgs) =>
                                cfgs.map(c => {
                                    val streamer = grid.streamer(c.getName)

                                    val stages = streamer.metrics.stageMetrics().map(s => {
                                        new VisorStreamerStageImpl(s.name(), new VisorStreamerStageMetricsImpl(s))
                                    }).toSeq

                                    // The null streamer name is shown as "<default>". Stages and
                                    // streamers are sorted by name so the order is stable.
                                    new VisorStreamerImpl(
                                        if (c.getName == null) "<default>" else c.getName,
                                        new VisorStreamerMetricsImpl(streamer),
                                        stages.sortBy(_.name)
                                    )
                                }).toSeq.sortBy(_.name)

                            case None => Seq.empty
                        }

                    res
                }
            })

        jobs
    }

    /**
     * @param res Job result.
     * @param rcvd All previously received results.
     * @return Job result policy.
     */
    @impl def result(res: GridJobResult, rcvd: util.List[GridJobResult]): GridJobResultPolicy = {
        res match {
            // Results carrying no RefreshJobResult are skipped, so onResult only sees nodes that
            // returned data.
            case r if r.getData[RefreshJobResult] == null => // No-op.
            case r => onResult(r)
        }

        // WAIT keeps the task collecting until every job has answered or the timeout expires.
        WAIT
    }

    /**
     * @param results Job results.
     */
    @impl def reduce(results: util.List[GridJobResult]) {
        // No-op.
    }
}
