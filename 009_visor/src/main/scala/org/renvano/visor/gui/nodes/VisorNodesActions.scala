package org.renvano.visor.gui.nodes

import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.dialogs.gc.VisorGcDialog
import org.renvano.visor.gui.dialogs.groupnodes.VisorGroupNodesDialog
import org.renvano.visor.gui.dialogs.ping.VisorPingDialog
import org.renvano.visor.gui.model.VisorNode
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.dialogs.license.VisorNodeLicenseDialog
import org.renvano.visor.gui.dialogs.restartnodes.VisorRestartNodesDialog
import org.renvano.visor.gui.dialogs.startnodes.VisorStartNodesDialog
import org.renvano.visor.gui.dialogs.stopnodes.VisorStopNodesDialog
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.dialogs.threaddump.{VisorThreadDumpDialog, VisorThreadDumpProgressDialog}
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.log.VisorLogFormatter.nodeId
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.log.{VisorLogSearchDialog, VisorLogViewDialog}
import org.renvano.visor.utils.VisorRunnable._
import java.awt.Window
import java.util.UUID
import java.util.concurrent.CountDownLatch
import scala.actors.threadpool.Executors

object VisorNodesActions {
    /**
     * Pings given nodes.
     *
     * @param nids Nodes to ping.
     * @param win Parent window.
     */
    def pingNodes(nids: Seq[UUID], win: Window) {
        assert(nids != null)
        assert(!nids.isEmpty)

        VisorPingDialog.openFor(nids, win)
    }

    /**
     * Stops given nodes.
     *
     * @param nids Nodes to stop.
     * @param win Parent window.
     */
    def stopNodes(nids: Seq[UUID], win: Window) {
        assert(nids != null)
        assert(!nids.isEmpty)

        val len = nids.length
        val ns = if (len == 1) " node?" else " nodes?"

        if (VisorMessageBox.confirm(win, "Stop Nodes",
            <span><b>Are you sure you want to stop {len} {ns}</b><br/>
            NOTE: depending on your configuration data loss may occur<br/>
            and currently running tasks will be failed.</span>)) {
            VisorStopNodesDialog.openFor(nids, win)
        }
    }

    /**
     * Groups given nodes.
     *
     * @param nids Nodes to group.
     * @param win Parent window.
     * @param grpName Optional group name.
     */
    def groupNodes(nids: Seq[UUID], win: Window, grpName: String = "") {
        assert(nids != null)
        assert(nids.nonEmpty)

        VisorGroupNodesDialog.openFor(nids, win, grpName)
    }

    /**
     * Starts new nodes.
     *
     * @param nids Selected node IDs (not used).
     * @param win Parent window.
     */
    def startNodes(nids: Seq[UUID], win: Window) {
        VisorStartNodesDialog.open(win)
    }

    /**
     * Opens node management panel for node with given node ID.
     *
     * @param nid ID of a node to show.
     */
    def openNode(nid: UUID) {
        VisorGuiManager.frame.openNodeTab("Node: " + nid.toString.substring(0, 8).toUpperCase, nid)
    }

    /**
     * Opens log search dialog for given nodes.
     *
     * @param nids Node IDs to open log search dialog for.
     * @param win Parent window.
     */
    def openLogSearch(nids: Seq[UUID], win: Window) {
        new VisorLogSearchDialog(nids, win).centerShow()
    }

    /**
     * Opens log view dialog for given node.
     *
     * @param nid Node ID to open log view dialog for.
     * @param win Parent window.
     */
    def openLogDialog(nid: UUID, win: Window) {
        cindy.nodesById.get(nid) match {
            case Some(node) =>
                new VisorLogViewDialog(node, win).centerShow()

            case None => ()
        }
    }

    /**
     * Opens new log tab.
     *
     * @param nid Node Id.
     * @param folder Folder log located in.
     * @param relativePath Relative path with folder.
     * @param isRegex Whether or not `relativePath` is a regex.
     * @param charset Charset to decode bytes to string with.
     * @param fileSize Initial log file size.
     */
    def openLog(nid: UUID, folder: String, relativePath: String, isRegex: Boolean, charset: String, fileSize: Long) {
        VisorGuiManager.frame.openLogTab(
            "Log: " + nid.toString.substring(0, 8).toUpperCase, nid, folder, relativePath, isRegex, charset, fileSize)
    }

    /**
     * Opens new host tab.
     *
     * @param nodeOpt Node to open panel for.
     */
    def openHost(nodeOpt: Option[VisorNode]) {
        nodeOpt match {
            case Some(node) =>
                VisorGuiManager.frame.openHostTab(node.host)

            case None => ()
        }
    }

    /**
     * Shows thread dump dialog.
     *
     * @param nid Node ID.
     * @param win Parent window.
     */
    def showThreadDump(nid: UUID, win: Window) {
        cindy.nodesById.get(nid) match {
            case Some(node) => showThreadDump(node, win)
            case None => ()
        }
    }

    /**
     * Shows thread dump dialog.
     *
     * @param node Node.
     * @param win Parent window.
     */
    def showThreadDump(node: VisorNode, win: Window) {
        val pool = Executors.newFixedThreadPool(2)

        val pb = new VisorThreadDumpProgressDialog(node.id, win)

        val shown = new CountDownLatch(1)

        // One task shows the progress dialog, the other collects the dump and shuts the pool down.
        pool.submit(() => eventQueue { shown.countDown(); pb.centerShow() })
        pool.submit(() => {
            try {
                val dump = cindy.dumpThreads(node.id)

                val res = dump._1.filter(t => t.getThreadState != Thread.State.TERMINATED).
                    sortBy(t => t.getThreadState.toString)

                shown.await()

                eventQueue {
                    pb.close()

                    if (res != null)
                        new VisorThreadDumpDialog(node.id, res, dump._2, win).centerShow()
                }

                VisorLogger.fyi("Visor collected thread dump from: " + nodeId(node.id))
            }
            catch {
                case e: Throwable =>
                    shown.await()

                    eventQueue {
                        pb.close()

                        VisorMessageBox.omg(win,
                            "Visor failed to get the thread dump from node: " + node.id.toString.toUpperCase,
                            e
                        )
                    }
            }
            finally {
                pool.shutdown()
            }
        })
    }

    /**
     * Restarts given nodes.
     *
     * @param nids Nodes to restart.
     * @param win Parent window.
     */
    def restartNodes(nids: Seq[UUID], win: Window) {
        assert(nids != null)
        assert(!nids.isEmpty)

        val len = nids.length
        val ns = if (len == 1) "node" else "nodes"

        val span =
            <span><b>Restart Nodes,
            (Are you sure you want to restart {len} {ns}?</b><br/><br/>
            NOTE: depending on your configuration data loss may occur<br/>
            and currently running tasks will be failed.<br/><br/> 
            NOTE: restarted {ns} will be removed from all static<br/>
            groups. Such {ns} will have to be added again.</span>

        if (VisorMessageBox.confirm(win, question = span))
            VisorRestartNodesDialog.openFor(nids, win)
    }

    /**
     * Runs GC on the given nodes.
     *
     * @param nids Nodes to run GC on.
     * @param win Parent window.
     */
    def runGc(nids: Seq[UUID], win: Window) {
        assert(nids != null)
        assert(!nids.isEmpty)

        VisorGcDialog.openFor(nids, win)
    }

    /**
     * Opens license dialog for given node.
     *
     * @param nids Node IDs to open license dialog for.
     * @param win Parent window.
     */
    def openLicense(nids: Seq[UUID], win: Window) {
        assert(nids != null)
        assert(!nids.isEmpty)

        VisorNodeLicenseDialog.openFor(nids.head, win)
    }

    /**
     * Creates action that opens node tab.
     *
     * @param nid Node ID.
     * @param hideText Whether or not to hide text.
     * @return `Open Node` action.
     */
    def nodeAction(nid: () => UUID, hideText: Boolean = false) = VisorAction(
        name = "Node",
        tooltip = VisorGuiUtils.xmlElementToString(
            <html>Open <b>Node</b> Tab For Selected Node</html>
        ),
        icon = "node",
        hideActionText = hideText,
        body = _ => openNode(nid()))

    /**
     * Creates action that opens host tab.
     *
     * @param nid Node ID.
     * @param hideText Whether or not to hide text.
     * @return `Open Host` action.
     */
    def hostAction(nid: () => UUID, hideText: Boolean = false) = VisorAction(
        name = "Host",
        tooltip = VisorGuiUtils.xmlElementToString(
            <html>Open <b>Host</b> Tab</html>
        ),
        icon = "server",
        hideActionText = hideText,
        body = _ => openHost(cindy.nodesById.get(nid())))
}
