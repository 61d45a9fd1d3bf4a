package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.compute.{GridComputeJobAdapter, GridComputeJobResult}
import org.renvano.grid.resources.GridInstanceResource
import java.util.{List => JList, UUID}
import org.renvano.grid.util.scala.impl
import collection.JavaConversions._
import org.renvano.grid.util.typedef.CAX

/**
 * Arguments for [[org.renvano.visor.gui.model.impl.tasks.VisorToggleTaskMonitoringTask]].
 *
 * @param nodeIds Node ids.
 * @param visorKey Unique visor key.
 * @param newState Whether task monitoring should be enabled or disabled on node(s).
 */
@SerialVersionUID(0L)
case class VisorToggleTaskMonitoringArg(
    @impl nodeIds: Set[UUID],
    visorKey: String,
    newState: Boolean
) extends VisorMultiNodeArgument

/**
 * Job to toggle task monitoring state on specified node.
 *
 * @param arg Task argument.
 */
@SerialVersionUID(0L)
class VisorToggleTaskMonitoringJob(arg: VisorToggleTaskMonitoringArg) extends GridComputeJobAdapter {
    /**
     * This stays null until the grid injects the instance before execute runs.
     */
    @GridInstanceResource
    val g: GridEx = null

    @impl def execute(): Object = {
        // When explicit task monitoring is on, the holder is not touched and the job reports true.
        val res = if (VisorDataCollectorTask.checkExplicitTaskMonitoring(g)) {
            true
        }
        else {
            val storage = g.nodeLocalMap[String, Any]()

            // Two jobs on the same node can race here. putIfAbsent keeps only one holder, and the
            // loser uses the one already stored.
            val holder = storage.getOrElse(VisorToggleTaskMonitoringHolder.HOLDER_KEY, {
                val holderNew = new VisorToggleTaskMonitoringHolder

                val holderOld = storage.putIfAbsent(VisorToggleTaskMonitoringHolder.HOLDER_KEY, holderNew)

                if (holderOld == null) holderNew else holderOld
            }).asInstanceOf[VisorToggleTaskMonitoringHolder]

            if (arg.newState)
                holder.startCollect(g, arg.visorKey)
            else
                holder.stopCollect(g, arg.visorKey)

            // The job reports whether the task events are recordable after the change, not the
            // requested state.
            g.allEventsUserRecordable(VisorDataCollectorTask.VISOR_TASK_EVTS)
        }

        Boolean.box(res)
    }
}

/**
 * Change state of task monitoring.
 * If at least one node will have task monitoring enabled, then all nodes will start to collect information
 * about executed tasks.
 *
 * Every 2 min. special cleanup job will check flag on nodes.
 * If flag is not set, then collection of execution history will backed off.
 * If flag is set, then corresponding flag will cleared.
 */
@GridInternal
class VisorToggleTaskMonitoringTask extends VisorMultiNodeTask[VisorToggleTaskMonitoringArg, Boolean] {
    @impl protected def job(nid: UUID, arg: VisorToggleTaskMonitoringArg) =
        new VisorToggleTaskMonitoringJob(arg)

    @impl def reduce(results: JList[GridComputeJobResult]): Boolean = {
        val res = results.map(_.getData[Boolean]()).toSet

        // This is true only when all nodes report the same state. Mixed results, or no results at
        // all, give false.
        res.size == 1
    }
}

object VisorToggleTaskMonitoringHolder {
    /**
     * Node local storage holder key.
     */
    private[tasks] final val HOLDER_KEY = UUID.randomUUID().toString

    /**
     * Timeout in seconds to run cleanup tasks.
     */
    protected final val CLEANUP_TIMEOUT = 120
}

/**
 * Holder for toggle task monitoring state.
 */
class VisorToggleTaskMonitoringHolder {
    /**
     * Visor keys that initiated monitoring enable from this node.
     */
    private[this] val listenVisor = collection.mutable.HashMap.empty[String, Boolean]

    /**
     * Whether cleanup job is stopped or not.
     *
     * Note: should be accessed only from synchronized methods.
     */
    private[this] var cleanUpStopped = true

    /**
     * Start task monitoring on node and initiate perpetual cleanup job in case of first enable call.
     *
     * @param g Grid instance.
     * @param visorKey Visor key to start collect data on this node.
     */
    def startCollect(g: GridEx, visorKey: String) {
        listenVisor.synchronized {
            // The check keeps only one self-rescheduling cleanup chain running per holder.
            if (cleanUpStopped) {
                scheduleCleanupJob(g)
                cleanUpStopped = false
            }

            listenVisor.put(visorKey, true)

            g.events().enableLocal(VisorDataCollectorTask.VISOR_TASK_EVTS)
        }
    }

    /**
     * Try disable task monitoring.
     *
     * @param g Grid instance.
     * @return `True` in case events monitoring for tasks is still enabled, `false` otherwise.
     */
    private[this] def tryDisableEvents(g: GridEx) = {
        // If all visor consoles disable task monitoring and corresponding cleanup job detected it,
        // then we could stop collect data.
        if (!listenVisor.values.contains(true)) {
            // No key is true here, so dropping the stale false entries leaves nothing behind.
            listenVisor.clear()

            g.events().disableLocal(VisorDataCollectorTask.VISOR_TASK_EVTS)
        }

        g.allEventsUserRecordable(VisorDataCollectorTask.VISOR_TASK_EVTS)
    }

    /**
     * Stop data collection for specified Visor instance.
     *
     * @param g Grid instance.
     * @param visorKey Visor key to stop collect data on this node.
     */
    def stopCollect(g: GridEx, visorKey: String) {
        listenVisor.synchronized {
            listenVisor.remove(visorKey)

            tryDisableEvents(g)
        }
    }

    /**
     * Schedule cleanup task.
     *
     * @param g Grid instance.
     */
    private[this] def scheduleCleanupJob(g: GridEx) {
        val cleanupJob = new CAX {
            override def applyx() {
                listenVisor.synchronized {
                    if (tryDisableEvents(g)) {
                        // Every key is reset to false, so a console must call startCollect again
                        // before the next run or monitoring is turned off.
                        listenVisor.keys.foreach(visorKey => {
                            listenVisor.put(visorKey, false)
                        })

                        // Schedule next clean up job.
                        scheduleCleanupJob(g)
                    }
                    else
                        // This lets the next startCollect start a new cleanup chain.
                        cleanUpStopped = true
                }
            }
        }

        // The job runs after CLEANUP_TIMEOUT and reschedules itself only while events stay
        // enabled.
        g.scheduler().scheduleLocal(cleanupJob, "{" + VisorToggleTaskMonitoringHolder.CLEANUP_TIMEOUT + ", 1} * * * * *")
    }
}
