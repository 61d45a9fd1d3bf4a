package org.renvano.visor.gui.tabs.data

import java.util.UUID

import com.jidesoft.swing.JideScrollPane
import javax.swing.{JPanel, ListSelectionModel}

import org.renvano.grid.cache.GridCacheMode._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableSelectionMode}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.{VisorCollectionUtils, VisorGuiManager, VisorGuiUtils}

import scala.collection.mutable.{Buffer => MutableBuffer}

/**
 * Caches panel.
 */
class VisorCachesPanel(title: String, selMode: VisorTableSelectionMode.VisorTableSelectionMode, emptyAsAll: Boolean = true)
    extends VisorPanel with VisorCachesSelector with VisorCompoundUpdateListener with VisorMasterPanel[UUID, String] {
    private[this] var lastSelectedCacheNames: Seq[String] = Seq(null)
    private[this] var lastSelectedNodeIds: Seq[UUID] = Seq.empty

    private[this] val cacheTabAct = VisorAction("Cache",
        VisorGuiUtils.xmlElementToString(<html>Open <b>Cache Tab</b> For Selected Caches</html>),
        "data", body = { _ =>
        selectedCacheNames().foreach(VisorGuiManager.frame.openCacheTab)
    })

    private[this] val cfgAct = VisorAction("Config",
        VisorGuiUtils.xmlElementToString(<html>Opens <b>Cache Configuration Dialog</b> For Cache</html>),
        "data_information", body = { _ =>
        VisorCachesActions.config(selectedCacheNames()(0), lastSelectedNodeIds.headOption, win)
    })

    private[this] val sqlViewerAct = VisorAction("SQL", icon = "data_find", body = { _ =>
        val caches = VisorGuiModel.cindy.caches

        val cache = selectedCacheNames().head

        VisorCachesActions.openSqlViewer(
            lastSelectedNodeIds.filter(id => caches.get(id).exists(_.seq.exists(_.name == cache))).toSeq,
            cache
        )
    })

    private[this] val partsAct = VisorAction("Partitions", icon = "data_gear", body = { _ =>
        VisorCachesActions.partitions(selectedCacheNames()(0), win)
    })

    private[this] val compactAct = VisorAction("Compact",
        VisorGuiUtils.xmlElementToString(<html><b>Compacts</b> Selected Caches On Selected Nodes</html>),
        icon = "data_down", body = { _ =>
        VisorCachesActions.compact(lastSelectedNodeIds, selectedCacheNames(), win)
    })

    private[this] val swBkpAct = VisorAction("Swap",
        VisorGuiUtils.xmlElementToString(<html><b>Swap Backups</b> For Selected Caches On Selected Nodes</html>),
        "data_refresh", body = { _ =>
        VisorCachesActions.swapBackups(lastSelectedNodeIds, selectedCacheNames(), win)
    })

    private[this] val clearAct = VisorAction("Clear",
        VisorGuiUtils.xmlElementToString(<html><b>Clears</b> Selected Caches On Selected Nodes</html>),
        "data_delete", body = { _ =>
        VisorCachesActions.clear(lastSelectedNodeIds, selectedCacheNames(), win)
    })

    private[this] val preloadAct = VisorAction("Preload", icon = "data_progress", body = { _ =>
        VisorCachesActions.preload(lastSelectedNodeIds, selectedCacheNames(), win)
    })

    private[this] val loadAct = VisorAction("Load",
        VisorGuiUtils.xmlElementToString(<html>
                <b>Loads All Values</b> From Underlying Persistent Storage For Selected Caches On Selected Nodes
            </html>),
        icon = "data_into", body = { _ =>
        VisorCachesActions.load(lastSelectedNodeIds, selectedCacheNames(), win)
    })

    private[this] val resetAct = VisorAction("Reset",
        VisorGuiUtils.xmlElementToString(<html>Reset <b>Metrics</b> For Selected Caches</html>),
        "clock_history", body = { _ =>
        VisorCachesActions.resetMetrics(selectedCacheNames(), win)
    })

    private[this] val titleLb = VisorNumberLabel(
        title,
        VisorGuiUtils.xmlElementToString(<html><b>Total Number</b> Of Caches Showing => %s</html>)
    )

    private[this] val selLb = VisorSelectedNumberLabel(
        VisorGuiUtils.xmlElementToString(<html><b>Number Of Selected</b> Caches => %s</html>)
    )

    private[this] val mdl = new VisorCachesTableModel

    private[this] val tbl = new VisorTable(mdl)

    tbl.setDoubleClickAndEnterActions(cacheTabAct)

    private[this] val ovrMsg = VisorOverlayBusyMessage (
        new JideScrollPane(tbl),
        "No Caches Found",
        "Make sure you connected to the right grid."
    )

    assert(title != null)
    assert(selMode != null)

    @impl def updated() { VisorGuiUtils.eventQueue { onTableSelectionOrDataChange() } }

    mdl.addCompoundUpdateListener(this)

    /**
     * Clears selection of table.
     */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
     * Cleanup panel.
     */
    private[data] def cleanup() {
        mdl.cleanup()
    }

    mdl.setOverlay(ovrMsg)

    /**
     * Enable or disable actions when selected node changed.
     *
     * @param f `true` to enable actions.
     * @param single Single selection state.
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
            preloadAct.setEnabledAndTip(f, <span>Triggers <b>Preloading</b> For Selected Caches On Selected Nodes</span>)
        else
             preloadAct.setEnabledAndTip(false,
                <span><b>Forced Preloading</b> Is Not Supported For <b>Local</b>
                Or <b>Replicated</b> Caches</span>)

        if (single) {
            sqlViewerAct.setEnabledAndTip(f,
                <span>Opens <b>SQL Viewer</b> For Selected Cache And Selected Nodes With This Cache</span>)

            if (canPreload)
                partsAct.setEnabledAndTip(f, <span>Show <b>Partitions Distribution</b> Across Nodes For Selected Cache</span>)
            else
                partsAct.setEnabledAndTip(false,
                    <span><b>Partitions Distribution</b> Is Not Supported For <b>Local</b>
                    Or <b>Replicated</b> Caches</span>)
        }
        else {
            sqlViewerAct.setEnabledAndTip(false, <span>Select <b>Single</b> Cache To
                Open <b>SQL Viewer</b></span>)
            partsAct.setEnabledAndTip(false,
                <span>Select <b>Single Partitioned</b> Cache To
                Show <b>Partitions Distribution</b> Across Nodes</span>)
            cfgAct.setEnabledAndTip(false, <span>Select <b>Single</b> Cache To
                Show Its Configuration</span>)

        }
    }

    /**
     * Table selection handler.
     */
    private[this] def onTableSelectionOrDataChange() {
        titleLb.setNumber(mdl.getRowCount)
        selLb.setSelected(tbl.getSelectedRowCount)

        val names = selectedCacheNames()

        enableActions(names.nonEmpty && lastSelectedNodeIds.nonEmpty, names.size == 1)

        if (VisorCollectionUtils.different(lastSelectedCacheNames, names)) {
            lastSelectedCacheNames = names

            fireFiltered(lastSelectedCacheNames)
        }
    }

    /**
     * @return Collection of selected cache names.
     */
    private[data] def selectedCacheNames(): Seq[String] = {
        val sm = tbl.getSelectionModel

        val names = MutableBuffer.empty[String]

        for (i <- 0 until mdl.getRowCount)
             if (sm.isSelectedIndex(i))
                names += mdl.getValueAt(tbl.getActualRowAt(i), 0).toString

        // Default to all caches if none selected.
        if (names.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                names += mdl.getValueAt(tbl.getActualRowAt(i), 0).toString

        names.sorted
    }

    /**
     * @return `true` if any of the considered caches is partitioned.
     */
    private[this] def canPreload: Boolean = {
        val sm = tbl.getSelectionModel

        val rows = if (sm.isSelectionEmpty && emptyAsAll)
            0 until mdl.getRowCount
        else
            0 until mdl.getRowCount filter sm.isSelectedIndex

        rows.exists {
            row => mdl.getValueAt(tbl.getActualRowAt(row), 1) == PARTITIONED
        }
    }

    // Actions panel.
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
            .container
        )
        .add(ovrMsg.layered)

    selMode match {
        case VisorTableSelectionMode.SINGLE =>
            tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

        case VisorTableSelectionMode.MULTIPLE =>
            tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)

        case VisorTableSelectionMode.NONE => assert(false)
    }

    // Disable all actions.
    enableActions(false, false)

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
        ) ++ tbl.popupActions)
    )

    // Add selection listeners.
    tbl.addSelectionListener(e => if (!e.getValueIsAdjusting && !isCompoundUpdate) onTableSelectionOrDataChange())

    /** {@inheritDoc} */
    override def onRelatedChanged(parents: Seq[UUID]) {
        lastSelectedNodeIds = parents

        val names = selectedCacheNames()

        enableActions(f = names.nonEmpty && parents.nonEmpty, single = names.size == 1)
    }

    /**
     * Change selected node.
     *
     * @param parents Selected node ids.
     */
    @impl def onMasterChanged(parents: Seq[UUID]) {
        mdl.nids = Some(parents)

        clearSelection()

        mdl.updateModel()
    }

    /**
     * Switch to constant data.
     */
    override def switch() {
        mdl.nids = None

        clearSelection()

        mdl.updateModel()
    }
}
