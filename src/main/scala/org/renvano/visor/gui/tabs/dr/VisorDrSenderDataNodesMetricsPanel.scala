package org.renvano.visor.gui.tabs.dr

import org.renvano.visor.concurrent.VisorExecutors
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import scala.collection.mutable
import java.awt.Window
import java.awt.event.ActionEvent
import java.util.UUID
import javax.swing.event.ListSelectionEvent
import javax.swing.table._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.{VisorNumberCellRendererMode, VisorNumberCellRenderer}
import org.renvano.visor.gui.dialogs.VisorProgressBarDialog
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import com.jidesoft.swing.JideScrollPane

/**
 * Sender data nodes and their caches panel.
 */
class VisorDrSenderDataNodesMetricsPanel extends VisorPanel with VisorCompoundUpdateListener with VisorRelatedPanelObserver2[UUID, String] {
    private[this] var lastSelDataNodes: Seq[UUID] = Seq.empty

    private[this] var lastSelCaches: Seq[String] = Seq.empty

    private[this] var updating: Boolean = false

    private[this] val dataNodesMdl = new VisorDrSenderDataNodesTableModel()

    private[this] val cachesMdl = new VisorDrSendCachesTableModel()

    // Start listen to model data changes.
    dataNodesMdl.addCompoundUpdateListener(this)

    // Data nodes table.
    private[this] val dataNodesTbl = VisorTable(dataNodesMdl)

    dataNodesTbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate && !updating)
            updated()
    })

    private[this] val dataNodesOvrMsg = VisorOverlayBusyMessage(new JideScrollPane(dataNodesTbl), "No Data Nodes Found",
        "Make sure you connected to the right grid.")

    dataNodesMdl.setOverlay(dataNodesOvrMsg)

    private[this] val cachesTbl = new VisorTable(cachesMdl)

    cachesTbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate && !updating)
            fireFiltered()
    })

    private[this] val cachesOvrMsg = VisorOverlayBusyMessage(new JideScrollPane(cachesTbl), "No Caches Metrics Found",
        "Make sure you connected to the right grid.")

    cachesMdl.setOverlay(cachesOvrMsg)

    // Data nodes panel.
    private[this] val dataNodesCntLb = VisorNumberLabel(
        "Data Nodes:",
        <html><b>Total Number</b> Of Data Nodes Showing => %s</html>
    )

    private[this] val dataNodeSelLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Data Nodes => %s</html>
    )

    // Data nodes caches panel.
    private[this] val cacheCntsLb = VisorNumberLabel(
        "Caches:",
        <html><b>Total Number</b> Of Caches Showing => %s</html>
    )

    private[this] val cachesSelLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Caches => %s</html>
    )

    private[this] val toggleReplicationAct = VisorAction(
        initialEnabled = false, body = (e: ActionEvent) => toggleReplication()
    )

    private[this] val bootstrapAct = VisorAction(
        "Bootstrap", icon = "data_into", initialEnabled = false, body = (e: ActionEvent) => bootstrap()
    )

    // Caches actions.
    cachesTbl.addPopup(
        Some(Seq(toggleReplicationAct, bootstrapAct, null) ++ cachesTbl.popupActions)
    )

    /** Toggle replication button clicked. */
    private[this] def toggleReplication() {
        val rowCnt = cachesMdl.getRowCount
        val selRow = cachesTbl.getSelectedRow

        val row =
            if (rowCnt == 1)
                0
            else
                selRow

        if (row >= 0) {
            val cacheName = cachesMdl.cacheAt(row)

            val resumeNeeded = cindy.drSenderCacheReplicationSuspended(cacheName)._2

            val (title, msg) = if (resumeNeeded) ("Resume", "resume") else ("Suspend", "suspend")

            if (VisorMessageBox.confirm(this, "Confirm " + title,
                <html>
                    Are you sure you want to <b>{msg}</b> replication for cache: <b>{cacheName}</b>?
                </html>)) {

                val pool = VisorExecutors.newSingleThreadExecutor("dr-toggle-replication")

                val pb = new VisorProgressBarDialog(
                    null,
                    null,
                    xmlElementToString(<html>Changing replication state for cache: <b>{cacheName}</b></html>),
                    win,
                    false
                )

                pool.spawn {
                    eventQueue(pb.centerShow())
                }

                pool.spawn {
                    try {
                        perceptualDelay()

                        cindy.drSenderCacheChangeReplicationState(cacheName, !resumeNeeded)

                        var status: (Boolean, Boolean) = (false, false)

                        // Wait until the new replication state is reported.
                        do {
                            // This code executed in pool thread and could block.
                            perceptualDelay()

                            cindy.refreshNow()

                            cindy.awaitFirstRefresh(30000L)

                            status = cindy.drSenderCacheReplicationSuspended(cacheName)
                        }
                        while (!status._1)

                        if (status._2 == resumeNeeded)
                            throw new Exception("Visor failed to " + msg + " for cache: " + cacheName)

                        // All actions should be performed on EDT.
                        eventQueue {
                            pb.close()
                            pool.shutdown()
                        }
                    }
                    catch {
                        case e: Exception =>
                            // All actions should be performed on EDT.
                            eventQueue {
                                VisorMessageBox.omg(this,
                                    <html>Failed {msg} replication for cache: <b>{cacheName}</b></html>, e)

                                pb.close()
                                pool.shutdown()
                            }
                    }
                }
            }
        }
    }

    /** Bootstrap button clicked. */
    private[this] def bootstrap() {
        val row =
            if (cachesMdl.getRowCount == 1)
                0
            else
                cachesTbl.getSelectedRow

        if (row >= 0) {
            new VisorSelectRemoteDcForBootstrap(cachesMdl.cacheAt(row), win).centerShow()
        }
    }

    // Lay out panels and components.
    VisorMigLayoutHelper(this, "ins 0", "[360,fill]10[fill,grow]", "[fill,grow]")
        .add(
            VisorMigLayoutHelper("ins 0, wrap", "[fill,grow]", "[]5[fill,grow]")
                .add(
                    VisorMigLayoutHelper("ins 0", "[]15[]push[]5[]15[]5[]", "[center]")
                        .add(dataNodesCntLb)
                        .add(dataNodeSelLb)
                        .addButton(dataNodesTbl.selectAllAction)
                        .addButton(dataNodesTbl.selectNoneAction)
                        .addButton(dataNodesTbl.copyRowsAction)
                        .addButton(dataNodesTbl.exportAction)
                        .container
                )
                .add(dataNodesOvrMsg.layered)
                .container
        )
        .add(
            VisorMigLayoutHelper("ins 0, wrap", "[fill,grow]", "[]5[fill,grow]")
                .add(
                    VisorMigLayoutHelper("ins 0", "[]15[]push[]15[]15[]5[]15[]5[]", "[center]")
                        .add(cacheCntsLb)
                        .add(cachesSelLb)
                        .addButton(toggleReplicationAct)
                        .addButton(bootstrapAct)
                        .addButton(cachesTbl.selectAllAction)
                        .addButton(cachesTbl.selectNoneAction)
                        .addButton(cachesTbl.copyRowsAction)
                        .addButton(cachesTbl.exportAction)
                        .container
                )
                .add(cachesOvrMsg.layered)
                .container
        )

    // Initial toggle replication action state: suspended if any cache has paused replication.
    updateToggleReplicationAct(
        cindy.caches.values.flatten.find(c => c.drSendMetrics.exists(_.status.paused)).nonEmpty)

    @impl def updated() {
        eventQueue {
            updating = true

            try {
                if (cindy.isConnected) {
                    val selRows = dataNodesTbl.getSelectedRowCount

                    dataNodesCntLb.setNumber(dataNodesMdl.getRowCount)
                    dataNodeSelLb.setSelected(selRows)

                    lastSelDataNodes = (if (selRows > 0) dataNodesMdl.rememberSelection().toSeq else dataNodesMdl.selectAll()).
                        asInstanceOf[Seq[UUID]]

                    cachesMdl.refresh(lastSelDataNodes)

                    fireFiltered()
                }
                else {
                    lastSelDataNodes = Seq.empty

                    cachesMdl.refresh(lastSelDataNodes)

                    fireFiltered()
                }
            }
            finally {
                updating = false
            }
        }
    }

    /**
     * Repaint selection counters.
     */
    private[this] def fireFiltered() {
        val rowCnt = cachesMdl.getRowCount
        val selCnt = cachesTbl.getSelectedRowCount

        cacheCntsLb.setNumber(rowCnt)
        cachesSelLb.setSelected(selCnt)

        if (cindy.drSenderHubs.size > 0) {
            toggleReplicationAct.setEnabledAndTip(selCnt == 1 || rowCnt == 1,
                <span><b>Toggle Replication State</b> For Selected Cache</span>,
                <span>Select Single Cache To <b>Toggle Replication State</b></span>)

            bootstrapAct.setEnabledAndTip(selCnt == 1 || rowCnt == 1,
                <span><b>Bootstrap</b> Data For Selected Cache</span>,
                <span>Select Single Cache To <b>Bootstap Data</b></span>)
        }
        else {
            toggleReplicationAct.setEnabledAndTip(enabled = false,
                <span>
                    Replication State <b>Could Not</b> Be Changed<br/>
                    Due To <b>No Sender Hub Nodes Found</b> In Grid
                </span>)

            bootstrapAct.setEnabledAndTip(enabled = false,
                <span>
                    Bootstrap <b>Could Not</b> Be Executed<br/>
                    Due To <b>No Sender Hub Nodes Found</b> In Grid
                </span>)
        }

        lastSelCaches = (if (cachesTbl.getSelectedRowCount > 0) cachesMdl.rememberSelection().toSeq else cachesMdl.selectAll()).
            asInstanceOf[Seq[String]]

        fireFiltered(lastSelDataNodes, lastSelCaches)

        if (lastSelCaches.size == 1)
            updateToggleReplicationAct(cindy.drSenderCacheReplicationSuspended(lastSelCaches.head)._2)
    }

    /**
     * @param suspended `True` if suspended.
     */
    private[this] def updateToggleReplicationAct(suspended: Boolean) {
        if (suspended) {
            toggleReplicationAct.setName("Resume")
            toggleReplicationAct.setIcon("media_play_green")

            bootstrapAct.setEnabledAndTip(enabled = false,
                <span>
                    Bootstrap <b>Could Not</b> Be Executed<br/>
                    Due To <b>Replication Suspended</b> For This Cache
                </span>)
        }
        else {
            toggleReplicationAct.setName("Suspend")
            toggleReplicationAct.setIcon("media_pause")
        }
    }

    def updatePanel() {
        dataNodesMdl.refresh()
    }
}

/**
 * This class defines model for remote data centers table.
 */
private class VisorDrSenderRemoteDataCentersTableModel extends AbstractTableModel with VisorTableModel {
    /** Collected remote data center IDs. */
    private[this] val buf = mutable.Set.empty[Byte]

    cindy.nodeIds foreach {
        nid => cindy.nodeConfig(nid) foreach {
            cfg => cfg.drSenderHub foreach {
                sndHubCfg => sndHubCfg.connectionConfiguration foreach {
                    conCfg => buf += conCfg.dataCenterId
                }
            }
        }
    }

    /** Internal rows list. */
    private[this] val rows: Seq[Byte] = buf.toSeq.sorted

    @impl def getColumnCount(): Int = 1

    override def sortColumns: Seq[Int] = Seq(0, 1)

    override def getColumnName(col: Int): String = col match {
        case 0 => "Remote Data Center ID"
    }

    @impl def getToolTipText(col: Int): String = col match {
        case 0 => <html><b>Remote Data Center ID</b>{SORT_TOOLTIP_HTML}</html>
    }

    /** Individual renderers for table columns. */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => VisorNumberCellRenderer(<html><b>Remote Data Center ID</b> => %s</html>, VisorNumberCellRendererMode.NUMBER, 0)
    }

    @impl def getRowCount(): Int = rows.length

    @impl protected def valueAt(row: Int, col: Int): Byte = rows(row)

    /**
     * Key for row not based on value but on something else, e.g. id.
     *
     * @param actualRow Row index.
     */
    @impl def selectionKeyAt(actualRow: Int): Byte = rows(actualRow)

    /**
     * Get remote data center ID for specified row.
     *
     * @param actualRow Actual row in table.
     * @return Remote data center ID.
     */
    def rmtDcAt(actualRow: Int): Byte = rows(actualRow)
}

/**
 * Dialog that allow user to select remote data centers for cache full state transfer.
 *
 * @param cacheName Cache name.
 * @param win Parent window.
 */
private class VisorSelectRemoteDcForBootstrap(cacheName: String, win: Window)
    extends VisorDialog(win) {
    /** Close action. */
    closeAct.setName("Cancel")
    closeAct.setTooltip(<html><b>Closes</b> Select Remote Data Centers Dialog</html>)

    /** Bootstrap action. */
    private[this] val bootstrapAct = VisorAction("Bootstrap", icon = "data_into",  body = (e: ActionEvent) => bootstrap())

    /** Rows model */
    private[this] val mdl = new VisorDrSenderRemoteDataCentersTableModel()

    /** Data centers table. */
    private[this] val tbl = VisorTable(mdl)

    /** "No data" overlay message. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl),
        "No Remote Data Centers Found", "Make sure you connected to the right grid.")

    /** Label with total count (showing). */
    private[this] val cntLb = VisorNumberLabel(
        "Data Centers:",
        <html><b>Total Number</b> Of Remote Data Centers Showing => %s</html>
    )

    /** Label with selected count. */
    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Remote Data Centers => %s</html>
    )

    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting)
            selLb.setSelected(tbl.getSelectedRowCount)
    })

    /**
     * Handler for bootstrap button.
     */
    private[this] def bootstrap() {
        val selMdl = tbl.getSelectionModel

        // Nothing selected means all data centers.
        val all = mdl.getRowCount > 0 && tbl.getSelectedRowCount == 0

        val dataCenterIds = for (i <- 0 until mdl.getRowCount if all || selMdl.isSelectedIndex(i))
            yield mdl.rmtDcAt(tbl.getActualRowAt(i))

        close()

        spawn({
            try {
                cindy.drSenderCacheBootstrap(cacheName, dataCenterIds.map(java.lang.Byte.valueOf))

                cindy.refreshNow()
            }
            catch {
                case e: Exception =>
                    VisorLogger.omg(
                        "Failed to bootstrap data for cache: " + VisorLogFormatter.cacheId(cacheName), e)
            }
        })
    }

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .addBanner("data_into", "Cache Full State Transfer", "Select Remote Data Centers For Data Bootstrap")
        .add(
            VisorMigLayoutHelper("ins 0", "[]15[]push[]5[]15[]5[]")
                .add(cntLb)
                .add(selLb)
                .addButton(tbl.selectAllAction)
                .addButton(tbl.selectNoneAction)
                .addButton(tbl.copyRowsAction)
                .addButton(tbl.exportAction)
                .container
        )
        .add(ovrMsg.layered)
        .addButtonsPanel("[]15[]", bootstrapAct, closeAct)

    setDefaultAction(bootstrapAct)
    setEscAction(closeAct)
    notResizable(400, 300)

    bootstrapAct.setEnabledAndTip(mdl.getRowCount > 0,
        <span><b>Start Full State Transfer</b> For Selected Remote Data Centers</span>,
        <span>No Remote Data Centers</span>)

    cntLb.setNumber(mdl.getRowCount)

    selLb.setSelected(0)
}
