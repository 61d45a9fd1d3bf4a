/*
 * Displays streamer stages in a sortable multi-select table, with a title showing the row count, a
 * label showing how many rows are selected, select/copy/export buttons, and an overlay message
 * while the table is empty. Both labels are refreshed by onTableSelectionOrDataChange, which is
 * reached from user selection changes and from updated when the model reports changed data. A
 * TableModelListener toggles the empty overlay. Changes in the selected streamers only clear the
 * stage selection, and streamer data notifications are ignored.
 */
package org.renvano.visor.gui.tabs.streamer

import com.jidesoft.swing.JideScrollPane
import javax.swing.ListSelectionModel
import javax.swing.event.{ListSelectionEvent, ListSelectionListener, TableModelEvent, TableModelListener}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorDynamicTableModelListener, VisorTable}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}

/**
 * Streamers stages panel.
 *
 * @param title Title.
 */
class VisorStreamersStagesPanel(title: String)
    extends VisorPanel with VisorDynamicTableModelListener with VisorStreamersUpdateListener {
    // Title label.
    private[this] val titleLb = VisorStyledLabel(VisorFormat.styledCount(title, 0, emptyAsAll = false))

    // Selected stages label.
    private[this] val selLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    private[streamer] val mdl = new VisorStreamersStagesTableModel
    private[streamer] val tbl = new VisorTable(mdl)

    titleLb.setToolTipText("<html><b>Total</b> Number Of Stages <b>Showing</b>")

    selLb.setToolTipText("<html>Number Of <b>Selected</b> Stages</html>")

     // Overlay busy message pane.
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Stages", "Were any streamers configured?")

    // Sets the overlay's starting state, because the listener below fires only on later model
    // changes.
    ovrMsg.showMessage(mdl.getRowCount == 0)

    mdl.addTableModelListener(new TableModelListener() {
        override def tableChanged(e: TableModelEvent) {
            // Shows the overlay whenever the model drops to zero rows and hides it once rows
            // arrive.
            ovrMsg.showMessage(mdl.getRowCount == 0)
        }
    })

    // Six columns hold the title, the selected label and four buttons, with push moving the
    // buttons to the right edge. After wrap, the overlay spans the second row, which fills and
    // grows.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[]15[]push[]5[]15[]5[]", "[][fill,grow]")
        .add(titleLb)
        .add(selLb)
        .add(VisorButton(tbl.selectAllAction))
        .add(VisorButton(tbl.selectNoneAction))
        .add(VisorButton(tbl.copyRowsAction))
        .add(VisorButton(tbl.exportAction))
        .add(ovrMsg.layered, "spanx, growx")

    // Final initialization.
    tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)

    // The model is handed this panel as its dynamic listener and the table as its sortable view,
    // so the overriding updated can react to its changes.
    mdl.dynamicListener = this
    mdl.sortableTable = tbl
    // Initial sort is by the second column, index 1.
    tbl.sortColumn(1)
    tbl.addPopup()

    // Table selection listener.
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(evt: ListSelectionEvent) {
            // Drag-in-progress events and events raised while isUpdating is true are skipped, so
            // the labels refresh once the selection or update settles.
            if (!evt.getValueIsAdjusting && !isUpdating)
                onTableSelectionOrDataChange()
        }
    })

    /**
     * @param changed Whether table data was changed.
     */
    override def updated(changed: Boolean) {
        // Base listener handling runs first, before the label refresh.
        super.updated(changed)

        if (changed)
            // Labels are Swing components, so the refresh is queued on the event dispatch thread.
            VisorGuiUtils.eventQueue {
                onTableSelectionOrDataChange()
            }
    }

    /**
     * Streamers data update listener.
     *
     * @param streamerNames Streamer names.
     */
    @impl def onStreamersDataChanged(streamerNames: Seq[String]) {
        // No-op.
    }

    /**
     * Streamer selection change listener.
     *
     * @param streamerNames Streamer names.
     */
    @impl override def onStreamersSelectionChanged(streamerNames: Seq[String]) {
        // Clearing the selection fires the selection listener, which refreshes the selected count
        // to 0 unless an update is running.
        tbl.clearSelection()
    }

    /**
     * Table selection or data change handler.
     */
    private[this] def onTableSelectionOrDataChange() {
        // The title count uses the model's current row count, so 0 rows shows a count of 0 rather
        // than all.
        titleLb.setStyledText(VisorFormat.styledCount(title, mdl.getRowCount, emptyAsAll = false))
        selLb.setStyledText(VisorFormat.styledSelected(tbl.getSelectedRowCount))
    }
}
