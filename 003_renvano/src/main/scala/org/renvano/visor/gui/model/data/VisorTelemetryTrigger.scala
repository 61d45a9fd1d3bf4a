package org.renvano.visor.gui.model.data

import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorTelemetryState._
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * ==Overview==
 * Provides trigger implementation using GUI preferences as values storage.
 *
 * ==Usage==
 * Call `update` periodically to refresh this trigger state.
 *
 * `reset` method is used to reset the trigger.
 *
 * When trigger goes into red state - no further checks will happen until this
 * trigger will be reset. Note that grace period will be starting since
 * first unsuccessful check since last reset or successful check. In other words,
 * for this trigger to trigger it need to be unsafe for the duration of the
 * grace period in seconds.
 *
 * @param product Product trigger belongs to.
 * @param displayName Trigger display name.
 * @param prefName Trigger preferences name.
 * @param tipTemplate Tip template for triggers configuration.
 * @param evtMsg Log event message template.
 * @param dfltValue Default value.
 * @param min Minimum value.
 * @param max Maximum value.
 * @param step Step value.
 * @param units Optional trigger units.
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
    /**
     * Keys derive from prefName, e.g. "used.heap" gives "telemetry.trigger.used.heap.active".
     */
    private val activePrefName = "telemetry.trigger.%s.active" format prefName
    private val valuePrefName = "telemetry.trigger.%s.value" format prefName
    private val gracePrefName = "telemetry.trigger.%s.grace" format prefName

    @volatile private var active = VisorPreferences.getBoolProperty(activePrefName, dflt = true)
    /**
     * Read from a key shared by all triggers; setEnabled changes only this instance and never
     * stores it.
     */
    @volatile private var enabled = VisorPreferences.getBoolProperty("telemetry.enabled", dflt = true)
    @volatile protected var value = VisorPreferences.getIntProperty(valuePrefName, dfltValue)
    /**
     * Grace period in seconds, 300 by default; update compares it in milliseconds.
     */
    @volatile private var grace = VisorPreferences.getIntProperty(gracePrefName, 300)
    @volatile private var state = STATE_WHITE

    /**
     * Time of the first failing check since the last reset or passing check; -1 means none yet.
     */
    private var lastCheck = -1L

    def isActive = active

    /**
     * Each setter stores and resets to white only on change; an unchanged value just returns the
     * current state.
     */
    def setActive(a: Boolean) =
        if (active != a) {
            active = a

            VisorPreferences.setProperty(activePrefName, a)

            reset()
        }
        else
            state

    def isEnabled = enabled

    def setEnabled(e: Boolean) =
        if (enabled != e) {
            enabled = e

            reset()
        }
        else
            state

    def getValue = value

    def setValue(v: Int) =
        if (value != v) {
            value = v

            VisorPreferences.setProperty(valuePrefName, v)

            reset()
        }
        else
            state

    def setGrace(g: Int) =
        if (grace != g) {
            grace = g

            VisorPreferences.setProperty(gracePrefName, g)

            reset()
        }
        else
            state

    /**
     * Clears the grace start so the next failing check begins a new grace period.
     */
    def reset() = {
        lastCheck = -1
        state = STATE_WHITE
        state
    }

    def getState = state

    /**
     * Trigger check implementation.
     */
    protected def check0(): Boolean

    /**
     *
     * @return `True` if product is licensed and trigger condition is met.
     */
    final def check() = if (VisorGuiModel.cindy.licensed(product)) check0() else false

    /**
     * Updates trigger's state. Should be called periodically.
     */
    def update() {
        // While inactive or disabled the state stays white.
        if (active && enabled) {
            // Red is latched: no checks run until reset, which the setters call on any change.
            if (state != STATE_RED) {
                if (check()) {
                    val now = System.currentTimeMillis()

                    if (lastCheck < 0)
                        lastCheck = now

                    // With grace 300, failing checks stay GRACE for up to 300000 ms after the
                    // first one; the first failing check past that turns red.
                    if (now - lastCheck <= grace * 1000) // Grace period.
                        state = STATE_GRACE
                    else {
                        state = STATE_RED

                        // Logged once per red transition, since red stops further checks.
                        VisorLogger.wtf(
                            evtMsg format (VisorFormat.number(value))
                        )
                    }
                }
                else {
                    // Any passing check restarts the grace period.
                    lastCheck = -1
                    state = STATE_GREEN
                }
            }
        }
    }

    /**
     * Gets this trigger tooltip using defined template.
     */
    def getTooltip =
        tipTemplate format (VisorFormat.number(value))
}

object VisorTelemetryTrigger {
    val TT_MIN_NODES_COUNT = "MinNodesCount"
    val TT_MAX_NODES_COUNT = "MaxNodesCount"
    val TT_USED_HEAP = "UsedHeap"
    val TT_CPU_LOAD = "CpuLoad"
    val TT_CPU_GC_LOAD = "CpuGcLoad"
    val TT_TASKS_FAILED = "TasksFailed"
    val TT_TASKS_JOB_CANCELLED = "TasksJobCancelled"
    val TT_TASKS_TIMEDOUT = "TasksTimedout"
    val TT_CACHE_MISSES = "CacheMisses"
    val TT_CACHE_ROLLBACKS = "CacheRollbacks"
    val TT_CACHE_DEVIATION = "CacheDeviation"
    val TT_GGFS_FREE_SPACE = "GgfsFreeSpace"
    val TT_STREAMING_MAX_WAITING_QUEUE_SIZE = "StreamingMaxWaitingQueueSize"
    val TT_STREAMING_MAX_LOAD_DEVIATION = "StreamingMaxLoadDeviation"
    val TT_MONGO_FAILURES = "MongoFailures"
    val TT_MONGO_DOCUMENTS_DEVIATION = "MongoDocumentsDeviation"
    val TT_MONGO_AVG_QUERY_TIME = "MongoAvgQueryTime"
    val TT_MONGO_AVG_UPDATE_TIME = "MongoAvgUpdateTime"
    val TT_MONGO_AVG_INSERT_TIME = "MongoAvgInsertTime"
    val TT_MONGO_AVG_REMOVE_TIME = "MongoAvgRemoveTime"
    val TT_MONGO_MAX_QUERY_TIME = "MongoMaxQueryTime"
    val TT_MONGO_MAX_UPDATE_TIME = "MongoMaxUpdateTime"
    val TT_MONGO_MAX_INSERT_TIME = "MongoMaxInsertTime"
    val TT_MONGO_MAX_REMOVE_TIME = "MongoMaxRemoveTime"
}
