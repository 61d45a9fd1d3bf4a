/*
 * Shows a modal dialog that reports the progress of work running off the Swing event thread and
 * lets the user cancel it. `spawn` builds the dialog and runs `compute` in a `SwingWorker`, which
 * drives the dialog through the progress-monitor callbacks. Every widget update is handed to the
 * event queue. `onTotal` must come first, because it sets up the bar and shows the dialog.
 * `onDone` closes it, and `updateUI` runs last.
 */
package org.renvano.visor.common

import java.awt.event.{WindowEvent, ActionEvent}
import java.awt.{Dialog, Dimension, Window}
import javax.swing.SwingWorker

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorAction, VisorProgressBar, VisorDialog, VisorStyledLabel}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox

/**
 * Progress monitor that is shown as a modal dialog.
 */
class VisorProgressMonitorDialog(
    win: Window,
    title: String,
    @impl onConfirmImpl: (Seq[AnyRef]) => Int) extends VisorDialog(win) with VisorProgressMonitor {
    assert(title != null)
    assert(onConfirmImpl != null)

    setTitle(title)
    // Enter and Esc both trigger cancel, and window closing is ignored, so the dialog leaves only
    // through cancel followed by `onDone`.
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL)

    private[this] val cancelAct = VisorAction(name = "Cancel", tooltip = "<html><b>Cancel</b> Operation</html>",
        body = (e: ActionEvent) => {
            cancel()
        })

    private[this] val msgLb = VisorStyledLabel("")
    private[this] val pb = new VisorProgressBar(0, 100)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[]10[]10[]").
        add(msgLb, "wmax 100%").
        add(pb, "wmax 100%").
        add(VisorButton(cancelAct), "center, w pref!")

    setMinimumSize(new Dimension(750, 110))

    setDefaultAction(cancelAct)
    setEscAction(cancelAct)

    setResizable(false)

    /**
     * Ignore this callback method.
     *
     * @param e Window event.
     */
    override def windowClosing(e: WindowEvent) {
        // No-op
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * On cancel handler.
     */
    override def cancel() {
        super.cancel()

        // Only the button is disabled here, which stops repeat cancels. The dialog stays open
        // until `onDone` runs.
        eventQueue(cancelAct.setEnabled(false))
    }

    /**
     * {@inheritDoc}
     */
    @impl def onTotal(totalWork: Int) {
        assert(totalWork >= 0)

        eventQueue {
            // A total of 0 or 1 gives an indeterminate bar. A total of 50 gives a bar from 0 to
            // 50.
            if (totalWork > 1) {
                pb.setIndeterminate(false)
                pb.setValue(0)
                pb.setMaximum(totalWork)
            }
            else
                pb.setIndeterminate(true)

            // Only the first call shows the dialog. Later calls just reset the bar.
            if (!isVisible)
                centerShow()
        }
    }

    /**
     * {@inheritDoc}
     */
    @impl def onDescription(desc: String) {
        assert(desc != null)

        eventQueue(msgLb.setStyledText(desc))
    }

    /**
     * {@inheritDoc}
     */
    @impl def onStep(step: Int) {
        assert(step >= 0)

        // Steps are relative: a value of 30 plus a step of 5 gives 35. A step of 0 changes
        // nothing.
        if (step > 0)
            eventQueue(pb.setValue(pb.getValue + step))
    }

    /**
     * {@inheritDoc}
     */
    @impl def onWork(work: Int) {
        assert(work >= 0)

        // Work is absolute and replaces the value. Zero is skipped, so the bar cannot be reset to
        // 0 this way.
        if (work > 0)
            eventQueue(pb.setValue(work))
    }

    /**
     * {@inheritDoc}
     */
    @impl def onConfirm(items: Seq[AnyRef]) = {
        assert(items != null)

        // Runs on the caller's thread, which is the worker thread when started by `spawn`, not the
        // event thread.
        onConfirmImpl(items)
    }

    /**
     * {@inheritDoc}
     */
    @impl def onDone() {
        eventQueue(close())
    }
}

object VisorProgressMonitorDialog {
    /**
     * Note that `updateUI` callback will be called from the event queue thread.
     *
     * @param win Parent window.
     * @param title Progress monitor dialog title.
     * @param totalWork Amount total work to be done.
     * @param compute Closure responsible for calling specified progress monitor during computation.
     * @param onConfirm Confirmation callback. Returns dialog result code.
     * @param mkErrMsg Closure that takes thrown exception as a parameter and produces error message.
     * @param updateUI UI update callback.
     */
    def spawn(
        win: Window,
        title: String,
        totalWork: Int,
        compute: (VisorProgressMonitor) => Unit,
        onConfirm: (Seq[AnyRef]) => Int,
        mkErrMsg: (Exception) => String,
        updateUI: () => Unit) {
        val monitor = new VisorProgressMonitorDialog(win, title, onConfirm)

        new SwingWorker[Unit, Unit] {
            @impl override def doInBackground() {
                // Called before `compute`, so the dialog is visible and the bar is set up before
                // any step arrives.
                monitor.onTotal(totalWork)

                try {
                    compute(monitor)
                }
                catch {
                    // Only `Exception` is caught here. For any other throwable, the `finally`
                    // block still closes the dialog.
                    case e: Exception =>
                        val errMsg = mkErrMsg(e)

                        // The error box is shown and waited on before `finally` closes the
                        // progress dialog.
                        edtInvokeAndWait { VisorMessageBox.omg(win, errMsg, e) }

                    // Bail out.
                }
                finally {
                    // Runs on success, failure or cancel, so the modal dialog never stays open.
                    monitor.onDone()
                }
            }

            override def done() {
                // `SwingWorker` calls this on the event thread after `doInBackground` ends,
                // whatever the outcome.
                updateUI()
            }
        }.execute()
    }
}
