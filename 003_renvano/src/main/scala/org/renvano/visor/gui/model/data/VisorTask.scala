package org.renvano.visor.gui.model.data

/**
 * Compound task.
 */
trait VisorTask extends Serializable {
    /** Task name. */
    def taskName: String

    /** Task class name. */
    def taskClassName: String

    /** Sessions of this task. */
    def sessions: Array[VisorTaskSession]

    /** Oldest session. */
    def oldest: Long

    /** Latest session. */
    def latest: Long

    /** Interval between oldest and latest sessions (in ms). */
    def duration: Long

    /** Range of start time (in ms). */
    def startRange: Long

    /** Total executions. */
    def totalSessions: Int

    /** Total failed executions. */
    def totalFailures: Int

    /** Minimum session execution time (in ms). */
    def minDuration: Long

    /** Maximum session execution time (in ms). */
    def maxDuration: Long

    /** Average session execution time (in ms). */
    def avgDuration: Long

    /** Minimum number of nodes where tasks were executed. */
    def minNodes: Int

    /** Maximum number of nodes where tasks were executed. */
    def maxNodes: Int

    /** Average number of nodes where tasks were executed. */
    def avgNodes: Int

    /** Whether or not this task is internal. */
    def internal: Boolean
}
