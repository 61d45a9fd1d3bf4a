package org.renvano.visor.gui.model.impl

import java.util.UUID
import org.renvano.grid._
import org.renvano.grid.GridEventType._
import org.jetbrains.annotations.Nullable
import org.renvano.grid.lang.{GridPredicate => GridFilter}
import scala.collection.JavaConversions._

/**
 * Utility functions for Visor GUI models: event queries and cache name escaping.
 */
object VisorModelUtils {
    /** Set of events to be shown in Visor GUI. */
    private final val EVTS_REMOTE_SET = EVTS_ERROR.toSet ++ EVTS_JOB_EXECUTION ++ EVTS_TASK_EXECUTION

    /** Set of events to be shown in Visor GUI. Local node only events. */
    private final val EVTS_ALL_SET = EVTS_REMOTE_SET ++ EVTS_DISCOVERY

    /** Last seen event order key. */
    private final val EVT_LAST_ORDER_KEY = UUID.randomUUID().toString

    /** Throttle counter key. */
    private final val EVT_THROTTLE_COUNTER_KEY = UUID.randomUUID().toString

    /** Number of queries between lost events notifications. */
    private final val THROTTLE_FREQ = 10L

    /** Time window to query events. */
    private[this] final val TIME_WINDOW = 10 * 60 * 1000

    /**
     * Query events by types and time frame.
     *
     * @param types Set of event types.
     * @param g Grid.
     * @return Collection of grid events.
     */
    def events(types: Set[Int], g: Grid): Seq[GridEvent] = {
        assert(types != null)
        assert(g != null)

        val nl = g.nodeLocal

        val lastOrder = nl.getOrElse(EVT_LAST_ORDER_KEY, -1L).asInstanceOf[Long]

        val throttle = nl.getOrElse(EVT_THROTTLE_COUNTER_KEY, 0L).asInstanceOf[Long]

        // Performance optimization:
        //   Limit query from the bottom to allocate as little memory as possible.
        val notOlderThan = System.currentTimeMillis() - TIME_WINDOW

        // Without an earlier stored order there is nothing to miss, so the first query never
        // reports lost events. Otherwise, if the last seen event is no longer in local storage,
        // some events in between may have been dropped.
        var lastFound = lastOrder < 0

        val p = new GridFilter[GridEvent] {
            override def apply(e: GridEvent): Boolean = {
                // This check runs against every stored event, including those the type and time
                // filters reject.
                if (!lastFound && lastOrder == e.localOrder())
                    lastFound = true

                types.contains(e.`type`()) && e.localOrder() > lastOrder && e.timestamp() > notOlderThan
            }
        }

        val evts = g.localEvents(p).toList

        if (evts.nonEmpty)
            // Later queries return only events with a higher local order.
            nl.put(EVT_LAST_ORDER_KEY, evts.maxBy(_.localOrder).localOrder)

        if (!lastFound)
            // The counter changes only on queries that detect a loss. At 0 a notice is emitted and
            // the counter resets to 10; later lossy queries count it down, so the notice shows on
            // every 11th one.
            nl.put(EVT_THROTTLE_COUNTER_KEY, if (throttle == 0) THROTTLE_FREQ else throttle - 1)

        if (!lastFound && throttle == 0)
            new VisorGridEventsLost(g.localNode.id) :: evts
        else
            evts
    }

    /**
     * Query local events.
     */
    def localEvents(g: Grid): Seq[GridEvent] = {
        events(EVTS_ALL_SET, g)
    }

    /**
     * Query remote events.
     */
    def remoteEvents(g: Grid): Seq[GridEvent] = {
        events(EVTS_REMOTE_SET, g)
    }

    /**
     * Null-safe cache name.
     *
     * @param name Cache name.
     * @return `&lt;default&gt;` for `null` name, otherwise - cache name itself.
     */
    def escapeName(name: String): String =
        if (name == null) "<default>" else name

    /**
     * Null-safe cache name.
     *
     * @param name Cache name.
     * @return `null` for `&lt;default&gt;` name, otherwise - cache name itself.
     */
    @Nullable def unescapeName(@Nullable name: String): String =
        // This reverses escapeName, so a cache actually named "<default>" also maps to null.
        if (name == "<default>") null else name
}
