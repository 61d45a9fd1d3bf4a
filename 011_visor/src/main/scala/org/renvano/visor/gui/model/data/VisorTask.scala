package org.renvano.visor.gui.model.data

/**
 * Data transfer object for task.
 */
class VisorTask(
    /** Task name. */
    val taskName: String,
    /** Task class name. */
    val taskClassName: String,
    /** Sessions. */
    val sessions: Array[VisorTaskSession]) {
    /** Oldest session timestamp. */
    lazy val oldest = sessions.minBy(_.startTs()).startTs()

    /** Latest session timestamp. */
    lazy val latest = sessions.maxBy(_.endTs()).endTs()

    /**  Full range of session activity */
    lazy val duration = latest - oldest

    /**  Range for session start time */
    lazy val startRange = sessions.maxBy(_.startTs()).startTs() - oldest

    /** Total number of sessions. */
    lazy val totalSessions = sessions.length

    /** Total number of job failovers. */
    lazy val totalFailures = sessions.foldLeft(0)(_ + _.failures())

    /** Minimum session execution time. */
    lazy val minDuration = sessions.minBy(_.duration()).duration()

    /** Maximum session execution time. */
    lazy val maxDuration = sessions.maxBy(_.duration()).duration()

    /** Average session execution time. */
    lazy val avgDuration = sessions.foldLeft(0L)(_ + _.duration()) / sessions.length

    /** Minimum number of nodes session executed on. */
    lazy val minNodes = sessions.minBy(_.nodeIds().size).nodeIds().size

    /** Maximum number of nodes session executed on. */
    lazy val maxNodes = sessions.maxBy(_.nodeIds().size).nodeIds().size

    /** Average number of nodes session executed on. */
    lazy val avgNodes = sessions.foldLeft(0)(_ + _.nodeIds().size) / sessions.length

    /**
     * Two tasks are equal when their task names match, whatever their class names or sessions. The
     * reference check only skips the name comparison.
     */
    override def equals(r: Any) = r != null && r.isInstanceOf[VisorTask] && (this eq r.asInstanceOf[VisorTask] ||
        r.asInstanceOf[VisorTask].taskName == taskName)

    /**
     * Hashes the task name alone, which keeps it consistent with equals, so equal tasks share a
     * bucket in sets and maps.
     */
    override def hashCode() = taskName.hashCode()
}
