package org.renvano.visor.common

import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Visor timeouts holder.
 */
object VisorTimeouts {
    /** Long operation timeout. */
    def longTimeout = 1000L * 60 * 60 * VisorPreferences.longOperationTimeoutMultiplier

    /** 1 hour */
    final val _1_HOUR = 1000L * 60 * 60

    /** 15 minutes */
    final val _15_MIN = 1000L * 60 * 15

    /** 1 minute */
    final val _1_MIN = 1000L * 60

    /** 30 seconds */
    final val _30_SEC = 1000L * 30

    /** 5 seconds */
    final val _5_SEC = 1000L * 5
}
