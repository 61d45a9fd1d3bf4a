package org.renvano.visor.gui.tabs.security

import org.renvano.grid.security._

import java.awt.event.ActionEvent
import javax.swing.JTabbedPane
import javax.swing.table.TableCellRenderer
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers.{VisorNodeId8CellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.nodes.VisorNodesActions
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}

import com.jidesoft.swing.JideScrollPane

import java.util.{Collections, Collection, UUID}
import collection.JavaConversions._

import scala.collection.immutable

object VisorSecurityTab extends Serializable {
    /** Default tab name. */
    final val NAME = "Security"

    /** Default tab icon. */
    final val ICON = "shield_green"

    /** Default tab tooltip. */
    final val TOOLTIP = <html><b>Security</b> Dashboard</html>
}

/**
 * Holds subject table row value.
 */
class VisorSecuritySubjectRow(
    val id: UUID,
    val `type`: GridSecuritySubjectType,
    val login: AnyRef,
    val addr: String,
    val perms: GridSecurityPermissionSet)

/**
 * Subjects table model.
 */
class VisorSecuritySubjectTableModel extends VisorFilterableTableModel {
    /** Cached rows. */
    private[this] var rows = Seq.empty[VisorSecuritySubjectRow]

    /** @inheritdoc */
    @impl def selectionKeyAt(actualRow: Int): Any =
        rows(actualRow).id

    import VisorSecuritySubjectTableModel._

    /** @inheritdoc */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorNodeId8CellRenderer((row: Int) => filterRange(row, 0))
        case _ => new VisorTextCellRenderer(filter = (row: Int) => filterRange(row, col))
    }

    /** @inheritdoc */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Security Subject ID"
        case 1 => "Type"
        case 2 => "Login"
        case 3 => "Address"
    }

    /** @inheritdoc */
    @impl def getToolTipText(colIdx: Int): String = colIdx match {
        case 0 => VisorGuiUtils.xmlElementToString(<html><b>Security Subject ID</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => VisorGuiUtils.xmlElementToString(<html><b>Type</b>{SORT_TOOLTIP_HTML}</html>)
        case 2 => VisorGuiUtils.xmlElementToString(<html><b>Login</b>{SORT_TOOLTIP_HTML}</html>)
        case 3 => VisorGuiUtils.xmlElementToString(<html><b>Address</b>{SORT_TOOLTIP_HTML}</html>)
    }

    /** @inheritdoc */
    @impl def getColumnCount(): Int = 4

    /** @inheritdoc */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val curRow = rows(row)

        col match {
            case 0 => curRow.id
            case 1 => curRow.`type`
            case 2 => curRow.login
            case 3 => curRow.addr
        }
    }

    /** @inheritdoc */
    @impl def unfilteredRowCount: Int = rows.size

    /**
     * Calculate filter ranges for given row.
     *
     * @param row Row index in unfiltered table.
     * @return array of filter ranges for each column in specified row.
     */
    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        Array(
            findInString(ID_RENDERER.toString(unfilteredValueAt(row, 0)).toLowerCase),
            findInString(TEXT_RENDERER_S.toString(unfilteredValueAt(row, 1)).toLowerCase),
            findInString(TEXT_RENDERER_S.toString(unfilteredValueAt(row, 2)).toLowerCase),
            findInString(TEXT_RENDERER_S.toString(unfilteredValueAt(row, 3)).toLowerCase)
        )
    }

    /** @inheritdoc */
    @impl protected def textToFilter(row: Int): String = {
        // No-op. It is, because each columns row filtered in filterRow method.
        ""
    }

    /**
     * Update model data.
     */
    def updateModel() {
        preserveSelection {
            rows =
                if (VisorGuiModel.cindy.isConnected)
                    VisorGuiModel.cindy.securitySubjects().map(s => {
                        new VisorSecuritySubjectRow(
                            s.id,
                            s.`type`(),
                            s.login(),
                            s.address.getAddress.getHostAddress +
                                (if (s.`type`() == GridSecuritySubjectType.REMOTE_NODE) "" else ":" + s.address.getPort),
                            s.permissions()
                        )
                    })
                else
                    Seq.empty[VisorSecuritySubjectRow]

            notifyTableDataChanged()
        }
    }

    def permissions(row: Int): GridSecurityPermissionSet =
        rows(actualRowAt(row)).perms

    def nodesCount(): Int =
        rows.count(_.`type` == GridSecuritySubjectType.REMOTE_NODE)

    def clientsCount(): Int =
        rows.count(_.`type` == GridSecuritySubjectType.REMOTE_CLIENT)
}

/**
 * Companion object for subjects table model.
 */
object VisorSecuritySubjectTableModel extends Serializable {
    /** Renderer for text columns. */
    final private val TEXT_RENDERER_S = new VisorTextCellRenderer

    /** Renderer for node short ID column. */
    final private val ID_RENDERER = new VisorNodeId8CellRenderer
}

/**
 * Permission table model.
 */
class VisorSecurityPermissionTableModel extends VisorFilterableTableModel {
    /** Cached rows. */
    private[this] var rows = Seq.empty[(String, java.util.Collection[GridSecurityPermission])]

    /** Cached default allow all flag. */
    private[this] var dfltAllowAll = true

    /**
     * Convert object that could be a collection of permissions.
     *
     * @param perms Object.
     * @return String representation.
     */
    private[this] def permissionsToString(perms: Any): String = {
        perms match {
            case coll: java.util.Collection[_] =>
                if (coll.isEmpty) {
                    if (dfltAllowAll)
                        VisorSecurityPermissionsPanel.ALLOW_ALL
                    else
                        VisorSecurityPermissionsPanel.DENIED_ALL
                }
                else
                    coll.mkString(", ")

            case _ => perms.toString
        }
    }

    /** @inheritdoc */
    @impl def selectionKeyAt(actualRow: Int): Any =
        rows(actualRow)._1

    import VisorSecurityPermissionTableModel._

    /** @inheritdoc */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(filter = (row: Int) => filterRange(row, 0))
        case 1 => new VisorTextCellRenderer(text = permissionsToString, tooltip = permissionsToString,
            filter = (row: Int) => filterRange(row, 1))
    }

    /** @inheritdoc */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Permissions"
    }

    /** @inheritdoc */
    @impl def getToolTipText(colIdx: Int): String = colIdx match {
        case 0 => VisorGuiUtils.xmlElementToString(<html><b>Name</b>{SORT_TOOLTIP_HTML}</html>)
        case 1 => VisorGuiUtils.xmlElementToString(<html><b>Permissions</b>{SORT_TOOLTIP_HTML}</html>)
    }

    /** @inheritdoc */
    @impl def getColumnCount(): Int = 2

    /** @inheritdoc */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val curRow = rows(row)

        col match {
            case 0 => curRow._1
            case 1 => curRow._2
        }
    }

    /** @inheritdoc */
    @impl def unfilteredRowCount: Int = rows.size

    /**
     * Calculate filter ranges for given row.
     *
     * @param row Row index in unfiltered table.
     * @return array of filter ranges for each column in specified row.
     */
    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        Array(
            findInString(TEXT_RENDERER.toString(unfilteredValueAt(row, 0)).toLowerCase),
            findInString(permissionsToString(unfilteredValueAt(row, 1)).toLowerCase)
        )
    }

    /** @inheritdoc */
    @impl protected def textToFilter(row: Int): String = {
        // No-op. It is, because each columns row filtered in filterRow method.
        ""
    }

    def updateModel(data: Option[Map[String, java.util.Collection[GridSecurityPermission]]], dfltAllowAll: Boolean) {
        preserveSelection {
            this.dfltAllowAll = dfltAllowAll

            data match {
                case Some(perms) =>
                    if (perms.isEmpty)
                        rows = Seq(
                            "All" -> Collections.emptyList[GridSecurityPermission]()
                        )
                    else
                        rows = perms.toSeq.sortBy(_._1)

                case None =>
                    rows = Seq.empty
            }

            notifyTableDataChanged()
        }
    }
}

/**
 * Companion object for permission table model.
 */
object VisorSecurityPermissionTableModel extends Serializable {
    /** Renderer for text columns. */
    final private val TEXT_RENDERER = new VisorTextCellRenderer
}

/**
 * Panel to show security permissions.
 */
class VisorSecurityPermissionsPanel extends VisorPanel {
    /** Permissions model. */
    private[this] val permsMdl = new VisorSecurityPermissionTableModel

    /** Permissions table. */
    private[this] val permsTbl = VisorTable(permsMdl)

    /** Permissions busy overlay. */
    private[this] val permsOvrMsg = VisorOverlayBusyMessage(new JideScrollPane(permsTbl),
        VisorSecurityPermissionsPanel.NO_PERMS, VisorSecurityPermissionsPanel.NO_SUBJECT)

    permsMdl.setOverlay(permsOvrMsg)

    /** Filter by name or permissions. */
    private[this] val filterTf = VisorTableFilterTextField(permsMdl, "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Permission Table</b></html>)

    /** Permissions count label. */
    private[this] val permsCntLbl = VisorNumberLabel("Permissions:",
        <html><b>Total Number</b> Of Permissions Showing => %s</html>, 0)

    /** Selected permissions count label. */
    private[this] val permsSelLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Permissions => %s</html>)

    // Update permissions counters on selection.
    permsTbl.addSelectionAndCompoundUpdateListener(onDataChanged)

    // Layout panel components.
    {
        val layout = new VisorMigLayoutHelper(this, "ins 5, wrap", "[fill, grow]", "[][fill, grow]")

        val buttonsPnl = VisorMigLayoutHelper("ins 0, gap 0, nogrid, fill", "")
            .add(permsCntLbl)
            .add(permsSelLb, "gapleft 15")
            .addNamed(filterTf, "gapleft 15", "")
            .addButton(permsTbl.selectAllAction(), "gapleft push")
            .addButton(permsTbl.selectNoneAction())
            .addButton(permsTbl.copyRowsAction())
            .addButton(permsTbl.exportAction())
            .container

        layout.add(buttonsPnl)
            .add(permsOvrMsg.layered)
    }

    /**
     * Update data in panel.
     *
     * @param data Permissions to show.
     * @param dfltAllowAll Whether all is allowed by default.
     * @param clearSel Whether to clear selection.
     */
    def updateModel(data: Option[Map[String, java.util.Collection[GridSecurityPermission]]],
        dfltAllowAll: Boolean, clearSel: Boolean = false) {
        if (clearSel)
            permsTbl.clearSelection()

        permsMdl.updateModel(data, dfltAllowAll)

        onDataChanged()
    }

    /**
     * Update permissions counters.
     */
    private[this] def onDataChanged() {
        permsCntLbl.setNumber(permsTbl.getRowCount)
        permsSelLb.setSelected(permsTbl.getSelectedRowCount)
    }

    def selectedObjects: immutable.Set[String] = {
        val rowsSel =
            if (permsTbl.getSelectedRows.nonEmpty)
                permsTbl.getSelectedRows.toSeq
            else
                0 until permsTbl.getRowCount

        rowsSel.map(row => permsTbl.getValueAt(row, 0).asInstanceOf[String]).toSet
    }

    def updateAction(act: VisorAction) {
        permsTbl.addPopup(Seq(act, null) ++ permsTbl.popupActions)
    }
}

/**
 * Companion object for permission panel.
 */
object VisorSecurityPermissionsPanel extends Serializable {
    val ALLOW_ALL = "ALLOW_ALL"

    val DENIED_ALL = "DENIED_ALL"

    val NO_SUBJECT = "Select Subject To Show Permissions Here"

    val NO_PERMS = "No Permissions To Show"
}

/**
 * Security tab.
 */
class VisorSecurityTab(override val owner: JTabbedPane) extends VisorDockableTab {
    @impl val name = VisorSecurityTab.NAME

    @impl val label = VisorTabComponent(this, name, VisorSecurityTab.ICON)

    @impl val tooltip = VisorSecurityTab.TOOLTIP

    @impl val prefName = "tab.secure"

    override val historyName = Some("Security")

    /** @inheritdoc */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)
    }

    /** Subjects model. */
    private[this] val subjMdl = new VisorSecuritySubjectTableModel

    /** Subjects table. */
    private[this] val subjTbl = VisorTable(subjMdl)

    /** Action to open node tab. */
    private[this] val openNodeTabAct = VisorAction("Node",
        <html>Open <b>Node</b> Tab For Selected Node</html>, "node") { (e: ActionEvent) =>
            selectedNode.foreach(nid => VisorNodesActions.openNode(nid))
        }

    subjTbl.singleSelection()

    subjTbl.addPopup(Seq(
        openNodeTabAct,
        null,
        subjTbl.copyRowsAction(),
        subjTbl.exportAction()
    ))

    /** Subjects busy overlay. */
    private[this] val subjOvrMsg = VisorOverlayBusyMessage(new JideScrollPane(subjTbl),
        "No Security Information", "No Subjects To Show Security Information")

    subjMdl.setOverlay(subjOvrMsg)

    /** Filter by subject. */
    private[this] val subjFilterTf = VisorTableFilterTextField(subjMdl, "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Subject Table</b></html>)

    /** Nodes count label. */
    private[this] val nodesLbl = VisorHeaderLabel("Nodes:", <html><b>Number Of Connected Nodes</b> => %s</html>)

    /** Clients count label. */
    private[this] val clientsLbl = VisorHeaderLabel("Clients:", <html><b>Number Of Connected Clients</b> => %s</html>)

    /** Subjects found count label. */
    private[this] val subjCntLbl = VisorNumberLabel("Subjects:",
        <html><b>Total Number</b> Of Subjects Showing => %s</html>, 0)

    /** Selected subjects count label. */
    private[this] val subjSelLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Subjects => %s</html>)

    /** Task permissions panel. */
    private[this] val taskPermsPnl = new VisorSecurityPermissionsPanel

    /** Cache permissions panel. */
    private[this] val cachePermsPnl = new VisorSecurityPermissionsPanel

    /** System permissions panel. */
    private[this] val sysPermsPnl = new VisorSecurityPermissionsPanel

    /** Action to open compute tab. */
    private[this] val openComputeTabAct = VisorAction("Compute",
        <html>Open <b>Compute</b> Tab</html>, "robot") { (e: ActionEvent) =>
            VisorGuiManager.frame.openComputeTab()
        }

    /** Action to open selected cache tabs. */
    private[this] val openCachesTabAct = VisorAction("Caches",
        <html>Open <b>Cache</b> Tabs For Selected Caches</html>, "data") { (e: ActionEvent) =>
            val set = cachePermsPnl.selectedObjects

            val frame = VisorGuiManager.frame

            set.foreach(frame.openCacheTab)
        }

    taskPermsPnl.updateAction(openComputeTabAct)
    cachePermsPnl.updateAction(openCachesTabAct)

    /** Tabbed pane with permissions panels. */
    private[this] val tabbed = new VisorTabbedPane

    tabbed.addTab("Task Permissions", taskPermsPnl)
    tabbed.addTab("Cache Permissions", cachePermsPnl)
    tabbed.addTab("System Permissions", sysPermsPnl)

    /** Last selected subject ID. */
    private[this] var selSubjId: AnyRef = null

    // Update counters and permissions panels on subjects selection.
    subjTbl.addSelectionAndCompoundUpdateListener {
        def sysPermissions(perms: Collection[GridSecurityPermission]) =
            if (perms == null)
                Map.empty[String, Collection[GridSecurityPermission]]
            else
                Map("System" -> perms)

        onDataChanged()

        val row = if (subjTbl.getRowCount == 1) 0 else subjTbl.getSelectedRow

        if (row >= 0) {
            val p = subjMdl.permissions(row)

            val subjToSelId = subjTbl.getValueAt(row, 0)

            val clear = subjToSelId != selSubjId

            taskPermsPnl.updateModel(Some(p.taskPermissions().toMap), p.defaultAllowAll(), clear)
            cachePermsPnl.updateModel(Some(p.cachePermissions().toMap), p.defaultAllowAll(), clear)
            sysPermsPnl.updateModel(Some(sysPermissions(p.systemPermissions())), p.defaultAllowAll(), clear)

            openNodeTabAct.setEnabled(selectedNode.nonEmpty)

            selSubjId = subjToSelId
        }
        else {
            taskPermsPnl.updateModel(None, dfltAllowAll = false)
            cachePermsPnl.updateModel(None, dfltAllowAll = false)
            sysPermsPnl.updateModel(None, dfltAllowAll = false)

            openNodeTabAct.setEnabled(false)

            selSubjId = null
        }
    }

    // Layout components.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[][fill,grow][fill,grow]")
        .add(VisorMigLayoutHelper("ins 0, wrap", "[]15[][]push", "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48(VisorSecurityTab.ICON)), "spany 2, top")
            .addNamed(nodesLbl)
            .addNamed(clientsLbl)
            .add(tabActionsButtons(), "east")
            .container)
        .add(VisorMigLayoutHelper("ins 0, gap 0, nogrid, fill", "")
            .add(subjCntLbl)
            .add(subjSelLb, "gapleft 15")
            .addNamed(subjFilterTf, "gapleft 15", "")
            .addButton(subjTbl.copyRowsAction(), "gapleft push")
            .addButton(subjTbl.exportAction())
            .container)
        .add(subjOvrMsg.layered)
        .add(tabbed)

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) => updateTabAsync())

    updateTabAsync()

    /** @inheritdoc */
    override protected def updateTab() {
        VisorGuiUtils.eventQueue {
            subjMdl.updateModel()

            onDataChanged()
        }
    }

    /**
     * Updates counters and selects first subject if nothing is selected.
     */
    private[this] def onDataChanged() {
        subjCntLbl.setNumber(subjTbl.getRowCount)
        subjSelLb.setSelected(subjTbl.getSelectedRowCount)
        nodesLbl.setNumber(subjMdl.nodesCount())
        clientsLbl.setNumber(subjMdl.clientsCount())

        if (subjTbl.getRowCount > 0 && subjTbl.getSelectedRowCount == 0)
            subjTbl.selectRow(0)
    }

    /**
     * Get selected node ID.
     *
     * @return Selected node ID.
     */
    private[this] def selectedNode: Option[UUID] = {
        if (subjTbl.getRowCount > 0 && subjTbl.getValueAt(subjTbl.getSelectedRow, 1) == GridSecuritySubjectType.REMOTE_NODE)
            Some(subjTbl.getValueAt(subjTbl.getSelectedRow, 0).asInstanceOf[UUID])
        else
            None
    }
}
