package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.{VisorThreadMonitorInfo, VisorThreadInfo, VisorThreadLockInfo}
import org.renvano.grid.util.scala.impl
import java.lang.management.ThreadInfo

/**
 * Contains information about a thread.
 */
object VisorThreadInfoImpl extends Serializable {
    /** Maximum stack trace depth to show. */
    private final val MAX_FRAMES = 8

    /**
     * @param ti Thread info to create snapshot for.
     */
    def apply(ti: ThreadInfo) = {
        assert(ti != null)

        // Lock info is wrapped only when present. Locked synchronizers and monitors are converted
        // element by element into the Visor types, and stay null when the source gives null.
        new VisorThreadInfoImpl(
            ti.getThreadName,
            ti.getThreadId,
            ti.getThreadState,
            if (ti.getLockInfo == null) null else VisorThreadLockInfo(ti.getLockInfo),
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
            if (ti.getLockedSynchronizers != null) ti.getLockedSynchronizers.map(l => VisorThreadLockInfo(l)) else null,
            if (ti.getLockedMonitors != null) ti.getLockedMonitors.map(m => VisorThreadMonitorInfo(m)) else null
        )
    }
}

/**
 * Create thread information with given parameters.
 *
 * @param name Name.
 * @param id ID.
 * @param state State.
 * @param lock Lock.
 * @param lockName Lock name.
 * @param lockOwnerId Lock owner ID.
 * @param lockOwnerName Lock owner name.
 * @param inNative Whether thread is in native code.
 * @param suspended `true` if this thread is suspended, `false` otherwise.
 * @param waitedCount Number of times that this thread has been waited for.
 * @param waitedTime Approximate accumulated elapsed time (in milliseconds) that
 *      this thread has spent waiting for.
 * @param blockedCount Number of times this thread has been blocked to enter or reenter a monitor.
 * @param blockedTime Approximate accumulated elapsed time (in milliseconds) that
 *      this thread has spent blocked to enter or reenter a monitor.
 * @param stackTrace Stack trace.
 * @param locks Locked synchronizers.
 * @param lockedMonitors Locked monitors.
 */
@SerialVersionUID(8460981617823967776L) class VisorThreadInfoImpl(
    /** Name. */
    @impl val name: String,
    /** ID. */
    @impl val id: Long,
    /** State. */
    @impl val state: Thread.State,
    /** Lock. */
    @impl val lock: VisorThreadLockInfo,
    /** Lock name. */
    @impl val lockName: String,
    /** Lock owner ID. */
    @impl val lockOwnerId: Long,
    /** Lock owner name. */
    @impl val lockOwnerName: String,
    /** Whether thread is in native code. */
    @impl val inNative: Boolean,
    /** `true` if this thread is suspended, `false` otherwise. */
    @impl val suspended: Boolean,
    /** Number of times that this thread has been waited for. */
    @impl val waitedCount: Long,
    /** Approximate accumulated elapsed time (in milliseconds) that this thread has spent waiting for. */
    @impl val waitedTime: Long,
    /** Number of times this thread has been blocked to enter or reenter a monitor. */
    @impl val blockedCount: Long,
    /** Approximate accumulated elapsed time (in milliseconds) that this thread has spent blocked to enter or reenter a monitor. */
    @impl val blockedTime: Long,
    /** Stack trace. */
    @impl val stackTrace: Array[StackTraceElement],
    /** Locked synchronizers. */
    @impl val locks: Array[VisorThreadLockInfo],
    /** Locked monitors. */
    @impl val lockedMonitors: Array[VisorThreadMonitorInfo]
)
    extends VisorThreadInfo {
    /**
     * Short thread description.
     */
    override def toString = {
        val sb = new StringBuilder("\"" + name + "\"" + " Id=" + id + " " + state)

        if (lockName != null) {
            sb.append(" on " + lockName)
        }

        // The owner part, including its ID, is added only when an owner name is known.
        if (lockOwnerName != null) {
            sb.append(" owned by \"" + lockOwnerName + "\" Id=" + lockOwnerId)
        }

        if (suspended) {
            sb.append(" (suspended)")
        }

        if (inNative) {
            sb.append(" (in native)")
        }
        sb.append('\n')

        // Caps output at MAX_FRAMES: a 20-frame trace prints 8 frames and then "...", while a
        // 3-frame trace prints all 3 with no ellipsis.
        val maxFrames = math.min(stackTrace.length, VisorThreadInfoImpl.MAX_FRAMES)

        for (i <- 0 until maxFrames) {
            val ste = stackTrace(i)

            sb.append("\tat " + ste.toString)
            sb.append('\n')

            // The lock is reported under the top frame only, because that frame is where the
            // thread is blocked or waiting; other states print nothing here even when a lock is
            // set.
            if (i == 0 && lock != null) {
                    state match {
                        case Thread.State.BLOCKED =>
                            sb.append("\t-  blocked on " + lock)
                            sb.append('\n')

                        case Thread.State.WAITING =>
                            sb.append("\t-  waiting on " + lock)
                            sb.append('\n')

                        case Thread.State.TIMED_WAITING =>
                            sb.append("\t-  waiting on " + lock)
                            sb.append('\n')
                        case _ =>
                    }
                }

            // Monitors are matched to frames by stack depth, so a monitor locked below the printed
            // frames is never listed.
            for (mi <- lockedMonitors) {
                if (mi.stackDepth == i) {
                    sb.append("\t-  locked " + mi)
                    sb.append('\n')
                }
            }
        }

        // The ellipsis appears only when frames were cut off.
        if (maxFrames < stackTrace.length) {
            sb.append("\t...")
            sb.append('\n')
        }

        // Synchronizers are listed after the stack and are not limited by the frame cap.
        if (locks.length > 0) {
            sb.append("\n\tNumber of locked synchronizers = " + locks.length)
            sb.append('\n')

            for (li <- locks) {
                sb.append("\t- " + li)
                sb.append('\n')
            }
        }

        // The trailing blank line keeps consecutive thread descriptions apart when they are
        // joined.
        sb.append('\n')

        sb.toString()
    }
}
