package org.renvano.visor.gui.dialogs

import org.renvano.visor.gui.common.{VisorStyledLabel, VisorButton, VisorAction, VisorDialog}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils._
import java.awt.Window
import java.awt.event.{ActionEvent, WindowEvent}
import java.util.concurrent.ExecutorService

/**
 * ==Overview==
 * Non-modal progress dialog with a loader animation, an optional percentage label
 * and an optional cancel button.
 */
class VisorProgressBarDialog(
    pool: ExecutorService,
    txt: String,
    win: Window,
    cancelable: Boolean = true,
    showPercentage: Boolean = false,
    onCancel: () => Unit = () => {}) extends VisorDialog(win, false) {
    /** Cancel operation action. */
    private[this] val cancelAct = VisorAction("Cancel",
        xmlElementToString(<html><b>Cancel</b> Operation</html>))
        { (e: ActionEvent) => cancel() }

    /** Label that used to show percentage. */
    private[this] val percentLb = VisorStyledLabel("Completed: {0:b}%")

    @volatile private[this] var cancelled: Boolean = false

    VisorMigLayoutHelper(this, "ins 10, wrap", "[center]")
        .add(VisorStyledLabel(txt))
        .add(VisorStyledLabel(VisorImages.icon24("loader.gif")), "gaptop 10")
        .addIf(showPercentage, percentLb, "gaptop 10")
        .addIf(cancelable, VisorButton(cancelAct), "gaptop 10")
    setResizable(false)
    setEscAction(cancelAct)

    /**
     * Block closing action throwing event handler on VisorDialog class.
     *
     * @param e Window closing window event.
     */
    override def windowClosing(e: WindowEvent) { }

    /**
     * Shows percentage
     *
     * @param p - percentage
     */
    def percentage(p: Double) {
        eventQueue {
            percentLb.setPercentTitled("Completed:", p)
        }
    }

    /**
     * Whether or not this loading dialog has been cancelled.
     */
    def isCancelled = cancelled

    /**
     * Cancels this dialog.
     */
    private[this] def cancel() {
        synchronized {
            eventQueue {
                close()
                onCancel()
                pool.shutdown()
            }
        }
        cancelled = true
    }
}
