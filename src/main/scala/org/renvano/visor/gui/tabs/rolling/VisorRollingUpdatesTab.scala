package org.renvano.visor.gui.tabs.rolling

import java.util.{Comparator, UUID}
import javax.swing.JTabbedPane
import javax.swing.event.ListSelectionEvent
import javax.swing.table._

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.VisorGuiUtils.{eventQueue, xmlElementToString}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.images.VisorImages._
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorHost, VisorNode}
import org.renvano.visor.gui.model.util.VisorModelUtils._
import org.renvano.visor.gui.nodes.VisorNodesActions
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.VisorFormat

import scala.xml._

object VisorRollingUpdatesTab {
    /** Tab name. */
    final val NAME = "Rolling Updates"

    /** Tab icon. */
    final val ICON = "cloud_computing_updown"

    /** Tab tool tip. */
    final val TOOLTIP =
        <html>Grid <b>Rolling Updates</b></html>

    /** Comparator of rows by rebalance progress. */
    final val REBALANCE_PROGRESS_COMP = Some(new VisorComparator[VisorRollingUpdateRow]{
        def compareNotNulls(a: VisorRollingUpdateRow, b: VisorRollingUpdateRow) = {
            (a.percent: java.lang.Double).compareTo(b.percent)
        }
    })
}

/**
 * Rolling Updates tab.
 */
class VisorRollingUpdatesTab(override val owner: JTabbedPane) extends VisorDockableTab {
    @impl val name = VisorRollingUpdatesTab.NAME
    @impl val label = VisorTabComponent(this, "Rolling Updates", "cloud_computing_updown")
    @impl val tooltip = VisorRollingUpdatesTab.TOOLTIP

    @impl protected val prefName = "tab.rolling"

    override val historyName = Some("Rolling Updates")

    /** Events log panel. */
    private[this] val logPnl = new VisorLogPanel("Event Log:", "RollingUpdatesTab")

    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:",
        <html><b>Total Nodes Count In Grid</b> => %s</html>
    )

    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:",
        <html><b>Total Hosts Count In Grid</b> => %s</html>
    )

    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:",
        <html><b>Total CPUs Count In Grid</b> => %s</html>
    )

    private[this] val ramLb = VisorHeaderLabel("Total RAM:",
        <html><b>Total Physical RAM Amount In Grid</b> => %s</html>
    )

    private[this] val heapTotalLb = VisorHeaderLabel("Total Heap Capacity:",
        <html><b>Total Heap Capacity In Grid</b> => %s</html>
    )

    private[this] val heapUsedLb = VisorHeaderLabel("Total Heap Used:",
        <html><b>Total Heap Memory Used In Grid</b> => %s</html>
    )

    /** Previous versions nodes panel. */
    private[this] val oldNodesPnl = new VisorRollingUpdatesPanel(false)

    /** Latest version nodes panel. */
    private[this] val newNodesPnl = new VisorRollingUpdatesPanel(true)

    // Add panels to the tab.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[250,fill,grow]10[200,fill,grow]")
        // Header
        .add(VisorMigLayoutHelper(
            "ins 0, wrap",
            "[]↔[][]↔[][]↔[][]push",
            "[]2[top]")
            .add(VisorStyledLabel(icon48("cloud_computing_updown")), "spany 2, top")
            .addNamed(nodesLb)
            .addNamed(cpusLb)
            .addNamed(heapTotalLb)
            .addNamed(hostsLb)
            .addNamed(ramLb)
            .addNamed(heapUsedLb)
            .add(tabActionsButtons,"east")
            .container)
        // Body (Nodes and Events).
        .add(VisorMigLayoutHelper("ins 0", "[fill,grow]10[fill,grow]", "[fill,grow]")
            .add(oldNodesPnl)
            .add(newNodesPnl)
            .container)
        .add(logPnl)

    updateTabAsync()

    VisorGuiModel.cindy.addListener(this, () => updateTabAsync())

    @impl def onClosed() {
        VisorGuiModel.cindy.removeListener(this)

        logPnl.cleanup()
    }

    /**
     * Start focused component.
     */
    override protected def internalFocusDefaultActiveControl() {
        oldNodesPnl.focusDefaultActiveComponent()
    }

    /**
     * Updates tab content.
     */
    @impl protected def updateTab() {
        val hosts = VisorGuiModel.cindy.hosts

        val totalNodes = VisorGuiModel.cindy.nodes.size
        val totalHosts = hosts.size
        val totalCpus = (0 /: hosts) ((x: Int, host: VisorHost) => x + host.cpus)
        val totalRam = (0l /: hosts) ((x: Long, host: VisorHost) => x + host.totalMemory)

        val (heapTotal, heapUsed) = heapMetrics(VisorGuiModel.cindy.nodes)

        val hasNodes = VisorGuiModel.cindy.nodes.nonEmpty

        oldNodesPnl.updateModel()

        newNodesPnl.updateModel()

        eventQueue(() => {
            nodesLb.setNumberIf(hasNodes, totalNodes)
            hostsLb.setNumberIf(hasNodes, totalHosts)
            cpusLb.setNumberIf(hasNodes, totalCpus)
            ramLb.setMemoryIf(hasNodes, totalRam)
            heapTotalLb.setMemoryIf(hasNodes, heapTotal)
            heapUsedLb.setMemoryIf(hasNodes, heapUsed)

            label.setEnabled(hosts.nonEmpty)
        })
    }
}

/**
 * Row of rolling updates table.
 */
protected case class VisorRollingUpdateRow(
    node: VisorNode,
    state: String,
    stateTip: String,
    percent: Double
)

/**
 * Rolling updates table model.
 */
private class VisorRollingUpdatesTableModel(newNodes: Boolean) extends VisorFilterableTableModel {
    /** Renderer to show node ID8. */
    private[this] val idRend = new VisorNodeId8CellRenderer(filterRange(_, 0))

    /** Renderer to show node IP. */
    private[this] val ipRend = new VisorTextCellRenderer(highlight = filterRange(_, 1), shortenFirst = false)

    private[this] var rows: Seq[VisorRollingUpdateRow] = Seq.empty

    @impl def getColumnCount(): Int = 6

    override def getColumnName(col: Int) = col match {
        case 0 => "Node ID"
        case 1 => "Node IP"
        case 2 => "Version"
        case 3 => "Up time"
        case 4 => "Busy, %"
        case 5 => "State"
    }

    @impl def getToolTipTextXml(col: Int): Elem = col match {
        case 0 =>
            <html><b>Node ID8</b>{ SORT_TOOLTIP_HTML }</html>

        case 1 =>
            <html><b>Primary IP Address Of Node</b>{ SORT_TOOLTIP_HTML }</html>

        case 2 =>
            <html><b>Node Version</b>{ SORT_TOOLTIP_HTML }</html>

        case 3 =>
            <html><b>Up Time Of Node, DD:HH:MM</b>{ SORT_TOOLTIP_HTML }</html>

        case 4 =>
            <html><b>Percentage Of Time Node Is Busy Executing Jobs Vs Idling</b>{ SORT_TOOLTIP_HTML }</html>

        case 5 =>
            <html>
                <b>Node Caches Rebalance State</b>{ SORT_TOOLTIP_HTML }<br/><br/>
                <b>NOTE:</b> You can stop node without data loss after node rebalance complete.
            </html>
    }

    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        Array(
            findFirstInString(idRend.toString(unfilteredValueAt(row, 0))),
            findFirstInString(ipRend.toString(unfilteredValueAt(row, 1))))
    }

    @impl protected[this] def textToFilter(row: Int): String = ""

    @impl def unfilteredRowCount: Int = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        val n = r.node

        col match {
            case 0 => n.id
            case 1 => n.ipCanonical
            case 2 => n
            case 3 => n.upTime
            case 4 => n.metrics.busyTimePercentage * 100
            case 5 => r
        }
    }

    /**
     * Function to create value for `progressBar`.
     *
     * @param data Value object.
     * @param col Column index.
     * @return Percent value, state and tooltip to show in progress bar.
     */
    private[this] def mkBarVal(data: AnyRef, col: Int): (Double, String, String) = {
        val r = data.asInstanceOf[VisorRollingUpdateRow]

        (r.percent, r.state, r.stateTip)
    }

    private[this] def mkStrVal(data: AnyRef): String = {
        val r = data.asInstanceOf[VisorRollingUpdateRow]

        r.state
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => idRend
        case 1 => ipRend
        case 2 => VisorNodeVersionCellRenderer()
        case 3 => new VisorTimeRangeCellRenderer(
            <html><b>Node Up Time</b> => %s</html>)

        case 4 => VisorNumberCellRenderer(
            <html><b>Busy</b> => %s</html>, VisorNumberCellRendererMode.PERCENT_POSITIVE)

        case 5 => new VisorBarCellRenderer(mkBarVal, mkStrVal)
    }

    override def columnComparator(col: Int): Option[Comparator[_]] =  col match {
        case 0 => VisorComparator.NODE_ID8_COMP
        case 2 => VisorComparator.NODE_VER_COMPARATOR
        case 5 => VisorRollingUpdatesTab.REBALANCE_PROGRESS_COMP
        case _ => None
    }

    override def columnWidth(col: Int): Double = col match {
        case 0 => 15
        case 1 => 20
        case 2 => 14
        case 3 => 16
        case 4 => 11
        case 5 => 24
    }

    override def sortColumns: Seq[Int] = {
        if (newNodes)
            Seq(0)
        else
            Seq(2)
    }

    @impl def selectionKeyAt(actualRow: Int): UUID = rows(actualRow).node.id

    def updateModel() {
        val nodes = VisorGuiModel.cindy.nodes
        val caches = VisorGuiModel.cindy.caches

        def rebalanceNotAvailable(node: VisorNode): VisorRollingUpdateRow = {
            VisorRollingUpdateRow(node, "Rebalance: n/a",
                xmlElementToString(<html><b>Cache Metrics Disabled</b></html>), 0.0d)
        }

        def nothingToRebalance(node: VisorNode, reason: String): VisorRollingUpdateRow = {
            VisorRollingUpdateRow(node, "Nothing To Rebalance",
                xmlElementToString(<html><b>{reason}</b></html>), 0.0d)
        }

        val newRows = (nodes.length match {
            case 0 => Seq.empty[VisorRollingUpdateRow]

            case 1 =>
                val node = nodes.head

                // Only grid with more than one node has rolling updates.
                if (newNodes) {
                    val row =
                        caches.get(node.id) match {
                            case Some(nodeCaches) if nodeCaches.nonEmpty =>
                                VisorRollingUpdateRow(node, "Nothing To Rebalance",
                                    xmlElementToString(
                                        <html>
                                        <b>Grid Consists From One Node</b><br/>
                                        All In-Memory Data Will Be Lost On Node Stop
                                    </html>), 0.0d)

                            case _ =>
                                nothingToRebalance(node, "Node Has No Caches")
                    }

                    Seq(row)
                }
                else
                    Seq.empty[VisorRollingUpdateRow]

            case _ =>
                val newVer = nodes.maxBy ((n: VisorNode) ⇒ n.version).version

                for (node ← nodes if (if (newNodes) node.version ==  newVer else node.version != newVer)) yield {
                    val nid = node.id

                    if (caches.getOrElse(nid, Seq.empty).isEmpty)
                        nothingToRebalance(node, "Node Has No Caches")
                    else {
                        val rebalance = VisorGuiModel.cindy.rebalance(nid)

                        if (rebalance < 0) {
                            rebalanceNotAvailable(node)
                        }
                        else if (rebalance == 0) {
                            nothingToRebalance(node, "No Data To Rebalance")
                        }
                        else if (rebalance < 1)
                            VisorRollingUpdateRow(node, "Rebalance " + VisorFormat.percentPlain(rebalance * 100),
                                xmlElementToString(
                                    <html><b>Progress Of Rebalance</b>{"\u27af"}{Unparsed(VisorFormat.percentHtml(rebalance * 100))}</html>), rebalance)
                        else {
                            VisorRollingUpdateRow(node, "Rebalance Complete",
                                xmlElementToString(<html><b>Rebalance Complete</b></html>), 1.0d)
                        }
                    }
                }
        }).sortBy(_.node.id)

        // Update rows set if in non-initial state or if new rows non-empty.
        if (rows.nonEmpty || newRows.nonEmpty) {
            eventQueue(() => {
                preserveSelection(() => {
                    rows = newRows

                    notifyTableDataChanged()
                })
            })
        }
    }
}

/**
 * Nodes panel.
 *
 * @param latestNodes Whether latest version nodes are shown.
 */
private class VisorRollingUpdatesPanel(latestNodes: Boolean) extends VisorPanel with VisorCompoundUpdateListener {
    private[this] val title = if (latestNodes) "Latest Version" else "Previous Versions"

    /** Total number label. */
    private[this] val cntLb = VisorNumberLabel("Count:",
        <html><b>Total Number</b> Of {title} Nodes Showing => %s</html>
    )

    /** Selected number label. */
    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> {title} Nodes => %s</html>
    )

    /** Table model. */
    private[this] val mdl = new VisorRollingUpdatesTableModel(latestNodes)

    /** Table. */
    private[this] val tbl = VisorTable(mdl, "RollingUpdatesTab", cntLb, selLb)

    /** Message to show when table have no data. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No " + title + " Nodes Found")

    mdl.setOverlay(ovrMsg)
    mdl.addCompoundUpdateListener(this)

    /** Filter text field. */
    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Node ID</b> Or <b>IP</b></html>
    )

    /** Selected nodes IDs. */
    private[this] def getLastSelUuids: () => Seq[UUID] = () ⇒ mdl.selection().asInstanceOf[Seq[UUID]]

    /** Stop action. */
    private[this] val stopAct =
        VisorNodesActions.stopAction(getLastSelUuids, this, true)

    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate)
            updated()
    })

    tbl.addPopup(Seq(stopAct, null) ++ tbl.popupActions())

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .titledBorder(title + " Nodes")
        .add(
            VisorMigLayoutHelper("ins 0", "[]15[]15[][]push[]15[]5[]15[]5[]")
            .add(cntLb)
            .add(selLb)
            .addNamed(filterTf)
            .addButton(stopAct)
            .addButton(tbl.selectAllAction)
            .addButton(tbl.selectNoneAction)
            .addButton(tbl.copyRowsAction)
            .addButton(tbl.exportAction)
            .container
        )
        .add(ovrMsg.layered)

    updated()

    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }

    def updateModel() {
        mdl.updateModel()
    }

    /**
     * Listener on update event.
     */
    @impl def updated() {
        eventQueue(() => {
            stopAct.setEnabled(mdl.getRowCount > 0)
        })
    }
}
