package org.renvano.visor.gui.tabs.service

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.service.VisorServiceDescriptor
import org.renvano.visor.gui.VisorCollectionUtils._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}

import java.awt.EventQueue
import java.util.UUID
import javax.swing.JTabbedPane
import javax.swing.event.ListSelectionEvent
import javax.swing.table.TableCellRenderer

import scala.collection.JavaConversions._
import scala.xml.Elem

/**
 * This is special tab to hold all service panels together.
 *
 * @param owner Parent tabbed pane.
 */
class VisorServiceTab(@impl val owner: JTabbedPane)
    extends VisorDockableTab with VisorRelatedPanelListener[String] {
    /** Tab name. */
    @impl val name = "Service"

    /** Tab label. */
    @impl override val label = VisorTabComponent(this, "Services", "component_blue")

    /** Tab tooltip. */
    @impl override val tooltip = VisorServiceTab.TOOLTIP

    /** Related history name. */
    override def historyName = Some("Service")

    /** Configuration name. */
    @impl override val prefName = "tabs.service"

    private[this] val serviceCntLb = VisorHeaderLabel("Services:", <html><b>Count</b> Of Services => %s</html>)

    private[this] val instancesCntLb = VisorHeaderLabel("Instances:", <html><b>Count</b> Of Service Instances On Nodes => %s</html>)

    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:", <html><b>CPUs Count In Grid</b> => %s</html>)

    private[this] val ramLb = VisorHeaderLabel("Total RAM:", <html><b>Physical RAM Amount In Grid</b> => %s</html>)

    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:", <html><b>Hosts Count In Grid</b> => %s</html>)

    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:", <html><b>Nodes Count In Grid</b> => %s</html>)

    private[this] val servicePanel = new VisorServicePanel()

    private[this] var lastSelServices = Seq.empty[String]

    private[this] var currentServices = Seq.empty[VisorServiceDescriptor]

    private[this] val nodesPnl = new VisorServicesNodesPanel("Service Nodes:")

    nodesPnl.addRelated(servicePanel)
    servicePanel.addRelated(this)

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]")
        .add(VisorMigLayoutHelper("ins 0, wrap", "[]↔[][]↔[][]↔[][]push", "[top]")
            .add(VisorStyledLabel(VisorImages.icon48("component_blue")), "spany 2, top")
            .addNamed(serviceCntLb)
            .addNamed(nodesLb)
            .addNamed(cpusLb)
            .addNamed(instancesCntLb)
            .addNamed(hostsLb)
            .addNamed(ramLb)
            .add(tabActionsButtons, "east")
            .container)
        .add(new VisorMasterDetailSplitPanel(nodesPnl, 120, servicePanel, 120, <html><b>Swaps</b> Nodes And Services Panels</html>).container)

    servicePanel.updated()

    updateTabAsync()

    VisorGuiModel.cindy.addListener(this, () ⇒ updateTabAsync())

    /** */
    @impl override def onClosed() {
        VisorGuiModel.cindy.removeListener(this)

        servicePanel.removeRelated(this)
        nodesPnl.removeRelated(servicePanel)

        servicePanel.cleanup()
        nodesPnl.cleanup()
    }

    /** */
    @impl def onRelatedChanged(related: Seq[String]) {
        lastSelServices = related

        nodesPnl.forceUpdate()
    }

    /** Updates tab content. */
    @impl protected def updateTab() {
        currentServices = VisorGuiModel.cindy.services

        nodesPnl.updatePanel(currentServices)
        servicePanel.updatePanel(currentServices)

        val nonEmpty = VisorGuiModel.cindy.nodes.nonEmpty

        val hosts = VisorGuiModel.cindy.hosts

        val totalCpus = hosts.foldLeft(0)(_ + _.cpus)
        val totalRam = hosts.foldLeft(0l)(_ + _.totalMemory)
        val totalHosts = hosts.size
        val totalNodes = VisorGuiModel.cindy.nodes.size
        val instances = currentServices.map(_.getTopologySnapshot.values().map(n => n: Int).sum).sum

        eventQueue {
            cpusLb.setNumberIf(nonEmpty, totalCpus)
            ramLb.setMemoryIf(nonEmpty, totalRam)
            hostsLb.setNumberIf(nonEmpty, totalHosts)
            nodesLb.setNumberIf(nonEmpty, totalNodes)

            if (currentServices.nonEmpty) {
                serviceCntLb.setNumber(currentServices.size)
                instancesCntLb.setNumber(instances)
            }
            else {
                serviceCntLb.na()
                instancesCntLb.na()
            }

            label.setEnabled(VisorGuiModel.cindy.isConnected)
        }
    }

    /**
     * Sets focus to default control.
     */
    override protected def internalFocusDefaultActiveControl() {
        servicePanel.focusDefaultActiveComponent()
    }
}

/**
 * Panel with Services nodes.
 */
class VisorServicesNodesPanel(title: String)
    extends VisorNodesPanel(
        title,
        "ServicesTab",
        Seq(
            "No Nodes With Services",
            "Make sure you connected to the right grid."
        )
    )
    with VisorMasterPanel[String, UUID] {
    private var services = Seq.empty[VisorServiceDescriptor]

    /**
     * @param serviceNames Names of selected services.
     */
    @impl def onMasterChanged(serviceNames: Seq[String]) {
        mdl.filter = (n: VisorNode) ⇒
            services.exists(service ⇒
                serviceNames.contains(
                    service.getName) && service.getTopologySnapshot.getOrElse(n.id, VisorServiceTab.ZERO) > 0)

        forceUpdate()
    }

    override def switch() {
        clearSelection()

        filterTf.clear()
        mdl.filter = (n: VisorNode) ⇒ true

        forceUpdate()
    }

    /**
     * @param services Collection of `VisorServiceDescriptor`.
     */
    def updatePanel(services: Seq[VisorServiceDescriptor]) {
        this.services = services

        forceUpdate()
    }
}

/**
 * Show all services in topology.
 */
class VisorServiceTableModel extends VisorFilterableTableModel with VisorAsyncRefresh {
    private[this] var rows = Seq.empty[VisorServiceDescriptor]

    private[this] val idRend = new VisorNodeId8CellRenderer(row => filterRange(row, 3))
    private[this] val textRend = new VisorTextCellRenderer

    private[this] var nodes: Option[Seq[UUID]] = None

    @impl def getColumnCount(): Int = 6

    override def getColumnName(col: Int) =
        col match {
            case 0 => "Name"
            case 1 => "Class"
            case 2 => "Total Count"
            case 3 => "Max Per Node"
            case 4 => "Cache Name"
            case 5 => "Original Node"
        }

    override def columnWidth(col: Int): Double =
        col match {
            case 0 => 20
            case 1 => 35
            case 5 => 15
            case _ => 10
        }

    @impl def getToolTipTextXml(col: Int): Elem =
        col match {
            case 0 => <html>Service <b>Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html>Service <b>Class Name</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html>Service <b>Total Count</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Maximum Allowed Count</b> Per Node{SORT_TOOLTIP_HTML}</html>
            case 4 => <html>Service <b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 5 => <html>Service <b>Original Node ID</b>{SORT_TOOLTIP_HTML}</html>
        }

    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        Array[VisorFilterRange](
            findFirstInString(textRend.toString(unfilteredValueAt(row, 0))),
            findFirstInString(textRend.toString(unfilteredValueAt(row, 1))),
            findFirstInString(textRend.toString(unfilteredValueAt(row, 4))),
            findFirstInString(idRend.toString(unfilteredValueAt(row, 5)))
        )
    }

    @impl protected[this] def textToFilter(row: Int) = ""

    @impl def unfilteredRowCount: Int = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        /** Instances of service on each of the selected (or all) nodes. */
        def servicesByNodes(srv: VisorServiceDescriptor): Seq[Int] =
            nodes.getOrElse(VisorGuiModel.cindy.nodeIds()).map(nid =>
                srv.getTopologySnapshot.getOrElse(nid, VisorServiceTab.ZERO): Int)

        val srv = rows(row)

        col match {
            case 0 => srv.getName
            case 1 => srv.getServiceClass
            case 2 => servicesByNodes(srv).sum
            case 3 => srv.getMaxPerNodeCnt
            case 4 => srv.getCacheName
            case 5 => srv.getOriginNodeId
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(2, highlight = row => filterRange(row, 0))
            case 1 => new VisorTextCellRenderer(2, highlight = row => filterRange(row, 1))
            case 2 => VisorNumberCellRenderer(<html><b>Total Count, %%</b> => %s</html>)
            case 3 => VisorNumberCellRenderer(<html><b>Max Node Count, %%</b> => %s</html>)
            case 4 => new VisorTextCellRenderer(highlight = row => filterRange(row, 2))
            case 5 => idRend

            case _ => new VisorTextCellRenderer(2)
        }
    }

    /**
     * Gets selected services.
     *
     * @return Selected services.
     */
    def selectedServices(): Seq[VisorServiceDescriptor] = selection(rows(_))

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).getName

    def updateModel(services: Seq[VisorServiceDescriptor], nodes: Option[Seq[UUID]]) {
        this.nodes = nodes

        refreshAsync("updateServicesTableModel", {
            eventQueue {
                preserveSelection {
                    this.rows = services.filter(service => {
                        nodes.isEmpty ||
                            nodes.get.exists(nid => service.getTopologySnapshot.getOrElse(nid, VisorServiceTab.ZERO) > 0)
                    }).sortBy(_.getName.toLowerCase)

                    notifyTableDataChanged()
                }
            }
        })
    }

    def cleanup() {
        VisorPreferences.unregister(this)
    }
}

/**
 * ''Service'' panel for Services tab.
 */
class VisorServicePanel extends VisorPanel with VisorRelatedPanelObserver[String] with VisorRelatedPanelListener[UUID]
    with VisorCompoundUpdateListener with VisorMasterPanel[UUID, String] {
    private var lastNodes = Seq.empty[UUID]
    private var lastSelNodes: Option[Seq[UUID]] = Some(Seq.empty[UUID])
    private var lastSelServices = Seq.empty[String]
    private var services = Seq.empty[VisorServiceDescriptor]

    private[this] val mdl = new VisorServiceTableModel
    private[this] val totalLb = VisorNumberLabel("Services:", <html><b>Total Number</b> Of Services Showing => %s</html>)
    private[this] val cancelAct = VisorAction("Cancel", <html><b>Cancel</b> Selected Services</html>, "delete")
    { _ => cancelServices() }

    private[this] val selLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Services => %s</html>)

    private[this] val tbl = VisorTable(mdl, "ServicesTab", totalLb, selLb)

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Services Found")
    mdl.addCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        <html>
            Dynamically <b>Filter</b> Service Instances By <b>Name</b> Or <b>Class Name</b> Or <b>Cache Name</b> Or <b>Original Node ID</b>
        </html>)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]", "[]5[fill,grow]")
        .add(VisorMigLayoutHelper("ins 0", "[]15[]15[][]push[]15[]5[]15[]5[]", "[center]")
            .add(totalLb)
            .add(selLb)
            .addNamed(filterTf)
            .addButton(cancelAct)
            .addButton(tbl.selectAllAction)
            .addButton(tbl.selectNoneAction)
            .addButton(tbl.copyRowsAction)
            .addButton(tbl.exportAction)
            .container)
        .add(ovrMsg.layered)

    tbl.addSelectionListener((e: ListSelectionEvent) => if (!e.getValueIsAdjusting && !isCompoundUpdate) onChange())

    /**
     * @param masters Sequence of selected nodes.
     */
    override def onMasterChanged(masters: Seq[UUID]) {
        lastSelNodes = Some(masters)

        mdl.updateModel(services, lastSelNodes)
    }

    override def switch() {
        tbl.clearSelection()

        filterTf.clear()

        lastSelNodes = None

        mdl.updateModel(services, lastSelNodes)
    }

    /**
     * Cancel selected services.
     */
    def cancelServices() {
        val len = lastSelServices.length

        if (VisorMessageBox.confirm(win, "Cancel Services",
            <html>
                <b>Are you sure you want to cancel {len} {plural(len, "service", "services")}?</b>
            </html>))
            VisorCancelServicesDialog.openFor(lastSelServices, win)
    }

    @impl def updated() {
        onChange()
    }

    def updatePanel(services: Seq[VisorServiceDescriptor]) {
        this.services = services

        mdl.updateModel(services, lastSelNodes)
    }

    /** Selected services. */
    private[this] def selectedServices(): Seq[VisorServiceDescriptor] = {
        assert(EventQueue.isDispatchThread)

        mdl.selectedServices()
    }

    def cleanup() {
        mdl.cleanup()
    }

    private[this] def onChange() {
        eventQueue {
            val hasRows = mdl.getRowCount > 0

            cancelAct.setEnabled(hasRows && mdl.selectedServices().nonEmpty)

            val newNodes = VisorGuiModel.cindy.nodeIds

            val nodesChanged = different(lastNodes, VisorGuiModel.cindy.nodeIds)

            val selServices = selectedServices()

            val newSelServices = selServices.map(_.getName)

            val selServicesChanged = different(lastSelServices, newSelServices)

            if (nodesChanged)
                lastNodes = newNodes

            if (selServicesChanged)
                lastSelServices = newSelServices

            fireFiltered(lastSelServices)
        }
    }

    /**
     * Sets focus to default control.
     */
    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }
}

/** Constants of services tab. */
object VisorServiceTab extends Serializable {
    /** Tab name. */
    final val NAME = "Service"

    /** Tab icon. */
    final val ICON = "component_blue"

    /** Tab tooltip. */
    final val TOOLTIP = <html><b>Ignite Service</b> Dashboard</html>

    /** '0' integer object. */
    final val ZERO = Integer.valueOf(0)
}
