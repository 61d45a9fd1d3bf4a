package org.renvano.visor.gui.model

import org.renvano.grid._
import org.renvano.grid.GridEventType._

import collection.JavaConversions._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorConnectionKind
import java.util.UUID
import org.renvano.grid.lang.GridPredicate

/**
 * Model utilities.
 */
object VisorModelUtils {
    /** Events of these types should be collected. */
    private final val VISOR_EVENTS_SET =
        EVTS_ERROR.toSet ++ EVTS_JOB_EXECUTION.toSet ++ EVTS_TASK_EXECUTION.toSet

    /** Node local key for the order of the last collected event. */
    private final val EVT_LAST_ORDER_KEY = UUID.randomUUID().toString

    /** Node local key for the throttle counter. */
    private final val EVT_THROTTLE_COUNTER_KEY = UUID.randomUUID().toString

    /** Throttle counter init value. */
    private final val THROTTLE_FREQ = 10L

    /** Max events time window.*/
    private[this] final val TIME_WINDOW = 10 * 60 * 1000

    /**
     * Collect local node events.
     *
     * @param g Grid.
     * @return Visor events.
     */
    def collectEvents(g: Grid): Seq[GridEvent] = {
        assert(g != null)

        // Collect last events using local node storage.
        val nl = g.nodeLocal

        val lastOrder = nl.getOrElse(EVT_LAST_ORDER_KEY, -1L).asInstanceOf[Long]
        val throttle = nl.getOrElse(EVT_THROTTLE_COUNTER_KEY, 0L).asInstanceOf[Long]

        val notOlderThen = System.currentTimeMillis() - TIME_WINDOW

        var lastFound = lastOrder < 0

        val p = new GridPredicate[GridEvent] {
            def apply(e: GridEvent): Boolean = {
                if (!lastFound && lastOrder == e.localOrder())
                    lastFound = true

                VISOR_EVENTS_SET.contains(e.`type`()) && e.localOrder() > lastOrder && e.timestamp() > notOlderThen
            }
        }

        val evts = g.localEvents(p).toList

        // Update latest order in node local.
        if (!evts.isEmpty)
            nl.put(EVT_LAST_ORDER_KEY, evts.maxBy((evt: GridEvent) => evt.localOrder).localOrder)

        // Update throttle counter.
        if (!lastFound)
            nl.put(EVT_THROTTLE_COUNTER_KEY, if (throttle == 0) THROTTLE_FREQ else throttle - 1)

        if (lastFound || throttle != 0)
            evts
        else
            new VisorGridEventsLost(g.localNode.id()) :: evts
    }

    /**
     * Creates escaped name for cache or data structures. `null` name will be
     * escaped to `<default>`.
     *
     * @param name Name to escape.
     * @return Escaped name.
     */
    def escapeName(name: String) =
        if (name == null) "<default>" else name

    /**
     * Removes escaping from name. `null` value will be returned for `<default>`
     * name.
     *
     * @param name Name to unescape.
     * @return Unescaped name.
     */
    def unescapeName(name: String): String =
        if (name == "<default>") null else name

    /**
     * Gets short and full text to display for what computer locally running Visor is connected to.
     *
     * @return Text to display for headers and tooltips.
     */
    def connectedTo = VisorGuiModel.cindy.connectionKind match {
        case VisorConnectionKind.INTERNAL =>
            val cfgPath = if (VisorGuiModel.cindy.isConnected) VisorGuiModel.cindy.configPath getOrElse "n/a" else "n/a"

            (
                "Config Path:",
                escapeShortenPath(cfgPath, 60),
                shorten(cfgPath, 150),
                <html><b>Grid Configuration Path</b> => %s</html>,
                escapeName(VisorGuiModel.cindy.gridName getOrElse (if (VisorGuiModel.cindy.isConnected) "<default>" else "n/a"))
            )

        case VisorConnectionKind.EXTERNAL =>
            val serverAddress = VisorGuiModel.cindy.connectAddress match {
                case Some(addr) => addr.toString
                case None => "n/a"
            }

            (
                "Server:",
                serverAddress,
                serverAddress,
                <html><b>Server Address And Port</b> => %s</html>,
                escapeName(VisorGuiModel.cindy.gridName getOrElse (if (VisorGuiModel.cindy.isConnected) "<default>" else "n/a"))
            )
    }
}
