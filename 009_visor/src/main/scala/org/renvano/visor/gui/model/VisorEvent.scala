package org.renvano.visor.gui.model

import java.util.UUID
import javax.swing.Action

import org.jetbrains.annotations.Nullable

/**
 * Event panel record.
 */
trait VisorEvent extends Ordered[VisorEvent] {
    /** Original event. */
    @Nullable def source: AnyRef

    /** Event timestamp. */
    def timestamp: Long

    /** Unique event id. */
    def id: Long

    /** Event message text. */
    def message: String

    /** Event tooltip text. */
    @Nullable def tip: String

    /** Map of hyperlinks to actions of shortcut buttons. */
    def hyperlinks: Map[String, Action]

    /** Event kind: FYI, WTF, OMG. */
    def kind: VisorEventKind.VisorEventKind

    /** UUID of node event was caught from. */
    def nodeId: UUID

    /** MACs address of node event was caught from. */
    @Nullable def macs: IndexedSeq[String]

    /** Unhandled exception (if any). */
    @Nullable def exception: Throwable

    /** Whether this event is throttled out or not. */
    var throttled: Boolean = false
}
