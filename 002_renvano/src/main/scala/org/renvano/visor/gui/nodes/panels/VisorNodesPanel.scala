package org.renvano.visor.gui.nodes.panels

import com.jidesoft.swing.JideScrollPane
import java.awt.EventQueue
import org.renvano.visor.gui.common._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.{VisorGuiModel, VisorHost, VisorNode}
import org.renvano.visor.gui.common.table.{VisorTableSelectionMode, VisorDynamicTableModelListener, VisorTableFilterTextField, VisorTable}
import javax.swing.event._
import java.awt.event._
import javax.swing._
import org.renvano.visor.gui.{VisorFormat, VisorGuiFrame, VisorGuiManager, VisorGuiUtils}
import java.util.UUID
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.{NodeIdView, VisorNodesActions, VisorNodesSelectionEvent, VisorNodesSelectionListener, VisorNodesSelector}
import VisorGuiUtils._
import VisorNodesActions._
import VisorGuiModel._
import collection.mutable.ArrayBuffer
import org.renvano.visor.gui.model.VisorUpdateSource.TOP
import org.renvano.visor.gui.tabs.group.VisorGroupTab

/**
 * Generic node selection panel.
 *
 * @param title Nodes panel title.
 * @param selMode Selection mode.
 * @param ovrMsgTxt Overlay message text.
 * @param filter Table model filter.
 * @param emptyAsAll If `true` empty selection considered as all.
 * @param showHostBtn If `true` host button and menu item are shown.
 */
class VisorNodesPanel(
    title: String,
    selMode: VisorTableSelectionMode.VisorTableSelectionMode,
    ovrMsgTxt: Seq[String],
    filter: VisorNode => Boolean = _ => true,
    emptyAsAll: Boolean = true,
    showHostBtn: Boolean = true
)
    extends VisorPanel with VisorNodesSelector with VisorDynamicTableModelListener with VisorNodesSelectionListener {
    assert(title != null)
    assert(selMode != null)
    assert(filter != null)

    // Last selected node IDs.
    private[this] var lastSelUuids = ArrayBuffer.empty[UUID]

    // -----------------------------
    // Top Panel | Start actions.
    // -----------------------------

    private[this] val startAct = VisorAction("Start", <html><b>Starts</b> New Nodes</html>, "bullet_triangle_glass_green", null, true) { _ =>
        startNodes(lastSelUuids, win)
    }

    private[this] val restartAct = VisorAction("Restart", <html><b>Restarts</b> Nodes</html>, "bullet_ball_glass_blue", null, true) { _ =>
        restartNodes(lastSelUuids, win)
    }

    private[this] val stopAct = VisorAction("Stop", <html><b>Stops</b> Nodes</html>, "bullet_square_glass_red", null, true) { _ =>
        stopNodes(lastSelUuids, win)
    }

    // -----------------------------
    // Top Panel | Common actions.
    // -----------------------------

    private[this] val nodeAct = nodeAction(() => lastSelUuids.head, close = true)

    private[this] val hostAct = hostAction(() => lastSelUuids.head, close = true)

    private[this] val pingAct = VisorAction("Ping", <html><b>Pings</b> Selected Nodes</html>, "hand_point", null, true) { _ =>
        pingNodes(lastSelUuids, win)
    }

    private[this] val groupAct = VisorAction("Group", <html><b>Groups</b> Selected Nodes To The New Tab</html>, "link", null, true) { _ =>
        groupNodes(lastSelUuids, win)
    }

    private[this] val newGroupAct = VisorAction(
        "New Group",
        <html><b>Groups</b> Selected Nodes To The New Tab</html>,
        "link_new"
    ) { _ =>
       groupNodes(lastSelUuids, win)
    }

    private[this] def addToGroupAction(group: VisorGroupTab): VisorAction =
        VisorAction(group.name.stripPrefix(VisorGuiFrame.groupTabNamePrefix), icon = "link") { _ =>
            group.addNodes(lastSelUuids)

            // Open target tab.
            VisorGuiManager.frame.openTab(group)
        }

    private[this] def addToGroupAct() = {
        val tabs = VisorGuiManager.frame.groupTabs

        new VisorActionGroup(
            "Add To Group",
            if (tabs.nonEmpty) Seq(newGroupAct, null) ++ tabs.map(addToGroupAction) else Seq(newGroupAct),
            Some("link_add")
        )
    }

    private[this] val gcAct = VisorAction("Run GC", <html>Runs <b>GC</b> On Nodes</html>, "garbage_make_empty", null, true) { _ =>
        runGc(lastSelUuids, win)
    }

    private[this] val threadDumpAct = VisorAction("Threads", <html>Show <b>Thread Dump</b> For Selected Node</html>, "thread", null, true) { _ =>
        showThreadDump(lastSelUuids.head, win)
    }

    private[this] val vvmAct = VisorAction("VisualVM", <html>Opens <b>VisualVM</b> For Nodes</html>, "cup", null, true) { _ =>
        val (started, errOpt) = cindy.openVisualVM(lastSelUuids)

        if (!started)
            VisorMessageBox.omg(win,
                <span><b>Failed to open VisualVm.</b><br/>
                        { errOpt match {
                            case Some(t) =>
                                <span>{t.getMessage}</span><br/><br/>
                            case None =>
                                <br/>
                        }}
                        NOTE: Visor tries to find VisualVM as follows:
                        <ul style="list-style-type: decimal">
                            <li>Using <b>VVM_HOME</b> system or environment property</li>
                            <li>On visor path using <b>PATH</b> environment property.</li>
                            <li>Under Java installation using <b>JAVA_HOME</b> system or environment property.</li>
                        </ul></span>
            )
    }

    private[this] val licAct = VisorAction("License", <html>Open <b>License</b> Tab</html>, "id_card", null, true) { _ =>
        openLicense(lastSelUuids, win)
    }

    // -----------------------------
    // Top Panel | Log actions.
    // -----------------------------

    private[this] val logAct = VisorAction("View Log", <html>Open <b>Log Viewer</b> Tab For Selected Node</html>, "text", null, true) { _ =>
        val nid = lastSelUuids.head

        if (!VisorGuiManager.frame.selectExistingTab("Log: " + nid.toString.substring(0, 8).toUpperCase))
            openLogDialog(nid, win)
    }

    private[this] val logSearchAct = VisorAction("Search Log", <html>Open <b>Log Search</b> Tab For Selected Nodes</html>, "text_find", null, true) { _ =>
        openLogSearch(lastSelUuids, win)
    }

    private[this] val titleLb = VisorStyledLabel(makeStyledTitle(0))
    private[this] val selLb = VisorStyledLabel(makeStyledSelected(0))
    private[this] val hostsLb = VisorStyledLabel(makeStyledHosts(0))
    private[this] val mdl = new VisorNodesTableModel(filter)
    private[this] val tbl = new VisorTable(mdl)

    titleLb.setToolTipText(xmlElementToString(<html><b>Total</b> Number Of Nodes Showing</html>))
    selLb.setToolTipText(xmlElementToString(<html>Number Of <b>Selected Nodes</b></html>))
    hostsLb.setToolTipText(xmlElementToString(<html>Number Of <b>Selected Hosts</b></html>))

    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        ovrMsgTxt
    )

    VisorGuiModel.cindy.register(this, TOP, _ => updateStartNodes())

    updateStartNodes()

    // By default show full table pane with hint.
    ovrMsg.showMessage(mdl.getRowCount == 0)

    mdl.addTableModelListener(new TableModelListener() {
        def tableChanged(e: TableModelEvent) {
            ovrMsg.showMessage(mdl.getRowCount == 0)
        }
    })

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By Node ID Or IP Or OS Info</html>
    )

    val mlhTop = VisorMigLayoutHelper(new JPanel(), "ins 0, gap 0, nogrid, fill", "")
        .add(titleLb)
        .add(selLb, "gapleft 15")
        .add(hostsLb, "gapleft 15")
        .add(filterTf.nameLabel, "gapleft 15")
        .add(filterTf, "gapleft 5")
        // Start actions.
        .add(VisorButton(startAct), "gapleft push")
        .add(VisorButton(restartAct), "gapleft 5")
        .add(VisorButton(stopAct), "gapleft 5")
        // Common actions.
        .add(VisorButton(nodeAct), "gapleft 15")
        .addIf(showHostBtn, VisorButton(hostAct), "gapleft 5")
        .add(VisorButton(pingAct), "gapleft 15")
        .add(VisorButton(groupAct), "gapleft 5")
        .add(VisorButton(gcAct), "gapleft 5")
        .add(VisorButton(threadDumpAct), "gapleft 5")
        .add(VisorButton(vvmAct), "gapleft 5")
        .add(VisorButton(licAct), "gapleft 5")
        // Log actions.
        .add(VisorButton(logAct), "gapleft 15")
        .add(VisorButton(logSearchAct), "gapleft 5")
        // Table actions.
        .add(VisorButton(tbl.selectAllAction), "gapleft 15")
        .add(VisorButton(tbl.selectNoneAction), "gapleft 5")
        .add(VisorButton(tbl.copyRowsAction), "gapleft 15")
        .add(VisorButton(tbl.exportAction), "gapleft 5")

    // Add layeredPane and top panel into this panel.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(mlhTop.container)
        .add(ovrMsg.layered)

    selMode match {
        case VisorTableSelectionMode.SINGLE => tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        case VisorTableSelectionMode.MULTIPLE => tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        case VisorTableSelectionMode.NONE => assert(false)
    }

    mdl.dynamicListener = this
    mdl.sortableTable = tbl

    enable(hasNodes = false, singleNode = false)

    tbl.addMouseListener(new MouseAdapter() {
        override def mousePressed(e: MouseEvent) {
            showPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            showPopup(e)
        }

        private def showPopup(e: MouseEvent) {
            if (e.isPopupTrigger)
                VisorGuiUtils.populatePopup(
                    new JPopupMenu, Seq(nodesPopupItems, List(null), tbl.popupActions).flatten : _*
                ).show(e.getComponent, e.getX, e.getY)
        }
    })

    tbl.doubleClickOrEnter = () => {
        nodeAct.actionPerformed(null)
    }

    addListener(this)

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isUpdating) {
                onChange()
            }
        }
    })

    // Popup menu items.
    private[this] def nodesPopupItems = {
        Seq(
            List(startAct, restartAct, stopAct, null),
            if (showHostBtn) List(nodeAct, hostAct, null) else List(nodeAct, null),
            List(pingAct, addToGroupAct(), gcAct, threadDumpAct, vvmAct, licAct, null),
            List(logAct, logSearchAct)
        ).flatten
    }

    /**
     * Dynamic table model updated callback.
     *
     * @param changed `True` if table data changed.
     */
    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed) {
            eventQueue(() => onChange())
        }
    }

    @impl def onChange(e: VisorNodesSelectionEvent) {
        val sz = e.nodeIds.size

        // Enable/disable controls.
        enable(sz > 0, sz == 1)
    }

    /**
     * Enable/disable controls.
     *
     * @param hasNodes `True` if has selected nodes.
     * @param singleNode `True` if single node selected.
     */
    private[this] def enable(hasNodes: Boolean, singleNode: Boolean) {
        pingAct.setEnabled(hasNodes)
        restartAct.setEnabled(hasNodes)
        stopAct.setEnabled(hasNodes)
        groupAct.setEnabled(hasNodes)
        newGroupAct.setEnabled(hasNodes)
        gcAct.setEnabled(hasNodes)
        licAct.setEnabled(hasNodes)
        vvmAct.setEnabled(hasNodes)
        logSearchAct.setEnabled(hasNodes)
        hostAct.setEnabled(singleNode)
        nodeAct.setEnabled(singleNode)
        threadDumpAct.setEnabled(singleNode)
        logAct.setEnabled(singleNode)
    }

    /**
     * Enables start action only when connected.
     */
    private[this] def updateStartNodes() {
        eventQueue(() => startAct.setEnabled(cindy.isConnected))
    }

    /**
     * Forces table update.
     */
    def forceUpdate() {
        mdl.onGuiModelUpdate()
    }

    /**
     * Clears table selection.
     */
    def clearSelection() {
        tbl.getSelectionModel.clearSelection()
    }

    /**
     * Notifies when selection changed in grid panel.
     */
    private[this] def onChange() {
        assert(EventQueue.isDispatchThread)

        val sm = tbl.getSelectionModel

        titleLb.setStyledText(makeStyledTitle(mdl.getRowCount))
        selLb.setStyledText(makeStyledSelected(tbl.getSelectedRowCount))

        var uuids = ArrayBuffer.empty[UUID]

        (0 until mdl.getRowCount) foreach (i => {
            if (sm.isSelectedIndex(i)) {
                val uuid = mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[NodeIdView].nid

                uuids += uuid
            }
        })

        if (uuids.isEmpty && emptyAsAll) {
            (0 until mdl.getRowCount) foreach (i => {
                val uuid = mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[NodeIdView].nid

                uuids += uuid
            })
        }

        uuids = uuids.sorted

        hostsLb.setStyledText(makeStyledHosts(countHosts(uuids)))

        lastSelUuids.synchronized {
            if (lastSelUuids != uuids) {
                lastSelUuids = uuids

                notifyListeners(uuids, src = this, toFilter = false)
            }
        }
    }

    /**
     * Notifies listeners with nodes change event.
     *
     * @param uuids Selected nodes.
     * @param src Source of events.
     * @param toFilter `True` to filter nodes using filter function and perform IDs check.
     */
    def notifyListeners(uuids: Seq[UUID], src: VisorNodesSelector, toFilter: Boolean) {
        assert(uuids != null)
        assert(src != null)

        val evt = new VisorNodesSelectionEvent() {
            val source = src

            val nodeIds: Seq[UUID] = {
                if (toFilter)
                    uuids.filter(id =>
                        // Filter nodes based on current filter function.
                        cindy.nodesById.get(id) match {
                            case Some(node) => filter(node)
                            case _ => false
                        }
                    )
                else
                    uuids
            }

            override val emptyAsAll = VisorNodesPanel.this.emptyAsAll
        }

        fireNodesChanged(evt)
    }

    /**
     * Makes title string with node count.
     *
     * @param cnt Nodes count.
     */
    private[this] def makeStyledTitle(cnt: Int) = title + ": {" + cnt + ":b}"

    /**
     * Makes selected string with selected nodes count.
     *
     * @param cnt Number of selected nodes.
     */
    private[this] def makeStyledSelected(cnt: Int) = VisorFormat.styledCount("Selected:", cnt, allAsDflt = emptyAsAll)

    /**
     * Makes styled string with total number of selected hosts.
     *
     * @param cnt Number of selected hosts.
     */
    private[this] def makeStyledHosts(cnt: Int) = VisorFormat.styledCount("Hosts:", cnt, allAsDflt = emptyAsAll)

    /**
     * Counts number of unique hosts.
     *
     * @param uuids List of selected nodes IDs.
     */
    private[this] def countHosts(uuids: Seq[UUID]): Int = {
        var hosts = List.empty[VisorHost]

        uuids.foreach(uuid => {
            cindy.nodesById.get(uuid) match {
                case Some(node) =>
                    if (hosts.forall(h => !h.sameAs(node.host)))
                        hosts = node.host :: hosts

                case None => // Should never happen.
            }
        })

        hosts.size
    }

    /**
     *  Cleanup panel.
     */
    def cleanup() {
        mdl.removeListeners()

        VisorGuiModel.cindy.unregister(this)

        removeListener(this)
    }

    /**
     * Select given nodes.
     *
     * @param nids Node ids.
     */
    def select(nids: Seq[UUID]) {
        mdl.select(nids)
    }
}
