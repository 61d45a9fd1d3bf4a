/*
 * A non-modal dialog that shows a message and a loader icon while a grid future runs, optionally
 * with a completion percentage and a Cancel button. The tracked future can be replaced through
 * future(); both that method and cancel() lock the dialog, so cancel acts on whichever future was
 * set last. Cancelling stops async listening on the future, queues closing the dialog and shutting
 * down the pool through eventQueue, cancels the future, and finally raises a flag that running
 * work can poll through isCancelled.
 */
package org.renvano.visor.gui.dialogs

import java.awt.Window
import java.awt.event.WindowEvent

import org.renvano.grid.GridFuture
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.utils.VisorGuiDebuggable
import org.jetbrains.annotations.Nullable

import scala.actors.threadpool.ExecutorService

/**
 * Progress bar dialog.
 *
 * @param fut Future to track.
 * @param win Parent container.
 * @param pool Executor service to shutdown on cancel.
 * @param cancelable Whether or not dialog is cancellable.
 * @param showPercentage Whether or not to show percentage.
 * @param txt Initial text message.
 */
class VisorProgressBarDialog(
    @Nullable private[this] var fut: GridFuture[_ <: AnyRef],
    pool: ExecutorService,
    txt: String,
    win: Window,
    cancelable: Boolean = true,
    showPercentage: Boolean = false)
    extends VisorDialog(win, false) with VisorGuiDebuggable {
    private[this] val cancelAct = VisorAction("Cancel", "<html><b>Cancel</b> Operation</html>", null)(_ => cancel())
    private[this] val percentLb = VisorStyledLabel("Completed: {0:b}%")

    /**
     * Volatile so a thread polling isCancelled sees the write made at the end of cancel().
     */
    @volatile private[this] var cancelled: Boolean = false

    // Single centred column that wraps after each component; the percentage label and Cancel
    // button are added only when their flags are true.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[center]").
        add(VisorStyledLabel(txt)).
        add(VisorStyledLabel(VisorImages.icon24("loader.gif")), "gaptop 10").
        addIf(showPercentage, percentLb, "gaptop 10").
        addIf(cancelable, VisorButton(cancelAct), "gaptop 10")

    setResizable(false)

    /**
     * @param e No-op since close operation is canceled.
     */
    override def windowClosing(e: WindowEvent) {}

    /**
     * Tracks new future. Note that old future is no longer tracked.
     *
     * @param fut New future to track.
     */
    def future(fut: GridFuture[_ <: AnyRef]) {
        this.synchronized {
            this.fut = fut
        }
    }

    /**
     * Sets a new completion percentage that should be displayed to user
     * as percentage of a total work done.
     *
     * @param p Completion percentage.
     */
    def percentage(p: Double) {
        // The label update is handed to eventQueue rather than applied directly, so callers on any
        // thread can report progress.
        eventQueue(percentLb.setPercentTitled("Completed:", p))
    }

    /**
     * Gets flag indicating whether or not cancel button has been clicked.
     *
     * @return Cancelled flag which can be polled at points when
     *      execution of this dialog can be cancelled before its normal
     *      completion.
     */
    def isCancelled: Boolean = {
        cancelled
    }

    /**
     * Cancels progress dialog operation.
     */
    private[this] def cancel() {
        this.synchronized {
            if (fut != null) {
                fut.stopListenAsync()
            }

            // Closing and pool shutdown are handed to eventQueue, while the future's cancel below
            // runs at once under the lock.
            eventQueue {
                close()

                pool.shutdown()
            }

            if (fut != null) {
                fut.cancel()
            }
        }

        // Set after the lock is released, so a poller can still read false just after the future
        // was cancelled.
        cancelled = true
    }
}
