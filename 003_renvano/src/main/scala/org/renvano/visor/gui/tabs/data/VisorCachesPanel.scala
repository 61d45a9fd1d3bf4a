package org.renvano.visor.gui.tabs.data

import java.awt.event.ActionEvent

import org.renvano.grid.cache.GridCacheMode._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorSelectedNumberLabel, VisorNumberLabel, VisorOverlayBusyMessage}
import org.renvano.visor.gui._
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.tabs.data.VisorCachesActions._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener, VisorNodesSelector}

import com.jidesoft.swing.JideScrollPane
import java.awt.EventQueue.isDispatchThread
import java.util.UUID
import javax.swing.JPanel
import javax.swing.ListSelectionModel._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import scala.collection.mutable.ArrayBuffer

/**
 * Caches table panel.
 *
 * @param title Title.
 * @param selMode TAble selection mode.
 * @param emptyAsAll Whether or not empty selection is treated as 'all'.
 */
class VisorCachesPanel(
    title: String,
    selMode: VisorTableSelectionMode,
    emptyAsAll: Boolean = true)
    extends VisorPanel with VisorCachesSelector with VisorCompoundUpdateListener
    with VisorNodesSelectionListener with VisorCachesDriverSelectionListener {
    /** Node source. */
    var nodeSource: VisorNodesSelector = null
    /** Whether or not this selector is driver. */
    var isNodesSelectionDriver: Boolean = false
    /** Last selected cache names. */
    private[this] var lastSelectedCacheNames = Array.empty[String]
    /** Last selected node Ids. */
    private[this] var lastSelectedNodeIds = Array.empty[UUID]

    /** Cache tab action. */
    private[this] val cacheTabAct = VisorAction(
        "Cache",
        VisorGuiUtils.xmlElementToString(<html>Open <b>Cache Tab</b> For Selected Caches</html>),
        "data", act = (e: ActionEvent) => {
            selectedCacheNames().foreach(VisorGuiManager.frame.openCacheTab)
        }
    )

    /** Cache config action. */
    private[this] val cfgAct = VisorAction(
        "Config",
        VisorGuiUtils.xmlElementToString(<html>Opens <b>Cache Configuration Dialog</b> For Cache</html>),
        "data_information", act = (e: ActionEvent) => {
            config(selectedCacheNames()(0), lastSelectedNodeIds.headOption, win)
        }
    )

    /** Action to show SQL viewer. */
    private[this] val sqlViewerAct = VisorAction(
        "SQL", icon = "data_find", act = (e: ActionEvent) => {
            val caches = VisorGuiModel.cindy.caches

            val cache = selectedCacheNames().head

            openSqlViewer(lastSelectedNodeIds.filter(id => caches.get(id).exists(_.seq.exists(_.name == cache))), cache)
        }
    )

    /** Action to show node partitions. */
    private[this] val partsAct = VisorAction(
        "Partitions", icon = "data_gear", act = (e: ActionEvent) => {
            partitions(selectedCacheNames()(0), win)
        }
    )

    /** Compact cache action. */
    private[this] val compactAct = VisorAction(
        "Compact",
        VisorGuiUtils.xmlElementToString(<html><b>Compacts</b> Selected Caches On Selected Nodes</html>),
        "data_down", act = (e: ActionEvent) => {
            compact(lastSelectedNodeIds, selectedCacheNames(), win)
        }
    )

    /** Swap cache backups action. */
    private[this] val swBkpAct = VisorAction(
        "Swap",
        VisorGuiUtils.xmlElementToString(<html><b>Swap Backups</b> For Selected Caches On Selected Nodes</html>),
        "data_refresh", act = (e: ActionEvent) => {
            swapBackups(lastSelectedNodeIds, selectedCacheNames(), win)
        }
    )

    /** Clear cache action. */
    private[this] val clearAct = VisorAction(
        "Clear",
        VisorGuiUtils.xmlElementToString(<html><b>Clears</b> Selected Caches On Selected Nodes</html>),
        "data_delete", act = (e: ActionEvent) => {
            clear(lastSelectedNodeIds, selectedCacheNames(), win)
        }
    )

    /** Preload cache action. */
    private[this] val preloadAct = VisorAction(
        "Preload",
        icon = "data_progress", act = (e: ActionEvent) => {
            preload(lastSelectedNodeIds, selectedCacheNames(), win)
        }
    )

    /** Load cache action. */
    private[this] val loadAct = VisorAction(
        "Load",
        VisorGuiUtils.xmlElementToString(<html>
                <b>Loads All Values</b> From Underlying Persistent Storage For Selected Caches On Selected Nodes
            </html>),
        "data_into", act = (e: ActionEvent) => {
            load(lastSelectedNodeIds, selectedCacheNames(), win)
        }
    )

    /** Reset cache metrics action. */
    private[this] val resetAct = VisorAction(
        "Reset",
        VisorGuiUtils.xmlElementToString(<html>Reset <b>Metrics</b> For Selected Caches</html>),
        "clock_history", act = (e: ActionEvent) => {
            resetMetrics(selectedCacheNames(), win)
        }
    )

    /** Table model. */
    private[this] val mdl = new VisorCachesTableModel()

    /** Table. */
    private[this] val tbl = new VisorTable(mdl)

    tbl.doubleClickOrEnter = () => cacheTabAct.actionPerformed(null)

    /** Whether can preload or not. */
    private[this] def canPreload = {
        val sm = tbl.getSelectionModel

        val rows = if (sm.isSelectionEmpty && emptyAsAll) (0 until mdl.getRowCount) else {
            (0 until mdl.getRowCount).filter(i => sm.isSelectedIndex(i))
        }

        rows.exists(row => mdl.getValueAt(tbl.getActualRowAt(row), 1) == PARTITIONED)
    }

    /** Selected title label. */
    private[this] val titleLb = VisorNumberLabel(title,
        VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Caches Showing => %s</html>))

    /** Selected items label. */
    private[this] val selLb = VisorSelectedNumberLabel(
        VisorGuiUtils.xmlElementToString(<html><b>Number Of Selected</b> Caches => %s</html>))

    /** Overlay message for table. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Caches Found",
        "Make sure you connected to the right grid."
    )

    assert(title != null)
    assert(selMode != null)

    mdl.setCompoundUpdateListener(this)

    private[this] def makeStyledTitle(cnt: Int) = title + ": {" + cnt + ":b}"
    private[this] def makeStyledSelected(cnt: Int) = {
        if (cnt == 0 && emptyAsAll)
            "Selected: {" + cnt + ":b}{all:sb}"
        else
            "Selected: {" + cnt + ":b}"
    }

    mdl.setOverlay(ovrMsg)

    /** Selected cache names. */
    private[data] def selectedCacheNames(): Array[String] = {
        val sm = tbl.getSelectionModel

        val names = ArrayBuffer.empty[String]

        (0 until mdl.getRowCount).foreach(i => {
            if (sm.isSelectedIndex(i))
                names += mdl.getValueAt(tbl.getActualRowAt(i), 0).toString
        })

        if (names.isEmpty && emptyAsAll)
            (0 until mdl.getRowCount).foreach(i => names += mdl.getValueAt(tbl.getActualRowAt(i), 0).toString)

        names.sorted.toArray
    }

    /** Enables actions and updates their tooltips for the current selection. */
    private[this] def enableActions(f: Boolean, single: Boolean) {
        cacheTabAct.setEnabled(f)
        swBkpAct.setEnabled(f)
        compactAct.setEnabled(f)
        clearAct.setEnabled(f)
        loadAct.setEnabled(f)
        cfgAct.setEnabled(f)
        resetAct.setEnabled(f)

        if (canPreload)
            preloadAct.setEnabledAndTip(f,
                <html>Triggers <b>Preloading</b> For Selected Caches On Selected Nodes</html>)
        else
            preloadAct.setEnabledAndTip(false,
                <span><b>Forced Preloading</b> Is Not Supported For <b>Local</b>
                Or <b>Replicated</b> Caches</span>
            )

        if (single) {
            sqlViewerAct.setEnabledAndTip(f,
                <span>Opens <b>Sql Viewer</b> For Selected Cache And Selected Nodes With This Cache</span>)

            if (canPreload)
                partsAct.setEnabledAndTip(f,
                    <span>Show <b>Partitions Distribution</b> Across Nodes For Selected Cache</span>)
            else
                partsAct.setEnabledAndTip(false,
                    <span><b>Partitions Distribution</b> Is Not Supported For <b>Local</b>
                    Or <b>Replicated</b> Caches</span>
                )

        }
        else {
            sqlViewerAct.setEnabledAndTip(false,
                <span>Select <b>Single</b> Cache To
                Open <b>Sql Viewer</b></span>)

            partsAct.setEnabledAndTip(false,
                <span>Select <b>Single Partitioned</b> Cache To
                Show <b>Partitions Distribution</b> Across Nodes</span>)

            cfgAct.setEnabledAndTip(false,
                <span>Select <b>Single</b> Cache To
                Show Its Configuration</span>)
        }
    }

    /**
     * Table selection and data change listener.
     */
    private[this] def onTableSelectionOrDataChange() {
        assert(isDispatchThread)

        titleLb.setNumber(mdl.getRowCount)
        selLb.setSelected(tbl.getSelectedRowCount)

        val names = selectedCacheNames()

        enableActions(names.nonEmpty && lastSelectedNodeIds.nonEmpty, names.length == 1)

        if (!lastSelectedCacheNames.sameElements(names)) {
            lastSelectedCacheNames = names

            notifyListeners(names, this)
        }
    }

    /** Compound listener notifier. */
    @impl def updated() {
        VisorGuiUtils.eventQueue(onTableSelectionOrDataChange)
    }

    // +============================+
    // | Layout of static elements. |
    // +============================+

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        // Panel with actions and selected label.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]15[]15[]15[]5[]5[]5[]5[]5[]5[]15[]5[]15[]5[]")
            .add(titleLb)
            .add(selLb)
            .add(VisorButton(cacheTabAct))
            .add(VisorButton(cfgAct))
            .add(VisorButton(partsAct))
            .add(VisorButton(sqlViewerAct))
            .add(VisorButton(clearAct))
            .add(VisorButton(compactAct))
            .add(VisorButton(swBkpAct))
            .add(VisorButton(preloadAct))
            .add(VisorButton(loadAct))
            .add(VisorButton(resetAct))
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(ovrMsg.layered)

    /**
     * Cleanups listeners.
     */
    private[data] def cleanup() {
        nodeSource.removeNodesSelectionListener(this)
        nodeSource.removeNodesSelectionListener(mdl)

        mdl.cleanup()
    }

    // +-------------------------------------------+
    // |     Data of table and its controls.       |
    // +-------------------------------------------+

    selMode match {
        case MULTIPLE => tbl.setSelectionMode(MULTIPLE_INTERVAL_SELECTION)
        case SINGLE => tbl.setSelectionMode(SINGLE_SELECTION)

        case NONE =>
            assert(false)
    }

    // Start with action in disabled state.
    enableActions(false, false)

    tbl.sortColumn(0)
    // Add actions popup menu.
    tbl.addPopup(
        Some(Seq(
            cacheTabAct,
            cfgAct,
            partsAct,
            sqlViewerAct,
            clearAct,
            compactAct,
            swBkpAct,
            preloadAct,
            loadAct,
            resetAct,
            null
        ) ++ tbl.popupActions)
    )

    // Listener for change selection in table (include data change).
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        def valueChanged(e: ListSelectionEvent) {
            if (!e.getValueIsAdjusting && !isCompoundUpdate) {
                onTableSelectionOrDataChange()
            }
        }
    })

    /**
     * Notify listeners.
     *
     * @param names Selected cache names.
     * @param src Selection source.
     */
    private[this] def notifyListeners(names: Seq[String], src: VisorCachesSelector) {
        assert(names != null)
        assert(src != null)

        val evt = new VisorCachesSelectionEvent {
            val source = src
            val cacheNames = names
            val emptyAsAll = VisorCachesPanel.this.emptyAsAll
        }

        fireCachesSelectionChanged(evt)
    }

    /**
     * Clears this selector selection (move it to clean, unselected state).
     */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
     * Process nodes selection changes.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        lastSelectedNodeIds = e.nodeIds.toArray

        if (isNodesSelectionDriver)
            clearSelection()
        else
            onTableSelectionOrDataChange()
    }

    /**
     * Process driver changes.
     */
    @impl def onDriverChange(isNodesSelectionDriver: Boolean) {
        this.isNodesSelectionDriver = isNodesSelectionDriver

        mdl.updateModel()

        if (isNodesSelectionDriver)
            nodeSource.addNodesSelectionListener(mdl)
        else {
            nodeSource.removeNodesSelectionListener(mdl)

            mdl.nids = VisorGuiModel.cindy.nodeIds
        }
    }
}
