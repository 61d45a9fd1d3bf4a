package org.renvano.visor.gui.nodes.panels

import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import java.awt.EventQueue
import java.awt.event.{ActionEvent, MouseAdapter, MouseEvent}
import java.util.UUID
import javax.swing.event.ListSelectionEvent
import javax.swing.{JPanel, JPopupMenu, ListSelectionModel}
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.{VisorMessageBox, VisorOptionButtonInfo}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import scala.collection.mutable.{ArrayBuffer => mBuffer}
import org.renvano.visor.gui.model.data.{VisorHost, VisorNode}
import org.renvano.visor.gui.{VisorCollectionUtils, VisorGuiManager}
import org.renvano.visor.gui.tabs.group.VisorGroupTab
import org.renvano.visor.gui.nodes.VisorNodesActions

/**
 * Panel with node table.
 */
class VisorNodesPanel(
    title: String,
    selMode: VisorTableSelectionMode,
    ovrMsgTxt: Seq[String],
    filter: (VisorNode) => Boolean = _ => true,
    emptyAsAll: Boolean = true,
    grpName: Option[String] = None,
    showHostBtn: Boolean = true) extends VisorPanel with VisorCompoundUpdateListener
    with VisorRelatedPanelObserver[UUID] {
    assert(title != null)
    assert(selMode != null)
    assert(filter != null)

    /** Last selected node IDs. */
    protected var lastSelUuids = Seq[UUID](null)

    /** Table model. */
    protected val mdl = new VisorNodesTableModel(filter)

    // Actions.
    private[this] val startAct = VisorAction("Start",
        xmlElementToString(
            <html>
                <b>Starts</b>
                New Nodes
            </html>
        ),
        "bullet_triangle_glass_green",
        hideActionText = true,
        body = (e: ActionEvent) => VisorNodesActions.startNodes(lastSelUuids, win)
    )

    private[this] def getLastSelUuids: () => Seq[UUID] = () => lastSelUuids.toSeq

    private[this] def getLastSelUuidsHead: () => UUID = () => lastSelUuids.head

    private[this] val restartAct = VisorNodesActions.restartAction(getLastSelUuids, this, hideText = true)
    private[this] val stopAct = VisorNodesActions.stopAction(getLastSelUuids, this, hideText = true)
    private[this] val nodesAct = VisorNodesActions.nodesAction(getLastSelUuids, hideText = true)
    private[this] val hostAct = VisorNodesActions.hostAction(getLastSelUuidsHead, hideText = true)
    private[this] val pingAct = VisorNodesActions.pingAction(getLastSelUuids, this, hideText = true)
    private[this] val grpAct = VisorNodesActions.createGroupAction(getLastSelUuids, this, hideText = true)

    private[this] val newGrpAct = VisorAction("New Group",
        xmlElementToString(
            <html>
                <b>Groups</b>
                Selected Nodes To The New Tab
            </html>
        ),
        "link_new",
        body = (e: ActionEvent) => VisorNodesActions.createNodesGroup(lastSelUuids, win)
    )

    private[this] val rmvAct = VisorAction("Remove From Group",
        xmlElementToString(
            <html>
                <b>Remove</b>
                Selected Nodes From Current Group
            </html>
        ),
        "link_delete",
        hideActionText = true,
        body = (e: ActionEvent) => {
            val opt =
                if (lastSelUuids.size < mdl.getRowCount)
                    if (
                        VisorMessageBox.confirm(
                            win,
                            "Remove Nodes From Group",
                            <html>
                                Are you sure you want to remove <b>{lastSelUuids.size}</b>
                                {plural(lastSelUuids.size, "node", "nodes")} from group <b>{grpName.get}</b>?
                            </html>
                        )
                    )
                        0
                    else
                        2
                else
                    VisorMessageBox.customConfirm(
                        win,
                        "Remove Nodes From Group",
                        <html>
                            Are you sure you want to remove <b>all</b> nodes from group <b>{grpName.get}</b>?<br/><br/>
                            Select <b>&quot;Yes &amp; Close Tab&quot;</b> if you do not need empty group anymore.
                        </html>,
                        Seq(
                            VisorOptionButtonInfo(
                                "Yes",
                                'Y',
                                0
                            ),
                            VisorOptionButtonInfo(
                                "Yes && Close Tab",
                                'C',
                                1
                            ),
                            VisorOptionButtonInfo(
                                "No",
                                'N',
                                2
                            )
                        )
                    )

            if (opt == 0 || opt == 1)
                VisorGuiManager.frame.grpTabs.find(t => t.name == grpName.get) match {
                    case Some(grpTab) =>
                        grpTab.removeNodes(lastSelUuids, opt == 1)
                    case None => ()
                }
        }
    )

    private[this] val gcAct = VisorNodesActions.gcAction(getLastSelUuids, this, hideText = true)
    private[this] val threadDumpAct = VisorNodesActions.threadDumpAction(getLastSelUuids, hideText = true)
    private[this] val vvmAct = VisorNodesActions.vvmAction(getLastSelUuids, hideText = true)
    private[this] val licAct = VisorNodesActions.licAction(getLastSelUuids, this, hideText = true)
    private[this] val logAct = VisorNodesActions.logAction(getLastSelUuidsHead, this, hideText = true)
    private[this] val logSearchAct = VisorNodesActions.logSearchAction(getLastSelUuids, this, hideText = true)

    // Controls.
    private[this] val titleLb = VisorNumberLabel(title,
        xmlElementToString(
            <html>
                <b>Total Number</b>
                Of Nodes Showing => %s
            </html>
        ))

    private[this] val selLb = VisorSelectedNumberLabel(
        xmlElementToString(
            <html>
                <b>Number Of Selected</b>
                Nodes => %s
            </html>
        ))

    private[this] val hostsLb = VisorNumberLabel("Hosts:",
        xmlElementToString(
            <html>
                <b>Number</b>
                Of Hosts Showing => %s
            </html>
        ))

    private[this] val tbl = new VisorTable(mdl)
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), ovrMsgTxt)

    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    protected val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        xmlElementToString(
            <html>
                Dynamically <b>Filter</b>
                Table By Node ID Or IP Or OS Info
            </html>
        )
    )

    // *-----------------------*
    // | Panel control layout. |
    // *-----------------------*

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

    // Add controls.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(mlhTop.container)
        .add(ovrMsg.layered)

    selMode match {
        case SINGLE => tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        case MULTIPLE => tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        case NONE => assert(false)
    }

    enable(hasNodes = false, singleNode = false, sameHost = false)

    // Show popup menu.
    tbl.addMouseListener(new MouseAdapter {
        override def mousePressed(e: MouseEvent) {
            showPopup(e)
        }

        override def mouseReleased(e: MouseEvent) {
            showPopup(e)
        }

        private def showPopup(e: MouseEvent) {
            if (e.isPopupTrigger) {
                val actions = Seq(nodesPopupItems, List(null), tbl.popupActions).flatten

                populatePopup(new JPopupMenu(), actions).show(e.getComponent, e.getX, e.getY)
            }
        }
    })

    tbl.setDoubleClickAndEnterActions(nodesAct)

    // Selection listener.
    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate)
            onChange()
    })

    private[this] def addToGroupAction(grp: VisorGroupTab): VisorAction =
        VisorAction(grp.name, icon = "link",
            body = (e: ActionEvent) => {
                grp.addNodes(lastSelUuids)

                VisorGuiManager.frame.openTab(grp)
            }
        )

    private[this] def addToGroupAct(): VisorActionGroup = {
        val tabs = VisorGuiManager.frame.grpTabs.filter(gt =>
            lastSelUuids.diff(gt.nids).nonEmpty
        )

        VisorActionGroup("Add To Group",
            if (tabs.nonEmpty) Seq(newGrpAct, null) ++ tabs.map(addToGroupAction) else Seq(newGrpAct),
            Some("link_add"))
    }

    /** Node popup actions. */
    private[this] def nodesPopupItems: Seq[VisorMenuElement with java.io.Serializable] = {
        Seq(
            if (grpName.isEmpty) Seq(startAct, restartAct, stopAct, null) else Seq(stopAct, null),
            if (showHostBtn) Seq(nodesAct, hostAct, null) else Seq(nodesAct, null),
            if (grpName.isEmpty)
                Seq(
                    addToGroupAct(),
                    null
                )
            else
                Seq(
                    addToGroupAct(),
                    rmvAct,
                    null
                ),
            Seq(
                pingAct,
                gcAct,
                threadDumpAct,
                vvmAct,
                licAct,
                null
            ),
            Seq(logAct, logSearchAct)
        ).flatten
    }

    /**
     * Cleanup model, selection and filter.
     */
    def cleanup() {
        mdl.cleanup()

        clearSelection()

        filterTf.clear()
    }

    /**
     * Clear selection and filter and reload model.
     */
    def onToggleDriver() {
        clearSelection()

        filterTf.clear()

        mdl.updateModel()
    }

    /**
     * Compound update listener.
     */
    @impl
    def updated() {
        eventQueue(onChange())
    }

    /**
     * @param hasNodes `True` if has nodes selected.
     * @param singleNode `True` if selected only one node.
     * @param sameHost `True` if all nodes from same host.
     */
    private[this] def enable(hasNodes: Boolean, singleNode: Boolean, sameHost: Boolean) {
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

        logAct.setEnabled(singleNode)
        hostAct.setEnabled(sameHost)
    }

    /**
     * Force update for this panel.
     */
    def forceUpdate() {
        mdl.updateModel()
    }

    /**
     * Clear selection.
     */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
     * @return Selected node IDs.
     */
    def selectedNids(): Seq[UUID] = lastSelUuids.toSeq

    /**
     * Updates labels, actions and selected node IDs after table change.
     */
    private[this] def onChange() {
        assert(EventQueue.isDispatchThread)

        val sm = tbl.getSelectionModel

        titleLb.setNumber(mdl.getRowCount)
        selLb.setSelected(tbl.getSelectedRowCount)

        val uuids = new mBuffer[UUID]()

        for (i <- 0 until mdl.getRowCount)
            if (sm.isSelectedIndex(i))
                uuids += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[UUID]

        if (uuids.isEmpty && emptyAsAll)
            for (i <- 0 until mdl.getRowCount)
                uuids += mdl.getValueAt(tbl.getActualRowAt(i), 0).asInstanceOf[UUID]

        val hostsCnt = countHosts(uuids)

        hostsLb.setNumber(hostsCnt)

        enable(uuids.size > 0, uuids.size == 1, hostsCnt == 1)

        if (VisorCollectionUtils.different(lastSelUuids, uuids)) {
            lastSelUuids = uuids

            fireFiltered(lastSelUuids)
        }
    }

    /**
     * Count number of hosts.
     *
     * @param uuids Node IDs.
     * @return Number of hosts.
     */
    private[this] def countHosts(uuids: Seq[UUID]): Int = {
        var hosts = List.empty[VisorHost]

        uuids.foreach(uuid => {
            VisorGuiModel.cindy.nodesById.get(uuid) match {
                case None => ()
                case Some(node) =>
                    if (hosts.forall(h => !h.sameAs(node.host))) {
                        hosts = node.host :: hosts
                    }
            }
        })

        hosts.size
    }

    /**
     * Set focus to default active component.
     */
    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }
}
