package org.renvano.visor.gui.model.data

import java.lang.management.MonitorInfo

/**
 * Thread monitor info object.
 *
 * @param className Class name.
 * @param identityHashCode Identity hash code.
 * @param stackDepth Locked stack depth.
 * @param stackFrame Locked stack frame.
 */
@SerialVersionUID(-7836788097138802650L)
class VisorThreadMonitorInfo(
    className: String,
    identityHashCode: Int,
    val stackDepth: Int,
    val stackFrame: StackTraceElement
) extends VisorThreadLockInfo(className, identityHashCode) {
    // No-op.
}

/**
 * Thread monitor info companion object.
 */
object VisorThreadMonitorInfo extends Serializable {
    /**
     * Static constructor.
     *
     * @param mi Monitor info.
     */
    def apply(mi: MonitorInfo): VisorThreadMonitorInfo = {
        // Null monitor info is rejected before any of its fields are read.
        assert(mi != null)

        // MonitorInfo gives a negative locked depth and a null frame when no frame is known, so
        // stackFrame may be null here.
        new VisorThreadMonitorInfo(
            mi.getClassName,
            mi.getIdentityHashCode,
            mi.getLockedStackDepth,
            mi.getLockedStackFrame
        )
    }
}
