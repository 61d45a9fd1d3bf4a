package org.renvano.visor.gui.model

import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Base class for all telemetry triggers.
 *
 * @param displayName Trigger display name.
 * @param prefName Trigger preferences name.
 * @param tipTemplate Tool tip template. Should contain single `%s` placeholder to put value in.
 * @param evtMsg Event message template logged when trigger fires.
 * @param dfltValue Default value.
 * @param min Minimum value.
 * @param max Maximum value.
 * @param step Value step.
 * @param units Measurement units.
 */
abstract class VisorTelemetryTrigger(
    val displayName: String, prefName: String, tipTemplate: String, evtMsg: String, dfltValue: Int, val min: Int,
    val max: Int, val step: Int, val units: String = "") {
    /** Trigger active flag preferences name. */
    private val activePrefName = "telemetry.trigger.%s.active".format(prefName)

    /** Trigger value preferences name. */
    private val valuePrefName = "telemetry.trigger.%s.value".format(prefName)

    /** Trigger grace period preferences name. */
    private val gracePrefName = "telemetry.trigger.%s.grace".format(prefName)

    /** Trigger active flag. */
    @volatile private var active =
        VisorPreferences.getBoolProperty(activePrefName, dflt = true)

    /** Trigger enabled flag. */
    @volatile private var enabled =
        VisorPreferences.getBoolProperty("telemetry.enabled", dflt = true)

    /** Trigger value. */
    @volatile protected var value =
        VisorPreferences.getIntProperty(valuePrefName, dfltValue)

    /** Trigger grace period. */
    @volatile private var grace =
        // The default grace period is 300 seconds.
        VisorPreferences.getIntProperty(gracePrefName, 300)

    /** Trigger state. */
    @volatile private var state = VisorTelemetryState.STATE_WHITE

    /** Last check time. */
    private var lastCheck = -1L

    /**
     * @return Trigger active flag.
     */
    def isActive = active

    /**
     * @param a New trigger active flag.
     */
    def setActive(a: Boolean) = {
        // Each setter stores the value and resets only on an actual change. Otherwise it returns
        // the current state untouched, so an unchanged value keeps any pending grace timing.
        if (active != a) {
            active = a

            VisorPreferences.setProperty(activePrefName, a)

            reset()
        }
        else
            state
    }

    /**
     * @return Trigger enabled flag.
     */
    def isEnabled = enabled

    /**
     * @param e New trigger enabled flag.
     */
    def setEnabled(e: Boolean) = {
        if (enabled != e) {
            // Unlike the other setters, this one does not write the flag to preferences.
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
     * @param v New trigger value.
     */
    def setValue(v: Int) = {
        if (value != v) {
            value = v

            VisorPreferences.setProperty(valuePrefName, v)

            reset()
        }
        else
            state
    }
    
    /**
      * @param g New trigger grace period.
      */
    def setGrace(g: Int) = {
        if (grace != g) {
            grace = g

            VisorPreferences.setProperty(gracePrefName, g)

            reset()
        }
        else
            state
    }

    /**
     * Reset state to initial.
     */
    def reset(): VisorTelemetryState.Value = {
        // Clearing lastCheck means the next positive check starts a fresh grace window from WHITE.
        lastCheck = -1

        state = VisorTelemetryState.STATE_WHITE

        state
    }

    /**
     * Get current state
     */
    def getState = state

    /**
     * Check trigger condition.
     */
    def check: Boolean

    /**
     * Update state.
     */
    def update() {
        // Once the state is RED, nothing changes here until reset() runs, either directly or
        // through a setter. The event message is therefore logged only once for each breach.
        if (active && enabled && state != VisorTelemetryState.STATE_RED) {
            if (check) {
                val now = System.currentTimeMillis()

                // lastCheck holds the time the condition first became true, and -1 while it is not
                // pending. The grace window is measured from that first hit, not from the previous
                // call.
                if (lastCheck < 0)
                    lastCheck = now

                // Grace is in seconds. With the default of 300, the state stays GRACE for up to
                // 300000 ms after the first hit and turns RED on the first update after that.
                if (now - lastCheck <= grace * 1000)
                    state = VisorTelemetryState.STATE_GRACE
                else {
                    state = VisorTelemetryState.STATE_RED

                    VisorLogger.wtf(evtMsg.format(VisorFormat.number(value)))
                }
            }
            else {
                // When the condition clears, the grace window starts over. A later breach gets the
                // full grace period again.
                lastCheck = -1

                state = VisorTelemetryState.STATE_GREEN
            }
        }
    }

    /**
     * @return Tool tip for trigger GUI control.
     */
    def getTooltip = tipTemplate.format(VisorFormat.number(value))
}

/**
 * Telemetry triggers id constants.
 */
object VisorTelemetryTrigger {
    /** Minimum nodes count trigger ID. */
    val TT_MIN_NODES_COUNT = "MinNodesCount"

    /** Maximum nodes count trigger ID. */
    val TT_MAX_NODES_COUNT = "MaxNodesCount"

    /** Cache misses ratio trigger ID. */
    val TT_CACHE_MISSES = "CacheMisses"

    /** Rollbacks ratio trigger ID. */
    val TT_CACHE_ROLLBACKS = "CacheRollbacks"

    /** Maximum used heap trigger ID. */
    val TT_USED_HEAP = "UsedHeap"

    /** Maximum CPU load trigger ID. */
    val TT_CPU_LOAD = "CpuLoad"

    /** Maximum GC CPU load trigger ID. */
    val TT_CPU_GC_LOAD = "CpuGcLoad"

    /** Number of available failed tasks trigger ID. */
    val TT_TASKS_FAILED = "TasksFailed"

    /** Number of available cancelled jobs trigger ID. */
    val TT_TASKS_JOB_CANCELLED = "TasksJobCancelled"

    /** Number of available timed out tasks trigger ID. */
    val TT_TASKS_TIMEDOUT = "TasksTimedout"

    /** Maximum deviation of primary partitions per node trigger ID. */
    val TT_CACHE_DEVIATION = "CacheDeviation"

    /** Minimum GGFS free space ratio trigger ID. */
    val TT_GGFS_FREE_SPACE = "GgfsFreeSpace"

    /** Streaming maximum waiting queue size trigger ID. */
    val TT_STREAMING_MAX_WAITING_QUEUE_SIZE = "StreamingMaxWaitingQueueSize"

    /** Streaming maximum load deviation trigger ID. */
    val TT_STREAMING_MAX_LOAD_DEVIATION = "StreamingMaxLoadDeviation"
}
