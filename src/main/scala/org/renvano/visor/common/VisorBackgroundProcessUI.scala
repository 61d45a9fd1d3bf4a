package org.renvano.visor.common

import org.renvano.visor._

import gui.VisorGuiUtils._
import gui.VisorFormat._
import gui.common._

import java.awt.Component
import java.awt.event.ActionEvent
import scala.collection.JavaConversions._
import java.util.concurrent.ConcurrentHashMap
import org.renvano.visor.common.VisorBackgroundProcessUI._
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base class for background activities monitor and management.
 */
trait VisorBackgroundProcessUI extends Component {
    /**
     * Listener type.
     */
    type Listener = (() => Unit)

    /** Monitor to notify waiting thread. */
    protected val monitor = new Object()

    /** Container for all registered listeners. */
    private[this] val lsnrs = new ConcurrentHashMap[AnyRef, Listener]()

    /** Current progress. */
    private[this] val progress = new AtomicInteger(0)

    /** Maximum progress. */
    private[this] val maxProgress = new AtomicInteger(PROGRESS_INDETERMINATE)

    /** Failed flag. */
    private[this] var failed = false

    /** Duration of process. */
    private[this] var elapsed = 0L

    /** Whether or not background process executed in background. */
    @volatile private[this] var inBckg = false

    /** Whether or not background process requires user input. */
    @volatile private[this] var waitInput = false

    /**
     * Adds progress listener.
     *
     * @param key Key.
     * @param lsnr Listener.
     */
    def addProgressListener(key: AnyRef, lsnr: Listener) {
        lsnrs.put(key, lsnr)
    }

    /**
     * Removes progress listener.
     *
     * @param key Key.
     */
    def removeProgressListener(key: AnyRef) {
        lsnrs.remove(key)
    }

    /**
     * Initialize background progress.
     *
     * @param max Maximum progress value or negative value
     *            to indicate that progress could not be monitored.
     */
    def init(max: Int) {
        // Progress should start with 1 since
        // we'll report it as finished (100%)
        // only when it is greater than maximum.
        if (max < 0) {
            progress.set(0)
            maxProgress.set(max)
        }
        else {
            progress.set(1)
            maxProgress.set(max + 1)

            if (max == 0) doStep()
        }

        failed = false

        elapsed = System.currentTimeMillis()

        notifyListeners()
    }

    /**
     * Stop current process.
     */
    def stop() {
        maxProgress.set(PROGRESS_CANCELED)

        notifyListeners()
    }

    /**
     *
     * @return Whether or not process has been cancelled.
     */
    def stopped() = maxProgress.get() == PROGRESS_CANCELED

    /**
     *
     * @return Whether or not process has indeterminate set of steps.
     */
    def indeterminate() = maxProgress.get() == PROGRESS_INDETERMINATE

    /**
     * Increases current progress value by delta and set failed flag.
     *
     * @param delta Progress increment value. Default is 1. If not positive
     *              nothing is changed and listeners are not notified.
     * @param failed Failed flag.
     */
    def doStep(delta: Int = 1, failed: Boolean = false) {
        if (delta > 0) {
            val p = progress.get()

            val wasFinished = finished()

            if (p == 0 || p < maxProgress.get())
                progress.addAndGet(delta)

            if (finished()) {
                if (!wasFinished)
                    elapsed = System.currentTimeMillis() - elapsed

                eventQueue {
                    backgroundAct.setEnabled(false)
                }
            }

            this.failed = this.failed || failed

            notifyListeners()
        }
    }

    /**
     * Notify listeners in Event Dispatch Thread.
     */
    private[this] def notifyListeners() {
        eventQueue {
            lsnrs.values().foreach(_())
        }
    }

    /**
     *
     * @return Maximum value for progress.
     */
    def maximumProgress = {
        maxProgress.get()
    }

    /**
     *
     * @return Current value for progress.
     */
    def currentProgress = {
        progress.get()
    }

    /**
     *
     * @return Failed flag.
     */
    def failedProgress = {
        failed
    }

    /**
     *
     * @return Returns whether or not process is finished.
     */
    def finished() = {
        if (maximumProgress < 0)
            currentProgress > 0
        else
            maximumProgress <= currentProgress
    }

    /**
     *
     * @return String representation of this process duration.
     */
    def duration() =
        hmssSmartSpan(if (finished()) elapsed else System.currentTimeMillis() - elapsed)

    /**
     *
     * @return Description of this background process.
     */
    def description: String

    /**
     * Gets icon name.
     *
     * @return Icon file name.
     */
    def icon = {
        "information"
    }

    /**
     * Action to execute when moving this process into background.
     */
    protected val backgroundAct = VisorAction(
        "Background",
        <html>Execute Current Proccess In <b>Background</b> Mode</html>,
        act = (e: ActionEvent) => {
            VisorBackgroundProcessManager.add(this)

            inBckg = true

            background()
        }
    )

    /**
     * Put this process into background.
     * By default hides the UI.
     */
    protected def background() {
        setVisible(false)
    }

    /**
     * Restore UI from background state.
     */
    def restore() {
        setVisible(true)
    }

    /**
     * Cancels process execution.
     */
    def cancelProcess() {
        // No-op by default.
    }

    /**
     *
     * @return Whether or not this UI executes in background.
     */
    def inBackground() = {
        inBckg
    }

    /**
     *
     * @return Whether or not this UI waits for user input.
     */
    def waitUserInput = {
        waitInput
    }

    /**
     * 
     * @return Whether or not user input is available without waiting.
     */
    protected def userInputAvailable() = {
        true
    }

    /**
     * Asks user input if required and invoke passed in closure.
     *
     * @param f Function to invoke.
     */
    def userInput(f: => Unit) {
        var inputAvailable: Boolean = false

        edtInvokeAndWait {
            inputAvailable = userInputAvailable()
        }

        if (!inputAvailable) {
            // Suspend thread until monitor is notified.
            waitInput = true

            notifyListeners()

            monitor.synchronized(monitor.wait())
        }

        edtInvokeAndWait(f)

        waitInput = false

        notifyListeners()
    }
}

/**
 * Background process status definitions.
 */
object VisorBackgroundProcessUI extends Serializable {
    /** Maximum progress of process with indeterminate set of steps. */
    final val PROGRESS_INDETERMINATE = -1

    /** Maximum progress of cancelled process. */
    final val PROGRESS_CANCELED = -2
}
