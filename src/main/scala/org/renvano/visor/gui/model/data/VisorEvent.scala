/*
 * Defines a serializable event for display that is ordered against other events through Ordered,
 * so each implementation must supply compare. The source, tip, macs and exception members are
 * marked Nullable, so callers must check them for null. Every other member is read-only except
 * throttled, a mutable flag that starts false on each instance and records whether the event was
 * tested against throttling.
 */
package org.renvano.visor.gui.model.data


import org.jetbrains.annotations.Nullable

import java.util.UUID
import javax.swing.Action

trait VisorEvent extends Ordered[VisorEvent] with Serializable {
    /** Event source. */
    @Nullable def source: VisorGridEvent

    /** Whether this event was recognized as a Visor event. */
    def isVisor: Boolean

    /** Timestamp when event occurred. */
    def timestamp: Long

    /** Event ID. */
    def id: Long

    /** Remote shortened message. */
    def message: String

    /** Remote full message. */
    @Nullable def tip: String

    /** Action that could be associated with certain events (like node ids). */
    def hyperlinks: Map[String, Action]

    /** Event severity. */
    def kind: VisorEventKind.VisorEventKind

    /** Originator node ID. */
    def nodeId: UUID

    /** Display format of node id that locally unique. */
    def displayNodeId: String

    /** Collection of interface MACs. */
    @Nullable def macs: Seq[String]

    /** Exception if associated with event. */
    @Nullable def exception: Throwable

    /** Whether or not this event was tested against throttling. */
    var throttled: Boolean = false
}
