package org.renvano.visor.gui.tabs.db

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.cache.VisorCache
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.grid.internal.visor.db.VisorBackupInfo
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorCompoundUpdateListener
import org.renvano.visor.gui.common.VisorHeaderLabel
import org.renvano.visor.gui.common.VisorNumberLabel
import org.renvano.visor.gui.common.VisorOverlayBusyMessage
import org.renvano.visor.gui.common.VisorPanel
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.common.VisorSelectedNumberLabel
import org.renvano.visor.gui.common.VisorSplitPane
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorBooleanTextCellRenderer
import org.renvano.visor.gui.common.renderers.VisorNodeId8CellRenderer
import org.renvano.visor.gui.common.renderers.VisorNullableNameCellRenderer
import org.renvano.visor.gui.common.renderers.VisorNumberCellRenderer
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.renderers.VisorTimeStampCellRenderer
import org.renvano.visor.gui.common.table.VisorFilterRange
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.table.VisorTableFilterTextField
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.model.util.VisorModelUtils.heapMetrics
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.visor.gui.tabs.data.VisorCachesActions._
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}

import java.util.{Comparator, UUID}
import javax.swing.JTabbedPane
import javax.swing.event.ListSelectionEvent
import javax.swing.table.TableCellRenderer

import scala.annotation.switch
import scala.xml.Elem

/**
 * Backup tab.
 */
class VisorBackupsTab(override val owner: JTabbedPane) extends VisorDockableTab {
    // Create tab label and tooltip.
    @impl val name = VisorBackupsTab.NAME
    @impl val label = VisorTabComponent(this, "Backups", "compress")
    @impl val tooltip: Elem = VisorBackupsTab.TOOLTIP
    @impl val prefName = "tab.backup"

    override val historyName = Some("Backup")

    /** Close tab callback. */
    @impl def onClosed() {
        VisorGuiModel.cindy.removeListener(this)

        nodesPnl.removeRelated(cachesPnl)

        nodesPnl.cleanup()
        cachesPnl.cleanup()
        backupsPnl.cleanup()
    }

    /**
     * Default get focus callback.
     */
    override protected def internalFocusDefaultActiveControl() {
        nodesPnl.focusDefaultActiveComponent()
    }

    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:", <html><b>Total Nodes Count In Grid</b> => %s</html>)

    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:", <html><b>Total Hosts Count In Grid</b> => %s</html>)

    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:", <html><b>Total CPUs Count In Grid</b> => %s</html>)

    private[this] val ramLb = VisorHeaderLabel("Total RAM:", <html><b>Total Physical RAM Amount In Grid</b> => %s</html>)

    private[this] val heapTotalLb = VisorHeaderLabel("Total Heap Capacity:", <html><b>Total Heap Capacity In Grid</b> => %s</html>)

    private[this] val heapUsedLb = VisorHeaderLabel("Total Heap Used:", <html><b>Total Heap Memory Used In Grid</b> => %s</html>)

    private[this] val cachesPnl = new VisorBackupCachesPanel()

    cachesPnl.setMinimumSize(590, 150)

    private[this] val backupsPnl = new VisorBackupsPanel()

    // Only server nodes are shown.
    private[this] val nodesPnl = new VisorNodesPanel(
        "Nodes:",
        Seq("Topology Is Empty", "Make sure you connected to the right grid."),
        (node: VisorNode) => {!node.client}
    )

    nodesPnl.setMinimumHeight(150)

    nodesPnl.addRelated(cachesPnl)

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]")
        .add(
            VisorMigLayoutHelper("ins 0, wrap", "[]↔[][]↔[][]↔[][]push", "[]2[top]")
                .add(VisorStyledLabel(VisorImages.icon48("compress")), "spany 2, top")
                .addNamed(nodesLb)
                .addNamed(cpusLb)
                .addNamed(heapTotalLb)
                .addNamed(hostsLb)
                .addNamed(ramLb)
                .addNamed(heapUsedLb)
                .add(tabActionsButtons, "east")
                .container
        )
        .add(
            VisorSplitPane.vertical(
                nodesPnl,
                VisorSplitPane.horizontal(
                    cachesPnl,
                    backupsPnl,
                    true
                ),
                true
            )
        )

    /**
     * Updates this tab with actual data.
     *
     */
    @impl protected def updateTab() {
        val hosts = VisorGuiModel.cindy.hosts

        val totalNodes = VisorGuiModel.cindy.nodes.size

        val totalHosts = hosts.size

        val totalCpus = (0 /: hosts) {
            case (cpus, host) => cpus + host.cpus
        }

        val totalRam = (0L /: hosts) {
            case (ram, host) => ram + host.totalMemory
        }

        val (heapTotal, heapUsed) = heapMetrics(VisorGuiModel.cindy.nodes)
        
        cachesPnl.updateModel(nodesPnl.selectedNids)
        backupsPnl.updateModel()

        val hasNodes = VisorGuiModel.cindy.nodes.nonEmpty

        VisorGuiUtils.eventQueue {
            nodesLb.setNumberIf(hasNodes, totalNodes)
            hostsLb.setNumberIf(hasNodes, totalHosts)
            cpusLb.setNumberIf(hasNodes, totalCpus)
            ramLb.setMemoryIf(hasNodes, totalRam)
            heapTotalLb.setMemoryIf(hasNodes, heapTotal)
            heapUsedLb.setMemoryIf(hasNodes, heapUsed)

            label.setEnabled(hosts.nonEmpty)
        }
    }

    updateTabAsync()

    // Register listeners.
    VisorGuiModel.cindy.addListener(this, updateTabAsync)
}

object VisorBackupsTab extends Serializable {
    /** Default tab name. */
    final val NAME = "Backup"

    /** Default tab icon. */
    final val ICON = "compress"

    /** Default tab tool tip. */
    final val TOOLTIP = <html>Backup Data</html>

    /** Tool tip for backup button. */
    final val BACKUP_ENABLED_TIP = <html><b>Backup</b> Selected Caches</html>

    /** Tool tip for backup button. */
    final val NO_CACHES_TO_BACKUP_TIP = <html>No Caches To <b>Backup</b></html>

    /** Tool tip for backup button. */
    final val BACKUP_NOT_CONFIGURED_TIP = <html>RenvaNo Database <b>Is Not Configured</b></html>
}

/**
 * Backup caches table model.
 */
private class VisorBackupCachesTableModel extends VisorFilterableTableModel {
    /** Rows index. */
    private[this] var rows = Seq.empty[VisorCache]

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount(): Int = 2

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        (col: @switch) match {
            case 0 => "Name"
            case 1 => "Mode"
        }
    }

    /**
     * @param col Column index.
     * @return Column tooltip.
     */
    @impl def getToolTipTextXml(col: Int): Elem = {
        (col: @switch) match {
            case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Cache Mode</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    override protected def filterRow(row: Int): Array[VisorFilterRange] =
        Array(
            findFirstInString(escapeName(unfilteredValueAt(row, 0).asInstanceOf[String])),
            findFirstInString(unfilteredValueAt(row, 1).toString)
        )

    /**
     * Should provide text value for filtering for all getColumns visible getRows in subclasses.
     *
     * @param row Actual row in a table model.
     * @return Text value that should be eligible for filtering.
     */
    @impl protected[this] def textToFilter(row: Int) = ""

    /**
     * @return Count of all unfiltered getRows.
     */
    @impl def unfilteredRowCount: Int = rows.size

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Object value in cache table model.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val cache = rows(row)

        (col: @switch) match {
            case 0 => cache.name()
            case 1 => cache.mode()
        }
    }

    /**
     * @return Cell renderers for cache table cells.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        (col: @switch) match {
            case 0 =>
                VisorNullableNameCellRenderer.cache(filterRange(_, 0))

            case 1 =>
                new VisorTextCellRenderer(2, filter = filterRange(_, 1))
        }
    }

    /**
     * @param col Column index.
     * @return Column comparator.
     */
    override def columnComparator(col: Int) = VisorComparator.IGNORE_CASE_STR_COMP

    /**
     * @param col Column index.
     * @return Column width.
     */
    override def columnWidth(col: Int) = {
        (col: @switch) match {
            case 0 => 50.0
            case 1 => 50.0
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).name()

    /**
     * Get currently selected caches.
     * @return Selected caches.
     */
    def selectedCaches() = selectedRows map (row => rows(actualRowAt(row)))

    /**
     * Updates table model's data.
     *
     * @param nodes IDs of nodes to collect caches from.
     */
    def updateModel(nodes: Seq[UUID]) {
        val caches = VisorGuiModel.cindy.caches
        
        var cacheMap = Map.empty[String, VisorCache]

        caches foreach {
            case (nid, nodeCaches) =>
                if (nodes.contains(nid)) {
                    nodeCaches foreach {cache =>
                        if (!cacheMap.contains(cache.name) && !cache.metrics.system)
                            cacheMap += cache.name -> cache
                    }
                }
        }

        val newRows = cacheMap.values.toSeq.sortBy(cache => escapeName(cache.name).toUpperCase)

        if (rows.nonEmpty || newRows.nonEmpty) {
            // Check to minimize number of table model updates.
            VisorGuiUtils.eventQueue {
                preserveSelection {
                    rows = newRows

                    notifyTableDataChanged()
                }
            }
        }
    }

    /**
     * Cleanup table model data.
     */
    def cleanup() {
        VisorGuiUtils.eventQueue {
            rows = Seq.empty[VisorCache]

            notifyTableDataChanged()
        }
    }
}

/**
 * Caches panel of backup tab.
 */
private class VisorBackupCachesPanel extends VisorPanel with VisorCompoundUpdateListener
    with VisorRelatedPanelListener[UUID] {
    private[this] final val cntLb = VisorNumberLabel("Count:", <html><b>Total Number</b> Of Caches Showing => %s</html>)

    private[this] final val selLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Caches => %s</html>)

    private[this] final val mdl = new VisorBackupCachesTableModel

    private[this] final val tbl = VisorTable(mdl)(cntLb, selLb)

    private[this] final val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl),
        "No Caches Found", "Make sure you connected to the right grid.")

    private[this] final val filterTf = VisorTableFilterTextField(mdl,
        "Filter:", <html>Dynamically <b>Filter</b> Table By <b>Cache Name</b></html>)

    val dbConfigured = VisorGuiModel.cindy.databaseConfigured

    private[this] final val backupAct = VisorAction("Backup",
        if (dbConfigured)
            VisorBackupsTab.BACKUP_ENABLED_TIP
        else
            VisorBackupsTab.BACKUP_NOT_CONFIGURED_TIP,
        "compress") { _ =>
        backup(mdl.selectedCaches(), win)
    }

    private[this] final val cacheTabAct = VisorAction("Cache",
        <html>Open <b>Cache Tab</b> For Selected Caches</html>,
        "data") { _ =>
        mdl.selectedCaches().foreach(c => VisorGuiManager.frame.openCacheTab(c.name()))
    }

    mdl.setOverlay(ovrMsg)

    mdl.addCompoundUpdateListener(this)

    tbl.addPopup(Seq(cacheTabAct, null) ++ tbl.popupActions: _*)
    tbl.setDoubleClickAndEnterActions(cacheTabAct)

    // Layout of caches table panel.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
        titledBorder("Caches").
        add(VisorMigLayoutHelper("ins 0", "[]15[]15[][]push[]15[]5[]15[]5[]").
            add(cntLb).
            add(selLb).
            addNamed(filterTf).
            addButton(backupAct).
            addButton(tbl.selectAllAction).
            addButton(tbl.selectNoneAction).
            addButton(tbl.copyRowsAction).
            addButton(tbl.exportAction).
            container).
        add(ovrMsg.layered)

    /**
     * Related panel changed.
     */
    @impl def onRelatedChanged(nodes: Seq[UUID]) {
        updateModel(nodes)
    }

    @impl def updated() {
        backupAct.setEnabledAndTip(VisorGuiModel.cindy.databaseConfigured && mdl.getRowCount > 0,
            VisorBackupsTab.BACKUP_ENABLED_TIP,
            if (VisorGuiModel.cindy.databaseConfigured)
                VisorBackupsTab.NO_CACHES_TO_BACKUP_TIP
            else
                VisorBackupsTab.BACKUP_NOT_CONFIGURED_TIP)
    }

    /**
     * Update caches table data.
     *
     * @param nodes IDs of nodes to show caches for.
     */
    def updateModel(nodes: Seq[UUID]) {
        mdl.updateModel(nodes)
    }

    /**
     * Cleanup panel data.
     */
    def cleanup() {
        mdl.cleanup()
    }

    /**
     *  Default focus action.
     */
    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }
}

/**
 * Backups table model.
 */
private class VisorBackupsTableModel extends VisorFilterableTableModel {
    /** Rows index. */
    private[this] var rows = Seq.empty[VisorBackupInfo]

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount() = 5

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int) = (col: @switch) match {
        case 0 => "Date"
        case 1 => "Type"
        case 2 => "Node ID"
        case 3 => "Caches"
        case 4 => "Count"
    }

    /**
     * @param col Column index.
     * @return Column tooltip.
     */
    @impl def getToolTipTextXml(col: Int): Elem = {
        (col: @switch) match {
            case 0 => <html><b>Backup Timestamp</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Backup Type</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Backup Initiator Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Backup Caches</b>{SORT_TOOLTIP_HTML}</html>
            case 4 => <html><b>Number Of Caches In Backup</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    private[this] val idRend = new VisorNodeId8CellRenderer(row => filterRange(row, 0))

    override protected def filterRow(row: Int): Array[VisorFilterRange] =
        Array(
            findFirstInString(idRend.toString(unfilteredValueAt(row, 2))),
            findFirstInString(unfilteredValueAt(row, 3).toString)
        )

    /**
     * Should provide text value for filtering for all getColumns visible getRows in subclasses.
     *
     * @param row Actual row in a table model.
     * @return Text value that should be eligible for filtering.
     */
    @impl protected[this] def textToFilter(row: Int) = ""

    /**
     * @return Count of all unfiltered getRows.
     */
    @impl def unfilteredRowCount: Int = rows.size

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Object value in backups table model.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        (col: @switch) match {
            case 0 => r.getBackupId
            case 1 => r.isIncremental
            case 2 => r.getInitiatorNodeId
            case 3 => r.getCacheNames
            case 4 => r.getCacheNames.size
        }
    }

    /**
     * @return Cell renderers for backups table cells.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        (col: @switch) match {
            case 0 =>
                new VisorTimeStampCellRenderer(<html><b>Backup Timestamp</b> => %s</html>)

            case 1 =>
                new VisorBooleanTextCellRenderer(
                    "INC",
                    "Incremental Backup",
                    "FULL",
                    "Full Backup",
                    <html>Backup Type => <b>%s</b></html>
                )

            case 2 => idRend

            case 3 =>
                new VisorTextCellRenderer(2, filter = filterRange(_, 1))

            case 4 =>
                VisorNumberCellRenderer(<html><b>Caches In Backup</b> => %s</html>)
        }
    }

    /**
     * @param col Column index.
     * @return Column comparator.
     */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 2 => VisorComparator.NODE_ID8_COMP
            case _ => None
        }
    }

    /**
     * @param col Column index.
     * @return Column width.
     */
    override def columnWidth(col: Int) = (col: @switch) match {
        case 0 => 20.0
        case 1 => 14.0
        case 2 => 14.0
        case 3 => 47.0
        case 4 => 5.0
    }

    @impl def selectionKeyAt(actualRow: Int): Long = rows(actualRow).getBackupId

    /**
     * Get currently selected backup.
     * @return Selected backup.
     */
    def selectedBackup() = (selectedRows map (row => rows(actualRowAt(row)))).head

    /**
     * Updates table model's data.
     */
    def updateModel() {
        val newRows = VisorGuiModel.cindy.backups

        if (rows.nonEmpty || newRows.nonEmpty) {
            // Check to minimize number of table model updates.
            VisorGuiUtils.eventQueue {
                preserveSelection {
                    rows = newRows

                    notifyTableDataChanged()
                }
            }
        }
    }

    /**
     * Cleanup table model data.
     */
    def cleanup() {
        VisorGuiUtils.eventQueue {
            rows = Seq.empty[VisorBackupInfo]

            notifyTableDataChanged()
        }
    }
}

/**
 * Backups panel.
 */
private class VisorBackupsPanel extends VisorPanel {
    private[this] final val cntLb = VisorNumberLabel("Count:", <html><b>Total Number</b> Of Backups Showing => %s</html>)

    private[this] final val selLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Backups => %s</html>)

    private[this] final val mdl = new VisorBackupsTableModel

    private[this] final val restoreAct = VisorAction("Restore", <html><b>Restore Selected </b>Backup</html>, "cube_blue",
        async = true, enabled = false) { _ =>
        restore(mdl.selectedBackup(), win)
    }

    private[this] final val tbl = VisorTable(mdl)(cntLb, selLb)

    tbl.singleSelection()

    // Restore is possible only when a backup is selected.
    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting)
            restoreAct.setEnabled(tbl.getSelectedRowCount > 0)
    })

    private[this] final val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl),
        "No Backups Found", "Make sure you connected to the right grid.")

    private[this] final val filterTf = VisorTableFilterTextField(mdl,
        "Filter:", <html>Dynamically <b>Filter</b> Table By <b>Node ID</b> Or <b>Bacup Name</b></html>)

    mdl.setOverlay(ovrMsg)

    tbl.addPopup(tbl.popupActions: _*)

    // Layout of backups table panel.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
        titledBorder("Backups").
        add(VisorMigLayoutHelper("ins 0", "[]15[]15[][]push[]15[]5[]15[]5[]").
            add(cntLb).
            add(selLb).
            addNamed(filterTf).
            addButton(restoreAct).
            addButton(tbl.selectAllAction).
            addButton(tbl.selectNoneAction).
            addButton(tbl.copyRowsAction).
            addButton(tbl.exportAction).
            container).
        add(ovrMsg.layered)

    /**
     * Update backups table data.
     */
    def updateModel() {
        mdl.updateModel()
    }

    /**
     * Cleanup panel data.
     */
    def cleanup() {
        mdl.cleanup()
    }

    /**
     *  Default focus action.
     */
    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }
}
