/*
 * Tracks one task session's ids, node sets, time bounds and grid events, and works out event
 * counts and a duration on each call; equality depends only on the session id.
 */
package org.renvano.visor.gui.model.inproc

import java.util.UUID

import org.renvano.grid.GridEvent
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.{VisorTaskSession, VisorTaskSessionState}
import VisorTaskSessionState._

/**
 * Task session implementation.
 */
case class VisorTaskSessionImpl (
    @impl id: GridUuid,
    @impl taskName: String,
    @impl taskClassName: String,
    @impl var events: List[GridEvent] = List.empty,
    @impl var nodeIds: Set[UUID] = Set.empty[UUID],
    @impl var failedNodeIds: Set[UUID] = Set.empty[UUID],
    @impl var startTs: Long = Long.MaxValue,
    @impl var endTs: Long = Long.MinValue,
    @impl var state: VisorTaskSessionState = VisorTaskSessionState.UNDEFINED,
    @impl var originalNodeId: UUID = null) extends VisorTaskSession {
    /**
     * Computed once, on first access, from the immutable id.
     */
    @impl lazy val id8: String = GridUtils.id8(id)

    // Job rejected events.
    @impl def rejections = {
        // Counts events by type code and rescans the whole list on each call, so the result
        // reflects the current events value.
        events.filter(_.`type`() == 47).size
    }

    // Job cancelled events.
    @impl def cancels = {
        events.filter(_.`type`() == 50).size
    }

    // Job finished events.
    @impl def finished = {
        events.filter(_.`type`() == 45).size
    }

    // Job started events.
    @impl def started = {
        events.filter(_.`type`() == 44).size
    }

    // Job failed events.
    @impl def failures: Int = {
        events.filter(_.`type`() == 48).size
    }

    // Job failed over events.
    @impl def failovers: Int = {
        events.filter(_.`type`() == 43).size
    }

    /**
     * With the default start and end bounds, the subtraction wraps around and yields 1.
     */
    @impl def duration: Long = {
        endTs - startTs
    }

    /**
     * A null argument fails both tests and gives false.
     */
    override def equals(r: Any): Boolean =
        (this eq r.asInstanceOf[AnyRef]) ||
            (r.isInstanceOf[VisorTaskSession] && r.asInstanceOf[VisorTaskSession].id == id)

    /**
     * Hashing by id alone keeps sessions that are equal under equals in the same hash bucket.
     */
    override def hashCode = id.hashCode

    // Runs at construction and rejects a null id or task name.
    assert(id != null)
    assert(taskName != null)
}
