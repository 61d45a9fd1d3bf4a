package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import org.renvano.grid.lang.GridPredicate
import org.renvano.scalar.scalar._
import java.util.UUID
import GridEventType._
import org.renvano.visor.gui.log.VisorLogger
import collection.JavaConversions._

/**
 * Node-local state lets each call return only events newer than those returned by the previous
 * call on the same node.
 */
object DataCollector {
    /** Set of Visor events types. */
    private val EVTS_REMOTE_SET = Set(
        EVTS_ERROR ++
        EVTS_JOB_EXECUTION ++ 
        EVTS_TASK_EXECUTION: _*
    )

    /** Set of Visor events types. */
    private val EVTS_ALL_SET = EVTS_REMOTE_SET ++ EVTS_DISCOVERY

    /** Key to node local's map storing order of last collected event. */
    private final val EVT_LAST_ORDER_KEY = UUID.randomUUID().toString

    /** Key to node local's map storing counter of `lost events` checks. */
    private final val EVT_THROTTLE_COUNTER_KEY = UUID.randomUUID().toString

    /** Frequency of `lost events` checks. */
    private final val THROTTLE_FREQ = 10L

    /** Timeout for data collecting task. */
    private final val TASK_TIMEOUT = 30000

    /** Only collects events for last 10 min (to avoid OOME). */
    private final val TIME_WINDOW = 10 * 60 * 1000

    /**
     * Collect events from nodes.
     *
     * @param types Event types.
     * @param g Grid to collect events from.
     */
    private def events(types: Set[Int], g: Grid): Seq[GridEvent] = {
        assert(types != null)
        assert(g != null)

        val nl = g.nodeLocal

        // -1 means no events were collected on this node yet.
        val lastOrder = nl.getOrElse[Long](EVT_LAST_ORDER_KEY, -1)

        val throttle = nl.getOrElse[Long](EVT_THROTTLE_COUNTER_KEY, 0)

        val notOlderThan = System.currentTimeMillis() - TIME_WINDOW

        // On the first call there is no previous event to look for, so no loss is reported.
        var lastFound = lastOrder < 0

        val p = new GridPredicate[GridEvent] {
            override def apply(e: GridEvent): Boolean = {
                // If the last event collected before is still in local storage, nothing in between
                // was dropped.
                if (!lastFound && lastOrder == e.localOrder())
                    lastFound = true

                // Example: with lastOrder 500 and a 600,000 ms window, an event of order 501
                // recorded 11 minutes ago is skipped.
                types.contains(e.`type`()) && e.localOrder() > lastOrder && e.timestamp() > notOlderThan
            }
        }

        val evts = g.localEvents(p).toList

        if (!evts.isEmpty)
            // The highest order returned becomes the lower bound for the next call.
            nl.put(EVT_LAST_ORDER_KEY, evts.maxBy(_.localOrder()).localOrder())

        // While losses continue, the counter runs from 10 down to 0 and then resets to 10.
        if (!lastFound) {
            nl.put(EVT_THROTTLE_COUNTER_KEY,
                if (throttle == 0) THROTTLE_FREQ else throttle - 1)
        }

        // So at most one lost-events marker is emitted per 11 consecutive checks that find a loss.
        if (!lastFound && throttle == 0)
            new GridVisorEventsLost(g.localNode.id()) :: evts
        else
            evts
    }

    /**
     * Collect configured local events from node.
     *
     * @param g Grid to collect events from.
     */
    def localEvents(g: Grid): Seq[GridEvent] = {
        events(EVTS_ALL_SET, g)
    }

    /**
     * Collect configured remote events from node.
     *
     * @param g Grid to collect events from.
     */
    def remoteEvents(g: Grid): Seq[GridEvent] = {
        events(EVTS_REMOTE_SET, g)
    }

    /**
     * @param g Grid to collect data from.
     */
    def collectAll(g: Grid): RefreshData = {
        assert(g != null)

        try {
            // Without remote nodes no task is run and only local events are returned.
            if (g.remoteProjection().isEmpty) {
                val localEvts = localEvents(g)
                if (localEvts.isEmpty)
                    RefreshData.empty
                else {
                    val data = new RefreshData
                    data.events ++= localEvts
                    data
                }
            }
            else {
                val data = new RefreshData

                try {
                    // Results are merged into data as each job finishes; the task itself waits at
                    // most 30 s.
                    g.remoteProjection().withName$("visor-data-collector").execute(
                        new DataCollectorTask((r: GridJobResult) => {
                            data + r
                        }),
                        null,
                        TASK_TIMEOUT
                    ).get
                }
                catch {
                    // Ignore if projection is empty or timed out.
                    case _: GridEmptyProjectionException =>
                    case _: GridTaskTimeoutException =>
                }

                // Local events are added after the remote ones, even if the task timed out.
                data.events ++= localEvents(g)

                data
            }
        }
        catch {
            // Suppress errors caused by change topology during collecting data.
            case _: IllegalStateException => RefreshData.empty

            // Any other failure is logged and an empty result returned instead of propagating.
            case e: Exception =>
                VisorLogger.omg("Failed to fetch model refresh information.", e)

                RefreshData.empty
        }
    }
}
