package org.renvano.visor.common

import java.awt.Dialog.ModalityType
import java.awt.Window
import java.awt.event.WindowEvent

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorDialog, VisorProgressBar, VisorStyledLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox

import scala.xml.Elem

/**
 * Progress monitor dialog implementation.
 */
class VisorProgressMonitorDialog private (
    win: Window,
    title: String,
    onConfirmImpl: (Seq[Any]) => Int
) extends VisorDialog(win) with VisorProgressMonitor {
    assert(title != null)
    assert(onConfirmImpl != null)

    setTitle(title)
    setModalityType(ModalityType.MODELESS)

    private final val cancelAct = VisorAction("Cancel", xmlElementToString(<html><b>Cancel</b> Operation</html>), null) { _ => cancel() }
    private final val msgLb = VisorStyledLabel("Preparing...")
    private final val pb = new VisorProgressBar(0, 100)

    VisorMigLayoutHelper(this,  "ins 10, wrap", "[fill, grow]", "[]10[top, grow]10[]")
        .add(msgLb, "wmax 100%")
        .add(pb, "wmax 100%")
        .addButton(cancelAct, "center, w pref!")

    setDefaultAction(cancelAct)
    setEscAction(cancelAct)

    notResizable(800, 135)

    /**
     * {@inheritDoc}
     */
    override def windowClosing(e: WindowEvent) {
        // Ignore. Force user to press cancel.
    }

    /**
     * {@inheritDoc}
     */
    override def cancel() = {
        super.cancel()

        eventQueue(cancelAct.setEnabled(false))
    }

    /**
     * {@inheritDoc}
     */
    override def onTotal(totalWork: Int) {
        super.onTotal(totalWork)

        eventQueue({
            if (totalWork > 1) {
                pb.setIndeterminate(false)
                pb.setValue(0)
                pb.setMaximum(totalWork)
            }
            else
                pb.setIndeterminate(true)

            if (!isVisible) centerShow()
        })
    }

    /**
     * {@inheritDoc}
     */
    override def onDescription(desc: String) {
        assert(desc != null)

        eventQueue(msgLb.setStyledText(desc))
    }

    /**
     * {@inheritDoc}
     */
    override def onStep(step: Int) {
        assert(step >= 0)

        if (step > 0) {
            eventQueue(pb.setValue(pb.getValue + step))
        }
    }

    /**
     * {@inheritDoc}
     */
    override def onWork(work: Int) {
        assert(work >= 0)

        if (work > 0) {
            eventQueue(pb.setValue(work))
        }
    }

    /**
     * {@inheritDoc}
     */
    override def onConfirm(items: Seq[Any]) = {
        assert(items != null)

        onConfirmImpl(items)
    }

    /**
     * {@inheritDoc}
     */
    override def onDone() {
        eventQueue(close())
    }
}

/**
 * Companion object.
 */
object VisorProgressMonitorDialog {
    def spawn(
        win: Window,
        title: String,
        totalWork: Int,
        compute: (VisorProgressMonitor) => Unit,
        onConfirm: (Seq[Any]) => Int,
        mkErrMsg: (Exception) => Elem,
        updateUI: (Boolean) => Unit) {
        val monitor = new VisorProgressMonitorDialog(win, title, onConfirm)

        VisorGuiUtils.spawn({
            // Set total work.
            monitor.onTotal(totalWork)

            try
                compute(monitor)
            catch {
                case e: Exception =>
                    monitor.fail()

                    val errMsg = mkErrMsg(e)

                    edtInvokeAndWait(VisorMessageBox.omg(win, errMsg, e))
            }
            finally
                monitor.onDone()

            eventQueue(updateUI(monitor.isFailed))
        })
    }
}
