/*
 * A window that lists model updates in a table backed by `DebugTableModel`, with buttons to clear
 * the list and to hide the window. Closing the window only hides it, so the same frame and its
 * rows remain to be shown again.
 */
package org.renvano.visor.gui.model

import org.renvano.visor.gui.common.{VisorWindowAdapter, VisorButton, VisorAction, VisorStyledLabel}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme

import com.jidesoft.swing.JideScrollPane
import java.awt.Dimension
import java.awt.event.{ ActionEvent, WindowEvent }
import javax.swing.{ JFrame, WindowConstants }

/**
 * Frame for model debugger.
 */
class VisorGuiModelDebugFrame extends JFrame with VisorWindowAdapter {
    /** Debug table model. */
    private[this] val tblMdl = new DebugTableModel

    /** Clear action. */
    private[this] val clrAct = VisorAction(name = "Clear &Updates", tooltip = "Clear Model Updates", icon = "history_delete", body = (e: ActionEvent) => {
        tblMdl.clear()
    })

    /** Close action. */
    private[this] val closeAct = VisorAction(name = "Close", tooltip = "Close Debugger", body = (e: ActionEvent) => setVisible(false))

    /**
     * Because the close operation is `DO_NOTHING_ON_CLOSE`, this override is what hides the
     * window, and it never disposes of it.
     */
    override def windowClosing(evt: WindowEvent) {
        super.windowClosing(evt)

        setVisible(false)
    }

    setTitle("Visor GUI Model Debugger")

    // Need to change default close operation to handle it on own.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)

    // The frame is registered as its own listener, so without this call the `windowClosing`
    // override would never run.
    addWindowListener(this)
    addWindowFocusListener(this)
    addWindowStateListener(this)

    /** Debug table. */
    val tbl = new VisorTable(tblMdl)
    tbl.setFillsViewportHeight(true)
    tbl.setGridColor(VisorTheme.TABLE_GRID_COLOR)
    
    /**
     * This size is used as both the starting size and the minimum size.
     */
    val minDim = new Dimension(900, 400)

    // Layout all UI components.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][fill,grow]10[]")
        .add(VisorStyledLabel("Model Updates:"))
        .add(new JideScrollPane(tbl))
            .add(VisorButton(clrAct), "split 2, gapafter push")
            .add(VisorButton(closeAct))

    // `setSize` right after `pack` replaces the packed size with `minDim`.
    pack()
    setSize(minDim)
    setMinimumSize(minDim)
}
