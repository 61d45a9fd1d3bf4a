package org.renvano.visor.gui.model.data

import org.renvano.grid.cache._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.log._
import org.renvano.visor.gui.pref._

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.data.VisorTelemetryState._

/**
 * Telemetry triggers.
 */
object VisorTelemetryTrigger {
    /** Min nodes count trigger ID. */
    val TT_MIN_NODES_COUNT = "MinNodesCount"

    /** Max nodes count trigger ID. */
    val TT_MAX_NODES_COUNT = "MaxNodesCount"

    /** Used heap trigger ID. */
    val TT_USED_HEAP = "UsedHeap"

    /** CPU load trigger ID. */
    val TT_CPU_LOAD = "CpuLoad"

    /** Garbage collector load trigger ID. */
    val TT_CPU_GC_LOAD = "CpuGcLoad"

    /** Failed tasks trigger ID. */
    val TT_TASKS_FAILED = "TasksFailed"

    /** Tasks with cancelled jobs trigger ID. */
    val TT_TASKS_JOB_CANCELLED = "TasksJobCancelled"

    /** Tasks with timed out jobs trigger ID. */
    val TT_TASKS_TIMEDOUT = "TasksTimedout"
    
    /** Cache misses trigger ID. */
    val TT_CACHE_MISSES = "CacheMisses"

    /** Cache rollbacks trigger ID. */
    val TT_CACHE_ROLLBACKS = "CacheRollbacks"

    /** Cache deviation trigger ID. */
    val TT_CACHE_DEVIATION = "CacheDeviation"

    /** Minimum GGFS free space trigger ID. */
    val TT_GGFS_FREE_SPACE = "GgfsFreeSpace"

    /** Streaming maximum waiting queue size trigger ID. */
    val TT_STREAMING_MAX_WAITING_QUEUE_SIZE = "StreamingMaxWaitingQueueSize"

    /** Streaming maximum load deviation trigger ID. */
    val TT_STREAMING_MAX_LOAD_DEVIATION = "StreamingMaxLoadDeviation"

    /** Number failures of query for MongoDB. */
    val TT_MONGO_FAILURES = "MongoFailures"

    /** Maximum deviation of document per node for MongoDB. */
    val TT_MONGO_DOCUMENTS_DEVIATION = "MongoDocumentsDeviation"

    /** Average query time trigger ID. */
    val TT_MONGO_AVG_QUERY_TIME = "MongoAvgQueryTime"

    /** Average update time trigger ID. */
    val TT_MONGO_AVG_UPDATE_TIME = "MongoAvgUpdateTime"

    /** Average insert time trigger ID. */
    val TT_MONGO_AVG_INSERT_TIME = "MongoAvgInsertTime"

    /** Average remove time trigger ID. */
    val TT_MONGO_AVG_REMOVE_TIME = "MongoAvgRemoveTime"

    /** Max query time trigger ID. */
    val TT_MONGO_MAX_QUERY_TIME = "MongoMaxQueryTime"

    /** Max update time trigger ID. */
    val TT_MONGO_MAX_UPDATE_TIME = "MongoMaxUpdateTime"

    /** Max insert time trigger ID. */
    val TT_MONGO_MAX_INSERT_TIME = "MongoMaxInsertTime"

    /** Max remove time trigger ID. */
    val TT_MONGO_MAX_REMOVE_TIME = "MongoMaxRemoveTime"
}

/**
 * Telemetry trigger descriptor.
 *
 * @param product Product name.
 * @param displayName Display name.
 * @param prefName Preferences key name.
 * @param tipTemplate Tooltip template.
 * @param evtMsg Event message template.
 * @param dfltValue Default trigger value.
 * @param min Allowed minimum.
 * @param max Allowed maximum.
 * @param step Allowed step.
 * @param units Trigger units.
 */
abstract class VisorTelemetryTrigger(
    product: String,
    val displayName: String,
    prefName: String,
    tipTemplate: String,
    evtMsg: String,
    dfltValue: Int,
    val min: Int,
    val max: Int,
    val step: Int,
    val units: String = ""
) {
    /** Preferences key for activeness flag. */
    private val activePrefName: String = "telemetry.trigger.%s.active".format(prefName)

    /** Preferences key for trigger value. */
    private val valuePrefName: String = "telemetry.trigger.%s.value".format(prefName)

    /** Preferences key for trigger grace period. */
    private val gracePrefName: String = "telemetry.trigger.%s.grace".format(prefName)

    /** Trigger activeness flag.  */
    @volatile private var active: Boolean = VisorPreferences.getBoolProperty(activePrefName, true)

    /** Telemetry activeness flag.  */
    @volatile private var enabled: Boolean = VisorPreferences.getBoolProperty("telemetry.enabled", true)

    /** Trigger value.  */
    @volatile protected var value: Int = VisorPreferences.getIntProperty(valuePrefName, dfltValue)

    /** Trigger grace period. 300 seconds by default. */
    @volatile private var grace: Int = VisorPreferences.getIntProperty(gracePrefName, 300)

    /** Trigger state. */
    @volatile private var state = STATE_WHITE

    /** Time when check callback gave last positive result. */
    private var lastCheck: Long = -1

    /**
     * @return `True` if trigger is active.
     */
    def isActive = active

    /**
     * Change trigger activity.
     *
     * @param a New activeness flag value.
     * @return Current trigger state.
     */
    def setActive(a: Boolean): VisorTelemetryState = {
        if (active != a) {
            active = a

            VisorPreferences.setProperty(activePrefName, a)

            reset()
        }
        else
            state
    }

    /**
     * @return `True` if telemetry is enabled.
     */
    def isEnabled = enabled

    /**
     * Change telemetry enabled flag.
     *
     * @param e New enabled flag value.
     * @return Current trigger state.
     */
    def setEnabled(e: Boolean): VisorTelemetryState = {
        if (enabled != e) {
            enabled = e

            reset()
        }
        else
            state
    }

    /**
     * @return Trigger value.
     */
    def getValue = value

    /**
     * Change trigger value.
     *
     * @param v New value of trigger value.
     * @return Current trigger state.
     */
    def setValue(v: Int): VisorTelemetryState = {
        if (value != v) {
            value = v

            VisorPreferences.setProperty(valuePrefName, v)

            reset()
        }
        else
            state
    }

    /**
     * Change trigger grace period.
     *
     * @param g New value of trigger grace period.
     * @return Current trigger state.
     */
    def setGrace(g: Int): VisorTelemetryState = {
        if (grace != g) {
            grace = g

            VisorPreferences.setProperty(gracePrefName, g)

            reset()
        }
        else
            state
    }

    /**
     * Reset trigger to initial state.
      *
      * @return New trigger state.
     */
    def reset(): VisorTelemetryState = {
        lastCheck = -1L

        state = STATE_WHITE

        state
    }

    /**
     * @return Trigger status.
     */
    def getState: VisorTelemetryState = state

    /**
     * Check logic for this trigger.
     *
     * @return `True` if in alerting state.
     */
    protected def check0(): Boolean

    /**
     * Check that product is licensed and perform check.
     *
     * @return `True` if in alerting state.
     */
    final def check(): Boolean = {
        if (cindy.licensed(product))
            check0()
        else
            false
    }

    /**
     * Update trigger state.
     */
    def update() {
        if (active && enabled && state != STATE_RED) {
            if (check()) {
                val now = System.currentTimeMillis()

                if (lastCheck < 0)
                    lastCheck = now

                if (now - lastCheck <= grace * 1000)
                    state = STATE_GRACE
                else {
                    state = STATE_RED

                    VisorLogger.wtf(evtMsg.format(number(value)))
                }
            }
            else {
                lastCheck = -1

                state = STATE_GREEN
            }
        }
    }

    /**
     * @return Tooltip associated with trigger.
     */
    def getTooltip = tipTemplate.format(number(value))
}

/**
 * Min nodes count trigger.
 */
class VisorTelemetryMinNodesCountTrigger extends VisorTelemetryTrigger(
    product = "hpc",
    displayName = "Min:",
    prefName = "nodes.min",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Nodes Count Should Be <b>Not Less Than %s</b><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: nodes count is less than %s",
    dfltValue = 2,
    min = 1,
    max = 10000,
    step = 1
    ) {
    override protected def check0() = {
        cindy.nodes.size < value
    }
}

/**
 * Max nodes count trigger.
 */
class VisorTelemetryMaxNodesCountTrigger extends VisorTelemetryTrigger(
    product = "hpc",
    displayName = "Max:",
    prefName = "nodes.max",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Nodes Count Should Be <b>Not More Than %s</b><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: nodes count is more than %s",
    dfltValue = 10,
    min = 1,
    max = 10000,
    step = 1
) {
    override protected def check0() = {
        cindy.nodes.size > value
    }
}

/**
 * Used heap trigger.
 */
class VisorTelemetryUsedHeapTrigger extends VisorTelemetryTrigger(
    product = "hpc",
    displayName = "Used Heap:",
    prefName = "used.heap",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Maximum Heap Usage Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: heap usage is more than %s{%%:sb}",
    dfltValue = 90,
    min = 1,
    max = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val nodes = cindy.nodes

        if (nodes.nonEmpty)
            nodes.map(n => n.metrics.heapMemoryUsed * 100.0 / n.metrics.heapMemoryMaximum).max > value
        else
            false
    }
}

/**
 * CPU load trigger.
 */
class VisorTelemetryCpuLoadTrigger extends VisorTelemetryTrigger(
    product = "hpc",
    displayName = "CPU Load:",
    prefName = "cpu.load",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Maximum CPU Load Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: CPU load is more than %s{%%:sb}",
    dfltValue = 95,
    min = 1,
    max = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val nodes = cindy.nodes

        if (nodes.nonEmpty)
            nodes.map(n => n.metrics.curCpuLoad * 100).max > value
        else
            false

    }
}

/**
 * Garbage collector load trigger.
 */
class VisorTelemetryCpuGcLoadTrigger extends VisorTelemetryTrigger(
    product = "hpc",
    displayName = "GC Load:",
    prefName = "gc.load",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Maximum GC Load Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: GC load is more than %s{%%:sb}",
    dfltValue = 5,
    min = 1,
    max = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val nodes = cindy.nodes

        if (nodes.nonEmpty)
            nodes.map(n => n.metrics.curGcCpuLoad * 100).max > value
        else
            false
    }
}

/**
 * Failed tasks trigger.
 */
class VisorTelemetryTasksFailedTrigger extends VisorTelemetryTrigger(
    product = "hpc",
    displayName = "Failed:",
    prefName = "tasks.failed",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Number Of Failed Tasks Should Be <b>Not More Than %s</b><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: number of failed tasks is more than %s",
    dfltValue = 10,
    min = 1,
    max = 1000,
    step = 1
) {
    override protected def check0() = {
        cindy.sessions.count(_.state == VisorTaskSessionState.FAILED) > value
    }
}

/**
 * Tasks with cancelled jobs trigger.
 */
class VisorTelemetryTasksJobCancelledTrigger extends VisorTelemetryTrigger(
    product = "hpc",
    displayName = "Cancelled:",
    prefName = "tasks.jobs.cancelled",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Number Of Cancelled Job Should Be <b>Not More Than %s</b><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: number of cancelled job is more than %s",
    dfltValue = 10,
    min = 1,
    max = 1000,
    step = 1
) {
    override protected def check0() = {
        val sessions = cindy.sessions

        if (sessions.nonEmpty)
            sessions.map(_.cancels()).sum > value
        else
            false
    }
}

/**
 * Tasks with timed out jobs trigger.
 */
class VisorTelemetryTasksTimedoutTrigger extends VisorTelemetryTrigger(
    product = "hpc",
    displayName = "Timed out:",
    prefName = "tasks.timedout",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Number Of Timed Out Tasks Should Be <b>Not More Than %s</b><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: number of timed out tasks is more than %s",
    dfltValue = 10,
    min = 1,
    max = 1000,
    step = 1
) {
    override protected def check0() = {
        cindy.sessions.count(_.state == VisorTaskSessionState.TIMEDOUT) > value
    }
}

/**
 * Cache misses trigger.
 */
class VisorTelemetryCacheMissesTrigger extends VisorTelemetryTrigger(
    product = "database",
    displayName = "Misses:",
    prefName = "cache.misses",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Cache Misses Ratio Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: cache misses ratio is more than %s{%%:sb}",
    dfltValue = 30,
    min = 1,
    max = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val cacheNames = cindy.cacheNames

        if (cacheNames.nonEmpty) {
            val misses = cacheNames.map(cacheName => {
                val cacheNodes = cindy.cacheNodes(cacheName)

                if (cacheNodes.nonEmpty)
                    (cacheNodes.values.map(cache => {
                        val total = cache.misses + cache.hits

                        if (total > 0)
                            cache.misses * 100.0 / total
                        else
                            0d
                    }).sum / cacheNodes.size)
                else
                    0d
            }).max

            misses > value
        }
        else
            false
    }
}

/**
 * Cache rollbacks trigger.
 */
class VisorTelemetryCacheRollbacksTrigger extends VisorTelemetryTrigger(
    product = "database",
    displayName = "Rollbacks:",
    prefName = "cache.rollbacks",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Rollbacks Ratio Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: cache rollbacks ratio is more than %s{%%:sb}",
    dfltValue = 10,
    min = 1,
    max = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val cacheNames = cindy.cacheNames

        if (cacheNames.nonEmpty) {
            val rollbacks = cacheNames.map(cacheName => {
                val cacheNodes = cindy.cacheNodes(cacheName)

                if (cacheNodes.nonEmpty)
                    (cacheNodes.values.map(cache => {
                        val total = cache.txRollbacks + cache.txCommits

                        if (total > 0)
                            cache.txRollbacks * 100.0 / total
                        else
                            0d
                    }).sum / cacheNodes.size)
                else
                    0d
            }).max

            rollbacks > value
        }
        else
            false
    }
}

/**
 * Cache partitions deviation trigger.
 */
class VisorTelemetryCacheDeviationTrigger extends VisorTelemetryTrigger(
    product = "database",
    displayName = "Deviation:",
    prefName = "cache.parts.deviation",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Maximum Cache Partitions Deviation Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: cache partitions deviation is more than %s{%%:sb}",
    dfltValue = 10,
    min = 1,
    max = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val cacheNames = cindy.cacheNames

        if (cacheNames.nonEmpty) {
            val dev = cacheNames.map(cacheName =>
                // We can monitor only PARTITIONED cache.
                cindy.cacheNodes(cacheName).filter(p => p._2.mode == GridCacheMode.PARTITIONED) match {
                    case cacheNodes if cacheNodes.nonEmpty =>
                        val partsPerNode = cacheNodes.head._2.partitions.toDouble / cacheNodes.size

                        cacheNodes.values.map(cache => {
                            val nodeParts = cache.primaryPartitions.foldLeft(0)((b, a) => b + 1)

                            math.abs((nodeParts - partsPerNode) * 100.0 / partsPerNode)
                        }).max

                    case _ => 0d
                }
            ).max

            dev > value
        }
        else
            false
    }
}

/**
 * Minimum GGFS free space trigger.
 */
class VisorTelemetryGgfsFreeSpaceTrigger extends VisorTelemetryTrigger(
    product = "hadoop",
    displayName = "Free Space:",
    prefName = "ggfs.free.space",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Minimum GGFS Free Space Should Be <b>Not Less Than %s</b><font size="-3">%%</font><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: GGFS free space is less than %s{%%:sb}",
    dfltValue = 10,
    min = 1,
    max = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val ggfss = cindy.allGgfs.map(_._1)

        if (ggfss.nonEmpty) {
            val free = ggfss.map(ggfs => {
                val m = ggfs.metrics

                m.freeSpaceSize * 100.0 / m.totalSpaceSize
            }).min

            free < value
        }
        else
            false
    }
}

/**
 * Streaming maximum waiting queue size trigger.
 */
class VisorTelemetryStreamingMaxWaitingQueueSizeTrigger extends VisorTelemetryTrigger(
    product = "streaming",
    displayName = "Max Waiting Queue Size:",
    prefName = "streaming.max.waiting.queue.size",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Streaming Maximum Waiting Queue Size Should Be <b>Not More Than %s</b><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Streaming maximum waiting queue size is more than %s",
    dfltValue = 1000,
    min = 1,
    max = 100000,
    step = 1
) {
    override protected def check0() = {
        val streamers = cindy.streamers.values.flatten

        if (streamers.nonEmpty) {
            val maxQueueSize = streamers.map(_.metrics.waiting).reduceOption(_ max _).getOrElse(0)

            maxQueueSize > value
        }
        else
            false
    }
}

/**
 * Streaming maximum load deviation trigger.
 */
class VisorTelemetryStreamingMaxLoadDeviationTrigger extends VisorTelemetryTrigger(
    product = "streaming",
    displayName = "Load Deviation:",
    prefName = "streaming.max.load.deviation",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Streaming Maximum Load Deviation Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Streaming maximum load deviation is more than %s{%%:sb}",
    dfltValue = 15,
    min = 1,
    max = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val streamers = cindy.streamers.values.flatten.groupBy(_.name).values

        if (streamers.nonEmpty) {
            val loadDeviations = streamers.map(ss => {
                val loads = ss.map(s => if (s.metrics.capacity != -1) s.metrics.active * 100.0 / s.metrics.capacity else -1).toSeq

                // If one of streamer capacity is undefined, then avg and deviations has no meaning.
                if (loads.contains(-1))
                    -1d
                else {
                    val avg = loads.sum / loads.size

                    math.sqrt(loads.map(load => math.pow(load - avg, 2)).sum / loads.size)
                }
            })

            if (loadDeviations.nonEmpty)
                loadDeviations.max > value
            else
                false
        }
        else
            false
    }
}

/**
 * Number failures of query for MongoDB.
 */
class VisorTelemetryMongoFailuresTrigger extends VisorTelemetryTrigger(
    product = "mongo",
    displayName = "Failures:",
    prefName = "mongo.failures",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Number Of MongoDB Accelerator Failures Should Be <b>Not More Than %s</b><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Number of MongoDB Accelerator failures is more than %s",
    dfltValue = 10,
    min = 1,
    max = 1000,
    step = 1
) {
    override protected def check0() = {
        val mongos = cindy.mongos

        if (mongos.nonEmpty) {
            mongos.values.map(mongo => mongo.metrics.execMetrics.failures).sum > value
        }
        else
            false
    }
}

/**
 * Maximum deviation of document per node for MongoDB.
 */
class VisorTelemetryDocumentsDeviationTrigger extends VisorTelemetryTrigger(
    product = "mongo",
    displayName = "Deviation:",
    prefName = "mongo.deviation",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Maximum MongoDB Documents Deviation Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: MongoDB documents deviation is more than %s{%%:sb}",
    dfltValue = 10,
    min = 1,
    max = 100,
    step = 1,
    units = "{%:sb}"
) {
    override protected def check0() = {
        val mongos = cindy.mongos

        if (mongos.nonEmpty) {
            val docs = mongos.mapValues(_.metrics.documents)
            val perNode = docs.values.sum / docs.size

            if (perNode > 0) {
                val deviation = docs.values.map(d => math.abs((d - perNode) * 100.0 / perNode)).max

                deviation > value
            }
            else
                false
        }
        else
            false
    }
}

/**
 * Abstract class for metrics by time for MongoDB.
 */
abstract class VisorMongoTimeTelemetryTrigger(displayName: String, prefName: String, tipTemplate: String,
    evtMsg: String, dfltValue: Int) extends VisorTelemetryTrigger(
    product = "mongo",
    displayName = displayName,
    prefName = prefName,
    tipTemplate = tipTemplate,
    evtMsg = evtMsg,
    dfltValue = dfltValue,
    min = 1,
    max = 60000,
    step = 100,
    units = "ms."
) {
    protected def metric(m: VisorMongoExecutionMetrics): Long

    override protected def check0() = {
        val mongos = cindy.mongos

        if (mongos.nonEmpty) {
            mongos.values.map(mongo => metric(mongo.metrics.execMetrics)).sum / mongos.size > value
        }
        else
            false
    }
}

/**
 * Average query time for MongoDB.
 */
class VisorTelemetryAverageQueryTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    displayName = "Avg Query Time:",
    prefName = "mongo.avgQueryTime",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Average Query Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Average query time is more than %s milliseconds",
    dfltValue = 3000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.avgQueryTime
}

/**
 * Average update time for MongoDB.
 */
class VisorTelemetryAverageUpdateTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    displayName = "Avg Update Time:",
    prefName = "mongo.avgUpdateTime",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Average Update Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Average update time is more than %s milliseconds",
    dfltValue = 3000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.avgUpdateTime
}

/**
 * Average insert time for MongoDB.
 */
class VisorTelemetryAverageInsertTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    displayName = "Avg Insert Time:",
    prefName = "mongo.avgInsertTime",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Average Insert Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Average insert time is more than %s milliseconds",
    dfltValue = 3000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.avgInsertTime
}

/**
 * Average remove time for MongoDB.
 */
class VisorTelemetryAverageRemoveTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    displayName = "Avg Remove Time:",
    prefName = "mongo.avgRemoveTime",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Average Remove Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Average remove time is more than %s milliseconds",
    dfltValue = 3000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.avgRemoveTime
}

/**
 * Max query time for MongoDB.
 */
class VisorTelemetryMaxQueryTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    displayName = "Max Query Time:",
    prefName = "mongo.maxQueryTime",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Max Query Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Max query time is more than %s milliseconds",
    dfltValue = 5000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.maxQueryTime
}

/**
 * Max update time for MongoDB.
 */
class VisorTelemetryMaxUpdateTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    displayName = "Max Update Time:",
    prefName = "mongo.maxUpdateTime",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Max Update Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Max update time is more than %s milliseconds",
    dfltValue = 5000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.maxUpdateTime
}

/**
 * Max insert time for MongoDB.
 */
class VisorTelemetryMaxInsertTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    displayName = "Max Insert Time:",
    prefName = "mongo.maxInsertTime",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Max Insert Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Max insert time is more than %s milliseconds",
    dfltValue = 5000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.maxInsertTime
}

/**
 * Max remove time for MongoDB.
 */
class VisorTelemetryMaxRemoveTimeTrigger extends VisorMongoTimeTelemetryTrigger(
    displayName = "Max Remove Time:",
    prefName = "mongo.maxRemoveTime",
    tipTemplate =
        VisorGuiUtils.xmlElementToString(
            <html>
                Max Remove Time Should Be <b>Not More Than %s</b> Milliseconds<br/>
                <range/>
            </html>
        ),
    evtMsg = "Telemetry: Max remove time is more than %s milliseconds",
    dfltValue = 3000
) {
    @impl protected def metric(m: VisorMongoExecutionMetrics) = m.maxRemoveTime
}
