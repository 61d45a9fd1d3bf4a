package org.renvano.visor.gui.model.data

import java.util.UUID

import org.renvano.grid._
import org.renvano.grid.lang.utils.GridUuid

/**
 * Task execution session data.
 */
trait VisorTaskSession extends Serializable {
    /** Session ID. */
    def id: GridUuid

    /** Task name. */
    def taskName: String

    /** Task class name. */
    def taskClassName: String

    /** Events. */
    def events: List[GridEvent]

    /** Nodes where task executes. */
    def nodeIds: Set[UUID]

    /** Failed nodes. */
    def failedNodeIds: Set[UUID]

    /** Start time. */
    def startTs: Long

    /** End time. */
    def endTs: Long

    /** Task session state. */
    def state: VisorTaskSessionState.VisorTaskSessionState

    /** Node where task was originated. */
    def originalNodeId: UUID

    /** First 8 symbols of session ID. */
    def id8: String

    /**
     * @return Number of jobs that were rejected during collision resolution.
     */
    def rejections: Int

    /**
     * Gets number of previously started jobs that have been cancelled.
     *
     * @return Number of previously started jobs that have been cancelled.
     */
    def cancels: Int

    /**
     * @return Number of jobs finished so far.
     */
    def finished: Int

    /**
     * @return Number of jobs started so far.
     */
    def started: Int

    /**
     * @return Number of jobs failed so far.
     */
    def failures: Int

    /**
     * @return Number of failover SPI invoked.
     */
    def failovers: Int

    /**
     * Task execution time
     */
    def duration: Long

    /**
     * Gets number of active jobs for this task session. Note that
     * it does make sense only for started tasks.
     *
     * @return Number of active jobs for this task session.
     */
    def running: Int = {
        import VisorTaskSessionState._

        // Only STARTED sessions count running jobs, so finished or failed sessions give 0 whatever
        // the counters say. For example, started 5 and finished 3 gives 2.
        if (state == STARTED) started - finished else 0
    }

    /**
     * Extract task name from session.
     *
     * @return Formatted task name.
     */
    def simpleName: String = {
        // Scala == is null-safe, so a null taskName is handled by either test, but taskClassName
        // must not be null in this branch.
        if (taskName == taskClassName || taskName == null) {
            val idx = taskClassName.lastIndexOf('.')

            // "a.b.MyTask" becomes "MyTask", and a class name without a dot is returned whole.
            if (idx >= 0) taskClassName.substring(idx + 1) else taskClassName
        }
        else
            taskName
    }

}
