/*
 * Runs one job per grid node that gathers a snapshot of local state (task-event recording, events,
 * license, caches, GGFS instances, streamers and mongo) into a VisorRefreshJobResult, and reduce
 * merges those results into one VisorRefreshData keyed by node id. Each part of the job sits in
 * its own try, so a failure is stored in the matching *Ex field and the remaining parts still run.
 * The job can also switch task event recording on or off to match the caller's flag, unless the
 * node configuration already includes every id in VISOR_TASK_EVTS. The companion object holds that
 * id set and the configuration check the job uses.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.cache._
import org.renvano.grid.kernal.{GridEx, GridKernal}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.impl._
import org.renvano.visor.gui.model.impl.data._
import java.util.{List => JList, UUID}

import org.renvano.grid.util.scala.impl

import scala.collection.JavaConversions._

/**
 * Task that collects data from all grid nodes.
 */
@GridInternal
class VisorDataCollectorTask
    extends VisorMultiNodeTask[VisorDataCollectorTaskArg, VisorRefreshData] {
    val data = new VisorRefreshData()

    /**
     * Builds the same job for every node; nid is not read, so each job differs only by the grid
     * instance placed into g.
     */
    @impl
    def job(nid: UUID, arg: VisorDataCollectorTaskArg): GridJob = new GridJobAdapter {
        @GridInstanceResource
        private val g: GridEx = null

        /**
         * @return Job result.
         */
        @impl def execute(): AnyRef = {
            val res = new VisorRefreshJobResult

            try {
                // When configuration includes all task events, monitoring is reported on and
                // recording is never changed, whatever the caller asked for.
                if (VisorDataCollectorTask.checkExplicitTaskMonitoring(g)) {
                    // Explicit check for GUI (ON)
                    res.taskMonitoringEnabled = true
                }
                else {
                    // Explicit check for GUI (OFF)
                    res.taskMonitoringEnabled = g.allEventsUserRecordable(VisorDataCollectorTask.VISOR_TASK_EVTS)

                    // True when the caller's wanted state differs from the current one; for
                    // example, the caller wants true but only some ids are recordable, so the
                    // current state is false and recording is switched on.
                    val written = arg.taskMonitoringEnabled() != res.taskMonitoringEnabled

                    // Update monitoring state if needed.
                    if (written) {
                        if (arg.taskMonitoringEnabled())
                            g.enableEvents(VisorDataCollectorTask.VISOR_TASK_EVTS: _*)
                        else
                            g.disableEvents(VisorDataCollectorTask.VISOR_TASK_EVTS: _*)

                        // Reads the state again after toggling so the result reports what is
                        // really recordable, not what was requested.
                        res.taskMonitoringEnabled = g.allEventsUserRecordable(VisorDataCollectorTask.VISOR_TASK_EVTS)
                    }
                }

                // Shares the try with the monitoring logic, so if toggling throws, events stay
                // empty and only eventsEx is set.
                res.events = VisorModelUtils.collectEvents(g)
            }
            catch {
                case e: Exception => res.eventsEx = e
            }

            try {
                var lic = g.license()

                // Polls for a license up to five more times, one second apart; if it is still
                // null, this step takes about five seconds and license stays null.
                var attempts = 5
                while (lic == null && attempts > 0) {
                    attempts = attempts - 1

                    Thread.sleep(1000)

                    lic = g.license()
                }

                // The license view is built from g, not from lic, which only serves as the null
                // check.
                res.license = if (lic == null) null else VisorLicenseImpl(g)
            }
            catch {
                case e: Exception => res.licenseEx = e
            }

            // Outside any try, so a failure here escapes execute instead of landing in an *Ex
            // field.
            val node = g.localNode()

            try {
                g.cachesx().foreach(cache => {
                    val size = cache.keySize()
                    val set = cache.entrySet()

                    val mode = cache.configuration().getCacheMode
                    val distroMode = cache.configuration().getPartitionedDistributionMode

                    // Partition breakdowns are computed only for partitioned caches not in
                    // CLIENT_ONLY distribution mode.
                    val partitioned = mode == GridCacheMode.PARTITIONED &&
                        distroMode != GridCachePartitionedDistributionMode.CLIENT_ONLY

                    var swapSize = 0L
                    var swapKeys = 0L

                    try {
                        swapSize = cache.swapSize()
                        swapKeys = cache.swapKeys()
                    }
                    catch {
                        // -1 in both swap fields marks swap figures as unavailable; exceptions
                        // other than GridException reach the outer catch and stop the whole cache
                        // loop.
                        case _: GridException =>
                            swapSize = -1
                            swapKeys = -1
                    }

                    val pps = if (partitioned)
                        // Pairs each primary partition of the local node with its entry count.
                        cache.primaryPartitions(node).toSeq.map(p => (p, cache.entrySet(p).size()))
                    else
                        Seq.empty

                    val bps = if (partitioned)
                        cache.backupPartitions(node).toSeq.map(p => (p, cache.entrySet(p).size()))
                    else
                        Seq.empty

                    // Sampling applies only when enabled, the sample is positive, and the cache
                    // holds strictly more keys than the sample.
                    val sampled = arg.samplingEnabled() && arg.sample() > 0 && size > arg.sample()

                    // Estimate memory size from a sample when sampling is on and the cache is larger than the sample.
                    val memSize =
                        // Scales the sampled average up to the full size: with a sample of 100
                        // whose entries total 5000 bytes and a size of 10000, the estimate is 5000
                        // / 100 * 10000 = 500000.
                        if (sampled)
                            (set.take(arg.sample()).foldLeft(0L)((x, e) => x + e.memorySize()).toFloat / arg.sample() * size).toLong
                        else
                            // Without sampling, every entry's memory size is summed.
                            set.foldLeft(0L)((x, e) => x + e.memorySize())

                    // Caches are appended one by one, so if a later cache throws, the ones already
                    // added stay in res.caches next to cachesEx.
                    res.caches = res.caches :+ VisorCacheImpl(
                        n = Option(cache.name()),
                        mode = mode,
                        memorySize = memSize,
                        size = size,
                        nearSize = cache.nearKeySize(),
                        dhtSize = cache.partitionedKeySize(),
                        primarySize = cache.primaryKeySize(),
                        offHeapAllocatedSize = cache.offHeapAllocatedSize(),
                        offHeapEntriesCount = cache.offHeapEntriesCount(),
                        swapSize = swapSize,
                        swapKeys = swapKeys,
                        partitions = cache.partitions(),
                        primaryPartitions = pps,
                        backupPartitions = bps,
                        metrics = cache.metrics()
                    )
                })
            }
            catch {
                case e: Exception => res.cachesEx = e
            }

            try {
                // Casts to GridKernal to reach the GGFS contexts; the management address is the
                // host and port of the first management endpoint, or None.
                res.ggfss = g.asInstanceOf[GridKernal].context.ggfs().ggfsContexts().map(ggfsCtx => {
                    val mgmtEndpAddr = ggfsCtx.server().endpoints().find(_.isManagement()).map(endp => (endp.getHost, endp.getPort))

                    VisorGgfsImpl(ggfsCtx.ggfs(), mgmtEndpAddr)
                }).toSeq
            }
            catch {
                case e: Exception => res.ggfssEx = e
            }

            try {
                // A null streamer configuration yields an empty list; streamers and each
                // streamer's stages are sorted by name.
                res.streamers = Option(g.configuration().getStreamerConfiguration) match {
                    case Some(cfg) => cfg.map(cfg => {
                        val streamer = g.streamer(cfg.getName)

                        new VisorStreamerImpl(
                            name = VisorModelUtils.escapeName(cfg.getName),
                            metrics = VisorStreamerMetricsImpl(streamer),
                            stages = streamer.metrics().stageMetrics()
                                .map(sc => new VisorStreamerStageImpl(sc.name(), new VisorStreamerStageMetricsImpl(sc))).toSeq
                                .sortBy(_.name)
                        )
                    }).toSeq.sortBy(_.name)

                    case None => Seq.empty[VisorStreamer]
                }
            }
            catch {
                case e: Exception => res.streamersEx = e
            }

            try {
                val mongo = g.mongo()

                // mongo keeps its null default when the grid returns none.
                if (mongo != null)
                    res.mongo = VisorMongoImpl(mongo)
            }
            catch {
                case e: Exception => res.mongoEx = e
            }

            res
        }
    }

    @impl
    def reduce(results: JList[GridJobResult]): VisorRefreshData = {
        val data = new VisorRefreshData()

        for (res <- results) {
            val jobData = res.getData.asInstanceOf[VisorRefreshJobResult]

            // null means data from this node was not collected.
            if (jobData != null) {
                val nid = res.getNode.id()

                val unhandledEx = res.getException

                // A node's result is merged only when the job raised no exception;
                // GridEmptyProjectionException is dropped silently, and any other exception is
                // recorded under the node id.
                unhandledEx match {
                    case _: GridEmptyProjectionException =>
                        // No-op.

                    case unhandledEx: Throwable =>
                        data.unhandledEx += nid -> unhandledEx

                    case _ =>
                        // The monitoring flag is kept for every merged node, even when it is
                        // false.
                        data.taskMonitoringEnabled += nid -> jobData.taskMonitoringEnabled

                        if (jobData.events.nonEmpty)
                            // Events from all nodes go into one shared collection, while every
                            // other value is keyed by node id; empty sequences and nulls are
                            // skipped, so a missing key means nothing was collected.
                            data.events ++= jobData.events

                        if (jobData.eventsEx != null)
                            data.eventsEx += nid -> jobData.eventsEx

                        if (jobData.license != null)
                            data.licenses += nid -> jobData.license

                        if (jobData.licenseEx != null)
                            data.licensesEx += nid -> jobData.licenseEx

                        if (jobData.caches.nonEmpty)
                            data.caches += nid -> jobData.caches

                        if (jobData.cachesEx != null)
                            data.cachesEx += nid -> jobData.cachesEx

                        if (jobData.streamers.nonEmpty)
                            data.streamers += nid -> jobData.streamers

                        if (jobData.streamersEx != null)
                            data.streamersEx += nid -> jobData.streamersEx

                        if (jobData.ggfss.nonEmpty)
                            data.ggfss += nid -> jobData.ggfss

                        if (jobData.ggfssEx != null)
                            data.ggfssEx += nid -> jobData.ggfssEx

                        if (jobData.mongo != null)
                            data.mongos += nid -> jobData.mongo

                        if (jobData.mongoEx != null)
                            data.mongosEx += nid -> jobData.mongoEx
                }
            }
        }

        data
    }
}

object VisorDataCollectorTask extends Serializable {
    /** Default events to monitor. */
    final val VISOR_TASK_EVTS = Array(20, 21, 22, 23, 43, 44, 45, 46, 47, 48, 50)

    /**
     * Check for explicit task monitoring flag.
     *
     * @param g Grid instance.
     * @return `True` if all monitoring events already enabled.
     */
    def checkExplicitTaskMonitoring(g: GridEx): Boolean = {
        val evts = g.configuration().getIncludeEventTypes

        // True only when the configured ids cover every id in VISOR_TASK_EVTS; a null include list
        // gives false.
        evts != null && VISOR_TASK_EVTS.intersect(evts).size == VISOR_TASK_EVTS.size
    }
}

/**
 * Result returned from task.
 */
class VisorRefreshJobResult extends Serializable {
    /**
     * Each value is paired with an *Ex field; the empty or null defaults stay when a part fails or
     * finds nothing, and reduce skips them.
     */
    var taskMonitoringEnabled: Boolean = false

    var events: Seq[GridEvent] = Seq.empty
    var eventsEx: Exception = null

    var license: VisorLicense = null
    var licenseEx: Exception = null

    var caches: Seq[VisorCache] = Seq.empty
    var cachesEx: Exception = null

    var ggfss: Seq[VisorGgfs] = Seq.empty
    var ggfssEx: Exception = null

    var streamers: Seq[VisorStreamer] = Seq.empty
    var streamersEx: Exception = null

    var mongo: VisorMongo = null
    var mongoEx: Exception = null
}
