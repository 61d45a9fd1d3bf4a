package org.renvano.visor.gui.tabs.streamer

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorCompoundUpdateListener, VisorNumberLabel, VisorPanel}
import org.renvano.visor.gui.common.{VisorRelatedPanelListener, VisorOverlayBusyMessage, VisorSelectedNumberLabel}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.grid.util.scala.impl

/**
 * Streamer stages panel.
 */
class VisorStreamersStagesPanel(title: String) extends VisorPanel  with VisorCompoundUpdateListener with VisorRelatedPanelListener[String] {
    /** Title label. */
    private[this] val titleLb = VisorNumberLabel(title, <html><b>Total Number</b> Of Stages Showing => %s</html>)
    
    /** Selected stages number label. */
    private[this] val selLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Stages => %s</html>)

    private[streamer] val mdl = new VisorStreamersStagesTableModel
    private[streamer] val tbl = VisorTable(mdl)

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Stages", "Were any streamers configured?")

    mdl.addCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)
    
    VisorMigLayoutHelper(this, "ins 0, wrap", "[]15[]push[]5[]15[]5[]", "[center][fill,grow]")
        .add(titleLb)
        .add(selLb)
        .addButton(tbl.selectAllAction)
        .addButton(tbl.selectNoneAction)
        .addButton(tbl.copyRowsAction)
        .addButton(tbl.exportAction)
        .add(ovrMsg.layered, "spanx, growx")
    
    tbl.sortColumn(1)
    
    tbl.addSelectionListener(e =>
        if (!e.getValueIsAdjusting() && !isCompoundUpdate)
            onTableSelectionOrDataChange()
    )

    @impl def updated() {
        VisorGuiUtils.eventQueue {
            onTableSelectionOrDataChange()
        }
    }

    /**
     * Updates total and selected stages number labels.
     */
    private[this] def onTableSelectionOrDataChange() {
        titleLb.setNumber(mdl.getRowCount)
        selLb.setSelected(tbl.getSelectedRowCount)        
    }
    
    /**
     * Cleanups model.
     */
    def cleanup() { mdl.cleanup() }

    /**
     * Handle related panel selection.
     */
    @impl def onRelatedChanged(streamers: Seq[String]) {
        clearSelection()
        mdl.filterByStreamerNames(streamers)
    }

    /**
     * Clear table selection.
     */
    def clearSelection() { tbl.clearSelection() }
}
