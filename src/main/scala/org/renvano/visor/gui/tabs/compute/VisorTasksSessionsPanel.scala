package org.renvano.visor.gui.tabs.compute

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorTaskSessionState._
import java.awt.event._
import javax.swing.event._
import javax.swing._
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.{VisorCollectionUtils, VisorFormat}
import org.renvano.visor.gui.common.table.VisorTable
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common._
import scala.collection.{mutable, Seq}
import org.renvano.grid.util.scala.impl
import org.renvano.grid.GridUuid
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Tasks sessions panel.
 *
 * @param toggleTaskMonitoringAct Toggle task monitoring action.
 * @param selMode Selection mode.
 * @param emptyAsAll If `true` - empty selection should be treated as 'all selected'.
 */
class VisorTasksSessionsPanel(
    toggleTaskMonitoringAct: VisorAction,
    selMode: VisorTableSelectionMode = MULTIPLE,
    emptyAsAll: Boolean = true
) extends VisorPanel with VisorCompoundUpdateListener with VisorMasterPanelObserver[GridUuid] {
    assert(toggleTaskMonitoringAct != null)
    assert(selMode != null)

    private[compute] val mdl = new VisorTasksSessionsTableModel

    private[this] val showingLb = VisorNumberLabel(
        "Sessions Showing:",
        xmlElementToString(
            <html>
                <b>Total Number</b> Of Sessions Showing => %s<br/>
                Up to {VisorFormat.number(mdl.SHOW_LIMIT)} last sessions are displayed.<br/>
                This limit is distributed <b>evenly between selected tasks</b>
            </html>
        )
    )

    private[this] val actualLb = VisorNumberLabel(
        "Actual:",
        xmlElementToString(<html><b>Total Number</b> Of Actual Sessions For Selected Tasks => %s</html>)
    )

    private[this] val selLb = VisorSelectedNumberLabel(
        xmlElementToString(<html><b>Number Of Selected</b> Sessions => %s</html>)
    )

    updateLabels(0, 0, 0)

    private[this] val tbl = new VisorTable(mdl)

    private[this] val cancelAct = VisorAction("Cancel", icon = "bullet_square_glass_red", body = (_: ActionEvent) => {
            val sessions = mdl.candidatesToCancel(emptyAsAll).sortBy(_.id.toString)

            if (VisorTasksSessionsCancelDialog.confirmCancellation(win, sessions))
                mdl.cancelSessions(sessions)
        }, initialEnabled = true
    )

    private[compute] var lastSelectedSesIds = Seq[GridUuid](null)

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Sessions",
        "Were any tasks executed?", Map("here" -> toggleTaskMonitoringAct))

    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    private[this] val states = Seq(
        new VisorTaskSessionStateCheckbox(STARTED, "Started", 2, updateFilter),
        new VisorTaskSessionStateCheckbox(FINISHED, "Finished", 2, updateFilter),
        new VisorTaskSessionStateCheckbox(TIMEDOUT, "Timed Out", 2, updateFilter),
        new VisorTaskSessionStateCheckbox(FAILED, "Failed", 1, updateFilter),
        new VisorTaskSessionStateCheckbox(UNDEFINED, "Undefined", 1, updateFilter)
    )

    /**
     * Update filter action.
     */
    private[this] def updateFilter() {
        mdl.filterBySessionState(states.map(_.selectedState).flatten)
    }

    @impl def updated() {
        eventQueue {
            onTableSelectionOrDataChange()
        }
    }

    // *************************** Layout form ***************************
    VisorMigLayoutHelper(this, "ins 0, wrap", "[]15[]15[]15[]15[]5[]5[]5[]5[]push[]15[]5[]15[]5[]", "[][fill,grow]").
        add(showingLb).
        add(actualLb).
        add(selLb).
        add(new VisorLink(
            xmlElementToString(<html><u>Sessions colors</u></html>),
            xmlElementToString(<html>Click To See <b>Tasks Sessions States Color Codes</b></html>),
            (e: MouseEvent) => VisorTasksSessionsStatesColorsDialog.openFor(win))
        ).
        addAll(states).
        add(VisorButton(cancelAct)).
        add(VisorButton(tbl.selectAllAction)).
        add(VisorButton(tbl.selectNoneAction)).
        add(VisorButton(tbl.copyRowsAction)).
        add(VisorButton(tbl.exportAction)).
        add(ovrMsg.layered, "spanx, growx")

    (selMode: @unchecked) match {
        case SINGLE =>
            tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        case MULTIPLE =>
            tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
    }

    tbl.sortColumn(3)
    tbl.addPopup(Option(Seq(cancelAct, null) ++ tbl.popupActions))

    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate) onTableSelectionOrDataChange()
    })

    enableActions()

    /**
     * Update enabling actions due to table selection.
     */
    private[this] def enableActions() {
        if (mdl.candidatesToCancel(emptyAsAll).nonEmpty) {
            cancelAct.setTooltip(xmlElementToString(<html><b>Cancel</b> Selected Tasks Sessions</html>))
            cancelAct.setEnabled(true)
        }
        else {
            cancelAct.setEnabled(false)
            cancelAct.setTooltip(xmlElementToString(<html>No Tasks Sessions To <b>Cancel</b></html>))
        }
    }

    /**
     * Updates top labels data.
     *
     * @param sho Showing.
     * @param act Actual.
     * @param sel Selected.
     */
    private[this] def updateLabels(sho: Int, act: Int, sel: Int): Unit = {
        showingLb.setNumber(sho)
        actualLb.setNumber(act)
        selLb.setSelected(sel, emptyAsAll)
    }

    /**
     * Perform task selection processing.
     */
    private[this] def onTableSelectionOrDataChange() {
        updateLabels(mdl.getRowCount, mdl.currActualSize, tbl.getSelectedRowCount)

        val selMdl = tbl.getSelectionModel

        var sesIds = mutable.ArrayBuffer.empty[GridUuid]

        // Get sessions ids selected in UI.
        for (i <- 0 until mdl.getRowCount if selMdl.isSelectedIndex(i))
            sesIds += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[GridUuid]

        if (sesIds.isEmpty && emptyAsAll) {
            // Get all sessions ids.
            for (i <- 0 until mdl.getRowCount)
                sesIds +=  mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[GridUuid]
        }

        sesIds = sesIds.sorted

        enableActions()

        if (VisorCollectionUtils.different(lastSelectedSesIds, sesIds)) {
            lastSelectedSesIds = sesIds

            fireFiltered(lastSelectedSesIds)
        }
    }

    /**
     * Filter by task names.
     *
     * @param taskNames Task names to filter by.
     */
    def filterByTaskNames(taskNames: Seq[String]) {
        clearSelection()

        mdl.filterByTaskNames(taskNames)
    }

    /**
     * Clear selection.
     */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
     * Updates tasks sessions list.
     */
    def updatePanelAsync() {
        mdl.updateModelAsync()
    }

    /**
     * Cleaning before removing.
     */
    def cleanup() {
        clearSelection()

        mdl.setCompoundUpdateListener(null)
    }
}
