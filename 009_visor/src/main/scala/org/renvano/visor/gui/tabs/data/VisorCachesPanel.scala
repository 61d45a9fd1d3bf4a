package org.renvano.visor.gui.tabs.data

import com.jidesoft.swing.JideScrollPane

import java.awt.EventQueue
import java.util.UUID
import javax.swing._
import javax.swing.event._

import org.renvano.grid.cache.GridCacheMode._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener, VisorNodesSelector}
import org.renvano.visor.gui.tabs.data.VisorCachesActions._

/**
 * Caches panel.
 *
 * @param title Title.
 * @param selMode Table selection mode.
 * @param emptyAsAll Whether or not zero selected considered as all.
 */
class VisorCachesPanel(
    title: String,
    selMode: VisorTableSelectionMode,
    emptyAsAll: Boolean = true
) extends VisorPanel with VisorCachesSelector with VisorDynamicTableModelListener with VisorNodesSelectionListener with VisorCachesDriverSelectionListener {
    // Driver of node selection.
    var nodeSource: VisorNodesSelector = null

    // Last selected caches.
    private[this] var lastSelectedCacheNames = Array.empty[String]

    // Last selected nodes.
    private[this] var lastSelectedNodeIds = Array.empty[UUID]

    private[this] val cacheTabAct = VisorAction(
        name = "Cache",
        tooltip = "<html>Open <b>Cache Tab</b> For Selected Caches</html>",
        icon = "data",
        body = _ => selectedCacheNames().foreach(VisorGuiManager.frame.openCacheTab(_))
    )

    private[this] val cfgAct = VisorAction(
        name = "Config",
        tooltip = "<html>Opens <b>Cache Configuration Dialog</b> For Cache</html>",
        icon = "data_gear",
        body = _ => config(selectedCacheNames()(0), win)
    )

    private[this] val sqlViewerAct = VisorAction(
        name = "SQL",
        icon = "data_find",
        body = _ => {
            val caches = VisorGuiModel.cindy.caches
            val cacheName = selectedCacheNames().head

            VisorCachesActions.openSqlViewer(
                lastSelectedNodeIds.filter(uuid => caches.get(uuid).exists {
                    seq => seq.exists(cache => cache.name == cacheName)
                }),
                cacheName
            )
        }
    )

    private[this] val partsAct = VisorAction(
        name = "Partitions",
        icon = "data_information",
        body = _ => partitions(selectedCacheNames()(0), win)
    )

    private[this] val compactAct = VisorAction(
        name = "Compact",
        tooltip = "<html><b>Compacts</b> Selected Caches</html>",
        icon = "data_down",
        body = _ => compact(lastSelectedNodeIds, selectedCacheNames(), win)
    )

    private[this] val swBkpAct = VisorAction(
        name = "Swap",
        tooltip = "<html><b>Swap Backups</b> For Selected Caches</html>",
        icon = "data_refresh",
        body = _ => swapBackups(lastSelectedNodeIds, selectedCacheNames(), win)
    )

    private[this] val clearAct = VisorAction(
        name = "Clear",
        tooltip = "<html><b>Clears</b> Selected Caches</html>",
        icon = "data_delete",
        body = _ => clear(lastSelectedNodeIds, selectedCacheNames(), win)
    )

    private[this] val preloadAct = VisorAction(
        name = "Preload",
        icon = "data_progress",
        body = _ => preload(lastSelectedNodeIds, selectedCacheNames(), win)
    )

    private[this] val loadAct = VisorAction(
        name = "Load",
        tooltip = "<html><b>Loads All Values</b> From Underlying Persistent Storage For Selected Caches</html>",
        icon = "data_into",
        body = _ => load(lastSelectedNodeIds, selectedCacheNames(), win)
    )

    private[this] val resetAct = VisorAction(
        name = "Reset",
        icon = "clock_history",
        tooltip = xmlElementToString(<html>Reset <b>Metrics</b> For Selected Caches</html>),
        body = _ => resetMetrics(selectedCacheNames(), win)
    )

    private[this] val titleLb = VisorStyledLabel(makeStyledTitle(0))

    private[this] val selLb = VisorStyledLabel(makeStyledSelected(0))

    private[this] val mdl = new VisorCachesTableModel()

    private[this] val tbl = new VisorTable(mdl, true)

    tbl.doubleClickOrEnter = () => cacheTabAct.actionPerformed(null)

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Caches Found",
        "Make sure you connected to the right grid.")

    assert(title != null)
    assert(selMode != null)

    titleLb.setToolTipText("<html><b>Total</b> Number Of Caches Showing</html>")
    selLb.setToolTipText("<html>Number Of <b>Selected</b> Caches</html>")

    ovrMsg.showMessage(mdl.getRowCount == 0)

    mdl.addTableModelListener(new TableModelListener() {
        override def tableChanged(e: TableModelEvent) {
            ovrMsg.showMessage(mdl.getRowCount == 0)
        }
    })

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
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

    // Change table selection model.
    selMode match {
        case SINGLE => tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        case MULTIPLE => tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)

        // Makes no sense to have table without selection.
        case NONE => assert(false)
    }

    // Change buttons actions enable state for new selection.
    enableActions(false, false)

    // Wire up actions to table model.
    mdl.dynamicListener = this
    mdl.sortableTable = tbl

    // Set default sorting by cache name.
    tbl.sortColumn(0)

    tbl.addPopup(
        Some(
            Seq(
                cacheTabAct, cfgAct, partsAct, sqlViewerAct, clearAct, compactAct, swBkpAct, preloadAct, loadAct,
                resetAct,
                null
            ) ++ tbl.popupActions
        )
    )

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        def valueChanged(evt: ListSelectionEvent) {
            // Skip intermediate events.
            if (evt.getValueIsAdjusting)
                return

            // Do not handle selection change if model updates in progress.
            if (isUpdating)
                return

            onTableSelectionOrDataChange()
        }
    })

    /**
     * Called when table model data is updated.
     */
    override def updated(changed: Boolean) {
        super.updated(changed)

        // Refresh GUI on change.
        if (changed)
            eventQueue(onTableSelectionOrDataChange)
    }

    /**
     * Implementation for `VisorNodesSelectionListener`.
     *
     * @param e Nodes selection change event.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        // Save selected nodes.
        lastSelectedNodeIds = e.nodeIds.toArray

        // Clear selection in caches.
        tbl.getSelectionModel.clearSelection()
    }

    /**
     * Implementation for `VisorCachesDriverSelectionListener`.
     *
     * @param isNodesSelectionDriver `True` if caches panel should drive nodes selection.
     */
    @impl def onDriverChange(isNodesSelectionDriver: Boolean) {
        // Immediately refresh GUI model.
        mdl.onGuiModelUpdate()

        if (isNodesSelectionDriver) {
            nodeSource.addListener(this)
            nodeSource.addListener(mdl)
        }
        else {
            nodeSource.removeListener(this)
            nodeSource.removeListener(mdl)
        }
    }

    /**
     * Cleanup panel.
     */
    private[data] def cleanup() {
        nodeSource.removeListener(this)
        nodeSource.removeListener(mdl)
    }

    /**
     * Enable/disable actions.
     *
     * @param f Enable flag.
     * @param single Single selection flag.
     */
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
                <span>Triggers <b>Preloading</b> For Selected Caches</span>)
        else
            preloadAct.setEnabledAndTip(false,
                <span><b>Forced Preloading</b> Is Not Supported For <b>Local</b>
                Or <b>Replicated</b> Caches</span>)

        if (single) {
            sqlViewerAct.setEnabledAndTip(f,
                <span>Opens <b>Sql Viewer</b> For Selected Cache And Selected Nodes With This Cache</span>)

            if (canPreload)
                partsAct.setEnabledAndTip(f,
                    <span>Show <b>Partitions Distribution</b> Across Nodes For Selected Cache</span>)
            else
                partsAct.setEnabledAndTip(false,
                    <span><b>Partitions Distribution</b> Is Not Supported For <b>Local</b>
                    Or <b>Replicated</b> Caches</span>)
        }
        else {
            // Disable single cache actions.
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
     * Table selection change handler.
     */
    private[this] def onTableSelectionOrDataChange() {
        assert(EventQueue.isDispatchThread)

        // Update labels.
        titleLb.setStyledText(makeStyledTitle(mdl.getRowCount))
        selLb.setStyledText(makeStyledSelected(tbl.getSelectedRowCount))

        // Get selected cache names.
        val names = selectedCacheNames()

        // Change buttons actions enable state for new selection.
        enableActions(
            !names.isEmpty,
            names.length == 1
        )

        if (!lastSelectedCacheNames.sameElements(names)) {
            // Memoize selected cache names.
            lastSelectedCacheNames = names

            notifyListeners(names, this)
        }
    }

    /**
     * Gets selected cache names from table - it does not wait for event to be fired.
     */
    private[data] def selectedCacheNames(): Array[String] = {
        val sm = tbl.getSelectionModel

        val names = collection.mutable.ArrayBuffer.empty[String]

        for (i <- 0 until mdl.getRowCount) {
            if (sm.isSelectedIndex(i)) {
                names += mdl.getValueAt(tbl.getActualRowAt(i), 0).toString
            }
        }

        // Empty selection and with 'all' means - all.
        if (names.isEmpty && emptyAsAll) {
            for (i <- 0 until mdl.getRowCount) {
                names += mdl.getValueAt(tbl.getActualRowAt(i), 0).toString
            }
        }

        names.sorted.toArray
    }

    /**
     * Check if pre-load action is enabled.
     *
     * @return `True` if one of selected rows is 'PARTITIONED' cache.
     */
    private[this] def canPreload: Boolean = {
        val sm = tbl.getSelectionModel

        val rows = if (sm.isSelectionEmpty && emptyAsAll) 0 until mdl.getRowCount else 0 until mdl.getRowCount filter sm.isSelectedIndex

        rows.find(row => mdl.getValueAt(tbl.getActualRowAt(row), 1) == PARTITIONED).isDefined
    }

    /**
     * Fires caches selection event.
     *
     * @param names Selected cache names.
     * @param src Origin of this event.
     */
    private[this] def notifyListeners(names: Seq[String], src: VisorCachesSelector) {
        assert(names != null)
        assert(src != null)

        val evt = new VisorCachesSelectionEvent {
            override def source = src
            override def cacheNames = names
            override def emptyAsAll = VisorCachesPanel.this.emptyAsAll
        }

        fireCachesSelectionChanged(evt)
    }

    /**
     * Calculates styled label for panel title.
     *
     * @param cnt Number of caches in title.
     */
    private[this] def makeStyledTitle(cnt: Int) = {
        title + ": {" + cnt + ":b}"
    }

    /**
     * Calculates styled label for selected count.
     *
     * @param cnt Number of selected caches.
     */
    private[this] def makeStyledSelected(cnt: Int) = {
        if (cnt == 0 && emptyAsAll)
            "Selected: {" + cnt + ":b}{all:sb}"
        else
            "Selected: {" + cnt + ":b}"
    }
}
