package org.renvano.visor.gui.model.data

import java.util.UUID
import javax.swing.Action
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.model.data.VisorEventKind.VisorEventKind

/**
 * Visor event.
 */
trait VisorEvent extends Ordered[VisorEvent] with Serializable {
    /** Event source. */
    @Nullable def source: AnyRef

    /** Event timestamp. */
    def timestamp: Long

    /** Globally unique ID of this event. */
    def id: Long

    /** Gets event message. */
    def message: String

    /** Event concise tip. */
    @Nullable def tip: String

    /** Sequence of context menu elements for this event. */
    def hyperlinks: Map[String, Action]

    /** Event severity kind. */
    def kind: VisorEventKind

    /** Node id event occurred on. */
    def nodeId: UUID

    /** Node is from Visor. */
    def isVisorNode: Boolean

    /** Gets formatted node id. */
    def displayNodeId: String

    /** Sequence of addresses associated with this event. */
    @Nullable def macs: IndexedSeq[String]

    /** Nullable exception. */
    @Nullable def exception: Throwable

    /** Flag indicating whether or not this event has been throttled. */
    var throttled: Boolean = false
}
