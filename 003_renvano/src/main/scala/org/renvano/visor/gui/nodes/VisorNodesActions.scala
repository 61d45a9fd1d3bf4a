package org.renvano.visor.gui.nodes

import java.awt.event.ActionEvent
import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.dialogs.gc.VisorGcDialog
import org.renvano.visor.gui.dialogs.license.VisorNodeLicenseDialog
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.tabs.log.{VisorLogViewDialog, VisorLogSearchDialog}

import org.renvano.visor.gui.dialogs.ping.VisorPingDialog
import org.renvano.visor.gui.dialogs.restartnodes.VisorRestartNodesDialog
import org.renvano.visor.gui.dialogs.startnodes.VisorStartNodesDialog
import org.renvano.visor.gui.dialogs.stopnodes.VisorStopNodesDialog
import org.renvano.visor.gui.dialogs.groupnodes.VisorGroupNodesDialog
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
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
        new VisorLogSearchDialog(nids)(win).centerShow()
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
            "Log: " + nid.toString.substring(0, 8).toUpperCase,
            nid,
            folder,
            relativePath,
            isRegex,
            charset,
            fileSize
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

        if (VisorMessageBox.confirm(win, msg = content))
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
     */
    def nodeAction(nid: () => UUID, hideText: Boolean = false) = {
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

        VisorAction("Node", title, "node", hideActionText = hideText, body = handler)
    }

    /**
     * Creates an action for opening host tab.
     *
     * @param nid Node ID to open host for.
     */
    def hostAction(nid: () => UUID, hideText: Boolean = false) = {
        val title = VisorGuiUtils.xmlElementToString(<html>Open <b>Host</b> Tab</html>)

        /**
         * Action handler.
         */
        val handler = (e: ActionEvent) => {
            openHost(VisorGuiModel.cindy.nodesById.get(nid()))
        }

        VisorAction("Host", title, "server", hideActionText = hideText, body = handler)
    }
}
