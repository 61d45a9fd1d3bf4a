package org.renvano.visor.gui.tabs.sql

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import com.jidesoft.grid.SortableTableModel
import com.jidesoft.swing.JideScrollPane

import org.renvano.grid.kernal.processors.cache.query.GridCacheSqlMetadata
import org.renvano.grid.kernal.GridInternalException
import org.renvano.grid.typedef.X
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorFormat, VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorCheckBox, VisorHeaderLabel, VisorLink,
    VisorOverlayBusyMessage, VisorRelatedPanelListener, VisorStyledLabel, VisorValueComboBox}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.dialogs.VisorProgressBarDialog
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorNode, VisorUpdateSource}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.{VisorNodesActions, VisorNodesTable}
import org.renvano.visor.gui.pref.VisorUserHistory
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent, VisorTabbedPane}
import org.renvano.visor.utils.{VisorCircularBuffer, VisorRunnable}

import java.awt.Dimension
import java.awt.event.{ActionEvent, InputEvent, KeyAdapter, KeyEvent, MouseEvent}
import java.util.UUID
import java.util.concurrent.Executors
import java.sql.SQLException
import javax.swing.{AbstractAction, JComponent, JOptionPane, JPanel, JTabbedPane, JTextArea, KeyStroke,
    ListSelectionModel, SwingConstants}
import javax.swing.event.{ChangeEvent, ChangeListener, DocumentEvent, DocumentListener, ListSelectionEvent,
    ListSelectionListener, TableModelEvent, TableModelListener}

import scala.collection.mutable.ArrayBuffer

import VisorUserHistory._

/**
 * Visor SQL viewer tab.
 */
class VisorSqlViewerTab(override val owner: JTabbedPane) extends VisorDockableTab
    with VisorRelatedPanelListener[UUID] {
    import VisorSqlViewerTab._

    @impl val name = NAME

    @impl val label = new VisorTabComponent(this, NAME, ICON, true)

    @impl val tooltip = VisorGuiUtils.xmlElementToString(TOOLTIP)

    @impl val prefName = "tabs.sqlViewer"

    override def historyName = Some(NAME)

    /** Unregisters tab from model updates on close. */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)
    }

    // General tab label items.
    //
    private[this] val cacheNodesLb = VisorHeaderLabel(
        "Cache Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Cache Nodes Count</b> => %s</html>)
    )

    private[this] val totalCachesLb = VisorHeaderLabel(
        "Total Caches:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Caches Count</b> => %s</html>)
    )

    private[this] val heapTotalLb = VisorHeaderLabel(
        "Total Heap Capacity:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Nodes Heap Capacity</b> => %s</html>)
    )

    private[this] val heapUsedLb = VisorHeaderLabel(
        "Total Heap Used:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Nodes Heap Memory Used</b> => %s</html>)
    )

    private[this] val cachesSizeLb = VisorHeaderLabel(
        "Total Caches Size:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Memory Occupied By All Caches</b> => %s</html>)
    )

    private[this] val cachesKeysLb = VisorHeaderLabel(
        "Total Caches Keys:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Keys Count In All Caches</b> => %s</html>)
    )

    // Nodes.
    private[this] val nodesTbl = new VisorNodesTable(Seq.empty,
        Seq("No Nodes With Caches", "Make sure you connected to the right grid."))

    // Common caches.
    private[this] val cachesMdl = new VisorSqlViewerCachesTableModel()

    private[this] val cachesTbl = new VisorTable(cachesMdl)

    // Query results.
    private[this] val resMdl = new VisorQueryResultsTableModel()

    private[this] val resTbl = new VisorTable(resMdl)

    private[this] val resOvrMsg = VisorOverlayBusyMessage(new JideScrollPane(resTbl),
        "No Results To Show", "Select nodes, cache, write query and execute it.")

    private[this] val cachesOvrMsg = VisorOverlayBusyMessage(new JideScrollPane(cachesTbl),
        "No Caches With Enabled Indexing Found", "Make sure you connected to right grid.")

    cachesMdl.setOverlay(cachesOvrMsg)

    private[this] val pageSizeCb = VisorValueComboBox(
        "Page Size:", "Max Number Of Rows To Show In Query Result As One Page",
        Seq(50, 100, 200, 400, 800, 1000), Some(100))

    pageSizeCb.setPrototypeDisplayValue(1000)

    /** Current result set page number. */
    private[this] var resPage = 0

    /** Last query duration. */
    private[this] var queryDur = 0L

    private[this] val nodeAct = VisorNodesActions.nodeAction(() => nodesTbl.selectedId)

    private[this] val hostAct = VisorNodesActions.hostAction(() => nodesTbl.selectedId)

    private[this] var qryHist = VisorCircularBuffer[(Long, String, String)](100)

    /** Last query node ID. */
    private[this] var qryHeadNid: UUID = null

    /** ID of query whose results are shown. */
    private[this] var qryId: String = null

    /** Total results received so far. */
    private[this] var resSoFar = 0

    private[this] val queriesTabs = new VisorTabbedPane(SwingConstants.BOTTOM, false)

    private[this] val execAction = VisorAction("&Execute",
        VisorGuiUtils.xmlElementToString(<html><b>Execute</b> Query</html>),
        "bullet_triangle_glass_green",
        body = _ => {
            resPage = 0

            execQuery(pageSizeCb.value)
        }
    )

    private[this] val resNextAct = VisorAction("&Next Page",
        VisorGuiUtils.xmlElementToString(<html>Go To <b>Next Page</b> Of Results</html>),
        "scroll_run",
        body = _ => nextPage()
    )

    private[this] val addTabAct = VisorAction("Add Tab",
        VisorGuiUtils.xmlElementToString(<html>Add <b>Query</b> Tab</html>),
        "code_new",
        body = _ => {
            if (queriesTabs.getTabCount >= MAX_QRY_TAB_CNT)
                VisorMessageBox.wtf(win, "You could add only up to " + MAX_QRY_TAB_CNT + " query tabs.")
            else {
                val newName = new VisorQueryAddDialog(queriesTabs, win).showAndChooseName()

                if (newName != null)
                    addTab(newName)
            }
        }
    )

    private[this] val closeAllTabsAct = VisorAction(
        "Close All Tabs",
        VisorGuiUtils.xmlElementToString(<html><b>Close</b> All Query Tabs</html>),
        body = _ => {
            if (VisorMessageBox.ask(this, "Close All Query Tabs", "Are you sure you want to close all query tabs?")) {
                val cnt = queriesTabs.getTabCount

                if (cnt > 1) {
                    // Close tabs in reverse order.
                    for (i <- 1 until cnt)
                        queriesTabs
                            .getTabComponentAt(cnt - i)
                            .asInstanceOf[VisorTabComponent]
                            .tab
                            .asInstanceOf[VisorQueryTab]
                            .closeTab()
                }
            }
        }
    )

    private[this] val qryClearAct = VisorAction(
        "Clear",
        VisorGuiUtils.xmlElementToString(<html><b>Clear</b> Query For Current Tab</html>),
        body = _ => updateQueryText("")
    )

    private[this] val qryHistAct = VisorAction(
        "History",
        VisorGuiUtils.xmlElementToString(<html>Choose Query From <b>History</b></html>),
        "history",
        body = _ => showHistory()
    )

    private[this] val metaAct = VisorAction(
        "Metadata",
        VisorGuiUtils.xmlElementToString(<html>Show <b>Metadata</b> For Selected <b>Non Empty</b> Cache</html>),
        "tag",
        body = _ => showCacheMetadata()
    )

    private[this] val cacheAct = VisorAction(
        "Cache",
        VisorGuiUtils.xmlElementToString(<html>Open <b>Cache Tab</b> For Selected Cache</html>),
        "data",
        body = _ => selectedCaches.foreach(VisorGuiManager.frame.openCacheTab)
    )

    private[this] val resClearAct = VisorAction(
        "Clear",
        VisorGuiUtils.xmlElementToString(<html><b>Clear</b> All Rows From Results</html>),
        "scroll_delete",
        body = _ => {
            if (VisorMessageBox.ask(this, "Clear All Results", "Are you sure you want to delete all results?"))
                clearResults()
        }
    )

    private[this] val tabActions = Seq(execAction, qryHistAct, null, closeAllTabsAct)

    private[this] def queryText: String =
        queriesTabs.getSelectedComponent match {
            case tab: VisorQueryTab => tab.queryText

            case _ => ""
        }

    private[this] def updateQueryText(txt: String) {
        queriesTabs.getSelectedComponent match {
            case tab: VisorQueryTab => tab.queryText(txt)

            case _ => // No-op.
        }
    }

    private[this] def clearResults() {
        resPage = 0
        queryDur = 0
        resSoFar = 0

        updateResultsTable(Seq.empty[(String, String)], Array.empty[String], Array.empty[Array[Any]], hasMore = false)
    }

    private[this] def showHistory() {
        val histSize = qryHist.size

        val d = new VisorQueryHistoryDialog(qryHist, win)

        val qry = d.showAndChooseQuery()

        qry.foreach(updateQueryText)

        // If queries were cleared.
        if (histSize != d.updatedHistory.size) {
            qryHist = d.updatedHistory

            setSqlViewerQueries(qryHist.toSeq)
        }
    }

    private[this] def showCacheMetadata() {
        val cacheName = selectedCache

        val pool = Executors.newSingleThreadExecutor

        val pb = new VisorProgressBarDialog(null, null,
            VisorGuiUtils.xmlElementToString(<html>Getting cache metadata for cache: <b>{cacheName}</b></html>),
            win, false)

        val nid = nodesTbl.selectedId

        pool.submit(VisorRunnable.toVisorRunnable(() => VisorGuiUtils.eventQueue(pb.centerShow())))

        pool.submit(VisorRunnable.toVisorRunnable(() => {
            // Make perceptable delay in case this gets executed too fast
            VisorGuiUtils.perceptualDelay()

            VisorGuiModel.cindy.cacheMetadataAsync(nid, cacheName).listen(
                (res: GridCacheSqlMetadata) => {
                    try {
                        VisorGuiUtils.eventQueue({
                            pb.close()

                            if (res.types.isEmpty) {
                                VisorMessageBox.wtf(VisorGuiManager.frame,
                                    "<h3>Cache Metadata Unavailable</h3>" +
                                    "Cache metadata is <i>not available</i> for cache <b>" + res.cacheName + "</b> because cached objects <br>" +
                                    "have no indexed fields " +
                                    "(check that your classes have SQL metadata annotations).<br><br>" +
                                    "See annotations in <code>org.renvano.grid.cache.query</code> package for more details."
                                )
                            }
                            else {
                                val qry = new VisorCacheMetadataDialog(res, win).showAndChooseQuery()

                                qry.foreach(updateQueryText)
                            }
                        })
                    }
                    finally {
                        pool.shutdown()
                    }
                },
                (e: Exception) => {
                    try {
                        VisorGuiUtils.eventQueue({
                            pb.close()

                            if (e != null) {
                                VisorMessageBox.omg(VisorGuiManager.frame, <span><b>Getting cache metadata failed due to system error.</b><br/>
                                        Refer to the log files on the remote nodes for more information.</span>,
                                    e
                                )
                            }
                        })
                    }
                    finally {
                        pool.shutdown()
                    }
                }
            )
        }))
    }

    /** Nodes and cache to select once the tables have been updated. */
    @volatile private[this] var toSelect: Option[(Seq[UUID], String)] = None

    /**
      * Selects given nodes and cache, or once the tables have been updated with them when they don't hold them yet.
      *
      * @param nids Selected node Ids.
      * @param cache Selected cache name.
      */
    def select(nids: Seq[UUID], cache: String) {
        nodesTbl.select(nids.toSet)

        if (!selectCache(cache)) {
            toSelect = Some((nids, cache))

            updateTabAsync()
        }
    }

    /**
      * Selects given cache.
      *
      * @param cache Selected cache name.
      * @return Whether the cache was found and selected.
      */
    private[this] def selectCache(cache: String): Boolean = {
        val m = cachesTbl.getModel.asInstanceOf[SortableTableModel]

        val selMdl = cachesTbl.getSelectionModel

        cachesTbl.clearSelection()

        for (i <- 0 until cachesTbl.getRowCount) {
            if (cache == cachesMdl.getValueAt(i, 0).toString) {
                val vi = m.getVisualRowAt(i)

                selMdl.addSelectionInterval(vi, vi)
            }
        }

        cachesTbl.getSelectedRow >= 0
    }

    /**
     * Handles nodes selection changed event.
     *
     * @param related Selected nodes.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        // Update containers for "selected" titles.
        nodeTitleLb.setStyledText(mkStyledNodeTitle(nodesTbl.getRowCount))
        nodeSelLb.setStyledText(VisorFormat.styledSelected(nodesTbl.getSelectedRowCount))
        hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

        nodeAct.setEnabled(related.size == 1)
        hostAct.setEnabled(related.size == 1)

        if (nodesTbl.getRowCount == 0)
            resNextAct.setEnabled(false)

        updateQryActions()
    }

    /**
     * Updates enabled states for query actions.
     */
    private[this] def updateQryActions() {
        val row = cachesTbl.getSelectedRow

        val sel = row >= 0

        execAction.setEnabled(sel && !queryText.isEmpty)

        if (sel) {
            val data = cachesMdl.dataAt(row)

            if (data.size == 0) {
                metaAct.setEnabledAndTip(enabled = false,
                    <span>Cache Metadata Is Not Available For Cache <b>{data.name}</b> Because Cache Is Empty.</span>
                )
            }
            else {
                metaAct.setEnabledAndTip(enabled = true,
                    <span>Show <b>Metadata</b> For Selected Cache <b>{data.name}</b></span>
                )
            }

            cacheAct.setEnabledAndTip(enabled = true, <span>Open <b>Cache Tab</b> For Selected Cache</span>)
        }
        else {
            metaAct.setEnabledAndTip(enabled = false, <span>Select Cache To View Its <b>Metadata</b></span>)
            cacheAct.setEnabledAndTip(enabled = false, <span>Select Cache To Open <b>Cache Tab</b></span>)
        }

        qryClearAct.setEnabled(!queryText.isEmpty)

        saveQryTabs()
    }

    private[this] def updateResultsSoFarToolTip(hasMore: Boolean) {
        resSoFarTitleLb.setToolTipText(
            if (hasMore)
                VisorGuiUtils.xmlElementToString(<html>Number Of <b>Total Result Rows So Far</b></html>)
            else
                VisorGuiUtils.xmlElementToString(<html>Number Of <b>Total Result Rows</b></html>)
        )
    }

    private[this] def updateResultsTable(meta: Seq[(String, String)], colNames: Array[String], rows: Array[Array[Any]],
        hasMore: Boolean) {
        resMdl.update(rows, colNames, meta.map(e => e._2 + "." + e._1).toArray)

        updateResultsSoFarToolTip(hasMore)

        resPageLb.setStyledText(mkStyledPageTitle(resPage))
        resOnPageTitleLb.setStyledText(mkStyledPageResultsTitle(rows.length))
        resSoFarTitleLb.setStyledText(mkStyledSoFarResultsTitle(resSoFar, hasMore))
        resTypesLb.setStyledText(mkStyledTypesTitle(if (rows.length == 0) 0 else meta.map(_._2).toSet.count(_ != null)))
        resDurLb.setStyledText(mkStyledDurationTitle(queryDur))

        resMdl.fireTableStructureChanged()

        resMdl.notifyTableDataChanged()

        resClearAct.setEnabled(rows.length > 0)
        resNextAct.setEnabled(hasMore)
    }

    private[this] def updateResultsTable(rows: Array[Array[Any]], hasMore: Boolean) {
        resMdl.update(rows)

        updateResultsSoFarToolTip(hasMore)

        resOnPageTitleLb.setStyledText(mkStyledPageResultsTitle(rows.length))
        resSoFarTitleLb.setStyledText(mkStyledSoFarResultsTitle(resSoFar, hasMore))
        resPageLb.setStyledText(mkStyledPageTitle(resPage))

        resMdl.notifyTableDataChanged()

        resClearAct.setEnabled(rows.length > 0)
        resNextAct.setEnabled(hasMore)
    }

    private[this] def selectedCaches = {
        val sm = cachesTbl.getSelectionModel

        val names = ArrayBuffer.empty[String]

        val all = sm.isSelectionEmpty

        for (i <- 0 until cachesMdl.getRowCount)
            if (all || sm.isSelectedIndex(i))
                names += cachesMdl.getValueAt(cachesTbl.getActualRowAt(i), 0).toString

        names.toArray
    }

    private[this] def selectedCache = {
        val idx = if (cachesTbl.getRowCount == 1) 0 else cachesTbl.getActualRowAt(cachesTbl.getSelectionModel.getMaxSelectionIndex)

        cachesMdl.getValueAt(idx, 0).toString
    }

    private[this] def selectedCacheMode = {
        val idx = if (cachesTbl.getRowCount == 1) 0 else cachesTbl.getActualRowAt(cachesTbl.getSelectionModel.getMaxSelectionIndex)

        cachesMdl.getValueAt(idx, 1).toString
    }

    private[this] def execQuery(pageSize: Int) {
        val selNodes = nodesTbl.selectedIds

        val cnt = selNodes.size

        if (cnt > 1 && selectedCacheMode == "LOCAL") {
            VisorMessageBox.wtf(this, <span><b>Distributed queries are not available for caches with LOCAL caching mode.</b><br/>
                Please select only one node to query.</span>)

            return
        }

        if (cnt > 1 && selectedCacheMode == "REPLICATED" && getSqlViewerReplicatedModeReminder) {
            val message = "<html>" +
                "&nbsp;Distributed queries for caches with <b>REPLICATED</b> mode will produce <br>" +
                "&nbsp;duplicated results. To avoid this please select only <b>one</b> node.<br><br>" +
                "&nbsp;Do you still want to run query on multiple nodes?</html>"

            val checkbox = VisorCheckBox("Do not show this message again", "", false)

            val res = JOptionPane.showConfirmDialog(this, Array[java.io.Serializable](message, checkbox),
                "Replicated Cache Mode", JOptionPane.YES_NO_OPTION)

            setSqlViewerReplicatedModeReminder(!checkbox.isSelected)

            if (res != JOptionPane.YES_OPTION)
                return
        }

        val cacheName = selectedCache

        val time = System.currentTimeMillis

        val pool = scala.actors.threadpool.Executors.newFixedThreadPool(2)

        val pb = new VisorProgressBarDialog(null, pool,
            "<html>Executing query on <b>" + cnt + "</b> " + (if (cnt == 1) "node" else "nodes") + " for cache <b>" +
            scala.xml.Utility.escape(cacheName) + "</b>." +
            "<br>You can stop execution at any time by pressing <b>Cancel</b> button.</html>", win)

        VisorGuiModel.cindy.queryFirstPageAsync(selNodes, cacheName, queryText, pageSize).listen(
            res => {
                // Make perceptable delay in case this gets executed too fast
                VisorGuiUtils.perceptualDelay()

                VisorGuiUtils.eventQueue({
                    resPage = resPage + 1

                    if (res.isLeft)
                        clearResults()
                    else {
                        val r = res.right.get

                        qryHeadNid = r.resNodeId
                        qryId = r.qryId
                        queryDur = System.currentTimeMillis - time
                        resSoFar = r.rows.length

                        updateResultsTable(r.colNames, r.colNames.map(_._2).toArray, r.rows.asInstanceOf[Array[Array[Any]]],
                            r.hasMore)

                        val qry = queryText.trim

                        // Add query to history if it is not there yet.
                        if (qryHist.indexOf(_._3 == qry) == -1)
                            qryHist += ((System.currentTimeMillis, cacheName, qry))

                        val qryIdx = qryHist.indexOf(t => t._3 == qry)

                        if (qryIdx == -1)
                            qryHist += ((System.currentTimeMillis, cacheName, qry))
                        else
                            qryHist.update(qryIdx, (System.currentTimeMillis, cacheName, qry))

                        setSqlViewerQueries(qryHist.toSeq)
                    }

                    pb.close()
                    pool.shutdown()

                    res.left.foreach(e => VisorMessageBox.omg(this,
                        <span><b>Query failed due to unknown table or invalid query syntax.</b><br/>
                            Check your query and execute it again.</span>, e))
                })
            },
            e => {
                VisorGuiUtils.eventQueue({
                    clearResults()

                    pb.close()
                    pool.shutdown()
                })

                if (e == null)
                    VisorMessageBox.omg(this, <span><b>Query failed due to system error.</b><br/>
                        Refer to the log files on remote nodes for more information.</span>)
                else {
                    val sqlEx = X.cause(e, classOf[SQLException])

                    if (sqlEx == null)
                        VisorMessageBox.omg(this, <span><b>Query failed due to unknown table or invalid query syntax.</b><br/>
                            Check your query and execute it again.</span>,
                            e
                        )
                    else
                        VisorMessageBox.omg(this, "Query failed.", sqlEx)
                }
            }
        )
    }

    private[this] def nextPage() {
        val pool = Executors.newFixedThreadPool(2)

        val pb = new VisorProgressBarDialog(null, null,
            "<html>Getting page <b>#" + (resPage + 1) + "</b> of query execution results.</html>", win, false)

        pool.submit(VisorRunnable.toVisorRunnable(() => VisorGuiUtils.eventQueue(pb.centerShow())))

        VisorGuiModel.cindy.queryNextPageAsync(qryHeadNid, qryId, pageSizeCb.value).listen(
            (res: (Array[Array[AnyRef]], Boolean)) => {
                try {
                    VisorGuiUtils.eventQueue({
                        resPage += 1
                        resSoFar += res._1.length

                        updateResultsTable(res._1.asInstanceOf[Array[Array[Any]]], res._2)
                    })
                }
                finally {
                    VisorGuiUtils.eventQueue({
                            pb.close()
                            pool.shutdown()
                        }
                    )
                }
            },
            (e: Exception) => {
                try {
                    VisorGuiUtils.eventQueue({
                        pb.close()

                        if (e == null)
                            VisorMessageBox.omg(this, <span><b>Failed getting next page due to system error.</b><br/>
                                Refer to the log files on remote nodes for more information.</span>)
                        else
                            clearResults()
                    })

                    if (e != null) {
                        val intCause = X.cause(e, classOf[GridInternalException])

                        if (intCause == null) {
                            val sqlEx = X.cause(e, classOf[SQLException])

                            if (sqlEx == null)
                                VisorMessageBox.omg(this, <span><b>Failed getting next page due to system error.</b><br/>
                                    Refer to the log files on remote nodes for more information.</span>,
                                    e
                                )
                            else
                                VisorMessageBox.omg(this, "Failed getting next page.", sqlEx)
                        }
                        else
                            VisorMessageBox.omg(this, <span><b>Failed getting next page due to expired results.</b><br/>
                                Execute your query again.</span>)
                    }
                }
                finally {
                    pool.shutdown()
                }
            }
        )
    }

    cachesTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    getSqlViewerQueries.foreach(qryHist += _)

    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK | InputEvent.ALT_MASK), "execQuery")
    getActionMap.put("execQuery", execAction)

    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK | InputEvent.ALT_MASK), "resNextAction")
    getActionMap.put("resNextAction", resNextAct)

    // Right arrow moves focus from nodes to caches.
    nodesTbl.addKeyListener(new KeyAdapter {
        override def keyPressed(e: KeyEvent) {
            if (e.getKeyCode == KeyEvent.VK_RIGHT && cachesTbl.getRowCount > 0) {
                cachesTbl.requestFocus()

                if (cachesTbl.getSelectedRow == -1)
                    cachesTbl.getSelectionModel.addSelectionInterval(0, 0)
            }
        }
    })

    // Left arrow moves focus from caches to nodes.
    cachesTbl.addKeyListener(new KeyAdapter {
        override def keyPressed(e: KeyEvent) {
            if (e.getKeyCode == KeyEvent.VK_LEFT && nodesTbl.getRowCount > 0)
                nodesTbl.requestFocus()
        }
    })

    nodeAct.setEnabled(false)
    hostAct.setEnabled(false)
    resClearAct.setEnabled(false)
    resNextAct.setEnabled(false)
    qryClearAct.setEnabled(false)
    metaAct.setEnabled(false)
    cacheAct.setEnabled(false)
    closeAllTabsAct.setEnabled(false)

    nodesTbl.doubleClickOrEnter = () => nodeAct.actionPerformed(null)

    cachesTbl.doubleClickOrEnter = () => {
        if (metaAct.isEnabled)
            metaAct.actionPerformed(null)
    }

    nodesTbl.addRelated(new VisorRelatedPanelListener[UUID] {
        @impl def onRelatedChanged(related: Seq[UUID]) {
            cachesMdl.onRelatedChanged(related)
        }
    })

    cachesMdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            cachesLb.setStyledText(mkStyledCachesTitle(cachesMdl.getRowCount))
        }
    })

    cachesTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting)
                updateQryActions()
        }
    })

    resTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting)
                resSelLb.setStyledText(VisorFormat.styledSelected(resTbl.getSelectedRowCount))
        }
    })

    resMdl.setOverlay(resOvrMsg)

    nodesTbl.addRelated(this)

    nodesTbl.addPopup(Some(Seq(nodeAct, hostAct, null) ++ nodesTbl.popupActions))

    cachesTbl.addPopup(Some(Seq(metaAct, cacheAct, null, cachesTbl.copyRowsAction, cachesTbl.exportAction)))

    resTbl.addPopup(Some(Seq(resClearAct, null) ++ resTbl.popupActions))

    // Nodes box.
    private[this] val nodeTitleLb = VisorStyledLabel(mkStyledNodeTitle(0))

    private[this] val nodeSelLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    // Query results box.
    private[this] val resOnPageTitleLb = VisorStyledLabel(mkStyledPageResultsTitle(0))

    private[this] val resSoFarTitleLb = VisorStyledLabel(mkStyledSoFarResultsTitle(0, hasMore = true))

    private[this] val resSelLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    private[this] val resTypesLb = VisorStyledLabel(mkStyledTypesTitle(0))

    private[this] val resPageLb = VisorStyledLabel(mkStyledPageTitle(0))

    private[this] val resDurLb = VisorStyledLabel(mkStyledDurationTitle(0L))

    private[this] val hostsLb = VisorStyledLabel(nodesTbl.makeStyledHosts(0))

    private[this] val cachesLb = VisorStyledLabel(mkStyledCachesTitle(0))

    nodeTitleLb.setToolTipText("<html><b>Total</b> Number Of Nodes With Caches Showing</html>")
    nodeSelLb.setToolTipText("<html>Number Of <b>Selected Nodes</b></html>")
    resDurLb.setToolTipText("<html><b>Execution Time</b> For Current Query</html>")
    resOnPageTitleLb.setToolTipText("<html><b></b> Number Of Result Rows On Current Page</html>")
    resSelLb.setToolTipText("<html>Number Of <b>Selected Rows</b></html>")
    resTypesLb.setToolTipText("<html>Number Of <b>Object Types</b> In Query Results</html>")
    resPageLb.setToolTipText("<html>Results <b>Page Number</b></html>")
    hostsLb.setToolTipText("<html>Number Of <b>Selected Hosts</b></html>")
    cachesLb.setToolTipText("<html>Number Of <b>Caches Present On Every Selected Node</b></html>")

    updateResultsSoFarToolTip(true)

    private[this] val banner = new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap",
        "[]15[][]15[][]15[][]push", "[]2[top]")
        .add(VisorStyledLabel(VisorImages.icon48(ICON)), "spany 2, top")
        .add(cacheNodesLb.nameLabel)
        .add(cacheNodesLb)
        .add(heapTotalLb.nameLabel)
        .add(heapTotalLb)
        .add(cachesSizeLb.nameLabel)
        .add(cachesSizeLb)
        .add(totalCachesLb.nameLabel)
        .add(totalCachesLb)
        .add(heapUsedLb.nameLabel)
        .add(heapUsedLb)
        .add(cachesKeysLb.nameLabel)
        .add(cachesKeysLb)
        .add(tabActionsButtons, "east")
        .container

    /**
     * Gets styled title with nodes count.
     *
     * @param cnt Count to add to title.
     */
    private[this] def mkStyledNodeTitle(cnt: Int): String = "Nodes With Caches: {" + cnt + ":b}"

    /**
     * Gets styled title with results count.
     *
     * @param cnt Count to add to title.
     */
    private[this] def mkStyledPageResultsTitle(cnt: Int): String = "Page Results: {" + cnt + ":b}"

    /**
     * Gets styled title with results count.
     *
     * @param cnt Count to add to title.
     * @param hasMore Whether more results are available.
     */
    private[this] def mkStyledSoFarResultsTitle(cnt: Int, hasMore: Boolean): String =
        if (hasMore) "Results So Far: {" + cnt + ":b}" else "Total Results: {" + cnt + ":b}"

    /**
     * Gets styled title with caches count.
     *
     * @param cnt Count to add to title.
     */
    private[this] def mkStyledCachesTitle(cnt: Int): String = "Common Caches: {" + cnt + ":b}"

    /**
     * Gets styled title with types count.
     *
     * @param cnt Count to add to title.
     */
    private[this] def mkStyledTypesTitle(cnt: Int): String = "Result Types: {" + cnt + ":b}"

    /**
     * Gets styled title with page number.
     *
     * @param cnt Last page number to add to title.
     */
    private[this] def mkStyledPageTitle(cnt: Int): String = "Page #: {" + cnt + ":b}"

    /**
     * Gets styled title with query duration.
     *
     * @param d Query duration to add to title.
     */
    private[this] def mkStyledDurationTitle(d: Long): String =
        "Duration: {" + (if (d < 1000) d + "ms" else math.round(d / 1000.0) + "s") + ":b}"

    private[this] val limLink = new VisorLink(
        VisorGuiUtils.xmlElementToString(<html><u>Limitations</u></html>),
        VisorGuiUtils.xmlElementToString(<html>Click To See <b>SQL Limitations</b></html>),
        (_: MouseEvent) => VisorMessageBox.fyi(this, "Limitations",
            "<h4>SQL Limitations</h4>" +
            "Generally, you can provide any standard SQL clause and query the cache as an ordinary database.<br>" +
            "Data in RenvaNo cache is usually distributed across several nodes so some queries may not work<br>" +
            "as expected since the query will be sent to each individual node and results will then be collected<br>" +
            "and returned as JDBC result set.<br><br>" +
            "Keep in mind the following limitations (<i>not applied</i> if data is queried from one node only, or data<br>" +
            "is fully co-located or fully replicated on multiple nodes):<br>" +
            "<ul>" +
            "<li><b>GROUP BY</b> and <b>SORT BY</b> statements are applied separately on each node so result<br>" +
            "set will likely be incorrectly grouped or sorted after results from multiple remote<br>" +
            "nodes are grouped together.<p>" +
            "</li>" +
            "<li>" +
            "Aggregation functions like <b>SUM</b>, <b>MAX</b>, <b>AVG</b>, etc. are also applied on each node.<br>" +
            "Therefore you will get several results containing aggregated values, one for each node.<p>" +
            "</li>" +
            "<li>" +
            "Joins will work correctly only if joined objects are stored in collocated mode.<br>" +
            "Refer to <code>org.renvano.grid.cache.affinity.GridCacheAffinityKey</code> Javadoc<br>" +
            "for more details." +
            "</li>" +
            "</ul>"
        )
    )

    // Set tabsPane preferred size depending on font height.
    private[this] def setupTabsPane() {
        val rowHeight = getFontMetrics((new JTextArea).getFont).getHeight

        val height = (rowHeight + 4) * 9 - 4

        queriesTabs.setMaximumSize(new Dimension(Integer.MAX_VALUE, height))
        queriesTabs.setMinimumSize(new Dimension(0, height))
        queriesTabs.setPreferredSize(new Dimension(0, height))

        val seq = getSqlViewerQueryTabs

        if (seq.isEmpty)
            addTab("_", closable = false)
        else
            for (t <- seq)
                addTab(t._1, t._2, closable = t != seq.head)

        queriesTabs.addChangeListener(new ChangeListener() {
            @impl def stateChanged(e: ChangeEvent) {
                updateQryActions()
            }
        })
    }

    private[this] def addTab(name: String, qry: String = "SELECT * FROM ", closable: Boolean = true) {
        val tabName = if (closable) "Query: " + name else "Query"

        val tab = new VisorQueryTab(queriesTabs, tabName, name, qry, tabActions, closable) {
            override def onClosed() {
                super.onClosed()

                updateQryActions()

                closeAllTabsAct.setEnabled(queriesTabs.getTabCount > 1)
            }
        }

        queriesTabs.add(tabName, tab)

        val idx = math.max(0, queriesTabs.getTabCount - 1)

        queriesTabs.setTabComponentAt(idx, tab.label)
        queriesTabs.setToolTipTextAt(idx, tab.tooltip)
        queriesTabs.setSelectedIndex(idx)

        tab.addDocumentListener(new DocumentListener() {
            @impl def changedUpdate(e: DocumentEvent) { updateQryActions() }

            @impl def removeUpdate(e: DocumentEvent) { updateQryActions() }

            @impl def insertUpdate(e: DocumentEvent) { updateQryActions() }
        })

        closeAllTabsAct.setEnabled(queriesTabs.getTabCount > 1)
    }

    private[this] def saveQryTabs() {
        val buf = new ArrayBuffer[(String, String)](queriesTabs.getTabCount)

        for (i <- 0 until queriesTabs.getTabCount) {
            val c = queriesTabs.getTabComponentAt(i)

            val t = c.asInstanceOf[VisorTabComponent].tab.asInstanceOf[VisorQueryTab]

            buf.append((if (i == 0) "_" else t.label.text.substring("Query: ".length), t.queryText))
        }

        setSqlViewerQueryTabs(buf.toSeq)
    }

    /**
     * Updates tab content.
     */
    @impl protected def updateTab() {
        val cacheNames = VisorGuiModel.cindy.cacheNames
        val cacheMap = VisorGuiModel.cindy.caches
        val nodes = VisorGuiModel.cindy.nodesById

        var nodesBuf = ArrayBuffer.empty[VisorNode]

        var heapTotal = 0L
        var heapUsed = 0L

        var cachesSize = 0L
        var cachesKeys = 0L

        cacheMap.values.foreach(_.foreach(c => {
            cachesSize += c.memorySize
            cachesKeys += c.primarySize
        }))

        cacheMap.keys.foreach(nid => {
            nodes.get(nid) match {
                case Some(node) =>
                    heapTotal += node.metrics.heapMemoryMaximum
                    heapUsed += node.metrics.heapMemoryUsed

                    if (cacheMap.get(nid).get.nonEmpty)
                        nodesBuf += node

                case _ =>
            }
        })

        nodesBuf = nodesBuf.sortBy(_.order)

        VisorGuiUtils.eventQueue({
            cacheNodesLb.setNumber(cacheMap.size)
            totalCachesLb.setNumber(cacheNames.size)
            heapTotalLb.setMemory(heapTotal)
            heapUsedLb.setMemory(heapUsed)
            cachesSizeLb.setMemory(cachesSize)
            cachesKeysLb.setBigNumber(cachesKeys)

            nodesTbl.updateRows(nodesBuf)

            toSelect.foreach(s => nodesTbl.select(s._1.toSet))

            nodeTitleLb.setStyledText(mkStyledNodeTitle(nodesBuf.size))
            nodeSelLb.setStyledText(VisorFormat.styledSelected(nodesTbl.getSelectedRowCount))
            hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

            cachesMdl.updateModelAsync(nodesTbl.selectedIds, () => toSelect.foreach(s => {
                selectCache(s._2)

                toSelect = None
            }))

            label.setEnabled(nodesBuf.size > 0)

            updateQryActions()
        })
    }

    setupTabsPane()

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync)

    updateTabAsync

    // Nodes zone panel.
    private[this] val topNodes = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]push[]5[]15[]5[]15[]5[]")
        .add(nodeTitleLb)
        .add(nodeSelLb)
        .add(hostsLb)
        .add(VisorButton(nodeAct))
        .add(VisorButton(hostAct))
        .add(VisorButton(nodesTbl.selectAllAction))
        .add(VisorButton(nodesTbl.selectNoneAction))
        .add(VisorButton(nodesTbl.copyRowsAction))
        .add(VisorButton(nodesTbl.exportAction))
        .container

    // Caches zone panel.
    private[this] val topCaches = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]15[]15[]5[]")
        .add(cachesLb)
        .add(VisorButton(metaAct))
        .add(VisorButton(cacheAct))
        .add(VisorButton(cachesTbl.copyRowsAction))
        .add(VisorButton(cachesTbl.exportAction))
        .container

    // Query zone panel.
    private[this] val topQry = {
        val qryLbl = VisorStyledLabel("SQL Query:")

        qryLbl.setDisplayedMnemonic('Q')
        qryLbl.setLabelFor(queriesTabs)

        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.ALT_MASK), "focusQuery")

        getActionMap.put("focusQuery", new AbstractAction {
            def actionPerformed(e: ActionEvent) {
                queriesTabs.getSelectedComponent.requestFocus()
            }
        })

        VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[][]15[]15[]15[]")
            .add(qryLbl)
            .add(limLink)
            .add(pageSizeCb.nameLabel)
            .add(pageSizeCb)
            .add(VisorButton(addTabAct))
            .add(VisorButton(qryClearAct))
            .add(VisorButton(qryHistAct))
            .container
    }

    // Results zone panel.
    private[this] val topRes = VisorMigLayoutHelper(new JPanel(), "ins 0",
        "[]25[]15[]15[]15[]15[]15[]push[]15[]5[]15[]5[]")
        .add(VisorButton(execAction))
        .add(resOnPageTitleLb)
        .add(resSelLb)
        .add(resTypesLb)
        .add(resDurLb)
        .add(resPageLb)
        .add(resSoFarTitleLb)
        .add(VisorButton(resClearAct))
        .add(VisorButton(resTbl.selectAllAction))
        .add(VisorButton(resTbl.selectNoneAction))
        .add(VisorButton(resTbl.copyRowsAction))
        .add(VisorButton(resTbl.exportAction))
        .container

    // Layout.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[150,fill]10[]10[]5[fill,grow]5[]")
        .add(banner)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]15[495,fill]", "[][fill,grow]")
            .add(topNodes)
            .add(topCaches)
            .add(nodesTbl.overlay.layered)
            .add(cachesOvrMsg.layered)
            .container)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
            .add(topQry)
            .add(queriesTabs)
            .container)
        .add(topRes)
        .add(resOvrMsg.layered)
        .add(VisorButton(resNextAct), "w pref!")
}

/**
 * Companion object.
 */
object VisorSqlViewerTab extends Serializable {
    /** Maximum number of query tabs. */
    private final val MAX_QRY_TAB_CNT = 20

    /** Tab name. */
    final val NAME = "SQL Viewer"

    /** Tab icon. */
    final val ICON = "data_find"

    /** Tab tooltip. */
    final val TOOLTIP = <html><b>SQL Viewer</b></html>
}
