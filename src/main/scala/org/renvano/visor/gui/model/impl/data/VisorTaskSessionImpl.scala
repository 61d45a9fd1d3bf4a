/*
 * Holds one task session's fixed identity and its mutable accumulated data: events, node sets,
 * timestamps and state. Job counts are derived on demand by filtering the event list by type and,
 * optionally, by node. Equality and hashing depend on the id alone.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridEventType._
import org.renvano.grid.GridUuid
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorTaskSessionState._
import org.renvano.visor.gui.model.data.{VisorGridEvent, VisorTaskSession}
import java.util.UUID

@SerialVersionUID(0L)
case class VisorTaskSessionImpl(
    @impl id: GridUuid,
    @impl taskName: String,
    @impl taskClassName: String,
    @impl var events: List[VisorGridEvent] = List.empty,
    @impl var nodeIds: Set[UUID] = Set.empty,
    @impl var failedNodeIds: Set[UUID] = Set.empty,
    @impl var startTs: Long = Long.MaxValue,
    @impl var endTs: Long = Long.MinValue,
    @impl var state: VisorTaskSessionState = UNDEFINED,
    @impl var originalNodeId: UUID = null) extends VisorTaskSession {
    assert(id != null)
    assert(taskName != null)

    @impl lazy val id8 = GridUtils.id8(id)

    /** Counts events of given type, limited to given nodes unless `nids` is `null`. */
    private def countEvents(nids: Seq[UUID], evtType: Int): Int = {
        if (nids == null)
            events.count(_.typeId == evtType)
        else
            // Each event checks membership with a scan of `nids`, so the cost grows with events
            // times nodes.
            events.count(e => e.typeId == evtType && nids.contains(e.nid))
    }

    @impl def rejections(nids: Seq[UUID] = null) = countEvents(nids, EVT_JOB_REJECTED)
    @impl def cancels(nids: Seq[UUID]) = countEvents(nids, EVT_JOB_CANCELLED)
    @impl def finished(nids: Seq[UUID]) = countEvents(nids, EVT_JOB_FINISHED)
    @impl def started(nids: Seq[UUID]) = countEvents(nids, EVT_JOB_STARTED)
    @impl def failures(nids: Seq[UUID]) = countEvents(nids, EVT_JOB_FAILED)
    @impl def failovers(nids: Seq[UUID]) = countEvents(nids, EVT_JOB_FAILED_OVER)
    /**
     * With both timestamp defaults left in place, Long.MinValue minus Long.MaxValue wraps around
     * to 1.
     */
    @impl def duration = endTs - startTs

    @impl def running(nids: Seq[UUID]): Int = {
        if (state == STARTED) {
            // For example, 5 started and 3 finished gives 2. If finished exceeds started, the
            // result is clamped to 0.
            val running = started(nids) - finished(nids)

            if (running >= 0) running else 0
        }
        else
            0
    }

    override def equals(r: Any) =
        if (this eq r.asInstanceOf[AnyRef])
            true
        else r match {
            // Matches any VisorTaskSession implementation, comparing ids only.
            case that: VisorTaskSession => that.id == id
            case _ => false
        }

    /**
     * Uses the id alone, so it stays consistent with equals.
     */
    override def hashCode() = id.hashCode
}
