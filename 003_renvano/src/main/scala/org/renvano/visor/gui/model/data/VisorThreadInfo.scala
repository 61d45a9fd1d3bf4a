package org.renvano.visor.gui.model.data

import java.lang.management._

/**
 * Thread info data.
 */
trait VisorThreadInfo extends Serializable {
    /** Thread name. */
    def name: String

    /** Thread ID. */
    def id: Long

    /** Thread state. */
    def state: Thread.State

    /** Object for which the thread is blocked waiting. */
    def lock: VisorThreadLockInfo

    /** Lock name for which the thread is blocked waiting.  */
    def lockName: String

    /** ID of the thread holding the lock and blocks the other thread. */
    def lockOwnerId: Long

    /** Name of the thread holding the lock and blocks the other thread. */
    def lockOwnerName: String

    /** Thread executes native code. */
    def inNative: Boolean

    /** Whether or not this thread was suspended. */
    def suspended: Boolean

    /** Total number of times that this thread entered the WAITING of TIMED_WAITING state. */
    def waitedCount: Long

    /** Approximate accumulated elapsed time (in milliseconds) that a thread entered the WAITING of TIMED_WAITING state. */
    def waitedTime: Long

    /** Total number of times that this thread was blocked to enter or re-enter a synchronization block. */
    def blockedCount: Long

    /** Approximate accumulated elapsed time (in milliseconds) that this thread was blocked to enter or re-enter a synchronization block. */
    def blockedTime: Long

    /** Stack trace. */
    def stackTrace: Array[StackTraceElement]

    /** Locks owned by this thread. */
    def locks: Array[VisorThreadLockInfo]

    /** Copy of <tt>locks</tt> but each element include information about stack depth and stack frame. */
    def lockedMonitors: Array[VisorThreadMonitorInfo]
}

/**
 * Lock information.
 */
class VisorThreadLockInfo(val className: String, val identityHashCode: Int) extends Serializable {
    // Predef assert throws AssertionError unless it is elided at compile time. toString renders
    // class "java.lang.Object" with hash 255 as "java.lang.Object@ff".
    assert(className != null)

    /**
     * Returns string representation of the lock.
     */
    override def toString(): String = className + '@' + Integer.toHexString(identityHashCode)
}

/**
 * Lock information companion object.
 */
object VisorThreadLockInfo extends Serializable {
    /**
     * Create thread lock information object.
     *
     * @param li Java management API lock information.
     * @return Thread lock information.
     */
    def apply(li: LockInfo) = {
        // A null LockInfo fails here instead of failing on the getter calls below.
        assert(li != null)

        // Only the class name and identity hash are copied, so the result holds no reference to
        // the locked object.
        new VisorThreadLockInfo(li.getClassName, li.getIdentityHashCode)
    }
}

/**
 * Monitor information.
 */
class VisorThreadMonitorInfo(className: String, identityHashCode: Int,
    val stackDepth: Int, val stackFrame: StackTraceElement)
    extends VisorThreadLockInfo(className, identityHashCode) {
}

/**
 * Monitor information companion object.
 */
object VisorThreadMonitorInfo extends Serializable {
    /**
     * Create thread monitor information object.
     *
     * @param mi Java management API monitor information.
     * @return Thread monitor information.
     */
    def apply(mi: MonitorInfo) = {
        assert(mi != null)

        // Per the JDK, the depth is -1 and the frame is null when no frame is known. Callers must
        // allow for both.
        new VisorThreadMonitorInfo(mi.getClassName, mi.getIdentityHashCode, mi.getLockedStackDepth, mi.getLockedStackFrame)
    }
}
