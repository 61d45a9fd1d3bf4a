/*
 * A frame that lists model updates in a table backed by DebugTableModel, with one button that
 * clears that model and one that hides the frame. Closing the frame, by button or by window
 * control, only hides it, so the frame and its rows survive and can be shown again. The frame
 * registers itself as its own window, focus and state listener through VisorWindowAdapter.
 */
package org.renvano.visor.gui.model

import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorStyledLabel, VisorWindowAdapter}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme

import java.awt.event.ActionEvent
import java.awt.Dimension

import javax.swing.{JFrame, WindowConstants}

import com.jidesoft.swing.JideScrollPane

/**
 * Model update debugger frame.
 */
class VisorGuiModelDebugFrame extends JFrame with VisorWindowAdapter {
    private[this] val tblMdl = new DebugTableModel()
    private[this] val clrAct = VisorAction("Clear &Updates", "Clear Model Updates", "history_delete")(
        (e: ActionEvent) => tblMdl.clear())
    private[this] val closeAct = VisorAction("Close", "Close Debugger", null)((e: ActionEvent) => {
        setVisible(false)
    })

    setTitle("Visor GUI Model Debugger")
    // Doing nothing on close leaves the decision to the windowClosing override below, which hides
    // the frame instead of disposing it.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)

    addWindowListener(this)
    addWindowFocusListener(this)
    addWindowStateListener(this)

    val tbl = new VisorTable(tblMdl)
    // The table fills the viewport height, so its area is painted even when there are few or no
    // rows.
    tbl.setFillsViewportHeight(true)
    tbl.setGridColor(VisorTheme.TABLE_GRID_COLOR)

    // The rows are the label, the growing table, a 10-pixel gap, and one cell split in two, where
    // "gapafter push" pushes Close to the far right.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][fill,grow]10[]") add
        VisorStyledLabel("Model Updates:") add
        new JideScrollPane(tbl) add
        (VisorButton(clrAct), "split 2, gapafter push") add
        VisorButton(closeAct)

    pack()

    /**
     * Setting the same 900 by 400 size after pack() replaces the packed size, and setting it as
     * the minimum stops the frame from shrinking below it.
     */
    val minDim = new Dimension(900, 400)
    setSize(minDim)
    setMinimumSize(minDim)

    override def windowClosing(evt: java.awt.event.WindowEvent) {
        // The adapter's handling runs first, and the frame is hidden afterwards.
        super.windowClosing(evt)

        setVisible(false)
    }
}
