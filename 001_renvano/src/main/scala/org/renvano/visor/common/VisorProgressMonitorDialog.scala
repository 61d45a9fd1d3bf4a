package org.renvano.visor.common

import java.awt._
import java.awt.event._
import javax.swing.SwingWorker
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.common.VisorProgressBar
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Progress monitor dialog.
 *
 * @param win Parent window.
 * @param title Dialog title.
 * @param onConfirmImpl `onConfirm` implementation.
 */
class VisorProgressMonitorDialog(
    win: Window,
    title: String,
    @impl onConfirmImpl: Seq[AnyRef] => Int
) extends VisorDialog(win) with VisorProgressMonitor {
    assert(title != null)
    assert(onConfirmImpl != null)

    // Set dialog title.
    setTitle(title)
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL)

    // Cancel actions.
    private[this] val cancelAct = VisorAction("Cancel", xmlElementToString(<html><b>Cancel</b> Operation</html>))(_ => cancel())

    // Visor components.
    private[this] val msgLb = VisorStyledLabel("Preparing...")
    private[this] val pb = new VisorProgressBar(0, 100)

    // Body.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[]10[top, grow]10[]").
        add(msgLb, "wmax 100%").
        add(pb, "wmax 100%").
        add(VisorButton(cancelAct), "center, w pref!")

    setDefaultAction(cancelAct)
    setEscAction(cancelAct)

    notResizable(800, 135)

    override def windowClosing(e: WindowEvent) {}

    override def cancel() {
        super.cancel()

        eventQueue(() => cancelAct.setEnabled(false))
    }

    override def onTotal(totalWork: Int) {
        super.onTotal(totalWork)

        eventQueue(() => {
            if (totalWork > 1) {
                pb.setIndeterminate(false)
                pb.setValue(0)
                pb.setMaximum(totalWork)
            }
            else
                pb.setIndeterminate(true)

            if (!isVisible)
                centerShow()
        })
    }

    @impl def onDescription(desc: String) {
        assert(desc != null)

        eventQueue(() =>
            msgLb.setStyledText(desc)
        )
    }

    @impl def onStep(step: Int) {
        assert(step >= 0)

        if (step > 0)
            eventQueue(() => pb.setValue(pb.getValue + step))
    }

    @impl def onWork(work: Int) {
        assert(work >= 0)

        if (work > 0)
            eventQueue(() => pb.setValue(work))
    }

    @impl def onConfirm(items: Seq[AnyRef]) = {
        assert(items != null)

        onConfirmImpl(items)
    }

    @impl def onDone() {
        eventQueue(() => close())
    }
}

object VisorProgressMonitorDialog {
    /**
     * Create and spawns progress monitor dialog.
     *
     * @param win Parent window.
     * @param title Progress dialog title.
     * @param totalWork Total work.
     * @param compute Closure.
     * @param onConfirm `onConfirm` implementation.
     * @param mkErrMsg Creates error message.
     * @param updateUI UI update closure.
     */
    def spawn(
        win: Window,
        title: String,
        totalWork: Int,
        compute: VisorProgressMonitor => Unit,
        onConfirm: Seq[AnyRef] => Int,
        mkErrMsg: Exception => String,
        updateUI: Boolean => Unit) {
        // Create busy dialog & compute in background.
        val monitor = new VisorProgressMonitorDialog(win, title, onConfirm)

        new SwingWorker[Unit, Unit] {
            @impl override protected def doInBackground() {
                monitor.onTotal(totalWork)

                try {
                    compute(monitor)
                }
                // Process all errors here
                catch {
                    case e: Exception =>
                        monitor.fail()

                        val errMsg = mkErrMsg(e)

                        // Show error message.
                        edtInvokeAndWait(() => VisorMessageBox.omg(win, errMsg, e))

                        return
                }
                finally {
                    monitor.onDone()
                }
            }

            override protected def done() {
                updateUI(monitor.isFailed)
            }
        }.execute()
    }
}
