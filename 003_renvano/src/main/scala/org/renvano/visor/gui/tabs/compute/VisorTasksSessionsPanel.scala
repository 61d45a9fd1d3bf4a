package org.renvano.visor.gui.tabs.compute

import java.awt.event.{ActionEvent, MouseEvent}

import com.jidesoft.swing.JideScrollPane
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTableSelectionMode, VisorTable}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener, VisorNodesSelector}
import VisorTableSelectionMode._
import org.renvano.visor.gui.model.data.VisorTaskSessionState
import VisorTaskSessionState._

import scala.collection.immutable.Seq

/**
 * Panel with tasks sessions table.
 */
class VisorTasksSessionsPanel(
    toggleTaskMonitoringAct: VisorAction,
    selMode: VisorTableSelectionMode = MULTIPLE,
    emptyAsAll: Boolean = true)
    extends VisorPanel
    with VisorCompoundUpdateListener
    with VisorNodesSelectionListener
    with VisorTasksSelectionListener
    with VisorTasksSessionsSelector
    with VisorTasksDriverSelectionListener {
    assert(toggleTaskMonitoringAct != null)
    assert(selMode != null)

    /** Data model. */
    private[compute] val mdl = new VisorTasksSessionsTableModel

    /** Nodes selection source. */
    private[compute] var nodesSrc: VisorNodesSelector = null

    /** Displays total sessions. */
    private[this] val showingLb = VisorNumberLabel("Sessions Showing:",
        <html>
            <b>Total Number</b> Of Sessions Showing => %s<br/>
            Up to {VisorFormat.number(mdl.SHOW_LIMIT)} last sessions are displayed.<br/>
            This limit is distributed <b>evenly between selected tasks</b>
        </html>
    )

    /** Displays actual total sessions. */
    private[this] val actualLb = VisorNumberLabel("Actual:",
        <html><b>Total Number</b> Of Actual Sessions For Selected Tasks => %s</html>
    )

    /** Displays selected sessions. */
    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Sessions => %s</html>
    )

    /**
     * Update statistic labels.
     */
    private[this] def updateLabels(sho: Int, act: Int, sel: Int) {
        showingLb.setNumber(sho)
        actualLb.setNumber(act)
        selLb.setSelected(sel, emptyAsAll)
    }

    updateLabels(0, 0, 0)

    /** Table with sessions. */
    private[this] val tbl = new VisorTable(mdl)

    /** Cancel sessions action. */
    private[this] val cancelAct = VisorAction("Cancel", icon = "bullet_square_glass_red", act = (_: ActionEvent) => {
        val sessions = mdl.candidatesToCancel(emptyAsAll)

        if (VisorTasksSessionsCancelDialog.confirmCancellation(win, sessions))
            mdl.cancelSessions(sessions)
    }, enabled = true)

    /** Last selected sessions IDs. */
    private[compute] var lastSelectedSesIds: Seq[GridUuid] = Nil

    /** Overlay message on top of tasks table. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Sessions",
        "Were any tasks executed?",
        Map("here" -> toggleTaskMonitoringAct)
    )

    // Listen to compound model updates.
    mdl.setCompoundUpdateListener(this)

    // Set overlay.
    mdl.setOverlay(ovrMsg)

    /** Tasks sessions state checkboxes. */
    private[this] val states = Seq(
        new VisorTaskSessionStateCheckbox(STARTED, "Started", 2, updateFilter),
        new VisorTaskSessionStateCheckbox(FINISHED, "Finished", 2, updateFilter),
        new VisorTaskSessionStateCheckbox(TIMEDOUT, "Timed Out", 2, updateFilter),
        new VisorTaskSessionStateCheckbox(FAILED, "Failed", 1, updateFilter),
        new VisorTaskSessionStateCheckbox(UNDEFINED, "Undefined", 1, updateFilter)
    )

    // Layout.
    VisorMigLayoutHelper(this,
        "ins 0, wrap",
        "[]15[]15[]15[]15[]5[]5[]5[]5[]push[]15[]5[]15[]5[]", "[][fill,grow]").
        add(showingLb).
        add(actualLb).
        add(selLb).
        add(new VisorLink(
            <html><u>Sessions colors</u></html>,
            <html>Click To See <b>Tasks Sessions States Color Codes</b></html>,
            (e: MouseEvent) => VisorTasksSessionsStatesColorsDialog.openFor(win))
        ).
        addAll(states).
        add(VisorButton(cancelAct)).
        add(VisorButton(tbl.selectAllAction)).
        add(VisorButton(tbl.selectNoneAction)).
        add(VisorButton(tbl.copyRowsAction)).
        add(VisorButton(tbl.exportAction)).
        add(ovrMsg.layered(), "spanx, growx")

    /** Control table selection mode. */
    selMode match {
        case SINGLE => tbl.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION)
        case MULTIPLE => tbl.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
    }

    // Default sort column.
    tbl.sortColumn(3)

    tbl.addPopup(Option(Seq(cancelAct, null) ++ tbl.popupActions))
    
    // Handle change in selection to take compound updates into account.
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        def valueChanged(e: ListSelectionEvent) {
            if (!e.getValueIsAdjusting && !isCompoundUpdate) {
                onTableSelectionOrDataChange()
            }
        }
    })

    // Init.
    enableActions()

    /**
     * Handler for state changes.
     */
    private[this] def updateFilter(): Unit = {
        mdl.filterBySessionState(states.map(_.selectedState()).flatten)
    }

    /**
     * Compound listener 'updated' callback implementation.
     */
    @impl def updated() {
        eventQueue(onTableSelectionOrDataChange)
    }

    /**
     * Nodes selection listener.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        mdl.onNodesSelectionChange(e)
    }

    /**
     * Tasks selection listener.
     */
    @impl def onTasksSelectionChange(e: VisorTasksSelectionEvent) {
        mdl.onTasksSelectionChange(e)

        clearSelection()
    }

    /**
     * Driver changed listener.
     *
     * @param isNodesSelectionDriver Whether or not nodes selection become a driver.
     */
    @impl def onDriverChange(isNodesSelectionDriver: Boolean) {
        cleanup()

        mdl.updateModelAsync()

        if (isNodesSelectionDriver) {
            nodesSrc.addNodesSelectionListener(this)
            nodesSrc.addNodesSelectionListener(mdl)
        }
        else {
            nodesSrc.removeNodesSelectionListener(this)
            nodesSrc.removeNodesSelectionListener(mdl)
        }
    }

    /**
     * Cleans up listeners.
     */
    def cleanup() {
        nodesSrc.removeNodesSelectionListener(this)
        nodesSrc.removeNodesSelectionListener(mdl)

        clearSelection()
    }

    /**
     * Enable cancel action.
     */
    private[this] def enableActions() {
        // Enable 'Cancel' only if cancellation can have effect.
        if (mdl.candidatesToCancel(emptyAsAll).nonEmpty) {
            cancelAct.setTooltip(<html><b>Cancel</b> Selected Tasks Sessions</html>)

            cancelAct.setEnabled(true)
        }
        else {
            cancelAct.setEnabled(false)
            cancelAct.setTooltip(<html>No Tasks Sessions To <b>Cancel</b></html>)
        }
    }

    /**
     * Table select and data change handler.
     */
    private[this] def onTableSelectionOrDataChange() {
        updateLabels(mdl.getRowCount, mdl.currentActualSize, tbl.getSelectedRowCount)

        val selMdl = tbl.getSelectionModel

        var sesIds = collection.mutable.ArrayBuffer.empty[GridUuid]

        // Note that iterating over rows and selection model is always
        // done on view.
        for (i <- 0 until mdl.getRowCount) {
            if (selMdl.isSelectedIndex(i))
                sesIds += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[GridUuid]
        }

        if (sesIds.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                sesIds += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[GridUuid]

        sesIds = sesIds.sorted

        enableActions()

        lastSelectedSesIds.synchronized {
            // Notify only on real changes.
            if (lastSelectedSesIds != sesIds.toList) {
                lastSelectedSesIds = sesIds.toList

                notifyListeners(lastSelectedSesIds, this)
            }
        }
    }

    /**
     * Notify listeners.
     */
    private[this] def notifyListeners(ids: Seq[GridUuid], src: VisorTasksSessionsSelector) {
        assert(ids != null)
        assert(src != null)

        val evt = new VisorTasksSessionsSelectionEvent() {
            def sesIds = ids

            def source = src

            def emptyAsAll: Boolean = VisorTasksSessionsPanel.this.emptyAsAll
        }

        fireTasksSessionsSelectionChanged(evt)
    }

    /**
     * Clears selection in panel.
     */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
     * Updates sessions asynchronously.
     */
    def updatePanelAsync() {
        mdl.updateModelAsync()
    }
}
