/*
 * Shows a dialog with a message, a loader icon, an optional completion percentage and an optional
 * Cancel button while background work runs. A future can be attached after construction through
 * future(), and percentage() posts label updates to the GUI event queue, so worker threads may
 * call it. Cancelling stops async listening on the future, queues closing the dialog and shutting
 * down the pool, cancels the future and then raises a volatile flag that workers can poll through
 * isCancelled. Reads and writes of the future field are guarded by the dialog's own monitor.
 */
package org.renvano.visor.gui.dialogs

import java.awt.Window
import java.awt.event.ActionEvent

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.utils.VisorGuiDebuggable
import org.renvano.grid.GridFuture
import org.jetbrains.annotations.Nullable
import java.awt.event.WindowEvent
import scala.actors.threadpool.ExecutorService

/**
 * Progress bar dialog.
 *
 * @param fut Optional cancellable future.
 * @param pool Thread pool to shutdown on cancel.
 * @param txt Text to display in dialog.
 * @param win Parent window.
 * @param cancelable Flag whether dialog is cancelable.
 * @param showPercentage Flag whether completion percentage is shown.
 */
class VisorProgressBarDialog(
    @Nullable private[this] var fut: GridFuture[_ <: AnyRef],
    private[this] val pool: ExecutorService,
    txt: String,
    win: Window,
    cancelable: Boolean = true,
    showPercentage: Boolean = false)
    extends VisorDialog(win, false) with VisorGuiDebuggable {
    /** Cancel action. */
    private[this] val cancelAct = VisorAction(name = "Cancel", tooltip = "<html><b>Cancel</b> Operation</html>",
        body = (e: ActionEvent) => cancel())

    /** Percentage label */
    private[this] val percentLb = VisorStyledLabel("Completed: {0:b}%")

    /** Cancelled flag. */
    @volatile private[this] var cancelled: Boolean = false

    VisorMigLayoutHelper(this, "ins 10, wrap", "[center]").
        add(VisorStyledLabel(txt)).
        add(VisorStyledLabel(VisorImages.icon24("loader.gif")), "gaptop 10").
        addIf(showPercentage, percentLb, "gaptop 10").
        addIf(cancelable, VisorButton(cancelAct), "gaptop 10")

    setResizable(false)

    /**
     * The empty body leaves the window-close gesture with no effect, so the dialog is closed
     * through cancel().
     */
    override def windowClosing(e: WindowEvent) {}

    /**
     * Sets optional future for cancellation.
     *
     * @param fut Optional future for cancellation.
     */
    def future(fut: GridFuture[_ <: AnyRef]) {
        // Locks the same monitor as cancel(), so a future swapped in here is never seen half-way
        // through a cancellation.
        this.synchronized {
            this.fut = fut
        }
    }

    /**
     * Update percentage in GUI thread.
     *
     * @param p Current percentage.
     */
    def percentage(p: Double) {
        eventQueue {
            // For p = 42.5 the label text becomes "Completed: {42.50:b}%", two decimals inside the
            // bold markup.
            percentLb.setStyledText("Completed: {" + "%.2f".format(p) + ":b}%")
        }
    }

    /**
     * Gets whether or not dialog was cancelled.
     *
     * @return `True` if dialog was cancelled - `false` otherwise.
     */
    def isCancelled: Boolean = {
        cancelled
    }

    /**
     * Cancels progress bar.
     */
    private[this] def cancel() {
        this.synchronized {
            if (fut != null) {
                // Cancel async listening.
                fut.stopListenAsync()
            }

            // The close and the pool shutdown run later on the event queue, not inside this lock.
            eventQueue {
                close()

                pool.shutdown()
            }

            // The future is cancelled only after async listening on it has been stopped above.
            if (fut != null) {
                // Cancel computations future.
                fut.cancel()
            }
        }

        // Set after the lock is released, so isCancelled can return true before the queued close
        // has run.
        cancelled = true
    }
}
