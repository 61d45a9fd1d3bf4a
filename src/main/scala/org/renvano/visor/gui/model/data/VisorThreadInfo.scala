/*
 * Serializable snapshots of a thread and the locks it holds or waits on, built from
 * java.lang.management LockInfo and MonitorInfo by the companion apply methods. A monitor record
 * extends the lock record with the stack depth and frame where the monitor was taken, so both
 * print the same way. VisorThreadInfo gathers these for one thread.
 */
package org.renvano.visor.gui.model.data

import java.lang.management.LockInfo
import java.lang.management.MonitorInfo

/**
 * Thread lock information.
 */
@SerialVersionUID(4988077502997975764L)
class VisorThreadLockInfo(
    val className: String,
    val identityHashCode: Int) extends Serializable {
    // The class name must be non-null; this check also runs when a monitor record is built.
    assert(className != null)

    /**
     * Uses the same form as Object.toString: class java.lang.Object with hash 255 prints as
     * java.lang.Object@ff.
     */
    override def toString = className + '@' + Integer.toHexString(identityHashCode)
}

/**
 * Companion object.
 */
object VisorThreadLockInfo extends Serializable {
    /**
     * Create data transfer object from LockInfo.
     *
     * @param li Lock.
     */
    def apply(li: LockInfo): VisorThreadLockInfo = {
        assert(li != null)

        new VisorThreadLockInfo(li.getClassName, li.getIdentityHashCode)
    }
}

/**
 * Thread monitor information.
 *
 * @param className Associated object class name.
 * @param identityHashCode Object identity hash code.
 */
@SerialVersionUID(-7836788097138802650L)
class VisorThreadMonitorInfo(
    className: String,
    identityHashCode: Int,
    val stackDepth: Int,
    val stackFrame: StackTraceElement)
    extends VisorThreadLockInfo(className, identityHashCode)

/**
 * Companion object.
 */
object VisorThreadMonitorInfo extends Serializable {
    /**
     * Create data transfer object from MonitorInfo.
     *
     * @param mi Lock.
     */
    def apply(mi: MonitorInfo): VisorThreadMonitorInfo = {
        assert(mi != null)

        // Copies the locked stack depth and frame, so the record no longer refers to the
        // management object.
        new VisorThreadMonitorInfo(
            mi.getClassName,
            mi.getIdentityHashCode,
            mi.getLockedStackDepth,
            mi.getLockedStackFrame
        )
    }
}

/**
 * Grid thread information.
 */
trait VisorThreadInfo extends Serializable {
    def name: String
    def id: Long
    def state: Thread.State
    def lock: VisorThreadLockInfo
    def lockName: String
    def lockOwnerId: Long
    def lockOwnerName: String
    def inNative: Boolean
    def suspended: Boolean
    def waitedCount: Long
    def waitedTime: Long
    def blockedCount: Long
    def blockedTime: Long
    def stackTrace: Array[StackTraceElement]
    def locks: Array[VisorThreadLockInfo]
    def lockedMonitors: Array[VisorThreadMonitorInfo]
}
