/*
 * Shows a confirmation dialog that lists, for each host row of the start-nodes model, how many
 * nodes already run there and how many will be started or restarted. The constructor builds the
 * layout, marks the table busy, disables Start, and then calls createModel. createModel launches
 * one SwingWorker per spec row. Each worker resolves the host in the background, counts running
 * nodes from VisorGuiModel.cindy and adds to shared counters. Each worker's done() adds its row on
 * the event thread and refreshes the count labels. The last worker to finish clears the busy
 * overlay and decides whether Start is enabled and what warning to show.
 */
package org.renvano.visor.gui.dialogs.startnodes

import org.renvano.visor._

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.images._
import org.renvano.visor.gui.miglayout._

import collection.mutable
import java.awt.{Window, Dimension}
import java.util.concurrent.atomic._
import java.net.{UnknownHostException, InetAddress}
import com.jidesoft.swing.JideScrollPane
import javax.swing.{SwingWorker, JPanel}

/**
 * Start hosts confirm dialog.
 *
 * @param startMdl Start nodes configuration table model.
 * @param restart Whether or not restart.
 * @param win Parent window.
 */
final class VisorStartNodesConfirmDialog(
    startMdl: VisorStartNodesTableModel,
    restart: Boolean,
    win: Window) extends VisorDialog(win) {
    /**
     * Rows are added in the order the workers finish, not in the order of the spec rows.
     */
    private[this] val mdl = new VisorStartNodesConfirmTableModel(restart)

    private[this] val warnLbl = VisorStyledLabel("")

    closeAct.setTooltip("<html><b>Closes</b> Start Nodes Dialog</html>")

    /**
     * Closes the dialog with result 0. It stays disabled until every worker has finished and at
     * least one node is to be started.
     */
    private[this] val startAct = VisorAction("Start", "Start Nodes", "bullet_triangle_glass_green",
        body = _ => close(0))

    private[this] val tbl = new VisorTable(mdl)

    /** Busy overlay over the nodes table. */
    private[this] val busyIcon = VisorOverlayBusyIcon(new JideScrollPane(tbl), 20)

    /**
     * Uses styled-label markup with a bold placeholder; done() replaces it with the running totals
     * as each worker finishes.
     */
    private[this] val requestedCntLb = VisorStyledLabel("{0:b}")

    private[this] val actualCntLb = VisorStyledLabel("{0:b}")

    private[this] val runningCntLb = VisorStyledLabel("{0:b}")

    // Layout.
    {
        // The row constraints give the counts bar and buttons their natural height, let the table
        // row grow, and put a 10px gap before the button row.
        val helper = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[][fill,grow][]10[]").
            add(new VisorDialogBanner("node_play", "Start Nodes Summary",
                "Nodes Started And Scheduled For " + (if (restart) "Restart" else "Start")), "north").
            add(VisorMigLayoutHelper(new JPanel, "ins 0", "[][]15[][]15[][]push[]5[]15[]5[]").
                add(VisorStyledLabel("Requested Nodes To Start:")).
                add(requestedCntLb).
                add(VisorStyledLabel("Already Running:")).
                add(runningCntLb).
                add(VisorStyledLabel("Will Be " + (if (restart) "Restarted:" else "Started:"))).
                add(actualCntLb).
                add(VisorButton(tbl.selectAllAction)).
                add(VisorButton(tbl.selectNoneAction)).
                add(VisorButton(tbl.copyRowsAction)).
                add(VisorButton(tbl.exportAction)).
                container).
            add(busyIcon.layered).
            add(warnLbl, "left")

        helper.add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(VisorButton(startAct)).
            add(VisorButton(closeAct)).
            container, "w pref!, center")
    }

    /**
     * Asynchronously creates starting model.
     *
     * @param startMdl Start nodes configuration table model.
     */
    private def createModel(startMdl: VisorStartNodesTableModel) {
        // Precondition: there must be at least one row. With zero rows no worker would ever
        // decrement cnt, so the busy overlay would never clear.
        assert(startMdl.getRowCount > 0)

        // Keyed by host string, so duplicate rows for the same host add that host's running count
        // to the total only once.
        val runningMap = new mutable.HashMap[String, Int] with mutable.SynchronizedMap[String, Int]

        // Collects the distinct hosts that get at least one node, for the host count in the
        // summary message.
        val startingSet = new mutable.HashSet[String]() with mutable.SynchronizedSet[String]

        // Holds the number of workers still outstanding; done() decrements it to find the last
        // one.
        val cnt = new AtomicInteger(startMdl.getRowCount)

        val requestedNodeCnt = new AtomicInteger(0)
        val toBeStartedNodeCnt = new AtomicInteger(0)
        val runningNodeCnt = new AtomicInteger(0)

        // Asynchronously create hosts and theirs static nodes table.
        for (sIdx <- 0 until startMdl.getRowCount) {
            val s = startMdl.spec(sIdx)

            new SwingWorker[(String, Int, Int), Void] {
                override def doInBackground(): (String, Int, Int) = {
                    try {
                        // Name resolution can block, so it runs in doInBackground; an unknown host
                        // is handled by the catch below.
                        val addr = InetAddress.getByName(s.host)

                        var runningNodes = 0

                        // A loopback address counts every neighbor node. Any other address sums
                        // the nodes of each known host whose ips contain the resolved address.
                        if (addr.isLoopbackAddress) // local host
                            runningNodes = VisorGuiModel.cindy.neighbors.size
                        else
                            for (host <- VisorGuiModel.cindy.hosts) {
                                if (host.ips.contains(addr.getHostAddress))
                                    runningNodes += host.nodes.size
                            }

                        val requested = s.nodes
                        // With restart off, 5 requested and 3 running gives 2, and 2 requested
                        // with 3 running gives 0. With restart on, all 5 requested count.
                        val nodesToStart = if (restart) requested else if (requested < runningNodes) 0 else requested - runningNodes

                        s.valid(true)

                        // The check and the put must be one atomic step; otherwise two workers for
                        // the same host could both find it absent and add its count twice.
                        runningMap.synchronized {
                            if (!runningMap.contains(s.host)) {
                                runningMap.put(s.host, runningNodes)

                                runningNodeCnt.getAndAdd(runningNodes)
                            }
                        }

                        if (nodesToStart > 0)
                            startingSet.add(s.host)

                        requestedNodeCnt.getAndAdd(requested)
                        toBeStartedNodeCnt.getAndAdd(nodesToStart)

                        (s.host, runningNodes, nodesToStart)
                    }
                    catch {
                        // The row shows an HTML error in the host column with zero counts, and the
                        // shared counters are left unchanged.
                        case e: UnknownHostException => {
                            s.valid(false)

                            ("<html><b>Failed to resolve</b> host address: <b>" + s.host + "</b></html>", 0, 0)
                        }
                    }
                }

                // Runs on the event dispatch thread, so it can update the table model and the
                // labels directly.
                override def done() {
                    mdl.addRow(get())

                    requestedCntLb.setStyledText("{" + requestedNodeCnt + ":b}")
                    runningCntLb.setStyledText("{" + runningNodeCnt + ":b}")
                    actualCntLb.setStyledText("{" + toBeStartedNodeCnt + ":b}")

                    // Only the worker whose decrement reaches zero runs this final step.
                    if (cnt.decrementAndGet() == 0) {
                        busyIcon.setBusy(false)

                        if (toBeStartedNodeCnt.get > 0 ) {
                            startAct.setEnabled(true)

                            val hCnt = startingSet.size
                            // nCnt is the AtomicInteger itself, and string concatenation uses its
                            // current value.
                            val nCnt = toBeStartedNodeCnt

                            val ns = " <b>" + nCnt + "</b> " + (if (nCnt.get == 1) "node" else "nodes")
                            val hs = " <b>" + hCnt + "</b> " + (if (hCnt == 1) "host" else "hosts")

                            // When the model reports that some row has no nodes to start, the same
                            // summary is shown with a warning icon and an explanatory tooltip.
                            if (mdl.allRowsHaveStartingNodes)
                                warnLbl.setText("<html>RenvaNo will " + (if (restart) "restart " else "start ") + ns + " on" + hs +
                                    ". Check dashboard to see new nodes and messages.</html>")
                            else {
                                warnLbl.setToolTipText("<html>For At Least One Host <b>No Nodes Will Be Started</b> Because Restart Is Off<br>" +
                                    "And Number Of Already Running Nodes Is Greater Or Equal To Requested Node Count<br>" +
                                    "Check Dashboard To See New Nodes And Messages</html>")

                                warnLbl.setText("<html>RenvaNo will " + (if (restart) "restart " else "start ") + ns + " on" + hs +
                                    ". Check dashboard to see new nodes and messages.</html>")
                                warnLbl.setIcon(VisorImages.icon16("sign_warning"))

                            }
                        }
                        else {
                            // Reached when the total to start is zero, so Start stays disabled.
                            warnLbl.setToolTipText("<html><b>No Nodes Will Be Started</b> Because Restart Is Off And Number Of" +
                                "<br>Already Running Nodes Equal Or Greater Then Requested Node Count</html>")
                            warnLbl.setText("No nodes will be started.")
                            warnLbl.setIcon(VisorImages.icon16("sign_warning"))
                        }
                    }
                }
            }.execute()
        }
    }

    // Show busy indicator while the model is being created.
    busyIcon.setBusy(true)
    // Start is enabled only by the last finishing worker.
    startAct.setEnabled(false)

    // Size.
    private[this] val dim = new Dimension(760, 400)

    // The dialog has a fixed 760x400 size because the minimum equals the preferred size and
    // resizing is off.
    setPreferredSize(dim)
    setMinimumSize(dim)
    setResizable(false)
    setDefaultAction(startAct)
    setEscAction(closeAct)

    // Called last, so every field, label and action that the workers' done() touches is already
    // initialized.
    createModel(startMdl)
}
