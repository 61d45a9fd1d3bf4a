/*
 * Window that lists model updates in a table; Clear empties the shared table model, while Close
 * and the title-bar close only hide the frame, keeping its contents for reuse.
 */
package org.renvano.visor.gui.model

import com.jidesoft.swing.JideScrollPane
import java.awt.event._
import java.awt.Dimension
import javax.swing.{JFrame, WindowConstants}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorStyledLabel, VisorWindowAdapter}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Frame for model updates debugging.
 */
class VisorGuiModelDebugFrame extends JFrame with VisorWindowAdapter {
    private[this] val tblMdl = new DebugTableModel

    private[this] val clrAct = VisorAction("Clear &Updates", "Clear Model Updates", "history_delete") {
        (e: ActionEvent) => tblMdl.clear()
    }

    private[this] val closeAct = VisorAction("Close", "Close Debugger") {
        (e: ActionEvent) => setVisible(false)
    }

    setTitle("Visor GUI Model Debugger")

    // Default closing is disabled so windowClosing below hides the frame instead of disposing it.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)

    // Add listeners.
    addWindowListener(this)
    addWindowFocusListener(this)
    addWindowStateListener(this)

    val tbl = new VisorTable(tblMdl)

    tbl.setFillsViewportHeight(true)
    tbl.setGridColor(VisorTheme.TABLE_GRID_COLOR)

    // Three rows: label, growing table, then one cell split between two buttons, with gapafter
    // push pushing Close to the right edge.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][fill,grow]10[]").
        add(VisorStyledLabel("Model Updates:")).
        add(new JideScrollPane(tbl)).
        add(VisorButton(clrAct), "split 2, gapafter push").
        add(VisorButton(closeAct))

    pack()

    /**
     * Applied after pack, so it replaces the packed size and also becomes the smallest allowed
     * size.
     */
    val minDim = new Dimension(900, 400)

    setSize(minDim)
    setMinimumSize(minDim)

    override def windowClosing(evt: WindowEvent) {
        super.windowClosing(evt)

        setVisible(false)
    }
}
