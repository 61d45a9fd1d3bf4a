package org.renvano.visor.gui.model.impl.data

import java.util.UUID

import org.renvano.grid.GridEvent
import org.renvano.grid.events.GridEventType._
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorTaskSession
import org.renvano.visor.gui.model.data.VisorTaskSessionState._

/**
 * `VisorTaskSession` implementation.
 *
 * @param id Session ID.
 * @param taskName Task name in this session.
 * @param taskClassName Task class name.
 * @param events Collection of events for this task session.
 * @param nodeIds  Set of IDs for all nodes on which this task was executed.
 * @param failedNodeIds Set of IDs for nodes on which this task failed.
 * @param startTs Execution start time.
 * @param endTs Execution finish time.
 * @param state Task execution state.
 * @param originalNodeId Node ID that task was originally mapped to.
 */
case class VisorTaskSessionImpl(
    @impl id: GridUuid,
    @impl taskName: String,
    @impl taskClassName: String,
    @impl var events: List[GridEvent] = List.empty,
    @impl var nodeIds: Set[UUID] = Set.empty,
    @impl var failedNodeIds: Set[UUID] = Set.empty,
    @impl var startTs: Long = Long.MaxValue,
    @impl var endTs: Long = Long.MinValue,
    @impl var state: VisorTaskSessionState = UNDEFINED,
    @impl var originalNodeId: UUID = null) extends VisorTaskSession with Product with Serializable {

    assert(id != null)
    assert(taskName != null)

    /**
     * 8-symbols shorten string for task session ID.
     */
    @impl lazy val id8 = GridUtils.id8(id)

    /**
     * Each count rescans the whole events list on every call.
     */
    @impl def rejections = events.count(_.`type`() == EVT_JOB_REJECTED)

    @impl def cancels = events.count(_.`type`() == EVT_JOB_CANCELLED)

    @impl def finished = events.count(_.`type`() == EVT_JOB_FINISHED)

    @impl def started = events.count(_.`type`() == EVT_JOB_STARTED)

    @impl def failures = events.count(_.`type`() == EVT_JOB_FAILED)

    @impl def failovers = events.count(_.`type`() == EVT_JOB_FAILED_OVER)

    /**
     * With the defaults (startTs Long.MaxValue, endTs Long.MinValue) the subtraction wraps around
     * to 1, so the result is only a real duration once both timestamps are set.
     */
    @impl def duration = endTs - startTs

    // Any task session with the same ID is considered equal.
    override def equals(r: Any): Boolean =
        // A null argument fails both the identity check and the type pattern, so it yields false.
        if (this eq r.asInstanceOf[AnyRef])
            true
        else
            r match {
                case s: VisorTaskSession => s.id == id
                case _ => false
            }

    /**
     * Hashes only the id, matching equals, so changing the mutable fields never moves the session
     * between hash buckets.
     */
    override def hashCode(): Int = id.hashCode
}
