package org.renvano.visor.gui.common

import java.awt.event.{ActionEvent, ActionListener, MouseAdapter, MouseEvent}
import javax.swing.{JProgressBar, Timer}

import org.renvano.visor.common.{VisorBackgroundProcessManager, VisorBackgroundProcessUI}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.common.VisorBackgroundProcessManager._
import org.renvano.visor.gui.images.VisorImages._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
  * Background process panel implementation.
  */
class VisorBackgroundProcessPanel(
    bckgProc: VisorBackgroundProcessUI
) extends VisorPanel with VisorHandCursor {
    assert(bckgProc != null)

    /** Description label. */
    private[this] val descrLb = VisorStyledLabel(icon16(bckgProc.icon))

    /**
      * Computes current icon for the task.
      *
      * @return Image icon.
      */
    private[this] def icon() =
        if (bckgProc.waitUserInput)
            QUESTION_ICON
        else if (bckgProc.finished)
            if (bckgProc.failedProgress) ERROR_ICON else OK_ICON
        else
            LOADER_ICON

    /**
      * Computes and sets description and tooltip.
      */
    private[this] def updateDescription() {
        val (descr, duration) = (bckgProc.description, bckgProc.duration)

        VisorGuiUtils.eventQueue {
            descrLb.setText(s"${VisorGuiUtils.shorten(descr, 30)} ($duration)")
            descrLb.setToolTipText(
                VisorGuiUtils.xmlElementToString(<html>{descr}<br/>Execution Time: {duration}</html>)
            )
        }
    }

    // Initialize description.
    updateDescription()

    /** Close button. */
    private[this] val closeBtn = new VisorCloseButton(() => {
        if (!bckgProc.finished)
            bckgProc.cancelProcess()

        VisorBackgroundProcessManager.remove(bckgProc)
    }, VisorGuiUtils.xmlElementToString(<html><b>Cancel</b> This Process</html>))

    /** State label. */
    private[this] val stateLb = VisorStyledLabel(icon)

    /** Progress bar. */
    private[this] val progressBar = new JProgressBar(0,
        if (bckgProc.maximumProgress >= 0) bckgProc.maximumProgress else 1)

    /** Mouse adapter for restore mouse event. */
    private[this] val restAct = new MouseAdapter {
        override def mousePressed(e: MouseEvent) {
            bckgProc.restore()
        }
    }

    // Register listener in all interactive components.
    addMouseListener(restAct)
    descrLb.addMouseListener(restAct)
    stateLb.addMouseListener(restAct)
    progressBar.addMouseListener(restAct)

    if (bckgProc.maximumProgress < 0 && bckgProc.currentProgress <= 0)
        progressBar.setIndeterminate(true)
    else
        progressBar.setValue(bckgProc.currentProgress)

    // Layout components.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill, grow]5[]")
        .add(descrLb)
        .add(closeBtn)
        .add(progressBar)
        .add(stateLb)

    // Register progress listener.
    bckgProc.addProgressListener(this, () => {
        if (!bckgProc.stopped) {
            if (bckgProc.indeterminate)
                progressBar.setIndeterminate(false)

            progressBar.setValue(bckgProc.currentProgress)
            stateLb.setIcon(icon)
            updateDescription()
        }
        else {
            setVisible(false)
            bckgProc.removeProgressListener(this)
        }
    })

    // Timer for update duration.
    new Timer(1000, new ActionListener {
        override def actionPerformed(e: ActionEvent) {
            updateDescription()

            if (bckgProc.finished || bckgProc.stopped)
                e.getSource.asInstanceOf[Timer].stop()
        }
    }).start()
}
