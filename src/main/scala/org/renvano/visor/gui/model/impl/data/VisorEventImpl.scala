/*
 * Holds one event for display in Visor. It may carry the grid event it came from, an exception and
 * action hyperlinks. Events order by id alone.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.util.scala.impl
import javax.swing.Action
import java.util.UUID
import org.renvano.visor.gui.model.data.{VisorEvent, VisorGridEvent}
import org.renvano.visor.gui.model.data.VisorEventKind._
import org.renvano.visor.gui.VisorGuiUtils.shortUUID
import org.jetbrains.annotations.Nullable

/**
 * Visor event data.
 */
case class VisorEventImpl(
    @Nullable @impl source: VisorGridEvent,
    @impl isVisor: Boolean,
    @impl timestamp: Long,
    @impl id: Long,
    @impl message: String,
    @impl @Nullable tip: String,
    @impl hyperlinks: Map[String, Action],
    @impl kind: VisorEventKind,
    @impl nodeId: UUID,
    @Nullable @impl macs: Seq[String],
    @Nullable @impl exception: Throwable
    ) extends VisorEvent {
    /**
     * Events raised by Visor itself show "Visor" in place of a shortened node id.
     */
    @impl val displayNodeId = if (isVisor) "Visor" else shortUUID(nodeId)

    /**
     * Ordering ignores every other field, so two events with equal ids compare as 0 even when
     * case-class equality says they differ.
     */
    @impl def compare(that: VisorEvent) = id.compare(that.id)
}
