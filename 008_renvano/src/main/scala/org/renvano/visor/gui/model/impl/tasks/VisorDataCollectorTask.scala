/*
 * Gathers monitoring data from grid nodes for the Visor GUI and merges it into one
 * VisorRefreshData. The task sends one VisorDataCollectorJob with the same argument to each node.
 * Each job sets task event recording on its node, then gathers events, license, cache, GGFS,
 * streamer and DR data into a VisorRefreshJobResult. A failure is caught per section, so one
 * broken section still lets the others report. reduce folds the job results into the task's shared
 * data field, keyed by node id, and the companion object holds the required event set and the
 * explicit-configuration check.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.{GridEmptyProjectionException, GridException}
import org.renvano.grid.cache.{GridCacheDistributionMode, GridCacheMode}
import org.renvano.grid.compute.{GridComputeJob, GridComputeJobAdapter, GridComputeJobResult}
import org.renvano.grid.events.GridEvent
import org.renvano.grid.kernal.{GridEx, GridKernal}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.product.GridProductLicense
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.visor.gui.model.data.{VisorCache, VisorDr, VisorGgfs, VisorLicense, VisorStreamer}
import org.renvano.visor.gui.model.impl.VisorRefreshData
import org.renvano.visor.gui.model.impl.data._
import java.util.{UUID, List => JavaList}
import collection.JavaConversions._
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Task that collects data from nodes.
 */
@GridInternal
class VisorDataCollectorTask extends VisorMultiNodeTask[VisorDataCollectorTaskArg, VisorRefreshData] {
    import VisorDataCollectorTask._

    /** Job that collects data from node. */
    private class VisorDataCollectorJob(arg: VisorDataCollectorTaskArg) extends GridComputeJobAdapter {
        /** Injected grid. */
        @GridInstanceResource
        private val g: GridEx = null

        /**
         * Collects data from node.
         *
         * @return Data collected from node.
         */
        @impl def execute(): Object = {
            // Every section below runs in its own try block and stores either its value or its
            // exception on res, so the result always reaches reduce even when some sections fail.
            val res = new VisorRefreshJobResult()

            // An exception while switching event recording also skips event collection, since both
            // share this block and land in eventsEx.
            try {
                // Task events are explicitly included in node configuration.
                if (VisorDataCollectorTask.checkExplicitTaskMonitoring(g)) {
                    // When the configuration already includes every required event, the requested
                    // monitoring state in arg is ignored and recording is left untouched.
                    res.taskMonitoringEnabled = true
                }
                else {
                    // Switch task events recording to the requested state if it differs.
                    res.taskMonitoringEnabled = g.allEventsUserRecordable(VISOR_TASK_EVTS)

                    // Recording is toggled only when the current state differs from the request,
                    // and the state is read again afterwards so the reported flag reflects what
                    // the node actually did.
                    if (arg.taskMonitoringEnabled != res.taskMonitoringEnabled) {
                        if (arg.taskMonitoringEnabled)
                            g.events().enableLocal(VISOR_TASK_EVTS)
                        else
                            g.events().disableLocal(VISOR_TASK_EVTS)

                        res.taskMonitoringEnabled = g.allEventsUserRecordable(VISOR_TASK_EVTS)
                    }
                }

                // Events are collected only after the monitoring state is settled.
                res.events = collectEvents(g)
            }
            catch {
                case e: Exception => res.eventsEx = e
            }

            // A missing license is retried below before giving up.
            try {
                // The license object is used here only as a readiness check, and the stored value
                // is built from g instead.
                var lic: GridProductLicense = g.product.license()

                // Retry while license is not available yet.
                for (i <- 1 to 5 if lic == null) {
                    Thread.sleep(1000)

                    lic = g.product.license()
                }

                res.license = if (lic == null) null else VisorLicenseImpl(g)
            }
            catch {
                case e: Exception => res.licenseEx = e
            }

            // The local node is used for the primary and backup partition lookups.
            val node = g.localNode

            try {
                // Cache metrics.
                res.caches = g.cachesx().map(cache => {
                    // size is read once and reused for the sampling decision and for the derived
                    // counts passed below.
                    val size = cache.size
                    val nearSize = cache.nearSize
                    val set = cache.entrySet()
                    val mode = cache.configuration().getCacheMode
                    val distr = cache.configuration.getDistributionMode
                    // Per-partition counts are gathered only for partitioned caches whose
                    // distribution mode is not CLIENT_ONLY.
                    val partitioned = mode == GridCacheMode.PARTITIONED && distr != GridCacheDistributionMode.CLIENT_ONLY
                    var swapSize = 0L
                    var swapKeys = 0L

                    // Swap figures may fail independently of the rest of the cache metrics.
                    try {
                        swapSize = cache.swapSize
                        swapKeys = cache.swapKeys
                    }
                    catch {
                        case ignore: GridException => {
                            // -1 marks swap size and key count as unavailable, so the whole cache
                            // is not dropped.
                            swapSize = -1
                            swapKeys = -1
                        }
                    }

                    // Pairs each primary partition on this node with its entry count, e.g.
                    // partition 7 holding 12 entries gives 7 -> 12.
                    val pps = if (partitioned)
                        cache.affinity.primaryPartitions(node).map(p => p -> cache.entrySet(p).size).toSeq
                    else
                        Seq.empty

                    val bps = if (partitioned)
                        cache.affinity.backupPartitions(node).map(p => p -> cache.entrySet(p).size).toSeq
                    else
                        Seq.empty

                    // The memory figure is estimated from a sample when sampling is on, sample is
                    // positive and the cache is larger than the sample. For example, sample 100,
                    // size 1000 and 5000 bytes in the first 100 entries give 5000 / 100 * 1000 =
                    // 50000. Otherwise all entries are summed. The next derived argument is size
                    // minus nearSize, so 10 and 3 give 7.
                    VisorCacheImpl(
                        Option(cache.name),
                        mode,

                        if (arg.samplingEnabled && arg.sample > 0 && size > arg.sample)
                            (set.take(arg.sample).foldLeft(0L)((x, e) => x + e.memorySize).toFloat / arg.sample * size).toLong
                        else
                            set.foldLeft(0L)((x, e) => x + e.memorySize),

                        size,

                        nearSize,
                        size - nearSize,

                        cache.primarySize(),

                        cache.offHeapAllocatedSize(),

                        cache.offHeapEntriesCount(),

                        swapSize,
                        swapKeys,

                        cache.affinity().partitions(),

                        pps,

                        bps,

                        cache.metrics()
                    )
                }).toBuffer
            }
            catch {
                // Any failure, including one in a single cache, discards the list for every cache
                // on this node.
                case e: Exception => res.cachesEx = e
            }

            try {
                // The cast to GridKernal reaches the internal GGFS contexts. If the cast fails,
                // the exception is caught and stored in ggfssEx.
                res.ggfss = g.asInstanceOf[GridKernal].context().ggfs().ggfsContexts().map(ctx => {
                    // Address of the management endpoint, if any.
                    val mgmtEndpAddr =
                        // Takes the host and port of the first management endpoint, or None if the
                        // server exposes none.
                        ctx.server().endpoints().find(ep => ep.isManagement).map(ep =>
                            ep.getHost -> ep.getPort
                        )

                    VisorGgfsImpl(ctx.ggfs(), mgmtEndpAddr)
                }).toSeq
            }
            catch {
                case e: Exception => res.ggfssEx = e
            }

            try {
                // Option guards against a null streamer configuration, which yields an empty
                // sequence.
                res.streamers = Option(g.configuration.getStreamerConfiguration) match {
                    case Some(cfg) => cfg.map(c => {
                        val streamer = g.streamer(c.getName)

                        // Stages are sorted by name inside each streamer, and the streamers are
                        // sorted by their escaped name, so the order is stable between refreshes.
                        new VisorStreamerImpl(
                            escapeName(c.getName),
                            VisorStreamerMetricsImpl(streamer),
                            streamer.metrics().stageMetrics().map(sc => new VisorStreamerStageImpl(
                                sc.name(),
                                new VisorStreamerStageMetricsImpl(sc)
                            )).toSeq.sortBy(sm => sm.name)
                        )
                    }).toSeq.sortBy(_.name)

                    case None => Seq.empty
                }
            }
            catch {
                case e: Exception => res.streamersEx = e
            }

            try {
                // With no DR present, res.dr stays null and reduce records nothing for it.
                if (g.dr() != null)
                    res.dr = VisorDrImpl(g)
            }
            catch {
                case e: Exception => res.drEx = e
            }

            res
        }
    }

    /**
      * Create job.
      *
      * @param nid Node id job should be mapped to.
      * @param arg Formal job argument.
      * @return New job.
      */
    @impl override protected def job(nid: UUID, arg: VisorDataCollectorTaskArg): GridComputeJob =
        // The node id is not used, and every node gets a job with the same argument.
        new VisorDataCollectorJob(arg)

    /** Global data with results from all nodes. */
    val data = new VisorRefreshData()

    /**
     * Reduces results received so far.
     *
     * @return Data collected from all nodes.
     */
    @impl override def reduce(results: JavaList[GridComputeJobResult]): VisorRefreshData = {
        // data is a field of the task, so every call to reduce adds to the same instance and
        // returns it.
        results.foreach(res => {
            val jobData = res.getData.asInstanceOf[VisorRefreshJobResult]

            // A result with neither job data nor an exception is skipped entirely.
            if (jobData != null || res.getException() != null) {
                val nid = res.getNode.id()
                val unhandledEx = res.getException()

                unhandledEx match {
                    // A node that dropped out of the projection contributes nothing.
                    case _: GridEmptyProjectionException => // No-op, no result for this node.

                    // Only results with no exception are merged. Events from all nodes are
                    // appended together, and every other section is recorded against its node id
                    // only when it has content or an exception.
                    case null =>
                        data.taskMonitoringEnabled += (nid -> jobData.taskMonitoringEnabled)

                        if (jobData.events.nonEmpty)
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

                        if (jobData.dr != null)
                            data.drs += nid -> jobData.dr

                        if (jobData.drEx != null)
                            data.drsEx += nid ->jobData.drEx

                    // Any other exception is recorded as unhandled for that node, and its job data
                    // is not merged.
                    case _ => data.unhandledEx += nid -> unhandledEx
                }
            }
        })

        // The same accumulated instance is returned on every call.
        data
    }
}

/**
  * Companion object for VisorDataCollectorTask class.
  */
object VisorDataCollectorTask extends Serializable {
    /** Task and job event types required for task monitoring. */
    final val VISOR_TASK_EVTS = Array(20, 21, 22, 23, 43, 44, 45, 46, 47, 48, 50)

    /**
      * Checks whether all Visor required task events enabled on given node.
      *
      * @param g Grid instance.
      * @return `True` if all required task events are explicitly included in configuration.
      */
    def checkExplicitTaskMonitoring(g: GridEx): Boolean = {
        // The include list can be null when no event types are configured, and the check then
        // returns false.
        val evts = g.configuration.getIncludeEventTypes

        // VISOR_TASK_EVTS has no duplicates, so equal sizes mean every required type is included.
        // If one required type is missing, the intersection has 10 elements against 11 and the
        // check fails.
        evts != null && VISOR_TASK_EVTS.intersect(evts).size == VISOR_TASK_EVTS.size
    }
}

/**
  * Data collector job result.
  */
class VisorRefreshJobResult extends Serializable {
    /** Whether Visor task monitoring enabled on the node. */
    var taskMonitoringEnabled: Boolean = false

    /** Collected events. */
    var events: Seq[GridEvent] = Seq.empty[GridEvent]

    /** Exception caught during collecting events. */
    var eventsEx: Exception = null

    /** Collected license. */
    var license: VisorLicense = null

    /** Exception caught during collecting license. */
    var licenseEx: Exception = null

    /** Collected caches. */
    var caches: Seq[VisorCache] = Seq.empty

    /** Exception caught during collecting caches. */
    var cachesEx: Exception = null

    /** Collected GGFSes. */
    var ggfss: Seq[VisorGgfs] = Seq.empty

    /** Exception caught during collecting GGFSes. */
    var ggfssEx: Exception = null

    /** Collected streamers. */
    var streamers: Seq[VisorStreamer] = Seq.empty

    /** Exception caught during collecting streamers. */
    var streamersEx: Exception = null

    /** Collected DR. */
    var dr: VisorDr = null

    /** Exception caught during collecting DR info. */
    var drEx: Exception = null
}

/**
  * Descriptor of data to collect.
  *
  * @param taskMonitoringEnabled `True` if need to enable task monitoring on nodes.
  * @param samplingEnabled If `true` then sample cache entries to show.
  * @param sample Number of entries to sample. If sampling is enabled then number of sampled entries.
  *
  */
case class VisorDataCollectorTaskArg(
    @impl nodeIds: Set[UUID],
    taskMonitoringEnabled: Boolean,
    samplingEnabled: Boolean = !VisorPreferences.isCacheSizeSamplingDisabled,
    sample: Int = VisorPreferences.getCacheSizeSampling
    ) extends VisorMultiNodeArgument
