package org.renvano.visor.gui.tabs.compute

import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import java.awt.event._
import javax.swing.ListSelectionModel._
import com.jidesoft.swing.JideScrollPane
import javax.swing.event.{TableModelEvent, TableModelListener, ListSelectionListener, ListSelectionEvent}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.{VisorDynamicTableModelListener, VisorTable}
import org.renvano.visor.gui._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener, VisorNodesSelector}
import org.renvano.visor.gui.model.VisorTaskSessionState._
import org.renvano.visor.gui.plaf.VisorTheme
import scala.collection.mutable.ArrayBuffer
import scala.collection.immutable
import org.renvano.grid.lang.utils.GridUuid

/**
 * Tasks sessions panel.
 *
 */
private[compute] class VisorTasksSessionsPanel(
    selMode: VisorTableSelectionMode = MULTIPLE,
    emptyAsAll: Boolean = true
)
    extends VisorPanel
    with VisorDynamicTableModelListener
    with VisorNodesSelectionListener
    with VisorTasksSelectionListener
    with VisorTasksSessionsSelector
    with VisorTasksDriverSelectionListener {
    assert(selMode != null)

    private[compute] val mdl = new VisorTasksSessionsTableModel

    /** Nodes selection source. */
    private[compute] var nodesSrc: VisorNodesSelector = null

    private[this] val showingLb =
        VisorStyledLabel(
            "",
            VisorGuiUtils.xmlElementToString(
        <html>
            <b>Total</b> Number Of Sessions <b>Showing</b> => %s<br/>
            Up to {VisorFormat.number(mdl.SHOW_LIMIT)} last sessions are displayed.<br/>
            This limit is distributed <b>evenly between selected tasks</b>
        </html>
            )
        )

    private[this] val actualLb =
        VisorStyledLabel(
            "",
            VisorGuiUtils.xmlElementToString(
                <html><b>Total</b> Number Of <b>Actual</b> Sessions For Selected Tasks => %s</html>
            )
        )

    private[this] val selLb =
        VisorStyledLabel(
            "",
            VisorGuiUtils.xmlElementToString(
                <html>Number Of <b>Selected</b> Sessions => %s</html>
            )
        )

    // Initial labels values.
    updateLabels(0, 0, 0)

    /** Table presenter. */
    private[this] val tbl = new VisorTable(mdl)

    private[this] val cancelAct = VisorAction(name = "Cancel", icon = "bullet_square_glass_red", hideActionText = true,
        body = (_: ActionEvent) => {
        val sessions = mdl.candidatesToCancel(emptyAsAll)
        if (VisorTasksSessionsCancelDialog.confirmCancellation(win, sessions))
            mdl.cancelSessions(sessions)
    })

    /** Last selected tasks sessions IDs. */
    private[compute] var lastSelectedSesIds: immutable.Seq[GridUuid] = Nil

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Sessions", "Were any tasks executed?")

    ovrMsg.showMessage(mdl.getRowCount == 0)

    /** Shows overlay message when table is empty. */
    mdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            ovrMsg.showMessage(mdl.getRowCount == 0)
        }
    })

    /* Task session states. */
    private[this] val states = immutable.Seq(
        new VisorTaskSessionStateCheckbox(STARTED, "Started", 2, updateFilter),
        new VisorTaskSessionStateCheckbox(FINISHED, "Finished", 2, updateFilter),
        new VisorTaskSessionStateCheckbox(TIMEDOUT, "Timed Out", 2, updateFilter),
        new VisorTaskSessionStateCheckbox(FAILED, "Failed", 1, updateFilter),
        new VisorTaskSessionStateCheckbox(UNDEFINED, "Undefined", 1, updateFilter)
    )

    VisorMigLayoutHelper(this, "ins 0, wrap", "[]15[]15[]15[]15[]5[]5[]5[]5[]push[]15[]5[]15[]5[]", "[][fill,grow]")
        .add(showingLb)
        .add(actualLb)
        .add(selLb)
        .add(new VisorLink(
            VisorGuiUtils.xmlElementToString(<html><u>Sessions colors</u></html>),
            VisorGuiUtils.xmlElementToString(<html>Click To See <b>Tasks Sessions States Color Codes</b></html>),
            (_: MouseEvent) => VisorTasksSessionsStatesColorsDialog.openFor(win)
        )).addAll(states)
        .add(VisorButton(cancelAct))
        .add(VisorButton(tbl.selectAllAction))
        .add(VisorButton(tbl.selectNoneAction))
        .add(VisorButton(tbl.copyRowsAction))
        .add(VisorButton(tbl.exportAction))
        .add(ovrMsg.layered, "spanx, growx")

    // Selection mode.
    selMode match {
        case SINGLE => tbl.setSelectionMode(SINGLE_SELECTION)
        case MULTIPLE => tbl.setSelectionMode(MULTIPLE_INTERVAL_SELECTION)
    }

    mdl.dynamicListener = this
    mdl.sortableTable = tbl

    tbl.sortColumn(3)
    tbl.addPopup(Option(immutable.Seq(cancelAct, null) ++ tbl.popupActions))

    // *************************************************************************
    // Table selection listener.

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isUpdating) {
                onTableSelectionOrDataChange()
            }
        }
    })

    enableActions()

    /**
     * Applies sessions states filter selected by checkboxes.
     */
    private[this] def updateFilter() {
        mdl.filterBySessionState(states.map(_.selectedState).flatten)
    }

    /**
     *  On update callback that is invoked when the data in model and view are updated.
     *
     * @param changed Flag indicating some actual changes in data or not.
     */
    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed) {
            VisorGuiUtils.eventQueue(onTableSelectionOrDataChange())
        }
    }

    /**
     * Nodes selection listener callback.
     *
     * @param e Nodes selection event.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        mdl.onChange(e)
    }

    /**
     * Tasks selection listener callback.
     *
     * @param e Task selection event.
     */
    @impl def onTasksSelectionChange(e: VisorTasksSelectionEvent) {
        // Clear current selection;
        tbl.getSelectionModel.clearSelection()

        mdl.onTasksSelectionChange(e)
    }

    /**
     * Tasks driver listener callback.
     *
     * @param isNodesSelectionDriver If {{{true}}} then listen to nodes selection,
     *      otherwise stop listening to it.
     */
    @impl def onDriverChange(isNodesSelectionDriver: Boolean) {
        // Clear current selection;
        tbl.getSelectionModel.clearSelection()

        mdl.onGuiModelUpdate()

        if (isNodesSelectionDriver) {
            nodesSrc.addListener(this)
            nodesSrc.addListener(mdl)
        }
        else {
            nodesSrc.removeListener(this)
            nodesSrc.removeListener(mdl)
        }
    }

    /**
     * Cleanup panel.
     */
    def cleanup() {
        nodesSrc.removeListener(this)
        nodesSrc.removeListener(mdl)
    }

    /**
     * Updates state of actions.
     */
    private[this] def enableActions() {
        if (mdl.candidatesToCancel(emptyAsAll).nonEmpty) {
            cancelAct.setTooltip(
                VisorGuiUtils.xmlElementToString(
                    <html><b>Cancel</b> Selected Tasks Sessions</html>
                )
            )
            cancelAct.setEnabled(true)
        }
        else {
            cancelAct.setEnabled(false)

            cancelAct.setTooltip(
                VisorGuiUtils.xmlElementToString(
                    <html>No Tasks Sessions To <b>Cancel</b></html>
                )
            )
        }
    }

    /**
     * @param sho Number of shown sessions.
     * @param act Actual number of sessions.
     * @param sel Number of selected sessions.
     */
    private[this] def updateLabels(sho: Int, act: Int, sel: Int) {
        showingLb.setNumberTitled("Sessions Showing:", sho)
        actualLb.setNumberTitled("Actual:", act)
        selLb.setSelected(sel, emptyAsAll)
    }

    /**
     * Table selection or data change handler.
     */
    private[this] def onTableSelectionOrDataChange() {
        updateLabels(mdl.getRowCount, mdl.currentActualSize, tbl.getSelectedRowCount)

        val selMdl = tbl.getSelectionModel

        var sesIds = ArrayBuffer.empty[GridUuid]

        (0 until mdl.getRowCount).foreach(i => {
            if (selMdl.isSelectedIndex(i)) {
                sesIds += mdl.getValueAt(
                    tbl.getActualRowAt(i),
                    0
                ).asInstanceOf[GridUuid]
            }
        })

        if (sesIds.isEmpty && emptyAsAll)
            (0 until mdl.getRowCount).foreach(i => sesIds += mdl.getValueAt(
                tbl.getActualRowAt(i),
                0
            ).asInstanceOf[GridUuid])

        sesIds = sesIds.sorted

        enableActions()

        lastSelectedSesIds = sesIds.toList

        notifyListeners(lastSelectedSesIds, this)
    }

    /**
     * Notifies listeners.
     *
     * @param ids Selected tasks sessions IDs.
     * @param src Selection source.
     */
    private[this] def notifyListeners(ids: immutable.Seq[GridUuid], src: VisorTasksSessionsSelector) {
        assert(ids != null)
        assert(src != null)

        val evt = new VisorTasksSessionsSelectionEvent {
            override def sesIds: immutable.Seq[GridUuid] = ids

            override def source: VisorTasksSessionsSelector = src

            override def emptyAsAll = VisorTasksSessionsPanel.this.emptyAsAll
        }

        // Notify all listeners.
        fireTasksSessionsSelectionChanged(evt)
    }
}

/**
 * Checkbox that controls filtering tasks by state.
 *
 * @param state Task session state.
 * @param tip Tip text.
 * @param dx Color swatch `dx` value.
 * @param onClick Click callback.
 */
private class VisorTaskSessionStateCheckbox(
    state: VisorTaskSessionState,
    tip: String,
    dx: Int,
    onClick: => Unit) extends VisorColorSwatchCheckBox(
    VisorTheme.TASKS_SESSIONS_SHORT_NAMES(state),
    VisorGuiUtils.xmlElementToString(<html>Click To Hide <b>{tip}</b> Tasks Sessions</html>),
    VisorGuiUtils.xmlElementToString(<html>Click To Show <b>{tip}</b> Tasks Sessions</html>),
    VisorTheme.TASKS_SESSIONS_COLOR_SCHEME(state),
    dx,
    true,
    onClick) {
    /**
     * @return `Some` with state if checkbox is selected and `None` otherwise.
     */
    def selectedState: Option[VisorTaskSessionState] = { if (isSelected) Some(state) else None }
}
