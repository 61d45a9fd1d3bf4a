package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.{VisorThreadLockInfo, VisorThreadMonitorInfo, VisorThreadInfo}
import org.renvano.grid.util.scala.impl
import java.lang.management.ThreadInfo
import java.lang.Thread.State._
import collection.JavaConversions._

/**
 * Holds a snapshot of one thread's state, copied field by field from a
 * java.lang.management.ThreadInfo by the companion apply.
 */
class VisorThreadInfoImpl (
    @impl val name: String,
    @impl val id: Long,
    @impl val state: Thread.State,
    @impl val lock: VisorThreadLockInfo,
    @impl val lockName: String,
    @impl val lockOwnerId: Long,
    @impl val lockOwnerName: String,
    @impl val inNative: Boolean,
    @impl val suspended: Boolean,
    @impl val waitedCount: Long,
    @impl val waitedTime: Long,
    @impl val blockedCount: Long,
    @impl val blockedTime: Long,
    @impl val stackTrace: Array[StackTraceElement],
    @impl val locks: Array[VisorThreadLockInfo],
    @impl val lockedMonitors: Array[VisorThreadMonitorInfo]
) extends VisorThreadInfo {
    /**
     * Builds thread-dump style text: a header line, at most MAX_FRAMES stack frames with lock
     * notes under them, an ellipsis if frames were cut, then the held synchronizers, ending with a
     * blank line.
     */
    override def toString = {
        val sb = new StringBuilder("\"" + name + "\"" +
            " Id=" + id + " " + state)

        if (lockName == null) {
            // No-op.
        }
        else {
            sb.append(" on " + lockName)
        }

        if (lockOwnerName == null) {
            // No-op.
        }
        else {
            // The owner id is printed only together with the owner name, since ThreadInfo gives a
            // null owner name when no thread owns the lock.
            sb.append(" owned by \"" + lockOwnerName + "\" Id=" + lockOwnerId)
        }

        if (suspended) sb.append(" (suspended)")
        if (inNative) sb.append(" (in native)")

        sb.append('\n')

        // Caps the frames printed. For example, a 20-frame trace prints frames 0 to 7 and then the
        // ellipsis line, while a 3-frame trace prints all 3 frames and no ellipsis.
        val maxFrames = math.min(stackTrace.length, VisorThreadInfoImpl.MAX_FRAMES)

        for (i <- 0 until maxFrames) {
            val ste = stackTrace(i)

            sb.append("\tat " + ste.toString)
            sb.append('\n')

            // The lock a thread is blocked or waiting on belongs to its top frame, so it is
            // printed only after frame 0. The states NEW, RUNNABLE and TERMINATED add nothing
            // here.
            if (i == 0 && lock != null) {
                state match {
                    case BLOCKED =>
                        sb.append("\t-  blocked on " + lock)
                        sb.append('\n')

                    case WAITING | TIMED_WAITING =>
                        sb.append("\t-  waiting on " + lock)
                        sb.append('\n')

                    case _ => // Thread.State NEW, RUNNABLE, TERMINATED.
                }
            }

            // Each monitor is printed under the frame whose index equals its stackDepth, so a
            // monitor taken deeper than the last printed frame never appears.
            lockedMonitors.foreach(mi => {
                if (mi.stackDepth == i) {
                    sb.append("\t-  locked " + mi)
                    sb.append('\n')
                }
            })
        }

        // Marks that the trace was cut at MAX_FRAMES.
        if (maxFrames < stackTrace.length) {
            sb.append("\t...")
            sb.append('\n')
        }

        // Synchronizers are not tied to a frame, so they are listed with their count after the
        // whole trace.
        if (locks.length > 0) {
            sb.append("\n\tNumber of locked synchronizers = " + locks.length)
            sb.append('\n')

            locks.foreach(li => {
                sb.append("\t- " + li)
                sb.append('\n')
            })
        }

        sb.append('\n')

        sb.toString
    }
}

/**
 * Companion object that does initialization of the class.
 */
object VisorThreadInfoImpl extends Serializable {
    /** Maximum stack trace elements. */
    private final val MAX_FRAMES = 8

    /**
     * Wraps the lock info, the locked synchronizers and the locked monitors in their Visor types,
     * and keeps null wherever ThreadInfo returns null.
     */
    def apply(ti: ThreadInfo) = {
        // A null ti is a precondition violation.
        assert(ti != null)

        new VisorThreadInfoImpl(
            ti.getThreadName,
            ti.getThreadId,
            ti.getThreadState,
            if (ti.getLockInfo != null) VisorThreadLockInfo(ti.getLockInfo) else null,
            ti.getLockName,
            ti.getLockOwnerId,
            ti.getLockOwnerName,
            ti.isInNative,
            ti.isSuspended,
            ti.getWaitedCount,
            ti.getWaitedTime,
            ti.getBlockedCount,
            ti.getBlockedTime,
            ti.getStackTrace,
            if (ti.getLockedSynchronizers != null)
                ti.getLockedSynchronizers.map(l => VisorThreadLockInfo(l))
            else
                null,
            if (ti.getLockedMonitors != null)
                ti.getLockedMonitors.map(m => VisorThreadMonitorInfo(m))
            else
                null)
    }
}
