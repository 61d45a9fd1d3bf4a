/*
 * Runs one job on each selected node to gather a snapshot of that node: its task-monitoring state,
 * recent events, license, and cache, GGFS, streamer and DR metrics. The per-node snapshots are
 * then merged into one VisorRefreshData keyed by node ID. Each job fills a mutable
 * VisorRefreshJobResult one section at a time, each inside its own try block, so a failing section
 * only sets its own exception field and the rest are still collected. The task builds one job per
 * node from the shared argument. Reduce copies only non-empty data and non-null exceptions into
 * the aggregate.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import kernal.GridEx
import kernal.processors.task.GridInternal
import org.renvano.grid.compute._
import org.renvano.grid.events.GridEventType._
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.visor.gui.model.data._
import org.renvano.grid.util.scala.impl
import resources.GridInstanceResource
import java.util.{UUID, List => JavaList}
import collection.JavaConversions._
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.model.impl.VisorRefreshData
import org.renvano.visor.gui.model.impl.data._
import org.renvano.grid.kernal.processors.ggfs.GridGgfsContext
import org.renvano.grid.kernal.GridKernal

object VisorDataCollectorTask extends Serializable {
    /** Event types required for task monitoring. */
    final val VISOR_TASK_EVTS = Array(EVT_TASK_STARTED, EVT_TASK_FINISHED, EVT_TASK_FAILED, EVT_TASK_TIMEDOUT,
        EVT_JOB_FAILED_OVER, EVT_JOB_STARTED, EVT_JOB_FINISHED, EVT_JOB_TIMEDOUT, EVT_JOB_FAILED, EVT_JOB_REJECTED,
        EVT_JOB_CANCELLED)

    /**
     * Checks whether all required events are enabled.
     *
     * @param g Grid.
     * @return `True` if all required events are enabled.
     */
    def checkExplicitTaskMonitoring(g: GridEx): Boolean = {
        val evts = g.configuration().getIncludeEventTypes

        // The configured list can be null, which counts as not enabled. Since VISOR_TASK_EVTS has
        // 11 distinct entries, the intersection has size 11 only when every one of them is
        // configured; a configuration missing one of them gives 10 and the check fails.
        evts != null && VISOR_TASK_EVTS.intersect(evts).size == VISOR_TASK_EVTS.size
    }
}

import VisorDataCollectorTask._

/**
 * Argument for [[VisorDataCollectorTask]].
 *
 * @param nodeIds Nodes IDs to collect data from.
 * @param evtOrderKey Unique key to get correct events order.
 * @param evtThrottleCntrKey Unique key to get correct events throttling counter.
 * @param samplingEnabled Whether cache size sampling is enabled.
 * @param sample Cache sample size.
 */
@SerialVersionUID(0L)
case class VisorDataCollectorTaskArg(
    @impl nodeIds: Set[UUID],
    taskMonitoringEnabled: Boolean,
    evtOrderKey: String,
    evtThrottleCntrKey: String,
    samplingEnabled: Boolean = !VisorPreferences.isCacheSizeSamplingDisabled,
    sample: Int = VisorPreferences.getCacheSizeSampling) extends VisorMultiNodeArgument

/**
 * Every data field is paired with an exception field. Data defaults to an empty Seq or null, so
 * reduce can tell which sections were filled and which failed.
 */
@SerialVersionUID(0L)
class VisorRefreshJobResult extends Serializable {
    /** Task monitoring enabled flag. */
    var taskMonitoringEnabled: Boolean = _

    /** Recent events. */
    var events: Seq[VisorGridEvent] = Seq.empty

    /** Events collection exception. */
    var eventsEx: Throwable = _

    /** License. */
    var license: VisorLicense = _

    /** Licences collection exception. */
    var licenseEx: Throwable = _

    /** Node cache metrics. */
    var caches: Seq[VisorCache] = Seq.empty

    /** Caches collection exception. */
    var cachesEx: Throwable = _

    /** GGFS metrics. */
    var ggfss: Seq[VisorGgfs] = Seq.empty

    /** GGFS collection exception. */
    var ggfssEx: Throwable = _

    /** Streamers. */
    var streamers: Seq[VisorStreamer] = Seq.empty

    /** Streamers collection exception. */
    var streamersEx: Throwable = _

    /** Node DR information. */
    var dr: VisorDr = _

    /** DR collection exception. */
    var drEx: Throwable = _

    /** Mongo accelerator of the node, null when it runs none. */
    var mongo: VisorMongo = _

    /** Mongo collection exception. */
    var mongoEx: Throwable = _
}

/**
 * Job that collect data from node.
 *
 * @param arg Task argument.
 */
@SerialVersionUID(0L)
class VisorDataCollectorJob(arg: VisorDataCollectorTaskArg) extends GridComputeJobAdapter {
    /**
     * Injected by the grid before execute runs; it is still null when the job is constructed.
     */
    @GridInstanceResource
    val g: GridEx = null

    @impl def execute(): AnyRef = {
        val res = new VisorRefreshJobResult

        try {
            // If the configuration already includes every required event type, monitoring is
            // reported as on whatever the argument asks for.
            if (checkExplicitTaskMonitoring(g)) {
                res.taskMonitoringEnabled = true
            }
            else {
                res.taskMonitoringEnabled = arg.taskMonitoringEnabled

                // Holder-based collection is started only when the caller asked for task
                // monitoring.
                if (arg.taskMonitoringEnabled) {
                    // Get or create sticky holder.
                    val storage = g.nodeLocalMap[String, VisorToggleTaskMonitoringHolder]()

                    // Two concurrent jobs on the same node can both miss here. putIfAbsent makes
                    // the loser adopt the already stored holder, so every job ends up using one
                    // shared holder.
                    val holder = storage.getOrElse(VisorToggleTaskMonitoringHolder.HOLDER_KEY, {
                        val holderNew = new VisorToggleTaskMonitoringHolder()

                        val holderOld = storage.putIfAbsent(VisorToggleTaskMonitoringHolder.HOLDER_KEY, holderNew)

                        if (holderOld != null) holderOld else holderNew
                    })

                    holder.startCollect(g, arg.evtOrderKey)

                    // The flag reported back reflects whether the required events are actually
                    // user-recordable after starting collection, not just that it was requested.
                    res.taskMonitoringEnabled = g.allEventsUserRecordable(VISOR_TASK_EVTS)
                }
            }

            // Collects events from local node if task monitoring is requested in the argument or enabled on the node.
            if (arg.taskMonitoringEnabled || res.taskMonitoringEnabled)
                // Both keys from the argument are passed through, so the event order and
                // throttling state stay tied to the caller's keys.
                res.events = collectEvents(g, arg.evtOrderKey, arg.evtThrottleCntrKey)
        }
        catch {
            // Any failure in monitoring setup or event collection is kept in eventsEx, and the
            // sections below still run.
            case e: Throwable => res.eventsEx = e
        }

        try {
            // Wait until license is available. Max 5 sec.
            var lic = g.product.license()

            // Polls at most 5 more times, one second apart, and stops at the first non-null
            // license; in the worst case this adds about 5 seconds to the job.
            for (i <- 1 to 5 if lic == null) {
                Thread.sleep(1000)

                lic = g.product.license()
            }

            // A missing license leaves the field null, and reduce then skips it for this node.
            res.license = if (lic == null) null else VisorLicenseImpl(g)
        }
        catch {
            case e: Throwable => res.licenseEx = e
        }

        try {
            // Each cache is wrapped with the sampling flag and sample size from the argument. A
            // failure on any one cache drops the whole list and sets cachesEx.
            res.caches = g.cachesx[Any, Any]().map(VisorCacheImpl(g, _, arg.samplingEnabled, arg.sample)).toBuffer
        }
        catch {
            case e: Throwable => res.cachesEx = e
        }

        try {
            // The cast reaches the kernal context for the GGFS processor; if it fails, the
            // exception is caught and stored in ggfssEx.
            res.ggfss = g.asInstanceOf[GridKernal].context.ggfs().ggfsContexts.map((ctx: GridGgfsContext) => {
                // The first management endpoint becomes Some(host -> port); when there is none,
                // the address is None.
                val mgmtEndpAddr = ctx.server().endpoints().find(_.isManagement()).
                    map(e => e.getHost -> e.getPort)

                VisorGgfsImpl(ctx.ggfs(), mgmtEndpAddr)
            }).toSeq
        }
        catch {
            case e: Throwable => res.ggfssEx = e
        }

        try {
            // Option turns a null streamer configuration into an empty list instead of an
            // exception.
            res.streamers = Option(g.configuration().getStreamerConfiguration) match {
                case Some(cfgs) => cfgs.map(c => {
                    // The running streamer is looked up by the configured name, and its stages are
                    // sorted by name so the displayed order stays stable between refreshes.
                    val streamer = g.streamer(c.getName)

                    new VisorStreamerImpl(
                        escapeName(c.getName),
                        VisorStreamerMetricsImpl(streamer),
                        streamer.metrics().stageMetrics().map(
                            sc => new VisorStreamerStageImpl(
                                sc.name(),
                                new VisorStreamerStageMetricsImpl(sc)
                            )).toSeq.sortBy (_.name)
                    )
                }).toSeq.sortBy(_.name)

                case None =>  Seq.empty[VisorStreamer]
            }
        }
        catch {
            case e: Throwable => res.streamersEx = e
        }

        try {
            // Nodes without DR leave the field null, so reduce adds no DR entry for them.
            if (g.dr() != null)
                res.dr = VisorDrImpl(g)
        }
        catch {
            case e: Throwable => res.drEx = e
        }

        try {
            // Nodes without the Mongo processor leave the field null, and reduce adds no entry.
            val mongo = g.mongo()

            if (mongo != null)
                res.mongo = VisorMongoImpl(mongo)
        }
        catch {
            case e: Throwable => res.mongoEx = e
        }

        res
    }
}

/**
 * Task that collect cluster data.
 */
@GridInternal
class VisorDataCollectorTask extends VisorMultiNodeTask[VisorDataCollectorTaskArg, VisorRefreshData] {
    /**
     * Create job for given node.
     */
    @impl protected def job(nid: UUID, arg: VisorDataCollectorTaskArg): GridComputeJob = {
        // Every node gets a job carrying the same argument; the node ID is not used.
        new VisorDataCollectorJob(arg)
    }

    val data: VisorRefreshData = new VisorRefreshData

    /**
     * Aggregates jobs response from remote nodes into overall task result.
     *
     * @param results Results for all jobs.
     * @return Task result.
     */
    @impl def reduce(results: JavaList[GridComputeJobResult]): VisorRefreshData = {
        // A fresh aggregate is built on every call and filled only from the job results passed in.
        val data = new VisorRefreshData

        for (res <- results) {
            val jobData = res.getData[VisorRefreshJobResult]

            // Results that carry neither job data nor an exception are skipped entirely.
            if (jobData != null || res.getException != null) {
                val nid = res.getNode.id()
                val unhandledEx = res.getException

                unhandledEx match {
                    case null =>
                        // The monitoring flag is recorded for every node that finished without an
                        // unhandled exception, whether it is true or false.
                        data.taskMonitoringEnabled += nid -> jobData.taskMonitoringEnabled

                        if (jobData.events.nonEmpty)
                            // Events are concatenated across nodes in result order rather than
                            // keyed by node ID.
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
                            data.drsEx += nid -> jobData.drEx

                        if (jobData.mongo != null)
                            data.mongos += nid -> jobData.mongo

                        if (jobData.mongoEx != null)
                            data.mongosEx += nid -> jobData.mongoEx

                    // Empty-projection failures are dropped silently and produce no entry for the
                    // node.
                    case _: GridEmptyProjectionException =>
                    // No-op.

                    case _ =>
                        // Any other job-level exception is stored per node, and none of that
                        // node's sections are copied.
                        data.unhandledEx += nid -> unhandledEx
                }
            }
        }

        data
    }
}
