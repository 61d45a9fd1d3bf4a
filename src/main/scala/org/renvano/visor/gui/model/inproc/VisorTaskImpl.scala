package org.renvano.visor.gui.model.inproc

import org.renvano.visor.gui.model.{VisorTaskSession, VisorTask}
import org.renvano.grid.util.scala.impl

/**
 * Task monitoring model class.
 *
 * @param taskName Task name.
 * @param taskClassName Task class name.
 * @param sessions Statistics data collection of all task execution sessions.
 */
case class VisorTaskImpl(
    @impl taskName: String,
    @impl taskClassName: String,
    sessions: Array[VisorTaskSession]) extends VisorTask {
    /** @see `org.renvano.visor` impl. */
    @impl lazy val oldest = sessions.minBy(_.startTs).startTs

    /** @see `org.renvano.visor` impl. */
    @impl lazy val latest = sessions.maxBy(_.endTs).endTs

    /** @see `org.renvano.visor` impl. */
    @impl lazy val duration = latest - oldest

    /** @see `org.renvano.visor` impl. */
    @impl lazy val startRange = sessions.maxBy(_.startTs).startTs - oldest

    /** @see `org.renvano.visor` impl. */
    @impl lazy val totalSessions = sessions.size

    /** @see `org.renvano.visor` impl. */
    @impl def totalFailures = sessions.foldLeft(0)((b, a) => b + a.failures)

    /** @see `org.renvano.visor` impl. */
    @impl lazy val minDuration: Long = sessions.minBy(_.duration).duration

    /** @see `org.renvano.visor` impl. */
    @impl lazy val maxDuration: Long = sessions.maxBy(_.duration).duration

    /** @see `org.renvano.visor` impl. */
    @impl lazy val avgDuration: Long = (0L /: sessions)((b, a) => a.duration + b) / sessions.size

    /** @see `org.renvano.visor` impl. */
    @impl lazy val minNodes = sessions.minBy(_.nodeIds.size).nodeIds.size

    /** @see `org.renvano.visor` impl. */
    @impl lazy val maxNodes = sessions.maxBy(_.nodeIds.size).nodeIds.size

    /** @see `org.renvano.visor` impl. */
    @impl lazy val avgNodes = (0 /: sessions)((b, a) => a.nodeIds.size + b) / sessions.size

    override def equals(r: Any): Boolean = {
        // Identity shortcut; casting null to AnyRef yields null, so eq is just false and the null
        // test below handles it.
        if (this eq r.asInstanceOf[AnyRef])
            true
        else if (r == null || !r.isInstanceOf[VisorTask])
            false
        else
            // Equality rests on the task name alone: any VisorTask with the same name matches,
            // whatever its class name or sessions.
            r.asInstanceOf[VisorTask].taskName == taskName
    }

    /**
     * Hashes only the task name, so objects that equals treats as equal share a hash code.
     */
    override def hashCode(): Int = {
        taskName.hashCode
    }
}
