package org.renvano.visor.gui.nodes.panels

import com.jidesoft.swing.JideScrollPane

import java.awt.EventQueue
import java.awt.event.{ActionEvent, MouseAdapter, MouseEvent}
import java.util.UUID
import javax.swing.event.{ListSelectionEvent, ListSelectionListener, TableModelEvent, TableModelListener}
import javax.swing.{JPanel, JPopupMenu, ListSelectionModel}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorFormat, VisorGuiFrame, VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes._
import org.renvano.visor.gui.nodes.VisorNodesActions._
import org.renvano.visor.gui.tabs.group.VisorGroupTab

import scala.collection.mutable.ArrayBuffer

/**
 * Nodes panel.
 */
class VisorNodesPanel(
    title: String,
    selMode: VisorTableSelectionMode,
    ovrMsgTxt: Seq[String],
    filter: (VisorNode) => Boolean = _ => true,
    emptyAsAll: Boolean = true,
    showHostBtn: Boolean = true)
    extends VisorPanel with VisorNodesSelector with VisorDynamicTableModelListener with VisorNodesSelectionListener {
    assert(title != null)
    assert(selMode != null)
    assert(filter != null)

    private[this] var lastSelUuids = ArrayBuffer.empty[UUID]

    private[this] val startAct = VisorAction(name = "Start",
        tooltip = xmlElementToString(<html><b>Starts</b> New Nodes</html>), icon = "bullet_triangle_glass_green",
        hideActionText = true, body = _ => startNodes(lastSelUuids, win))

    private[this] val restartAct = VisorAction(name = "Restart",
        tooltip = xmlElementToString(<html><b>Restarts</b> Nodes</html>), icon = "bullet_ball_glass_blue",
        hideActionText = true, body = _ => restartNodes(lastSelUuids, win))

    private[this] val stopAct = VisorAction(name = "Stop",
        tooltip = "<html><b>Stops</b> Nodes</html>", icon = "bullet_square_glass_red",
        hideActionText = true, body = _ => stopNodes(lastSelUuids, win))

    private[this] val nodeAct = nodeAction(() => lastSelUuids.head, hideText = true)

    private[this] val hostAct = hostAction(() => lastSelUuids.head, hideText = true)

    private[this] val pingAct = VisorAction(name = "Ping",
        tooltip = "<html><b>Pings</b> Selected Nodes</html>", icon = "hand_point",
        hideActionText = true, body = _ => pingNodes(lastSelUuids, win))

    private[this] val groupAct =
        VisorAction(name = "Group",
            tooltip = xmlElementToString(<html><b>Groups</b> Selected Nodes To The New Tab</html>),
            icon = "link", hideActionText = true, body = _ => groupNodes(lastSelUuids, win))

    private[this] def addToGroupAction(group: VisorGroupTab) = VisorAction(
        name = group.name.stripPrefix(VisorGuiFrame.groupTabNamePrefix),
        icon = "link",
        body = (e: ActionEvent) => {
            group.addNodes(lastSelUuids)

            VisorGuiManager.frame.openTab(group)
        }
    )

    private[this] def addToGroupAct(): VisorActionGroup = {
        val tabs = VisorGuiManager.frame.groupTabs

        new VisorActionGroup(
            "Add To Group",
            if (tabs.nonEmpty)
                Seq(newGroupAct, null) ++ tabs.map(addToGroupAction)
            else
                Seq(newGroupAct),
            Some("link_add")
        )
    }

    private[this] val newGroupAct =
        VisorAction(name = "New Group",
            tooltip = xmlElementToString(<html><b>Groups</b> Selected Nodes To The New Tab</html>),
            icon = "link_new", body = _ => groupNodes(lastSelUuids, win))

    private[this] val gcAct = VisorAction(name = "Run GC",
        tooltip = xmlElementToString(<html>Runs <b>GC</b> On Nodes</html>), icon = "garbage_make_empty",
        hideActionText = true, body = _ => runGc(lastSelUuids, win))

    private[this] val threadDumpAct = VisorAction(name = "Threads",
        tooltip = xmlElementToString(<html>Show <b>Thread Dump</b> For Selected Node.</html>), icon = "thread",
        hideActionText = true, body = _ => showThreadDump(lastSelUuids.head, win))

    private[this] val vvmAct = VisorAction(name = "VisualVM",
        tooltip = xmlElementToString(<html>Opens <b>VisualVM</b> For Nodes</html>), icon = "cup",
        hideActionText = true, body = _ => {
            VisorGuiModel.cindy.openVisualVM(lastSelUuids) match {
                case (false, err) =>
                    VisorMessageBox.omg(
                        win,
                        <span><b>Failed to open VisualVm.</b><br/>
                        {
                            err match {
                                case Some(t) => <span>{t.getMessage}</span><br/><br/>
                                case None => <br/>
                            }
                        }
                        NOTE: Visor tries to find VisualVM as follows:
                        <ul style="list-style-type: decimal">
                            <li>Using <b>VVM_HOME</b> system or environment property</li>
                            <li>On visor path using <b>PATH</b> environment property.</li>
                            <li>Under Java installation using <b>JAVA_HOME</b> system or environment property.</li>
                        </ul></span>
                    )
                case (true, _) =>
            }
        })

    private[this] val licAct = VisorAction(name = "License",
        tooltip = xmlElementToString(<html>Open <b>License</b> Tab</html>), icon = "id_card",
        hideActionText = true, body = _ => openLicense(lastSelUuids, win))

    private[this] val logAct = VisorAction(name = "View Log",
        tooltip = xmlElementToString(<html>Open <b>Log Viewer</b> Tab For Selected Node</html>), icon = "text",
        hideActionText = true, body = _ => {
            val nid = lastSelUuids.head

            if (!VisorGuiManager.frame.selectExistingTab("Log: " + nid.toString.substring(0, 8).toUpperCase))
                openLogDialog(nid, win)
        })

    private[this] val logSearchAct = VisorAction(name = "Search Log",
        tooltip = xmlElementToString(<html>Open <b>Log Search</b> Tab For Selected Nodes</html>), icon = "text_find",
        hideActionText = true, body = _ => openLogSearch(lastSelUuids, win))

    private[this] val titleLb = VisorStyledLabel(makeStyledTitle(0))
    private[this] val selLb = VisorStyledLabel(makeStyledSelected(0))
    private[this] val hostsLb = VisorStyledLabel(makeStyledHosts(0))

    private[this] val mdl = new VisorNodesTableModel(filter)
    private[this] val tbl = new VisorTable(mdl)

    titleLb.setToolTipText(xmlElementToString(<html><b>Total</b> Number Of Nodes Showing</html>))
    selLb.setToolTipText(xmlElementToString(<html>Number Of <b>Selected Nodes</b></html>))
    hostsLb.setToolTipText(xmlElementToString(<html>Number Of <b>Selected Hosts</b></html>))

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), ovrMsgTxt)

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, _ => updateStartNodes())
    
    private[this] def updateStartNodes() {
        VisorGuiUtils.eventQueue {
            startAct.setEnabled(VisorGuiModel.cindy.isConnected)
        }
    }
    
    updateStartNodes()
    
    // Show busy overlay while the table is empty.
    ovrMsg.showMessage(mdl.getRowCount == 0)

    mdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            ovrMsg.showMessage(mdl.getRowCount == 0)
        }
    })

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        "<html>Dynamically <b>Filter</b> Table By Node ID Or IP Or OS Info</html>"
    )

    val mlhTop = VisorMigLayoutHelper(new JPanel(), "ins 0, gap 0, nogrid, fill", "")
        .add(titleLb)
        .add(selLb, "gapleft 15")
        .add(hostsLb, "gapleft 15")
        .add(filterTf.nameLabel, "gapleft 15")
        .add(filterTf, "gapleft 5")
        .add(VisorButton(startAct), "gapleft push")
        .add(VisorButton(restartAct), "gapleft 5")
        .add(VisorButton(stopAct), "gapleft 5")
        .add(VisorButton(nodeAct), "gapleft 15")
        .addIf(showHostBtn, VisorButton(hostAct), "gapleft 5")
        .add(VisorButton(pingAct), "gapleft 15")
        .add(VisorButton(groupAct), "gapleft 5")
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

    selMode match {
        case SINGLE => tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        case MULTIPLE => tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        case NONE => assert(false)
    }

    mdl.dynamicListener = this
    mdl.sortableTable = tbl

    enable(false, false)

    tbl.addMouseListener(new MouseAdapter {
        override def mousePressed(e: MouseEvent) { showPopup(e) }

        override def mouseReleased(e: MouseEvent) { showPopup(e) }

        private def showPopup(e: MouseEvent) {
            if (e.isPopupTrigger) {
                val actions = Seq(
                    nodesPopupItems,
                    List(null),
                    tbl.popupActions
                ).flatten

                VisorGuiUtils.populatePopup(new JPopupMenu(), actions).show(e.getComponent, e.getX, e.getY)
            }
        }
    })

    tbl.doubleClickOrEnter = () => nodeAct.actionPerformed(null)

    VisorNodesPanel.this.addListener(VisorNodesPanel.this)
    
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !VisorNodesPanel.this.isUpdating)
                VisorNodesPanel.this.onChange()
        }
    })

    private[this] def nodesPopupItems =
        Seq(
            List(startAct, restartAct, stopAct, null),
            if (showHostBtn) List(nodeAct, hostAct, null) else List(nodeAct, null),
            List(
                pingAct,
                addToGroupAct(),
                gcAct,
                threadDumpAct,
                vvmAct,
                licAct,
                null
            ),
            List(
                logAct,
                logSearchAct
            )
        ).flatten

    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed)
            VisorGuiUtils.eventQueue(onChange())
    }

    /**
     * Enables actions according to the selection.
     *
     * @param hasNodes Whether it has nodes
     * @param singleNode Whether it has only one node.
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
     * Updates actions on nodes selection change.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        val sz = e.nodeIds.size

        enable(sz > 0, sz == 1)
    }

    /**
     * Force update for this panel.
     */
    def forceUpdate() {
        mdl.onGuiModelUpdate()
    }

    /**
     * Clear selection in this panel.
     */
    def clearSelection() {
        tbl.getSelectionModel.clearSelection()
    }

    /**
     * Performs refresh on events in EDT.
     */
    private[this] def onChange() {
        assert(EventQueue.isDispatchThread)

        val sm = tbl.getSelectionModel

        titleLb.setStyledText(makeStyledTitle(mdl.getRowCount))
        selLb.setStyledText(makeStyledSelected(tbl.getSelectedRowCount))

        var uuids = ArrayBuffer.empty[UUID]

        for (i <- 0 until mdl.getRowCount)
            if (sm.isSelectedIndex(i))
                uuids += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[NodeIdView].nid

        if (uuids.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                uuids += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[NodeIdView].nid

        uuids = uuids.sorted

        hostsLb.setStyledText(makeStyledHosts(countHosts(uuids)))

        lastSelUuids.synchronized {
            if (lastSelUuids != uuids) {
                lastSelUuids = uuids

                notifyListeners(uuids, VisorNodesPanel.this, toFilter = false)
            }
        }
    }

    def notifyListeners(uuids: Seq[UUID], src: VisorNodesSelector, toFilter: Boolean) {
        assert(uuids != null)
        assert(src != null)

        fireNodesChanged(new VisorNodesSelectionEvent {
            val source = src

            val nodeIds =
                if (toFilter)
                    uuids.filter(id => {
                        VisorGuiModel.cindy.nodesById.get(id) match {
                            case None => false // Filter out dead nodes.
                            case Some(n) => filter(n)
                        }
                    })
                else
                    uuids

            val emptyAsAll = VisorNodesPanel.this.emptyAsAll
        })
    }

    /**
     *
     * @param cnt Nodes count.
     * @return Styled label.
     */
    private[this] def makeStyledTitle(cnt: Int): String = {
        title + ": {" + cnt + ":b}"
    }

    /**
     *
     * @param cnt Nodes count.
     * @return Styled label.
     */
    private[this] def makeStyledSelected(cnt: Int): String = {
        VisorFormat.styledCount("Selected:", cnt, emptyAsAll)
    }

    /**
     *
     * @param cnt Hosts count.
     * @return Styled label.
     */
    private[this] def makeStyledHosts(cnt: Int): String = {
        VisorFormat.styledCount("Hosts:", cnt, emptyAsAll)
    }

    /**
     *
     * @param uuids Selected Nodes.
     * @return Selected hosts cnt.
     */
    private[this] def countHosts(uuids: Seq[UUID]): Int = {
        var hosts = List.empty[VisorHost]

        uuids.foreach(uuid => {
            VisorGuiModel.cindy.nodesById.get(uuid) match {
                case Some(node) =>
                    if (hosts.forall(host => !host.sameAs(node.host)))
                        hosts = node.host :: hosts

                case None => // No-op.
            }
        })

        hosts.size
    }

    def cleanup() {
        mdl.removeListeners()

        VisorGuiModel.cindy.unregister(this)

        VisorNodesPanel.this.removeListener(VisorNodesPanel.this)
    }

    /**
     * @param nids Seq of IDs to set as current selection.
     */
    def select(nids: Seq[UUID]) {
        mdl.select(nids)
    }
}

object VisorNodesPanel extends Serializable
