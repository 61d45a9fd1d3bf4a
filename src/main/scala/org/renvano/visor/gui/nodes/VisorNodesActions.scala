package org.renvano.visor.gui.nodes

import java.awt.event.ActionEvent
import java.awt.{Component, Window}
import java.util.UUID
import javax.swing.SwingUtilities

import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.dialogs.gc.VisorGcDialog
import org.renvano.visor.gui.dialogs.license.VisorNodeLicenseDialog
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.tabs.log.{VisorLogViewDialog, VisorLogSearchDialog}

import org.renvano.visor.gui.dialogs.ping.VisorPingDialog
import org.renvano.visor.gui.dialogs.restartnodes.VisorRestartNodesDialog
import org.renvano.visor.gui.dialogs.startnodes.VisorStartNodesDialog
import org.renvano.visor.gui.dialogs.stopnodes.VisorStopNodesDialog
import org.renvano.visor.gui.dialogs.groupnodes.{VisorGroupNodesChooserDialog, VisorGroupNodesDialog}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}

/**
 * ==Overview==
 * This object provides concrete ready-made actions that work on the list of nodes, i.e.
 * these actions:
 *  - take a list of node IDs
 *  - take a UI parent window over which to position the action's dialog
 *  - have all the pre-conditions for the actions to be valid already checked
 *
 * These action can be used from anywhere in the UI with a clear semantic contract.
 *
 * ==Usage==
 * Note that all UI actions must be executed in Swing event thread and all methods in this
 * object make such assumption and DO NOT check for it.
 *
 */
object VisorNodesActions {
    /**
     * Opens ping nodes dialog.
     *
     * @param nids Node IDs to ping.
     * @param win UI parent window.
     */
    def pingNodes(nids: Seq[UUID], win: Window) {
        assert(nids != null)
        assert(!nids.isEmpty)

        VisorPingDialog.openFor(nids, win)
    }

    /**
     * Opens stop nodes dialog.
     *
     * @param nids Node IDs to stop.
     * @param win UI parent window.
     */
    def stopNodes(nids: Seq[UUID], win: Window) {
        assert(nids != null)
        assert(!nids.isEmpty)

        val len = nids.length
        val ns = if (len == 1) " node?" else " nodes?"

        val content =
            <span><b>Are you sure you want to stop {len} {ns}</b><br/>
            NOTE: depending on your configuration data loss may occur<br/>
            and currently running tasks will be failed.</span>

        if (VisorMessageBox.confirm(win, "Stop Nodes", content))
            VisorStopNodesDialog.openFor(nids, win)
    }

    /**
     * Opens group nodes dialog.
     *
     * @param nids Node IDs to group.
     * @param win UI parent window.
     * @param grpName Current group name.
     */
    def groupNodes(nids: Seq[UUID], win: Window, grpName: String = "") {
        assert(nids != null)
        assert(nids.nonEmpty)

        VisorGroupNodesDialog.openFor(nids, win, grpName)
    }

    /**
     * Opens start nodes dialog.
     *
     * @param nids Ignored.
     * @param win UI parent window.
     */
    def startNodes(nids: Seq[UUID], win: Window) {
        VisorStartNodesDialog.open(win)
    }

    /**
     * Opens node's tab.
     *
     * @param nid Node ID to open node's tab for.
     */
    def openNode(nid: UUID) {
        VisorGuiManager.frame.openNodeTab(
            "Node: " + nid.toString.substring(0, 8).toUpperCase,
            nid
        )
    }

    /**
     * Opens log search dialog.
     *
     * @param nids Nodes to open log search dialog for.
     * @param win UI parent window.
     */
    def openLogSearch(nids: Seq[UUID], win: Window) {
        new VisorLogSearchDialog(nids, win).centerShow()
    }

    /**
     * Opens log view dialog.
     *
     * @param nid Node ID.
     * @param win UI parent window.
     */
    def openLogDialog(nid: UUID, win: Window) {
        VisorGuiModel.cindy.nodesById.get(nid) match {
            case Some(node) =>
                new VisorLogViewDialog(node, win).centerShow()

            case None => // No-op.
        }
    }

    /**
     * Opens log tab for given node.
     *
     * @param nid Node ID to open log for.
     * @param folder Folder to open.
     * @param relativePath Relative path.
     * @param isRegex Whether or not path is a regular expression.
     * @param charset Optional charset.
     * @param fileSize File size.
     */
    def openLog(
        nid: UUID,
        folder: String,
        relativePath: String,
        isRegex: Boolean,
        charset: String,
        fileSize: Long) {
        VisorGuiManager.frame.openLogTab(
            nid,
            charset,
            if (isRegex)
                VisorGuiModel.cindy.latestTextFiles(nid, folder, relativePath, VisorPreferences.getLogBuffer * 1024L)
                    .map(f => (f._1, f._2, -1L))
            else
                Seq((folder + "/" + relativePath, fileSize, -1L)),
            if (isRegex) Some(relativePath) else None
        )
    }

    /**
     * Opens host's view.
     *
     * @param nodeOpt Node to open host view for (optional).
     */
    def openHost(nodeOpt: Option[VisorNode]) {
        nodeOpt match {
            case Some(node) =>
                VisorGuiManager.frame.openHostTab(node.host)

            case None => // No-op.
        }
    }

    /**
     * Opens thread dump tabs for given node IDs.
     *
     * @param nids Node IDs to take thread dumps for.
     * @param win UI parent window.
     */
    def openThreadDumps(nids: Seq[UUID], win: Window) {
        VisorGuiManager.frame.openThreadDumpTabs(nids)
    }

    /**
     * Opens restart nodes dialog.
     *
     * @param nids Node IDs to restart.
     * @param win UI parent window.
     */
    def restartNodes(nids: Seq[UUID], win: Window) {
        assert(nids != null)
        assert(!nids.isEmpty)

        val len = nids.length
        val ns = if (len == 1) "node" else "nodes"

        val content =
            <span><b>Restart Nodes
            (Are you sure you want to restart {len} {ns}?)</b><br/><br/>
            NOTE: depending on your configuration data loss may occur<br/>
            and currently running tasks will be failed.<br/><br/>
            NOTE: restarted {ns} will be removed from all static<br/>
            groups. Such {ns} will have to be added again.</span>

        if (VisorMessageBox.confirm(win, "Restart Nodes", content))
            VisorRestartNodesDialog.openFor(nids, win)
    }

    /**
     * Opens GC control dialog.
     *
     * @param nids ID of nodes to run GC on.
     * @param win UI parent window.
     */
    def runGc(nids: Seq[UUID], win: Window) {
        assert(nids != null)
        assert(!nids.isEmpty)

        VisorGcDialog.openFor(nids, win)
    }

    /**
     * Opens node license dialog.
     *
     * @param nids IDs of node to show license for.
     * @param win UI parent window.
     */
    def openLicense(nids: Seq[UUID], win: Window) {
        assert(nids != null)
        assert(!nids.isEmpty)

        VisorNodeLicenseDialog.openFor(nids.head, win)
    }

    /**
     * Creates an action for opening node tab.
     *
     * @param nid Current node ID.
     * @param hideText Whether to hide action text.
     * @param tip Action tooltip, default one when `null`.
     */
    def nodeAction(nid: () => UUID, hideText: Boolean = false, tip: String = null) = {
        val title = VisorGuiUtils.xmlElementToString(
            <html>Open <b>Node</b> Tab For Selected Node</html>
        )

        /**
         * Action handler.
         */
        val handler = (e: ActionEvent) => {
            VisorGuiModel.cindy.nodesById.get(nid()) match {
                case None =>
                    VisorMessageBox.wtf(null,
                        <html>Node <b>{nid().toString.toUpperCase}</b> not found in current grid.</html>
                    )

                case _ => openNode(nid())
            }
        }

        VisorAction("Node", if (tip == null) title else tip, "node", hideActionText = hideText, body = handler)
    }

    /**
     * Creates an action for opening host tab.
     *
     * @param nid Node ID to open host for.
     * @param hideText Whether to hide action text.
     * @param tip Action tooltip, default one when `null`.
     */
    def hostAction(nid: () => UUID, hideText: Boolean = false, tip: String = null) = {
        val title = VisorGuiUtils.xmlElementToString(<html>Open <b>Host</b> Tab</html>)

        /**
         * Action handler.
         */
        val handler = (e: ActionEvent) => {
            openHost(VisorGuiModel.cindy.nodesById.get(nid()))
        }

        VisorAction("Host", if (tip == null) title else tip, "server", hideActionText = hideText, body = handler)
    }

    /**
     * Opens group nodes dialog to put given nodes into the new group.
     *
     * @param nids Node IDs to group.
     * @param win UI parent window.
     */
    def createNodesGroup(nids: Seq[UUID], win: Window) {
        groupNodes(nids, win)
    }

    /**
     * @param comp Component to find window for.
     * @return Window of given component.
     */
    private def win(comp: Component) = SwingUtilities.getWindowAncestor(comp)

    /**
     * Creates an action for restarting selected nodes.
     *
     * @param nids Selected node IDs.
     * @param comp Component over which to open dialog.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def restartAction(nids: () => Seq[UUID], comp: Component,
        tip: String = VisorGuiUtils.xmlElementToString(<html><b>Restarts</b> Selected Nodes</html>), hideText: Boolean = false) =
        VisorAction("Restart", tip,
            "bullet_ball_glass_blue", hideActionText = hideText, body = _ => restartNodes(nids(), win(comp)))

    /**
     * Creates an action for stopping selected nodes.
     *
     * @param nids Selected node IDs.
     * @param comp Component over which to open dialog.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def stopAction(nids: () => Seq[UUID], comp: Component,
        tip: String = VisorGuiUtils.xmlElementToString(<html><b>Stops</b> Selected Nodes</html>), hideText: Boolean = false) =
        VisorAction("Stop", tip,
            "bullet_square_glass_red", hideActionText = hideText, body = _ => stopNodes(nids(), win(comp)))

    /**
     * Creates an action for opening node tabs of selected nodes.
     *
     * @param nids Selected node IDs.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def nodesAction(nids: () => Seq[UUID],
        tip: String = VisorGuiUtils.xmlElementToString(<html>Open <b>Node</b> Tabs For Selected Nodes</html>), hideText: Boolean = false) =
        VisorAction("Node", tip,
            "node", hideActionText = hideText, body = _ => nids().filter(VisorGuiModel.cindy.nodesById.contains).
                foreach(openNode))

    /**
     * Creates an action for pinging selected nodes.
     *
     * @param nids Selected node IDs.
     * @param comp Component over which to open dialog.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def pingAction(nids: () => Seq[UUID], comp: Component,
        tip: String = VisorGuiUtils.xmlElementToString(<html><b>Pings</b> Selected Nodes</html>), hideText: Boolean = false) =
        VisorAction("Ping", tip,
            "hand_point", hideActionText = hideText, body = _ => pingNodes(nids(), win(comp)))

    /**
     * Creates an action for grouping selected nodes.
     *
     * @param nids Selected node IDs.
     * @param comp Component over which to open dialog.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def createGroupAction(nids: () => Seq[UUID], comp: Component,
        tip: String = VisorGuiUtils.xmlElementToString(<html><b>Groups</b> Selected Nodes To The New Tab</html>), hideText: Boolean = false) =
        VisorAction("Group", tip,
            "link", hideActionText = hideText, body = _ => createNodesGroup(nids(), win(comp)))

    /**
     * Creates an action for running GC on selected nodes.
     *
     * @param nids Selected node IDs.
     * @param comp Component over which to open dialog.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def gcAction(nids: () => Seq[UUID], comp: Component,
        tip: String = VisorGuiUtils.xmlElementToString(<html>Runs <b>GC</b> On Selected Nodes</html>), hideText: Boolean = false) =
        VisorAction("Run GC", tip,
            "garbage_make_empty", hideActionText = hideText, body = _ => runGc(nids(), win(comp)))

    /**
     * Creates an action for opening thread dumps of selected nodes.
     *
     * @param nids Selected node IDs.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def threadDumpAction(nids: () => Seq[UUID],
        tip: String = VisorGuiUtils.xmlElementToString(<html>Show <b>Thread Dump</b> For Selected Nodes</html>), hideText: Boolean = false) =
        VisorAction("Threads", tip,
            "thread", hideActionText = hideText, body = _ => {
                val ids = nids()

                if (ids.size <= 1 || VisorMessageBox.confirm(VisorGuiManager.frame, "Open Several Thread Dumps",
                    <html>Are you sure you want to open thread dumps for {ids.size} selected nodes?</html>))
                    openThreadDumps(ids, VisorGuiManager.frame)
            })

    /**
     * Creates an action for opening VisualVM for selected nodes.
     *
     * @param nids Selected node IDs.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def vvmAction(nids: () => Seq[UUID],
        tip: String = VisorGuiUtils.xmlElementToString(<html>Opens <b>VisualVM</b></html>), hideText: Boolean = false) =
        VisorAction("VisualVM", tip,
            "cup", hideActionText = hideText, body = _ => {
                VisorGuiModel.cindy.openVisualVM(nids()) match {
                    case (started, err) =>
                        if (!started) {
                            VisorMessageBox.omg(VisorGuiManager.frame,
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
            })

    /**
     * Creates an action for opening license dialog of selected nodes.
     *
     * @param nids Selected node IDs.
     * @param comp Component over which to open dialog.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def licAction(nids: () => Seq[UUID], comp: Component,
        tip: String = VisorGuiUtils.xmlElementToString(<html>Open <b>License</b> Dialog</html>), hideText: Boolean = false) =
        VisorAction("License", tip,
            "id_card", hideActionText = hideText, body = _ => openLicense(nids(), win(comp)))

    /**
     * Creates an action for opening log of node.
     *
     * @param nid Node ID.
     * @param comp Component over which to open dialog.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def logAction(nid: () => UUID, comp: Component,
        tip: String = VisorGuiUtils.xmlElementToString(<html>Open <b>Log Viewer</b> Tab For Selected Node</html>), hideText: Boolean = false) =
        VisorAction("View Log", tip,
            "text", hideActionText = hideText, body = _ => Option(nid()).foreach(openLogDialog(_, win(comp))))

    /**
     * Creates an action for searching logs of selected nodes.
     *
     * @param nids Selected node IDs.
     * @param comp Component over which to open dialog.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def logSearchAction(nids: () => Seq[UUID], comp: Component,
        tip: String = VisorGuiUtils.xmlElementToString(<html>Open <b>Log Search</b> Tab For Selected Nodes</html>), hideText: Boolean = false) =
        VisorAction("Search Log", tip,
            "text_find", hideActionText = hideText, body = _ => openLogSearch(nids(), win(comp)))

    /**
     * Creates an action for adding selected nodes to group.
     *
     * @param nids Selected node IDs.
     * @param comp Component over which to open dialog.
     * @param tip Action tooltip.
     * @param hideText Whether to hide action text.
     */
    def joinToGroupAction(nids: () => Seq[UUID], comp: Component,
        tip: String = VisorGuiUtils.xmlElementToString(<html><b>Adds</b> Selected Nodes To Group</html>),
        hideText: Boolean = false) =
        VisorAction("Group", tip, "link", hideActionText = hideText,
            body = _ => VisorGroupNodesChooserDialog.openFor(nids(), win(comp)))
}
