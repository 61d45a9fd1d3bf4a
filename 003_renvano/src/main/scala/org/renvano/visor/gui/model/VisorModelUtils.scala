package org.renvano.visor.gui.model

import org.renvano.grid._
import java.util.UUID
import org.renvano.grid.GridEventType._
import org.renvano.grid.lang.GridPredicate
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorConnectionKind._
import scala.collection.JavaConversions._

/**
 * Set of common functions for visor.
 */
object VisorModelUtils {
    /** Set of event types collected by Visor. */
    private final val VISOR_EVENTS_SET = EVTS_ERROR.toSet ++ EVTS_JOB_EXECUTION.toSet ++ EVTS_TASK_EXECUTION.toSet

    /** Key to store latest processed event order. */
    private final val EVT_LAST_ORDER_KEY = UUID.randomUUID().toString

    /** Key to store events throttle counter. */
    private final val EVT_THROTTLE_COUNTER_KEY = UUID.randomUUID().toString

    /** Max events throttle counter. */
    private final val THROTTLE_FREQ = 10L

    /** Time frame for collecting events. */
    private[this] final val TIME_WINDOW = 10 * 60 * 1000

    /**
     * Collects events from given grid.
     *
     * @param g Grid instance to collect events for.
     * @return Collected events, preceded by a lost events marker when events were lost.
     */
    def collectEvents(g: Grid): Seq[GridEvent] = {
        assert(g != null)

        val nl = g.nodeLocal

        val lastOrder = nl.getOrElse(EVT_LAST_ORDER_KEY, -1L)

        val throttle = nl.getOrElse(EVT_THROTTLE_COUNTER_KEY, 0L)

        val notOlderThan = System.currentTimeMillis() - TIME_WINDOW

        // Flag indicating whether previously recorded last event was found.
        var lastFound = lastOrder < 0

        // Events of interest not older than time window.
        val evts = g.localEvents(new GridPredicate[GridEvent] {
            override def apply(e: GridEvent): Boolean = {
                // If previously recorded last event is still present.
                if (!lastFound && lastOrder == e.localOrder)
                    lastFound = true

                VISOR_EVENTS_SET.contains(e.`type`) &&
                    e.localOrder > lastOrder && e.timestamp > notOlderThan
            }
        }).toList

        if (evts.nonEmpty)
            nl.put(EVT_LAST_ORDER_KEY, evts.maxBy(_.localOrder()).localOrder())

        if (!lastFound)
            nl.put(EVT_THROTTLE_COUNTER_KEY, if (throttle == 0) THROTTLE_FREQ else throttle - 1)

        if (!lastFound && throttle == 0) {
            // Report lost events if events limit reached.
            new VisorGridEventsLost(g.localNode.id()) :: evts
        }
        else
            evts
    }

    /**
     * Convert grid name to string understandable by Visor.
     *
     * @param name Name to convert.
     * @return Converted name.
     */
    def escapeName(name: String): String =
        name match {
            case null => "<default>"

            case n => n
        }

    /**
     * Convert special grid name back to `null`.
     *
     * @param name Name to convert.
     * @return Converted name.
     */
    def unescapeName(name: String): String =
        name match {
            case "<default>" => null

            case n => n
        }

    /** Text for GUI to display connection and grid information. */
    def connectedTo = VisorGuiModel.cindy.connectionKind() match {
        case INTERNAL => {
            val cfgPath = if (VisorGuiModel.cindy.isConnected)
                VisorGuiModel.cindy.configPath().getOrElse("n/a")
            else
                "n/a"

            (
                "Config Path:",
                escapeShortenPath(cfgPath, 60),
                shorten(cfgPath, 150),
                <html><b>Grid Configuration Path</b> => %s</html>,
                escapeName(VisorGuiModel.cindy.gridName().getOrElse(
                    if (VisorGuiModel.cindy.isConnected) "<default>" else "n/a"))
            )
        }

        case EXTERNAL => {
            val serverAddress = VisorGuiModel.cindy.connectAddress() match {
                case Some(addr) => addr.toString
                case _ => "n/a"
            }

            (
                "Server:",
                serverAddress,
                serverAddress,
                <html><b>Server Address And Port</b> => %s</html>,
                escapeName(VisorGuiModel.cindy.gridName().getOrElse(
                    if (VisorGuiModel.cindy.isConnected) "<default>" else "n/a"))
            )
        }
    }
}
