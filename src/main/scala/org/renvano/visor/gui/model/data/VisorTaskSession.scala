/*
 * Describes one task execution session with its events, node sets, timestamps and state. It
 * declares per-node counters that implementations compute. Only simpleName has a body, which picks
 * a display name from the two name fields.
 */
package org.renvano.visor.gui.model.data

import java.util.UUID
import org.renvano.grid.GridUuid
import org.renvano.visor.gui.model.data.VisorTaskSessionState.VisorTaskSessionState

/**
 * Task execution session transfer object. See `GridTaskSession` for details.
 */
trait VisorTaskSession extends Serializable {
    def id: GridUuid
    def taskName: String
    def taskClassName: String
    def events: List[VisorGridEvent]
    def nodeIds: Set[UUID]
    def failedNodeIds: Set[UUID]
    def startTs: Long
    def endTs: Long
    def state: VisorTaskSessionState
    def originalNodeId: UUID
    def id8: String
    /**
     * nids defaults to null; implementations decide what null selects and must accept it, since
     * callers may omit the argument.
     */
    def rejections(nids: Seq[UUID] = null): Int
    def cancels(nids: Seq[UUID] = null): Int
    def finished(nids: Seq[UUID] = null): Int
    def started(nids: Seq[UUID] = null): Int
    def failures(nids: Seq[UUID] = null): Int
    def failovers(nids: Seq[UUID] = null): Int
    def duration: Long
    def running(nids: Seq[UUID] = null): Int
    def simpleName: String = {
            // Uses taskName when it is set and differs from the class name; otherwise it derives a
            // name from the class name.
            if (taskName != taskClassName && taskName != null)
                taskName
            else {
                val idx = taskClassName.lastIndexOf('.')

                // For example, "a.b.Task" gives "Task", while a name with no dot is returned whole
                // because lastIndexOf yields -1.
                if (idx >= 0) taskClassName.substring(idx + 1) else taskClassName
            }
        }
}
