package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.{VisorEvent, VisorEventKind}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.grid.util.scala.impl
import org.jetbrains.annotations.Nullable
import java.util.UUID
import javax.swing.Action

/**
 * Sortable event item holder.
 *
 * @param source Event source object.
 * @param timestamp Event timestamp.
 * @param id Event ID.
 * @param message Event message.
 * @param tip Event tip.
 * @param hyperlinks Hyperlinks for this event.
 * @param kind Event severity kind.
 * @param nodeId ID of the node event was fired on.
 * @param macs Event node MAC addresses.
 * @param exception Exception.
 */
case class VisorEventImpl(
   @impl @Nullable source: AnyRef,
   @impl timestamp: Long,
   @impl id: Long,
   @impl message: String,
   @impl @Nullable tip: String,
   @impl hyperlinks: Map[String, Action],
   @impl kind: VisorEventKind.VisorEventKind,
   @impl nodeId: UUID,
   @impl @Nullable macs: Seq[String],
   @impl @Nullable exception: Throwable
) extends VisorEvent {
    /**
     * A null source counts as a Visor node without consulting nodeId.
     */
    @impl val isVisorNode = source == null || VisorGuiModel.cindy.isVisorNode(nodeId)
    /**
     * For non-Visor events nodeId must be non-null. It is shown as an upper-cased UUID string.
     */
    @impl val displayNodeId = if (isVisorNode) "Visor" else nodeId.toString.toUpperCase

    // Events sorted by id by default.
    @impl def compare(that: VisorEvent): Int = id.compare(that.id)
}
