package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.common.table.{VisorTableSelectionMode, VisorDynamicTableModelListener, VisorTable}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.grid.util.scala.impl
import scala.collection.mutable.ArrayBuffer
import java.util.UUID
import org.renvano.visor.gui.VisorGuiManager
import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import org.renvano.visor.gui.common.{VisorOverlayBusyMessage, VisorPanel, VisorStyledLabel, VisorButton, VisorAction}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener, VisorNodesSelector}
import com.jidesoft.swing.JideScrollPane
import java.awt.EventQueue

/**
 * Caches panel.
 *
 * @param title Panel's title.
 * @param selMode Table selection mode.
 * @param emptyAsAll Empty selection as `all` selection flag.
 */
class VisorCachesPanel(
    title: String,
    selMode: VisorTableSelectionMode.VisorTableSelectionMode,
    emptyAsAll: Boolean = true) extends
    VisorPanel with VisorCachesSelector with VisorDynamicTableModelListener with
    VisorNodesSelectionListener with VisorCachesDriverSelectionListener {
    /** Node source to listen to when this panel drives nodes selection. */
    var nodeSource: VisorNodesSelector = null

    private[this] var lastSelectedCacheNames = Array.empty[String]
    private[this] var lastSelectedNodeIds = Array.empty[UUID]

    /**
     * Opens cache tab for selected caches.
     */
    private[this] val cacheTabAct = VisorAction("Cache", <html>Open <b>Cache Tab</b> For Selected Caches</html>, "data",
        act = _ => selectedCacheNames().foreach(VisorGuiManager.frame.openCacheTab))

    /**
     * Cache configuration.
     */
    private[this] val cfgAct = VisorAction("Config",
        <html>Opens <b>Cache Configuration Dialog</b> For Cache</html>, "data_information",
        act = _ => VisorCachesActions.config(selectedCacheNames()(0), lastSelectedNodeIds.headOption, win))

    /**
     * SQL viewer for cache.
     */
    private[this] val sqlViewerAct = VisorAction("SQL", icon = "data_find", act = _ => {
        val caches = VisorGuiModel.cindy.caches
        val cache = selectedCacheNames().head

        VisorCachesActions.openSqlViewer(lastSelectedNodeIds.filter(uuid => caches.get(uuid)
            .exists(_.exists(_.name == cache))), cache)
    })

    /**
     * Show cache partitions.
     */
    private[this] val partsAct = VisorAction("Partitions", icon = "data_gear",
        act = _ => VisorCachesActions.partitions(selectedCacheNames()(0), win))

    /**
     * Compact cache.
     */
    private[this] val compactAct = VisorAction("Compact", <html><b>Compacts</b> Selected Caches</html>, "data_down",
        act = _ => VisorCachesActions.compact(lastSelectedNodeIds, selectedCacheNames(), win))

    /**
     * Swap cache backups.
     */
    private[this] val swBkpAct = VisorAction("Swap", <html><b>Swap Backups</b> For Selected Caches</html>,
        "data_refresh",
        act = _ => VisorCachesActions.swapBackups(lastSelectedNodeIds, selectedCacheNames(), win))

    /**
     * Cache clearing action.
     */
    private[this] val clearAct = VisorAction("Clear", <html><b>Clears</b> Selected Caches</html>, "data_delete",
        act = _ => VisorCachesActions.clear(lastSelectedNodeIds, selectedCacheNames(), win))

    /**
     * Cache preloading action.
     */
    private[this] val preloadAct = VisorAction("Preload", icon = "data_progress",
        act = _ => VisorCachesActions.preload(lastSelectedNodeIds, selectedCacheNames(), win))

    /**
     * Loads values from persistent storage.
     */
    private[this] val loadAct = VisorAction("Load",
        <html><b>Loads All Values</b> From Underlying Persistent Storage For Selected Caches</html>, "data_into",
        act = _ => VisorCachesActions.load(lastSelectedNodeIds, selectedCacheNames(), win))

    /**
     * Resets metrics of selected caches.
     */
    private[this] val resetAct = VisorAction("Reset", icon = "clock_history",
        tip = <html>Reset <b>Metrics</b> For Selected Caches</html>,
        act = _ => VisorCachesActions.resetMetrics(selectedCacheNames(), win))

    // Panel labels.
    private[this] val titleLb = VisorStyledLabel(makeStyledTitle(0))
    private[this] val selLb = VisorStyledLabel(makeStyledSelected(0))

    // Table model & table.
    private[this] val mdl = new VisorCachesTableModel
    private[this] val tbl = new VisorTable(mdl)

    tbl.doubleClickOrEnter = () => {
        cacheTabAct.actionPerformed(null)
    }

    // Overlay message shown when table has no caches.
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Caches Found",
        "Make sure you connected to the right grid.")

    assert(title != null)
    assert(selMode != null)

    titleLb.setToolTipText(<html><b>Total</b> Number Of Caches Showing</html>)
    selLb.setToolTipText(<html>Number Of <b>Selected</b> Caches</html>)

    mdl.setOverlay(ovrMsg)

    // Add controls.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]15[]15[]15[]5[]5[]5[]5[]5[]5[]15[]5[]15[]5[]").
            add(titleLb).
            add(selLb).
            add(VisorButton(cacheTabAct)).
            add(VisorButton(cfgAct)).
            add(VisorButton(partsAct)).
            add(VisorButton(sqlViewerAct)).
            add(VisorButton(clearAct)).
            add(VisorButton(compactAct)).
            add(VisorButton(swBkpAct)).
            add(VisorButton(preloadAct)).
            add(VisorButton(loadAct)).
            add(VisorButton(resetAct)).
            add(VisorButton(tbl.selectAllAction)).
            add(VisorButton(tbl.selectNoneAction)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).
            container).
        add(ovrMsg.layered)

    // Set selection mode.
    selMode match {
        case VisorTableSelectionMode.SINGLE => tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        case VisorTableSelectionMode.MULTIPLE => tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        case VisorTableSelectionMode.NONE => assert(false)
    }

    /** Disable all dependent buttons. */
    enableActions(false, false)

    // Current table listener.
    mdl.dynamicListener = this

    tbl.sortColumn(0)
    tbl.addPopup(Some(
        Seq(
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
        ) ++
        tbl.popupActions
    ))

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        def valueChanged(evt: ListSelectionEvent) {
            // Do not process while mouse/keyboard is active (when model is adjusting).
            if (!evt.getValueIsAdjusting &&
                // Do not process while whole panel is updating.
                !isUpdating) {
                onTableSelectionOrDataChange()
            }
        }
    })

    /**
     * Refreshes labels and actions on the event queue when table data changed.
     *
     * @param changed Whether table data changed.
     */
    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed)
            eventQueue(onTableSelectionOrDataChange())
    }

    /**
     * Clears table selection.
     */
    def clearSelection() {
        tbl.getSelectionModel.clearSelection()
    }

    /**
     * Remembers selected nodes and clears caches selection.
     *
     * @param e Event.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        lastSelectedNodeIds = e.nodeIds.toArray

        clearSelection()
    }

    /**
     * Starts or stops listening to nodes selection.
     *
     * @param isNodesSelectionDriver Flag.
     */
    @impl def onDriverChange(isNodesSelectionDriver: Boolean) {
        mdl.onGuiModelUpdate()

        clearSelection()

        if (isNodesSelectionDriver) {
            nodeSource.addListener(this)
            nodeSource.addListener(mdl)
        }
        else {
            nodeSource.removeListener(this)
            nodeSource.removeListener(mdl)

            mdl.nids = Seq.empty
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
     * Enables rows actions.
     *
     * @param f `True` to enable, `false` to disable.
     * @param single `True` if only one row selected.
     */
    private[this] def enableActions(f: Boolean, single: Boolean) {
        // One row or more actions.
        cacheTabAct.setEnabled(f)
        swBkpAct.setEnabled(f)
        compactAct.setEnabled(f)
        clearAct.setEnabled(f)
        loadAct.setEnabled(f)
        cfgAct.setEnabled(f)
        resetAct.setEnabled(f)

        if (canPreload)
            preloadAct.setEnabledAndTip(f, <span>Triggers <b>Preloading</b> For Selected Caches</span>)
        else
            preloadAct.setEnabledAndTip(false, <span><b>Forced Preloading</b> Is Not Supported For <b>Local</b>
                Or <b>Replicated</b> Caches</span>)

        // Special actions.
        if (single) {
            sqlViewerAct.setEnabledAndTip(f,
                <span>Opens <b>Sql Viewer</b> For Selected Cache And Selected Nodes With This Cache</span>)

            if (canPreload)
                partsAct.setEnabledAndTip(f,
                    <span>Show <b>Partitions Distribution</b> Across Nodes For Selected Cache</span>)
            else
                partsAct.setEnabledAndTip(false, <span><b>Partitions Distribution</b> Is Not Supported For <b>Local</b>
                    Or <b>Replicated</b> Caches</span>)
        }
        else {
            sqlViewerAct.setEnabledAndTip(false, <span>Select <b>Single</b> Cache To
                Open <b>Sql Viewer</b></span>)
            partsAct.setEnabledAndTip(false, <span>Select <b>Single Partitioned</b> Cache To
                Show <b>Partitions Distribution</b> Across Nodes</span>)

            cfgAct.setEnabledAndTip(false, <span>Select <b>Single</b> Cache To
                Show Its Configuration</span>)
        }
    }

    /**
     * On table selection handler.
     */
    private[this] def onTableSelectionOrDataChange() {
        assert(EventQueue.isDispatchThread)

        titleLb.setStyledText(makeStyledTitle(mdl.getRowCount))
        selLb.setStyledText(makeStyledSelected(tbl.getSelectedRowCount))

        val names = selectedCacheNames()

        enableActions(names.nonEmpty, names.size == 1)

        if (!lastSelectedCacheNames.sameElements(names)) {
            lastSelectedCacheNames = names

            notifyListeners(names, this)
        }
    }

    /**
     * Gets collection of currently selected cache names.
     *
     * @return Selected cache names.
     */
    private[data] def selectedCacheNames(): Array[String] = {
        val sm = tbl.getSelectionModel

        val names = ArrayBuffer.empty[String]

        for (row <- 0 until mdl.getRowCount)
            if (sm.isSelectedIndex(row))
                names += mdl.getValueAt(tbl.getActualRowAt(row), 0).toString

        if (names.isEmpty && emptyAsAll)
            for (row <- 0 until mdl.getRowCount)
                names += mdl.getValueAt(tbl.getActualRowAt(row), 0).toString

        names.sorted.toArray
    }

    /**
     * Check if preload action is available for selected caches.
     *
     * @return `True` if preload action could be performed.
     */
    private[this] def canPreload: Boolean = {
        val sm = tbl.getSelectionModel

        val rows =
            if (sm.isSelectionEmpty && emptyAsAll) 0 until mdl.getRowCount
            else 0 until mdl.getRowCount filter (row => sm.isSelectedIndex(row))

        rows.exists(row => {
            val valueAt: AnyRef = mdl.getValueAt(tbl.getActualRowAt(row), 1)

            valueAt == org.renvano.grid.cache.GridCacheMode.PARTITIONED
        })
    }

    /**
     * Notifies all listeners.
     *
     * @param names Selected cache names.
     * @param src The source of sender.
     */
    private[this] def notifyListeners(names: Seq[String], src: VisorCachesSelector) {
        assert(names != null)
        assert(src != null)

        val evt = new VisorCachesSelectionEvent {
            override val source = src

            override val cacheNames = names

            override val emptyAsAll = VisorCachesPanel.this.emptyAsAll
        }

        fireCachesSelectionChanged(evt)
    }

    /**
     * Formats panel's title string.
     *
     * @param cnt Caches count.
     */
    private[this] def makeStyledTitle(cnt: Int) = title + ": {" + cnt + ":b}"

    /**
     * Formats selected string.
     *
     * @param cnt Count of selected caches.
     */
    private[this] def makeStyledSelected(cnt: Int) = {
        if (cnt == 0 && emptyAsAll)
            "Selected: {" + cnt + ":b}{all:sb}"
        else
            "Selected: {" + cnt + ":b}"
    }
}
