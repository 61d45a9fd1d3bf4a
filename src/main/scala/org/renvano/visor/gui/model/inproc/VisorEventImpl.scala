/*
 * Carries one Visor event: its source, timestamp, id, message, optional tip, named hyperlink
 * actions, kind, node id, optional MAC list and exception. Ordering uses the id alone.
 */
package org.renvano.visor.gui.model.inproc

import java.util.UUID

import javax.swing.Action
import org.jetbrains.annotations.Nullable
import org.renvano.visor.gui.model.{VisorEventKind, VisorEvent}
import VisorEventKind._
import org.renvano.grid.util.scala.impl

/**
 * Data transfer object for Visor event.
 */
case class VisorEventImpl(
    @impl @Nullable source: AnyRef,
    @impl timestamp: Long,
    @impl id: Long,
    @impl message: String,
    @impl @Nullable tip: String,
    @impl hyperlinks: Map[String, Action],
    @impl kind: VisorEventKind,
    @impl nodeId: UUID,
    @impl @Nullable macs: IndexedSeq[String],
    @impl @Nullable exception: Throwable
) extends VisorEvent {
    /**
     * This compares Long ids, so for ids 3 and 7 the result is negative. Case class equality still
     * compares every field, so two unequal events with the same id compare as 0.
     */
    @impl def compare(that: VisorEvent): Int = id compare that.id
}
