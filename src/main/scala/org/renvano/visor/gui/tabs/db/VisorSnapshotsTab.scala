package org.renvano.visor.gui.tabs.db

import org.renvano.grid.internal.visor.database.snapshot._
import org.apache.ignite.internal.util.scala.impl

import javax.swing._
import javax.swing.event.ListSelectionEvent
import javax.swing.table._

import scala.collection.JavaConversions._
import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui._
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorCompoundUpdateListener
import org.renvano.visor.gui.common.VisorHeaderLabel
import org.renvano.visor.gui.common.VisorNumberLabel
import org.renvano.visor.gui.common.VisorOverlayBusyMessage
import org.renvano.visor.gui.common.VisorPanel
import org.renvano.visor.gui.common.VisorSelectedNumberLabel
import org.renvano.visor.gui.common.VisorSplitPane
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorBooleanTextCellRenderer
import org.renvano.visor.gui.common.renderers.VisorNodeId8CellRenderer
import org.renvano.visor.gui.common.renderers.VisorNullableNameCellRenderer
import org.renvano.visor.gui.common.renderers.VisorNumberCellRenderer
import org.renvano.visor.gui.common.renderers.VisorNumberCellRendererMode._
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.renderers.VisorTimeStampCellRenderer
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.table.VisorTableFilterTextField
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.visor.gui.tabs.data.VisorCachesActions
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.model.data.{VisorCacheDescriptor, VisorCacheWrapper}
import org.renvano.visor.gui.miglayout.{VisorMigLayoutHelper => mig}
import org.renvano.visor.gui.model.util.VisorModelUtils._

import java.util.Comparator

/**
 * Visor 'Snapshot' tab content.
 *
 * @param owner Visor tabbed pane that contains this tab.
 */
class VisorSnapshotsTab(override val owner: JTabbedPane) extends VisorDockableTab {
    @impl val name = VisorSnapshotsTab.NAME

    @impl val label = VisorTabComponent(this, "Snapshots", VisorSnapshotsTab.ICON)

    @impl val tooltip = VisorSnapshotsTab.TOOLTIP

    @impl val prefName = "tab.snapshot"

    override val historyName = Some(VisorSnapshotsTab.NAME)

    /** Whether or not force refresh on next update. */
    private var forceUpdate = false

    /** Nodes count label. */
    private[this] val nodesLb = VisorHeaderLabel(
        "Total Nodes:",
        <html><b>Total Nodes Count In Grid</b> => %s</html>
    )

    /** Hosts count label. */
    private[this] val hostsLb = VisorHeaderLabel(
        "Total Hosts:",
        <html><b>Total Hosts Count In Grid</b> => %s</html>
    )

    /** CPUs count label. */
    private[this] val cpusLb = VisorHeaderLabel(
        "Total CPUs:",
        <html><b>Total CPUs Count In Grid</b> => %s</html>
    )

    /** Total RAM count label. */
    private[this] val ramLb = VisorHeaderLabel(
        "Total RAM:",
        <html><b>Total Physical RAM Amount In Grid</b> => %s</html>
    )

    /** Heap size label. */
    private[this] val heapTotalLb = VisorHeaderLabel(
        "Total Heap Capacity:",
        <html><b>Total Heap Capacity In Grid</b> => %s</html>
    )

    /** Heap used label. */
    private[this] val heapUsedLb = VisorHeaderLabel(
        "Total Heap Used:",
        <html><b>Total Heap Memory Used In Grid</b> => %s</html>
    )

    /** Caches panel. */
    private[this] val cachesPnl = new VisorSnapshotCachesPanel

    cachesPnl.setMinimumSize(570, 150)

    /** Snapshots panel. */
    private[this] val snapshotsPnl = new VisorSnapshotsPanel

    snapshotsPnl.setMinimumSize(550, 150)

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorNodesPanel(
        "Nodes:",
        "SnapshotsTab",
        Seq("Topology Is Empty", "Make sure you connected to the right grid."),
        !_.client
    )

    nodesPnl.setMinimumHeight(150)

    /** Main panel. */
    {
        mig(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]").add(
            mig("ins 0, wrap", "[]\u2194[][]\u2194[][]\u2194[][]push", "[]2[top]").
                add(VisorStyledLabel(VisorImages.icon48(VisorSnapshotsTab.ICON)), "spany 2, top").
                addNamed(nodesLb).
                addNamed(cpusLb).
                addNamed(heapTotalLb).
                addNamed(hostsLb).
                addNamed(ramLb).
                addNamed(heapUsedLb).
                add(tabActionsButtons(), "east").
            container
        ).add(
            VisorSplitPane.vertical(
                nodesPnl,
                VisorSplitPane.horizontal(cachesPnl, snapshotsPnl, wideDivider = true),
                wideDivider = true
            )
        )

        updateTabAsync()

        VisorGuiModel.cindy.addListener(this, updateTabAsync)
    }

    /**
     * Called when tab is closed.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.removeListener(this)

        nodesPnl.cleanup()
        cachesPnl.cleanup()
        snapshotsPnl.cleanup()
    }

    /**
     * Refresh this tab.
     */
    override def refreshTab() {
        forceUpdate = true

        super.refreshTab()
    }

    override protected def internalFocusDefaultActiveControl() {
        nodesPnl.focusDefaultActiveComponent()
    }

    /**
     * Updates this tab with new data.
     */
    @impl protected def updateTab() {
        val hosts = VisorGuiModel.cindy.hosts
        val totalNodes = VisorGuiModel.cindy.nodes.size
        val totalHosts = hosts.size
        val totalCpus = (0 /: hosts)(_ + _.cpus)
        val totalRam = (0L /: hosts)(_ + _.totalMemory)

        val (heapTotal, heapUsed) = heapMetrics(VisorGuiModel.cindy.nodes)

        cachesPnl.updateModel()

        snapshotsPnl.updateModel(forceUpdate)

        val hasNodes = VisorGuiModel.cindy.nodes.nonEmpty

        // Update UI in EDT.
        VisorGuiUtils.eventQueue {
            nodesLb.setNumberIf(hasNodes, totalNodes)
            hostsLb.setNumberIf(hasNodes, totalHosts)
            cpusLb.setNumberIf(hasNodes, totalCpus)

            ramLb.setMemoryIf(hasNodes, totalRam)

            heapTotalLb.setMemoryIf(hasNodes, heapTotal)
            heapUsedLb.setMemoryIf(hasNodes, heapUsed)

            label.setEnabled(hosts.nonEmpty)
        }

        forceUpdate = false
    }
}

/**
 * Snapshot caches table model.
 */
private class VisorSnapshotCachesTableModel extends VisorFilterableTableModel {
    /** Table rows. */
    private[this] var rows: Seq[VisorCacheWrapper] = Seq.empty

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount() = 3

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Group"
            case 2 => "Mode"
        }
    }

    /**
     * @param col Column index.
     * @return Tool tip for the column.
     */
    @impl def getToolTipTextXml(col: Int) = {
        col match {
            case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Cache Group Name</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Cache Mode</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    override protected def filterRow(row: Int) = Array(
        findFirstInString(escapeName(unfilteredValueAt(row, 0).asInstanceOf[String])),
        findFirstInString(VisorGuiUtils.coalesce(unfilteredValueAt(row, 1).asInstanceOf[String], "n/a")),
        findFirstInString(unfilteredValueAt(row, 2).toString)
    )

    /**
     * @param row Unfiltered row index.
     * @return Text to filter in this row.
     */
    @impl protected[this] def textToFilter(row: Int) = ""

    /**
     * @return Number of unfiltered rows.
     */
    @impl def unfilteredRowCount = rows.size

    /**
     * Get unfiltered value at specified position.
     *
     * @param row Row index.
     * @param col Column index.
     * @return Value at specified position.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val cache = rows(row)

        col match {
            case 0 => cache.name
            case 1 => cache.group
            case 2 => cache.mode
        }
    }

    /**
     * @param col Column index.
     * @return Cell renderer for cells in given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => VisorNullableNameCellRenderer.cache(row => filterRange(row, 0))
            case 1 => VisorNullableNameCellRenderer.cacheGroup(row => filterRange(row, 1))
            case 2 => new VisorTextCellRenderer(align = SwingConstants.LEFT, highlight = row => filterRange(row, 2))
        }
    }

    /**
     * @param col Column index.
     * @return Comparator for the column.
     */
    override def columnComparator(col: Int) = VisorComparator.IGNORE_CASE_STR_COMP

    /**
     * @param col Column index.
     * @return Column width.
     */
    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 40
            case 1 => 30
            case 2 => 30
        }
    }

    /**
     * @param actualRow Unfiltered row index.
     * @return Key for given row. Key is an object that uniquely identifies row in the table.
     */
    @impl def selectionKeyAt(actualRow: Int): String =
        rows(actualRow).name

    /**
     * @return Selected caches.
     */
    def selectedCaches(): Seq[VisorCacheWrapper] =
        for (row <- selectedRows)
            yield rows(actualRowAt(row))

    /**
     * Updates caches model with current cache configurations.
     */
    def updateModel() = {
        val newRows = VisorGuiModel.cindy.cacheConfigurations.map(
            ccfg => new VisorCacheWrapper(VisorCacheDescriptor(
                ccfg.getDynamicDeploymentId,
                ccfg.getName,
                ccfg.getGroupName,
                ccfg.getMode,
                system = false,
                near = false,
                partitions = 0),
                0L, 0L, 0)).
            sortBy(cache => escapeName(cache.name).toUpperCase)

        if (rows.nonEmpty || newRows.nonEmpty) {
            VisorGuiUtils.eventQueue {
                preserveSelection {
                    rows = newRows

                    notifyTableDataChanged()
                }
            }
        }
    }

    def cleanup() {
        VisorGuiUtils.eventQueue {
            rows = Seq.empty

            notifyTableDataChanged()
        }
    }
}

/**
 * Panel to show caches.
 */
private class VisorSnapshotCachesPanel
    extends VisorPanel with VisorCompoundUpdateListener {

    /** Total number of caches. */
    private[this] val cntLb = VisorNumberLabel(
        "Count:",
        <html><b>Total Number</b> Of Caches Showing => %s</html>)

    /** Number of selected caches. */
    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Caches => %s</html>
    )

    /** Caches table model. */
    private[this] val mdl = new VisorSnapshotCachesTableModel

    /** Caches table. */
    private[this] val tbl = VisorTable(mdl)("SnapshotsTab", cntLb, selLb)

    /** Overlay message. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Caches Found")

    /** Filter field. */
    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Cache Name And Mode</b></html>
    )

    /** Snapshot action. */
    private[this] val snapshotAct = VisorAction("Snapshot",
        VisorSnapshotsTab.SNAPSHOT_ENABLED_TIP,
        VisorSnapshotsTab.ICON,
        enabled = false
    ) { _ =>
        val caches = mdl.selectedCaches()
        // Snapshot all caches when every row is selected.
        val cachesOpt = if (caches.length == mdl.unfilteredRowCount) None else Some(caches)
        VisorCachesActions.createSnapshot(cachesOpt, win)
    }

    /** Action to open cache tab for selected caches. */
    private[this] val cacheTabAct = VisorAction("Cache",
        <html>Open <b>Cache Tab</b> For Selected Caches</html>,
        "data") { _ =>
        for (c <- mdl.selectedCaches())
            VisorGuiManager.frame.openCacheTab(c.name)
    }

    /** Main panel. */
    {
        mdl.setOverlay(ovrMsg)
        mdl.addCompoundUpdateListener(this)

        tbl.addPopup(Seq(cacheTabAct, snapshotAct, null) ++ tbl.popupActions)

        tbl.setDoubleClickAndEnterActions(cacheTabAct)

        mig(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").titledBorder("Caches")
            .add(mig("ins 0", "[]15[]15[][]push[]15[]5[]")
                .add(cntLb)
                .add(selLb)
                .addNamed(filterTf)
                .addButton(snapshotAct)
                .addButton(tbl.selectAllAction)
                .addButton(tbl.selectNoneAction)
                .container)
            .add(ovrMsg.layered)
    }

    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }

    /**
     * Compound components updated.
     */
    @impl def updated() {
        val active = VisorGuiModel.cindy.isClusterActive

        val (enabled, tip) = {
            if (VisorGuiModel.cindy.snapshotsConfigured())
                if (active)
                    if (mdl.getRowCount() > 0)
                        (true, VisorSnapshotsTab.SNAPSHOT_ENABLED_TIP)
                    else
                        (false, VisorSnapshotsTab.NO_CACHES_TO_SNAPSHOT_TIP)
                else
                    (false, VisorSnapshotsTab.GRID_NOT_ACTIVE_TIP)
            else
                (false, VisorSnapshotsTab.DATABASE_NOT_CONFIGURED_TIP)
        }

        snapshotAct.setEnabledAndTip(enabled, tip)
    }

    /**
     * Updates caches model.
     */
    def updateModel() =
        mdl.updateModel()

    def cleanup() {
        mdl.cleanup()
    }
}

/**
 * Visor Snapshots table model.
 */
private class VisorSnapshotsTableModel extends VisorFilterableTableModel {
    /** Table rows. */
    private[this] var rows: Seq[VisorSnapshotInfo] = Seq.empty

    /** Whether an update is in progress. */
    @volatile private[this] var inProgress: Boolean = false

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount() = 6

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Id"
            case 1 => "Date"
            case 2 => "Type"
            case 3 => "Node ID"
            case 4 => "Caches"
            case 5 => "Count"
        }
    }

    /**
     * @param col Column index.
     * @return Tool tip for the column.
     */
    @impl def getToolTipTextXml(col: Int) = {
        col match {
            case 0 => <html><b>Snapshot ID</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Snapshot Timestamp</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Snapshot Type</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Snapshot Initiator Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            case 4 => <html><b>Snapshot Caches</b>{SORT_TOOLTIP_HTML}</html>
            case 5 => <html><b>Number Of Caches In Snapshot</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    private[this] def cachesToString(data: Any) = {
        data match {
            case arr: java.util.Collection[String @unchecked] ⇒
                if (arr.isEmpty)
                    "n/a"
                else
                    arr.toSeq.map(escapeName).sorted.mkString("[", ", ", "]")

            case _ ⇒
                "n/a"
        }
    }

    private[this] val nidRend = new VisorNodeId8CellRenderer(row => filterRange(row, 0))

    private[this] val cachesRend = new VisorTextCellRenderer(
        align = SwingConstants.LEFT,
        highlight = row => filterRange(row, 1),
        tipTxtFormatter = cachesToString,
        txtFormatter = cachesToString,
        escape = false
    )

    override protected def filterRow(row: Int) = Array(
        findFirstInString(nidRend.toString(unfilteredValueAt(row, 3).asInstanceOf[AnyRef])),
        findFirstInString(cachesRend.toString(unfilteredValueAt(row, 4).asInstanceOf[AnyRef]))
    )

    /**
     * @param row Unfiltered row index.
     * @return Text to filter in this row.
     */
    @impl protected[this] def textToFilter(row: Int) = ""

    /**
     * @return Number of unfiltered rows.
     */
    @impl def unfilteredRowCount = rows.size

    /**
     * Get unfiltered value at specified position.
     *
     * @param row Row index.
     * @param col Column index.
     * @return Value at specified position.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => java.lang.Long.valueOf(r.getSnapshotId)
            case 1 => java.lang.Long.valueOf(r.getSnapshotId)
            case 2 => java.lang.Boolean.valueOf(r.isFullSnapshot)
            case 3 => r.getInitiatorNodeId
            case 4 => r.getCacheNames
            case 5 => java.lang.Integer.valueOf(r.getCacheNames.size())
        }
    }

    /**
     * @param col Column index.
     * @return Cell renderer for cells in given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => VisorNumberCellRenderer(
                <html><b>Snapshot ID</b> => %s</html>,
                NUMBER
            )
            case 1 => new VisorTimeStampCellRenderer(
                <html><b>Snapshot Timestamp</b> => %s</html>
            )
            case 2 => new VisorBooleanTextCellRenderer(
                "FULL",
                "Full Snapshot",
                "INCR",
                "Incremental Snapshot",
                <html>Snapshot Type => <b>%s</b></html>
            )
            case 3 => nidRend
            case 4 => cachesRend
            case 5 => VisorNumberCellRenderer(
                <html><b>Caches In Snapshot</b> => %s</html>
            )
        }
    }

    /**
     * @param col Column index.
     * @return Comparator object or `None` if default comparator should be used.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 3 => VisorComparator.NODE_ID8_COMP
            case _ => None
        }
    }

    /**
     * @param col Column index.
     * @return Column width.
     */
    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 17
            case 1 => 19
            case 2 => 5
            case 3 => 15
            case 4 => 40
            case 5 => 4
        }
    }

    /**
     * @param actualRow Unfiltered row index.
     * @return Key for given row. Key is an object that uniquely identifies row in the table.
     */
    @impl def selectionKeyAt(actualRow: Int): Long =
        rows(actualRow).getSnapshotId

    /**
     * @return Selected snapshot.
     */
    def selectedSnapshot(): VisorSnapshotInfo =
        (for (row <- selectedRows) yield rows(actualRowAt(row))).head

    /**
     * Update snapshots model.
     *
     * @param forceUpdate Force update
     */
    def updateModel(forceUpdate: Boolean) {
        if (!inProgress) {
            inProgress = true

            try {
                val newRows = VisorGuiModel.cindy.snapshots(forceUpdate)

                if (rows.nonEmpty || newRows.nonEmpty) {
                    VisorGuiUtils.eventQueue {
                        preserveSelection {
                            rows = newRows

                            notifyTableDataChanged()
                        }
                    }
                }
            }
            finally {
                inProgress = false
            }
        }
    }

    def cleanup() {
        VisorGuiUtils.eventQueue {
            rows = Seq.empty

            notifyTableDataChanged()
        }
    }
}

/**
 * Panel to show snapshots.
 */
private class VisorSnapshotsPanel extends VisorPanel {
    /** Total snapshots count label. */
    private[this] val cntLb = VisorNumberLabel(
        "Count:",
        <html><b>Total Number</b> Of Snapshots Showing => %s</html>)

    /** Number of selected snapshot label. */
    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Snapshots => %s</html>
    )

    /** Snapshots table model. */
    private[this] val mdl = new VisorSnapshotsTableModel

    /** Restore snapshot action. */
    private[this] val restoreAct = VisorAction("Restore",
        <html><b>Restore Selected </b>Snapshot</html>,
        "cube_blue",
        blocking = true,
        enabled = false
    ) { _ =>
        VisorCachesActions.restoreSnapshot(mdl.selectedSnapshot(), win)
    }

    /** Delete snapshot action. */
    private[this] val deleteAct = VisorAction("Delete",
        <html><b>Delete Selected </b>Snapshot</html>,
        "cube_blue_delete",
        blocking = true,
        enabled = false
    ) { _ =>
        VisorCachesActions.deleteSnapshot(mdl.selectedSnapshot(), win)
    }

    /** Snapshots table. */
    private[this] val tbl = VisorTable(mdl)("SnapshotsTab", cntLb, selLb)

    tbl.singleSelection()

    tbl.addPopup(Seq(restoreAct, deleteAct, null) ++ tbl.popupActions)

    tbl.setDoubleClickAndEnterActions(restoreAct)

    tbl.addSelectionListener((e: ListSelectionEvent) => if (!e.getValueIsAdjusting) {
        val enabled = tbl.getSelectedRowCount > 0

        restoreAct.setEnabled(enabled)
        deleteAct.setEnabled(enabled)
    })

    /** Overlay message. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Snapshots Found")

    /** Filter field. */
    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Node ID</b> Or <b>Cache Name In Snapshot</b></html>
    )

    /** Main panel. */
    {
        mdl.setOverlay(ovrMsg)

        mig(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").titledBorder("Snapshots")
            .add(mig("ins 0", "[]15[]15[][]push[]5[]15[]5[]")
                .add(cntLb)
                .add(selLb)
                .addNamed(filterTf)
                .addButton(restoreAct)
                .addButton(deleteAct)
                .addButton(tbl.copyRowsAction)
                .addButton(tbl.exportAction)
                .container)
            .add(ovrMsg.layered)
    }

    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }

    /**
     * Update snapshots model.
     *
     * @param forceUpdate Force update
     */
    def updateModel(forceUpdate: Boolean) {
        mdl.updateModel(forceUpdate)
    }

    def cleanup() {
        mdl.cleanup()
    }
}

/**
 * Snapshot tab.
 */
object VisorSnapshotsTab {
    /** Tab icon. */
    final val ICON = "compress"

    /** Tab name. */
    final val NAME = "Snapshot"

    /** Tab tool tip. */
    final val TOOLTIP = <html>Snapshot Data</html>

    /** Snapshot tooltip. */
    final val SNAPSHOT_ENABLED_TIP = <html><b>Snapshot</b> Selected Caches</html>

    final val GRID_NOT_ACTIVE_TIP = <html>Grid Is Not In <b>Active</b> State</html>

    final val DATABASE_NOT_CONFIGURED_TIP = <html>RenvaNo Database <b>Is Not Configured</b></html>

    final val NO_CACHES_TO_SNAPSHOT_TIP = <html>No Caches To <b>Snapshot</b></html>
}
