package org.renvano.visor.common

import java.awt.event.{ActionEvent, ActionListener}

import javax.swing.Timer

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Trait that encapsulate delayed lock until long operation.
 */
trait VisorDelayedLockSupport extends ActionListener {
    /** Whether lock UI is currently shown. */
    @volatile private[this] var visible = false

    /** Time when lock UI was shown. */
    @volatile private[this] var lockStarted: Long = 0

    /** Whether lock is requested. */
    @volatile protected var locked: Boolean = false

    /** Timer that shows lock UI after delay. */
    private[this] val timer = new Timer(VisorDelayedLockSupport.DELAY_BEFORE_SHOWING, this)

    /**
     * The timer is stopped on its first tick, so the lock UI is shown once, 300 ms after
     * startLock. The start time is recorded for the minimal showing time.
     */
    @impl def actionPerformed(e: ActionEvent) {
        timer.stop()

        visible = true
        lockStarted = System.currentTimeMillis()

        lockUI()
    }

    /**
     * Lock UI.
     */
    protected def lockUI()

    /**
     * Unlock UI.
     */
    protected def unlockUI()

    /**
     * Custom lock UI actions.
     */
    protected def customLockUI() {}

    /**
     * Custom unlock UI actions.
     */
    protected def customUnlockUI() {}

    /**
     * Start lock scheduling.
     */
    protected def startLock() {
        // startLock must not be called again while a previous delay is still pending.
        assert(!timer.isRunning)

        timer.start()

        locked = true

        customLockUI()
    }

    /**
     * Stop all timers and delayed actions.
     */
    def stopLock(delayed: Boolean = true) {
        locked = false

        timer.stop()

        // If stopLock comes before the 300 ms delay ends, the lock UI was never shown, so only the
        // custom unlock actions run.
        if (visible) {
            visible = false

            val started = lockStarted

            spawn("stopLock", {
                // The UI stays shown for at least 500 ms. For example, shown at 1000 and stopped
                // at 1200 gives a delay of 1000 + 500 - 1200 = 300 ms.
                perceptualDelayIf(delayed, started + VisorDelayedLockSupport.MINIMAL_SHOWING_TIME - System.currentTimeMillis())

                edtInvokeAndWait {
                    // The lock UI is hidden only if no newer lock has shown it since.
                    if (lockStarted == started) {
                        unlockUI()

                        if (!locked)
                            customUnlockUI()
                    }
                }
            })
        }
        else
            eventQueue {
                customUnlockUI()
            }
    }
}

/**
 * Singleton companion object.
 */
object VisorDelayedLockSupport {
    /** Delay in milliseconds before lock UI is shown. */
    private final val DELAY_BEFORE_SHOWING = 300

    /** Minimal time in milliseconds lock UI stays shown. */
    private final val MINIMAL_SHOWING_TIME = 500
}
