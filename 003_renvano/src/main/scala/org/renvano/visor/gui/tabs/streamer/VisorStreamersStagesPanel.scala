package org.renvano.visor.gui.tabs.streamer

import javax.swing.ListSelectionModel
import javax.swing.event._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import com.jidesoft.swing.JideScrollPane
import VisorGuiUtils._

/**
 * Streaming stages panel.
 */
class VisorStreamersStagesPanel(title: String) extends VisorPanel with VisorCompoundUpdateListener with VisorStreamersUpdateListener {
    private final val titleLb = VisorNumberLabel(title, <html><b>Total Number</b> Of Stages Showing => %s</html>)
    private final val selLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Stages => %s</html>)

    final val mdl = new VisorStreamersStagesTableModel
    final val tbl = new VisorTable(mdl)
    private final val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Stages", "Were any streamers configured?")

    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    // Add controls.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[]15[]push[]5[]15[]5[]", "[center][fill,grow]").
        add(titleLb).
        add(selLb).
        add(VisorButton(tbl.selectAllAction)).
        add(VisorButton(tbl.selectNoneAction)).
        add(VisorButton(tbl.copyRowsAction)).
        add(VisorButton(tbl.exportAction)).
        add(ovrMsg.layered(), "spanx, growx")

    tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
    tbl.sortColumn(1)
    tbl.addPopup()
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        override def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isCompoundUpdate)
                onTableSelectionOrDataChange()
        }
    })

    /** Updates title and selection labels. */
    private def onTableSelectionOrDataChange() {
        titleLb.setNumber(mdl.getRowCount)
        selLb.setSelected(tbl.getSelectedRowCount)
    }

    /**
     * Cleanup just reset table model.
     */
    def cleanup() {
        mdl.cleanup()
    }

    /** Updates labels on the event queue when table model is changed. */
    @impl def updated() { eventQueue(onTableSelectionOrDataChange()) }

    /**
     * Streamer selection listener.
     *
     * @param streamers Selected streamers.
     */
    @impl def onStreamersSelectionChanged(streamers: Seq[String]) {
        tbl.clearSelection()
    }

    /**
     * Clears selection.
     */
    def clearSelection() {
        tbl.clearSelection()
    }
}
