package org.renvano.visor.gui.model

import org.renvano.grid._
import java.util.UUID
import org.renvano.visor.gui.model.VisorTaskSessionState.VisorTaskSessionState
import org.renvano.grid.lang.utils.GridUuid

/**
 * Grid task session.
 */
trait VisorTaskSession {
    /** Task session ID. */
    def id: GridUuid

    /** Name of the task that was executed. */
    def taskName: String

    /** Class name of the task that was executed. */
    def taskClassName: String

    /** Collection of events for this task session. */
    def events: List[GridEvent]

    /** Nodes IDs task was mapped to. */
    def nodeIds: Set[UUID]

    /** IDs of nodes where jobs failed. */
    def failedNodeIds: Set[UUID]

    /** Time when task execution began. */
    def startTs: Long

    /** Time when task execution ended. */
    def endTs: Long

    /** Whether task finished, failed or timed out. */
    def state: VisorTaskSessionState

    /** ID of the original node where task was started. */
    def originalNodeId: UUID

    /** Short version of task session ID. */
    def id8: String

    /** Number of job rejections. */
    def rejections: Int

    /** Number of job cancellations. */
    def cancels: Int

    /** Number of jobs that finished execution. */
    def finished: Int

    /** Number of jobs that started execution. */
    def started: Int

    /** Number of job failures. */
    def failures: Int

    /** Number of job failovers. */
    def failovers: Int

    /** Duration of this task execution. */
    def duration: Long
    
    /**
     * @return Number of started jobs that are still running.
     */
    def running: Int =
        // Only a session in STARTED state counts running jobs; any other state reports zero,
        // whatever started and finished hold.
        if (state == VisorTaskSessionState.STARTED)
            // Example: 5 started and 3 finished gives 2 running.
            started - finished
        else
            0

    /**
     * @return Short version of task name.
     */
    def simpleName: String = {
        // A task name that is null or equal to the class name falls back to the class name without
        // its package.
        if (taskName != taskClassName && taskName != null) {
            taskName
        }
        else {
            val tmp = taskClassName

            val idx = tmp.lastIndexOf('.')

            // With no dot, lastIndexOf gives -1 and the whole name is kept; "a.b.MyTask" yields
            // "MyTask".
            if (idx >= 0)
                tmp.substring(idx + 1)
            else
                tmp
        }
    }
}
