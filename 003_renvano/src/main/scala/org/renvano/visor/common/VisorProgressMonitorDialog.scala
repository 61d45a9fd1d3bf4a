package org.renvano.visor.common

import org.renvano.visor._
import gui._
import gui.VisorGuiUtils._
import gui.common._
import gui.miglayout.VisorMigLayoutHelper
import gui.msgbox.VisorMessageBox

import java.awt.event.{ActionEvent, WindowEvent}
import java.awt.{Window, Dialog}
import org.renvano.grid.util.scala.impl

/**
 * Modal dialog that shows progress of a long running operation and allows to cancel it.
 */
class VisorProgressMonitorDialog(
    win: Window,
    title: String,
    @impl onConfirmImpl: (Seq[AnyRef]) => Int
) extends VisorDialog(win) with VisorProgressMonitor {
    assert(title != null)
    assert(onConfirmImpl != null)

    setTitle(title)
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL)

    private[this] val cancelAct = VisorAction("Cancel", <html><b>Cancel</b> Operation</html>) {
        (_: ActionEvent) => cancel()
    }

    private[this] val msgLb = VisorStyledLabel("Preparing...")

    private[this] val pb = new VisorProgressBar(0, 100)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[]10[top, grow]10[]").
        add(msgLb, "wmax 100%").
        add(pb, "wmax 100%").
        add(VisorButton(cancelAct), "center, w pref!")

    setDefaultAction(cancelAct)
    setEscAction(cancelAct)

    notResizable(800, 135)

    override def windowClosing(e: WindowEvent) {}

    /**
     * Cancels this operation.
     */
    override def cancel() {
        super.cancel()

        eventQueue(() => cancelAct.setEnabled(false))
    }

    /**
     * Sets total as work. If total is greater than 1 progress bar become determinate.
     *
     * @param totalWork {@inheritdoc}
     */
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

    /**
     * {@inheritdoc}
     */
    @impl def onDescription(desc: String) {
        assert(desc != null)
        eventQueue(() => msgLb.setStyledText(desc))
    }

    /**
     * {@inheritdoc}
     */
    @impl def onStep(step: Int) {
        assert(step >= 0)

        if (step > 0)
            eventQueue(() => pb.setValue(pb.getValue + step))
    }

    /**
     * {@inheritdoc}
     */
    @impl def onWork(work: Int) {
        assert(work >= 0)

        if (work > 0)
            eventQueue(() => pb.setValue(work))
    }

    /**
     * {@inheritdoc}
     */
    @impl def onConfirm(items: Seq[AnyRef]): Int = {
        assert(items != null)

        onConfirmImpl(items)
    }

    /**
     * {@inheritdoc}
     */
    @impl def onDone() {
        eventQueue(() => close())
    }
}

/**
 * Companion object.
 */
object VisorProgressMonitorDialog {
    /**
     * Spawns dialog window in new thread and executes given function.
     *
     * @param win Owner window.
     * @param title Dialog window title.
     * @param totalWork Total amount of work for progress monitor.
     * @param compute Closure to calculate.
     * @param onConfirm Confirmation closure.
     * @param mkErrMsg Closure that construct error message on exception.
     * @param updateUI Finalize UI update.
     */
    def spawn(
        win: Window,
        title: String,
        totalWork: Int,
        compute: (VisorProgressMonitor) => Unit,
        onConfirm: (Seq[AnyRef]) => Int,
        mkErrMsg: (Exception) => String,
        updateUI: (Boolean) => Unit
    ) {
        val monitor = new VisorProgressMonitorDialog(win, title, onConfirm)

        VisorGuiUtils.spawn(() => {
            monitor.onTotal(totalWork)

            try
                compute(monitor)
            catch {
                case e: Exception =>
                    monitor.fail()

                    val errMsg = mkErrMsg(e)

                    edtInvokeAndWait(() => VisorMessageBox.omg(win, errMsg, e))
            }
            finally
                monitor.onDone()

            eventQueue(() => updateUI(monitor.isFailed))
        })
    }
}
