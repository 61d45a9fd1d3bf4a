package org.renvano.visor.gui.model.data

import java.util.UUID
import javax.swing.Action
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.event.VisorGridEvent
import org.renvano.visor.gui.VisorGuiUtils.shortUUID
import org.renvano.visor.gui.model.data.VisorEventKind._
import scala.collection.SortedSet

/**
 * Lightweight event data structure.
 *
 * @param source Source grid event.
 * @param isVisor `True` if event happened on Visor itself.
 * @param timestamp Creation timestamp.
 * @param id Event id.
 * @param message Event message.
 * @param tip Optional event description.
 * @param hyperlinks Links attached to event.
 * @param kind Event kind.
 * @param nodeId Originating node ID.
 * @param macs Originating node MACs.
 * @param exception Optional exception happened on event.
 */
case class VisorEvent(
    source: Option[VisorGridEvent],
    isVisor: Boolean,
    timestamp: Long,
    id: Long,
    message: String,
    tip: Option[String],
    hyperlinks: Map[String, Action],
    kind: VisorEventKind,
    nodeId: UUID,
    macs: SortedSet[String],
    exception: Option[Throwable]
)
    extends Ordered[VisorEvent] with Serializable {
    /** Node ID to display: "Visor" for own events, short node ID otherwise. */
    val displayNodeId = if (isVisor) "Visor" else shortUUID(nodeId)

    /** Number of times event happened. */
    private[this] var timesCnt: Int = 1

    /** Last timestamp of repeated event. */
    private[this] var tsLast: Option[Long] = None

    /** `True` if event was repeated more than once. */
    def throttled: Boolean = {
        timesCnt > 1
    }

    /** Gets number of times event throttled. */
    def times: Int = {
        timesCnt
    }

    /** Gets last timestamp for repeating events. */
    def timestampLast: Option[Long]= {
        tsLast
    }

    /**
     * Throttles event. This will increment throttle count and
     * set last timestamp.
     *
     * @param timestampLast Last timestamp to set.
     */
    def throttle(timestampLast: Long) {
        // The count starts at 1 for the event itself, so the first call makes it 2 and throttled
        // true. These vars are outside the constructor, so equals, hashCode and copy ignore them,
        // and a copy restarts at 1 with no last timestamp.
        timesCnt += 1
        tsLast = Some(timestampLast)
    }

    /**
     * Order is by id only, so two events with equal ids compare as 0 even when other fields
     * differ, while case-class equality still compares every field.
     */
    @impl def compare(that: VisorEvent): Int =
        this.id compare that.id
}
