package org.renvano.visor.gui.model

import javax.swing.Action
import java.util.UUID
import org.renvano.visor.gui.model.VisorEventKind._
import org.jetbrains.annotations.Nullable

/**
 * Descriptor for grid event.
 */
trait VisorEvent extends Ordered[VisorEvent] {
    /**
     * Optional event source.
     */
    @Nullable def source: AnyRef

    /**
     * Gets timestamp.
     */
    def timestamp: Long

    /**
     * Gets locally unique ID that is atomically incremented for each event.
     */
    def id: Long

    /**
     * Gets event short message.
     */
    def message: String

    /**
     * Gets event short display message optionally defined in grid event.
     */
    @Nullable def tip: String

    /**
     * Gets optional map of hyper-links, i.e. actions against this event.
     */
    def hyperlinks: Map[String, Action]

    /**
     * Gets event kind for coloring.
     */
    def kind: VisorEventKind

    /**
     * Gets ID of the node on which this event is recorded.
     *
     * @return Event node ID.
     */
    def nodeId: UUID

    /**
     * Gets MAC addresses of this node consistent with visor.
     */
    @Nullable def macs: IndexedSeq[String]

    /**
     * Gets exception this event is bounded to.
     */
    @Nullable def exception: Throwable

    /**
     * Throttled flag. Flag that indicates if this event is eligible to be nor throttled.
     */
    var throttled: Boolean = false
}
