package org.renvano.visor.gui.nodes.panels

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField, VisorTableSelectionMode}
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.VisorNodesActions._
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener, VisorNodesSelector}
import org.renvano.visor.gui._
import VisorTableSelectionMode._

import java.awt.EventQueue
import java.awt.event.{MouseEvent, MouseAdapter}
import java.util.UUID

import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.VisorHost
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.group.VisorGroupTab

import scala.collection._

/**
 * Base nodes panel.
 */
class VisorNodesPanel(
    title: String,
    selMode: VisorTableSelectionMode,
    ovrMsgTxt: Seq[String],
    filter: (VisorNode) => Boolean = _ => true,
    emptyAsAll: Boolean = true,
    grpName: Option[String] = None,
    showHostBtn: Boolean = true
) extends VisorPanel with VisorNodesSelector with VisorCompoundUpdateListener with VisorNodesSelectionListener {
    assert(title != null)
    assert(selMode != null)
    assert(filter != null)

    /** Local reference to currently selected node IDs. */
    private[this] var lastSelUuids = mutable.ArrayBuffer.empty[UUID]

    /** Nodes table model. */
    protected val mdl = new VisorNodesTableModel(filter)

    /** Actions. */
    private[this] val startAct = VisorAction("Start",
        <html><b>Starts</b> New Nodes</html>,
        "bullet_triangle_glass_green",
        enabled = true
    ) { _ =>
        startNodes(lastSelUuids, win)
    }

    private[this] val restartAct = VisorAction("Restart",
        <html><b>Restarts</b> Selected Nodes</html>,
        "bullet_ball_glass_blue",
        enabled = true
    ) { _ =>
        restartNodes(lastSelUuids, win)
    }

    private[this] val stopAct = VisorAction("Stop",
        <html><b>Stops</b> Selected Nodes</html>,
        "bullet_square_glass_red",
        enabled = true
    ) { _ =>
        stopNodes(lastSelUuids, win)
    }

    private[this] val nodesAct = nodesAction(lastSelUuids, true)

    private[this] val hostAct = hostAction(lastSelUuids.head, true)

    private[this] val pingAct = VisorAction("Ping",
        <html><b>Pings</b> Selected Nodes</html>,
        "hand_point",
        enabled = true
    ) { _ =>
        pingNodes(lastSelUuids, win)
    }

    private[this] val grpAct = VisorAction("Group",
        <html><b>Groups</b> Selected Nodes To The New Tab</html>,
        "link",
        enabled = true
    ) { _ =>
        groupNodes(lastSelUuids, win)
    }

    private[this] val newGrpAct = VisorAction("New Group",
        <html><b>Groups</b> Selected Nodes To The New Tab</html>,
        "link_new"
    ) { _ =>
        groupNodes(lastSelUuids, win)
    }

    private[this] val rmvAct = VisorAction("Remove From Group",
        <html><b>Remove</b> Selected Nodes From Current Group</html>,
        "link_delete",
        enabled = true
    ) { _ =>
        val msg =
            if (lastSelUuids.size < mdl.getRowCount)
                <html>
                        Are you sure you want to remove <b>{lastSelUuids.size}</b> node{if (lastSelUuids.size > 1) "s"}
                        from group <b>{grpName.get}</b>?
                    </html>
            else
                <html>
                        Are you sure you want to remove <b>all</b> nodes
                        from group <b>{grpName.get}</b> and close tab?
                    </html>

        if (VisorMessageBox.confirm(win, "Remove Nodes From Group", msg))
            VisorGuiManager.frame.grpTabs.find(t => t.name == grpName.get) match {
                case Some(grpTab) => grpTab.removeNodes(lastSelUuids)
                case None => ()
            }
    }

    private[this] val gcAct = VisorAction("Run GC",
        <html>Runs <b>GC</b> On Selected Nodes</html>,
        "garbage_make_empty",
        enabled = true
    ) { _ =>
        runGc(lastSelUuids, win)
    }

    private[this] val threadDumpAct = VisorAction(
        "Threads",
        <html>Show <b>Thread Dump</b> For Selected Nodes</html>,
        "thread",
        enabled = true
    ) { _ =>
        if (lastSelUuids.size <= 1 || VisorMessageBox.confirm(win, "Open Several Thread Dumps",
            <html>Are you sure you want to open thread dumps for {lastSelUuids.size} selected nodes?</html>)
        ) {
            openThreadDumps(lastSelUuids, win)
        }
    }

    private[this] val vvmAct = VisorAction("VisualVM",
        <html>Opens <b>VisualVM</b></html>,
        "cup",
        enabled = true
    ) { _ =>
        VisorGuiModel.cindy.openVisualVM(lastSelUuids) match {
            case (started, err) =>
                if (!started) {
                    VisorMessageBox.omg(win,
                    <html>
                        <b>Failed to open VisualVm.</b><br/>
                        {err match {
                            case Some(e) => <span>{e.getMessage}</span><br/><br/>
                            case None => <br/>
                        }}
                        NOTE: Visor tries to find VisualVM as follows:
                        <ul style="list-style-type: decimal">
                            <li>Using <b>VVM_HOME</b> system or environment property</li>
                            <li>On visor path using <b>PATH</b> environment property.</li>
                            <li>Under Java installation using <b>JAVA_HOME</b> system or environment property.</li>
                        </ul>
                    </html>,
                        log = false)
                }
        }
    }

    private[this] val licAct = VisorAction("License",
        <html>Open <b>License</b> Dialog</html>,
        "id_card",
        enabled = true
    ) { _ =>
        openLicense(lastSelUuids, win)
    }

    private[this] val logAct = VisorAction("View Log",
        <html>Open <b>Log Viewer</b> Tab For Selected Node</html>,
        "text",
        enabled = true
    ) { _ =>
        lastSelUuids.headOption.foreach(nid => openLogDialog(nid, win))
    }

    private[this] val logSearchAct = VisorAction("Search Log",
        <html>Open <b>Log Search</b> Tab For Selected Nodes</html>,
        "text_find",
        enabled = true
    ) { _ =>
        openLogSearch(lastSelUuids, win)
    }

    /** Label with nodes amount. */
    private[this] val titleLb = VisorNumberLabel(title,
        <html><b>Total Number</b> Of Nodes Showing => %s</html>
    )

    /** Label with selected nodes amount. */
    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Nodes => %s</html>
    )

    /** Label with hosts amount. */
    private[this] val hostsLb = VisorNumberLabel("Hosts:",
        <html><b>Number</b> Of Hosts Showing => %s</html>
    )

    /** Table presenter. */
    private[this] val tbl = new VisorTable(mdl)

    /** Overlay with busy message over the table. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), ovrMsgTxt)

    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    /** Table filter. */
    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By Node ID Or IP Or OS Info</html>
    )

    /** Auxiliary helper that simplify layout creation */
    val mlhTop = VisorMigLayoutHelper(new JPanel(), "ins 0, gap 0, nogrid, fill", "")
        .add(titleLb)
        .add(selLb, "gapleft 15")
        .add(hostsLb, "gapleft 15")
        .add(filterTf.nameLabel, "gapleft 15")
        .add(filterTf, "gapleft 5, gap right push")

        .addIf(grpName.isEmpty, VisorButton(startAct), "gapleft 15")
        .addIf(grpName.isEmpty, VisorButton(restartAct), "gapleft 5")
        .add(VisorButton(stopAct), "gapleft 5")

        .add(VisorButton(nodesAct), "gapleft 15")
        .addIf(showHostBtn, VisorButton(hostAct), "gapleft 5")

        .add(VisorButton(grpAct), "gapleft 15")
        .addIf(grpName.isDefined, VisorButton(rmvAct), "gapleft 5")

        .add(VisorButton(pingAct), "gapleft 15")
        .add(VisorButton(gcAct), "gapleft 5")
        .add(VisorButton(threadDumpAct), "gapleft 5")
        .add(VisorButton(vvmAct), "gapleft 5")
        .add(VisorButton(licAct), "gapleft 5")

        .add(VisorButton(logAct), "gapleft 15")
        .add(VisorButton(logSearchAct), "gapleft 5")

        .add(VisorButton(tbl.selectAllAction), "gapleft 15")
        .add(VisorButton(tbl.selectNoneAction), "gapleft 5")
        .add(VisorButton(tbl.copyRowsAction), "gapleft 15")
        .add(VisorButton(tbl.exportAction), "gapleft 5")

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(mlhTop.container)
        .add(ovrMsg.layered)

    // Change table selection mode depending on argument.
    selMode match {
        case SINGLE => tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        case MULTIPLE => tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        case NONE =>
            assert(false)
    }

    addNodesSelectionListener(this)

    // Start out with everything disabled.
    enable(hasNodes = false, singleNode = false)

    // Table popup menu.
    private[this] def nodesPopupItems = Seq(
        if (grpName.isEmpty)
            List(startAct, restartAct, stopAct, null)
        else
            List(stopAct, null)
        ,
        if (showHostBtn) List(nodesAct, hostAct, null) else List(nodesAct, null),
        if (grpName.isEmpty)
            List(addToGroupAct, null)
        else
            List(addToGroupAct, rmvAct, null)
        ,
        List(pingAct, gcAct, threadDumpAct, vvmAct, licAct, null),
        List(logAct, logSearchAct)
    ).flatten

    /**
     * Creates action for adding selected nodes into group.
     *
     * @param grp Group tab to add nodes to.
     */
    private[this] def addToGroupAction(grp: VisorGroupTab) =
        VisorAction(grp.name, icon="link") { _ =>
            grp.addNodes(lastSelUuids)

            VisorGuiManager.frame.openTab(grp)
        }

    /**
     * Creates group that contains actions for adding selected nodes into group.
     */
    private[this] def addToGroupAct() = {
        val tabs = VisorGuiManager.frame.grpTabs.filter(
            gt => (lastSelUuids diff gt.nids).nonEmpty
        )

        new VisorActionGroup(
            "Add To Group",
            if (tabs.nonEmpty)
                Seq(newGrpAct, null) ++ tabs.map(addToGroupAction)
            else
                Seq(newGrpAct),
            Some("link_add")
        )
    }

    tbl.addMouseListener(new MouseAdapter {
        override def mousePressed(e: MouseEvent) {
            showPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            showPopup(e)
        }

        private def showPopup(e: MouseEvent) {
            if (e.isPopupTrigger) {
                val actions =
                    Seq(nodesPopupItems, List(null), tbl.popupActions).flatten

                val popup = VisorGuiUtils.populatePopup(new JPopupMenu(), actions)

                popup.show(e.getComponent, e.getX, e.getY)
            }
        }
    })

    /**
     * Handler for double click or enter.
     */
    tbl.doubleClickOrEnter = () => {
        nodesAct.actionPerformed(null)
    }

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isCompoundUpdate)
                onChange()
        }
    })

    /**
     * Cleanup resources.
     */
    def cleanup() {
        mdl.cleanup()

        clearSelection()

        removeNodesSelectionListener(this)
        
        filterTf.clear()
    }

    /**
     * On driver toggle.
     */
    def onToggleDriver() {
        clearSelection()
        filterTf.clear()
        mdl.updateModel()
    }

    /**
     * Compound update finished.
     */
    @impl def updated() {
        eventQueue { onChange() }
    }

    /**
     * Selection listener.
     *
     * @param e Selection change event.
     */
    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        val sz = e.nodeIds.size

        enable(sz > 0, sz == 1)
    }

    /**
     * @param hasNodes Whether or not has nodes.
     * @param singleNode Whether or not there is only one node.
     */
    private[this] def enable(hasNodes: Boolean, singleNode: Boolean) {
        pingAct.setEnabled(hasNodes)
        restartAct.setEnabled(hasNodes)
        stopAct.setEnabled(hasNodes)
        nodesAct.setEnabled(hasNodes)
        grpAct.setEnabled(hasNodes)
        newGrpAct.setEnabled(hasNodes)
        rmvAct.setEnabled(hasNodes)
        gcAct.setEnabled(hasNodes)
        licAct.setEnabled(hasNodes)
        vvmAct.setEnabled(hasNodes)
        logSearchAct.setEnabled(hasNodes)
        threadDumpAct.setEnabled(hasNodes)

        hostAct.setEnabled(singleNode)
        logAct.setEnabled(singleNode)
    }

    /**
     * Force update.
     */
    def forceUpdate() {
        mdl.updateModel()
    }

    /**
     * Clear current selection.
     */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
     * @return Selected nodes IDs.
     */
    def selectedNids(): Seq[UUID] = lastSelUuids.toSeq

    /**
     * Updates titles and selection.
     */
    private[this] def onChange() {
        assert(EventQueue.isDispatchThread)

        val sm = tbl.getSelectionModel

        titleLb.setNumber(mdl.getRowCount)

        selLb.setSelected(tbl.getSelectedRowCount)

        var uuids = mutable.ArrayBuffer.empty[UUID]

        for (i <- 0 until mdl.getRowCount)
            if (sm.isSelectedIndex(i))
                uuids += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[UUID]

        if (uuids.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                uuids += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[UUID]

        uuids = uuids.sorted

        hostsLb.setNumber(countHosts(uuids))

        lastSelUuids.synchronized {
            if (lastSelUuids != uuids) {
                lastSelUuids = uuids

                notifyListeners(uuids, this, toFilter = false)
            }
        }
    }

    /**
     * @param uuids Node IDs.
     * @param src Event source or current selection.
     * @param toFilter If true than filter will be applied on IDs.
     */
    def notifyListeners(uuids: Seq[UUID], src: VisorNodesSelector, toFilter: Boolean) {
        assert(uuids != null)
        assert(src != null)

        val evt = new VisorNodesSelectionEvent {
            val source = src
            val nodeIds = if (toFilter)
                uuids.filter(id => {
                    VisorGuiModel.cindy.nodesById.get(id) match {
                        case Some(node) => filter(node)
                        case _ => false
                    }
                })
            else
                uuids
        }

        fireNodesChanged(evt)
    }

    /**
     * Count hosts by ids.
     *
     * @param uuids Nodes IDs.
     */
    private[this] def countHosts(uuids: Seq[UUID]): Int = {
        var hosts = List.empty[VisorHost]

        uuids.foreach(uuid => VisorGuiModel.cindy.nodesById.get(uuid) match {
            case Some(node) =>
                if (hosts.forall(h => !h.sameAs(node.host)))
                    hosts = node.host :: hosts
            case _ => ()
        })

        hosts.size
    }

    /** Selects nodes with given IDs in table. */
    def select(nids: Seq[UUID]) {
        mdl.restoreSelection(nids)
    }
}
