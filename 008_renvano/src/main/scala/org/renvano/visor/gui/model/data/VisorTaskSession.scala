/*
 * Describes one task execution session: its id, names, events, involved and failed nodes, start
 * and end times, and state. Each per-event count takes an optional sequence of node ids that
 * defaults to null.
 */
package org.renvano.visor.gui.model.data

import java.util.UUID
import org.renvano.grid._
import org.renvano.grid.events._
import VisorTaskSessionState._

/**
 * Task execution session data.
 */
trait VisorTaskSession extends Serializable {
    def id: GridUuid
    def taskName: String
    def taskClassName: String
    def events: List[GridEvent]
    def nodeIds: Set[UUID]
    def failedNodeIds: Set[UUID]
    def startTs: Long
    def endTs: Long
    def state: VisorTaskSessionState
    def originalNodeId: UUID
    def id8: String
    def rejections(nids: Seq[UUID] = null): Int
    def cancels(nids: Seq[UUID] = null): Int
    def finished(nids: Seq[UUID] = null): Int
    def started(nids: Seq[UUID] = null): Int
    def failures(nids: Seq[UUID] = null): Int
    def failovers(nids: Seq[UUID] = null): Int
    def duration: Long
    def running(nids: Seq[UUID] = null): Int
    def simpleName: String = {
        // When the task has no distinct name, the class name is used without its package. For
        // taskClassName a.b.MyTask with taskName null or equal to it, the result is MyTask; a
        // class name with no dot is returned whole.
        if (taskName == taskClassName || taskName == null) {
            val idx = taskClassName.lastIndexOf('.')

            if (idx >= 0) taskClassName.substring(idx + 1) else taskClassName
        }
        else
            taskName
    }
}
