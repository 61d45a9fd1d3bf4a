package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorTask, VisorTaskSession}

/**
 * ''Visor internal'' implementation for task data object.
 *
 * Create new task with given parameters.
 *
 * @param taskName Task name.
 * @param taskClassName Task class name.
 * @param internal Whether task is internal.
 * @param sessions Task sessions.
 */
@SerialVersionUID(0L)
case class VisorTaskImpl(
    @impl taskName: String,
    @impl taskClassName: String,
    @impl internal: Boolean,
    sessions: Array[VisorTaskSession])
    extends VisorTask {
    /** @inheritdoc */
    @impl lazy val oldest = sessions.minBy(_.startTs).startTs

    /** @inheritdoc */
    @impl lazy val latest = sessions.maxBy(_.endTs).endTs

    /** @inheritdoc */
    @impl lazy val duration = latest - oldest

    /** @inheritdoc */
    @impl lazy val startRange = sessions.maxBy(_.startTs).startTs - oldest

    /** @inheritdoc */
    @impl lazy val totalSessions = sessions.size

    /** @inheritdoc */
    @impl def totalFailures = sessions.foldLeft(0)(_ + _.failures())

    /** @inheritdoc */
    @impl lazy val minDuration = sessions.minBy(_.duration).duration

    /** @inheritdoc */
    @impl lazy val maxDuration = sessions.maxBy(_.duration).duration

    /** @inheritdoc */
    @impl lazy val avgDuration = sessions.foldLeft(0L)(_ + _.duration) / sessions.size

    /** @inheritdoc */
    @impl lazy val minNodes = sessions.minBy(_.nodeIds.size).nodeIds.size

    /** @inheritdoc */
    @impl lazy val maxNodes = sessions.maxBy(_.nodeIds.size).nodeIds.size

    /** @inheritdoc */
    @impl lazy val avgNodes: Int = sessions.foldLeft(0)(_ + _.nodeIds.size) / sessions.size

    /**
     * Equality is checked by task name.
     *
     * @param r Data object to compare with.
     * @return `true` if this task equals to passed one.
     */
    override def equals(r: Any): Boolean = r match {
        // Identity shortcut, so comparing a task with itself returns true before any name
        // comparison.
        case x: AnyRef if x eq this => true
        // Any VisorTask matches, not only this class, and only the name is compared, so tasks with
        // different sessions or internal flags are equal. This keeps equals consistent with
        // hashCode, which also uses only the name.
        case x: VisorTask => x.taskName == taskName
        // Also reached for null, since type patterns never match null, so null yields false.
        case _ => false
    }

    /**
     * Takes hash code from task name.
     *
     * @return Task name hash code.
     */
    override def hashCode = taskName.hashCode
}
