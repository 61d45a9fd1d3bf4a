package org.renvano.visor.gui.tabs.sql

import org.renvano.visor.visor
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.dialogs.VisorProgressBarDialog
import org.renvano.visor.gui.images.VisorImages._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.{VisorCache, VisorGuiModel, VisorNode, VisorUpdateSource}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes._
import org.renvano.visor.gui.pref.VisorUserHistory
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent, VisorTabbedPane}
import org.renvano.visor.utils.VisorCircularBuffer

import com.jidesoft.grid.SortableTableModel
import com.jidesoft.swing.JideScrollPane

import java.awt.Dimension
import java.sql.SQLException
import java.util.UUID
import javax.swing._
import javax.swing.event._
import scala.actors.threadpool.Executors
import collection.mutable.ArrayBuffer
import xml.Utility

import org.renvano.grid.GridFuture
import org.renvano.grid.kernal.GridInternalException
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.typedef.X
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._

/**
 * SQL viewer tab.
 */
class VisorSqlViewerTab(override val owner: JTabbedPane) extends VisorDockableTab with VisorNodesSelectionListener {
    /** Maximum number of query tabs. */
    private[this] final val MAX_QRY_TAB_CNT = 20

    /** Tab name. */
    @impl val name = "SQL Viewer"

    /** Panel label. */
    @impl val label = new VisorTabComponent(this, "SQL Viewer", "data_find", false)

    /** Tab tool tip. */
    @impl val tooltip = xmlElementToString(<html><b>SQL Viewer</b></html>)

    /**
     * Unregisters tab from model updates.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)
    }

    private[this] val cacheNodesLb = VisorHeaderLabel("Cache Nodes:",
        xmlElementToString(<html><b>Cache Nodes Count</b> => %s</html>)
    )

    private[this] val totalCachesLb = VisorHeaderLabel("Total Caches:",
        xmlElementToString(<html><b>Total Caches Count</b> => %s</html>)
    )

    private[this] val heapTotalLb = VisorHeaderLabel("Total Heap Capacity:",
        xmlElementToString(<html><b>Total Nodes Heap Capacity</b> => %s</html>)
    )

    private[this] val heapUsedLb = VisorHeaderLabel("Total Heap Used:",
        xmlElementToString(<html><b>Total Nodes Heap Memory Used</b> => %s</html>)
    )

    private[this] val cachesSizeLb = VisorHeaderLabel("Total Caches Size:",
        xmlElementToString(<html><b>Total Memory Occupied By All Caches</b> => %s</html>)
    )

    private[this] val cachesKeysLb = VisorHeaderLabel("Total Caches Keys:",
        xmlElementToString(<html><b>Total Keys Count In All Caches</b> => %s</html>)
    )

    /** Nodes table. */
    private[this] val nodesTbl = new VisorNodesTable(Seq.empty[VisorNode])

    /** Model for caches table. */
    private[this] val cachesMdl = new VisorSqlViewerCachesTableModel()

    /** Caches table. */
    private[this] val cachesTbl = new VisorTable(cachesMdl)

    /** Model for query results table. */
    private[this] val resMdl = new VisorQueryResultsTableModel()

    /** Query results table. */
    private[this] val resTbl = new VisorTable(resMdl)

    /** Overlay message for query results table. */
    private[this] val resOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(resTbl), "No Results To Show", "Select nodes, cache, write query and execute it.")

    /** Page size label. */
    private[this] val pageSizeLb = new JLabel("Page Size:")

    /** Page size combo box. */
    private[this] val pageSizeCb = new JComboBox(Array[AnyRef](50, 100, 200, 400, 800, 1000))

    /** Current results page number. */
    private[this] var resPage = 0

    /** Execution duration in milliseconds. */
    private[this] var queryDur = 0L

    /** Action to show node details. */
    private[this] val nodeAct = VisorNodesActions.nodeAction(() => nodesTbl.selectedId)

    /** Action to show host details. */
    private[this] val hostAct = VisorNodesActions.hostAction(() => nodesTbl.selectedId)

    /** History of executed queries. */
    private[this] var qryHist = VisorCircularBuffer[(Long, String, String)](100)

    /** Node where the query was executed. */
    private[this] var qryHeadNid: UUID = null

    /** Total results fetched so far. */
    private[this] var resSoFar = 0

    /** Tabs panel. */
    private[this] val tabsPane = new VisorTabbedPane(JTabbedPane.BOTTOM, false)

    /** Execute query action. */
    private[this] val execAction = VisorAction(
        name = "&Execute",
        tooltip = xmlElementToString(<html><b>Execute</b> Query</html>),
        icon = "bullet_triangle_glass_green",
        body = (e: java.awt.event.ActionEvent) => {
            resPage = 0

            execQuery(pageSizeCb.getSelectedItem.asInstanceOf[Int])
        }
    )

    /** Get next results page action. */
    private[this] val resNextAct = VisorAction(
        name = "&Next Page",
        tooltip = xmlElementToString(<html>Go To <b>Next Page</b> Of Results</html>),
        icon = "scroll_run",
        body = (e: java.awt.event.ActionEvent) => {
            nextPage()
        }
    )

    /** Add tab action. */
    private[this] val addTabAct = VisorAction(
        name = "Add Tab",
        tooltip = "<html>Add <b>Query</b> Tab</html>",
        icon = "code_new",
        body = (e: java.awt.event.ActionEvent) => {
            if (tabsPane.getTabCount() >= MAX_QRY_TAB_CNT)
                VisorMessageBox.wtf(win, "You could add only up to " + MAX_QRY_TAB_CNT + " query tabs.")
            else {
                val name = new VisorQueryAddDialog(tabsPane, win).showAndChooseName()

                if (name != null)
                    addTab(name)
            }
        }
    )

    /** Close all tabs action. */
    private[this] val closeAllTabsAct = VisorAction(
        name = "Close All Tabs",
        tooltip = xmlElementToString(<html><b>Close</b> All Query Tabs</html>),
        body = (e: java.awt.event.ActionEvent) => {
            if (VisorMessageBox.ask(VisorSqlViewerTab.this,
                "Close All Query Tabs", "Are you sure you want to close all query tabs?")) {
                val cnt = tabsPane.getTabCount()

                if (cnt > 1) {
                    (1 until cnt).foreach(i =>
                        tabsPane
                            .getTabComponentAt(cnt - i)
                            .asInstanceOf[VisorTabComponent]
                            .tab
                            .asInstanceOf[VisorQueryTab]
                            .closeTab()
                    )
                }
            }
        }
    )

    /** Clear current query action. */
    private[this] val qryClearAct = VisorAction(
        name = "Clear",
        tooltip = xmlElementToString(<html><b>Clear</b> Query For Current Tab</html>),
        body = (e: java.awt.event.ActionEvent) => updateQueryText("")
    )

    /** Choose query from history action. */
    private[this] val qryHistAct = VisorAction(
        name = "History",
        tooltip = xmlElementToString(<html>Choose Query From <b>History</b></html>),
        icon = "history",
        body = (e: java.awt.event.ActionEvent) => showHistory()
    )

    /** Action to show cache metadata. */
    private[this] val metaAct = VisorAction(
        name = "Metadata",
        tooltip = xmlElementToString(<html>Show <b>Metadata</b> For Selected <b>Non Empty</b> Cache</html>),
        icon = "tag",
        body = (e: java.awt.event.ActionEvent) => showCacheMetadata()
    )

    /** Action to open cache tabs for selected caches. */
    private[this] val cacheAct = VisorAction(
        name = "Cache",
        tooltip = xmlElementToString(<html>Open <b>Cache Tab</b> For Selected Caches</html>),
        icon = "data",
        body = (e: java.awt.event.ActionEvent) => {
            selectedCaches.foreach(VisorGuiManager.frame.openCacheTab(_))
        }
    )

    /** Clear table action. */
    private[this] val resClearAct = VisorAction(
        name = "Clear",
        tooltip = xmlElementToString(<html><b>Clear</b> All Rows From Results</html>),
        icon = "scroll_delete",
        body = (e: java.awt.event.ActionEvent) => {
            if (VisorMessageBox.ask(
                VisorSqlViewerTab.this, "Clear All Results", "Are you sure you want to delete all results?")) {
                clearResults()
            }
        }
    )

    // Actions for tabs.
    private[this] val tabActions = Seq(execAction, null, qryClearAct, null, qryHistAct, null, closeAllTabsAct)

    cachesTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    // Link caches model with its table.
    cachesMdl.sortableTable = cachesTbl

    pageSizeCb.setPrototypeDisplayValue("1000")

    pageSizeLb.setLabelFor(pageSizeCb)

    // Load history of executed queries
    VisorUserHistory.getSqlViewerQueries.foreach(qryHist += _)

    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_E,
        java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.ALT_MASK), "execQuery")
    getActionMap().put("execQuery", execAction)

    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N,
        java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.ALT_MASK), "resNextAction")
    getActionMap().put("resNextAction", resNextAct)

    // Set keyboard actions.
    nodesTbl.addKeyListener(new java.awt.event.KeyAdapter() {
        override def keyPressed(e: java.awt.event.KeyEvent) {
            e.getKeyCode match {
                case java.awt.event.KeyEvent.VK_RIGHT =>
                    if (cachesTbl.getRowCount() > 0) {
                        cachesTbl.requestFocus()

                        if (cachesTbl.getSelectedRow() == -1)
                            cachesTbl.getSelectionModel().addSelectionInterval(0, 0)
                    }

                case _ => // No-op.
            }
        }
    })

    cachesTbl.addKeyListener(new java.awt.event.KeyAdapter {
        override def keyPressed(e: java.awt.event.KeyEvent) {
            e.getKeyCode match {
                case java.awt.event.KeyEvent.VK_LEFT =>
                    if (nodesTbl.getRowCount > 0)
                        nodesTbl.requestFocus()

                case _ =>
            }
        }
    })

    nodeAct.setEnabled(false)
    hostAct.setEnabled(false)
    resClearAct.setEnabled(false)
    resNextAct.setEnabled(false)
    qryClearAct.setEnabled(false)
    metaAct.setEnabled(false)
    closeAllTabsAct.setEnabled(false)

    // Wire up actions.
    nodesTbl.doubleClickOrEnter = () => nodeAct.actionPerformed(null)
    cachesTbl.doubleClickOrEnter = () => if (metaAct.isEnabled) metaAct.actionPerformed(null)

    nodesTbl.addListener(new VisorNodesSelectionListener {
        @impl def onChange(e: VisorNodesSelectionEvent) {
            cachesMdl.onChange(e)

            cachesLb.setStyledText(mkStyledCachesTitle(cachesMdl.getRowCount))
        }
    })

    // Node selection in cache table listener.
    cachesTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting)
                updateQryActions()
        }
    })

    resTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting) {
                resSelLb.setStyledText(styledSelected(resTbl.getSelectedRowCount))
            }
        }
    })

    resOvrMsg.showMessage(resMdl.getRowCount == 0)

    resMdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            resOvrMsg.showMessage(resMdl.getRowCount == 0)
        }
    })

    // Start to listen.
    nodesTbl.addListener(VisorSqlViewerTab.this)

    // Add nodes tables popup menu.
    nodesTbl.addPopup(Some(Seq(nodeAct, hostAct, null) ++ nodesTbl.popupActions))
    cachesTbl.addPopup(Some(Seq(metaAct, cacheAct, null, cachesTbl.copyRowsAction, cachesTbl.exportAction)))

    resTbl.addPopup(Some(Seq(resClearAct, null) ++ resTbl.popupActions))

    /**
     * @return Query text for selected panel.
     */
    private[this] def queryText: String = {
        tabsPane.getSelectedComponent match {
            case tab: VisorQueryTab => tab.queryText
            case _ => ""
        }
    }

    /**
     * Sets query text to selected panel.
     *
     * @param txt Query text.
     */
    private[this] def updateQueryText(txt: String) {
        tabsPane.getSelectedComponent match {
            case tab: VisorQueryTab => tab.queryText(txt)
            case _ =>
        }
    }

    /**
     * Clear results table and disable actions for this table.
     */
    private[this] def clearResults() {
        resPage = 0
        queryDur = 0L
        resSoFar = 0

        updateResultsTable(Seq.empty, Array.empty[String], Array.empty[Array[Any]], hasMore = false)
    }

    /**
     * Show query history dialog.
     */
    private[this] def showHistory() {
        val histSize = qryHist.size

        val d = new VisorQueryHistoryDialog(qryHist, win)

        val qry = d.showAndChooseQuery()

        if (qry != null)
            updateQueryText(qry)

        if (histSize != d.updatedHistory.size) {
            qryHist = d.updatedHistory

            VisorUserHistory.setSqlViewerQueries(qryHist.toSeq)
        }
    }

    /**
     * Show dialog with cache metadata.
     */
    private[this] def showCacheMetadata() {
        val cacheName = selectedCache

        val fut = VisorGuiModel.cindy.
            cacheMetadataAsync(nodesTbl.selectedId, cacheName)

        if (fut != null) {
            val pb = new VisorProgressBarDialog(null, null, xmlElementToString(
                <html>Getting cache metadata for cache: <b>{cacheName}</b></html>
            ), win, cancelable = false)

            val pool = Executors.newFixedThreadPool(2)

            pool.submit(toRunnable(() => eventQueue(pb.centerShow())))

            pool.submit(toRunnable(() => fut listenAsync {
                (f: GridFuture[GridCacheMetadata]) => try {
                    val meta = fut.get

                    eventQueue {
                        pb.close()

                        if (meta.types.isEmpty)
                            VisorMessageBox.wtf(
                                VisorGuiManager.frame,
                                ("<h3>Cache Metadata Unavailable</h3>" +
                                "Cache metadata is <i>not available</i> for cache <b>%s</b> because:" +
                                "<ul>" +
                                "<li>Data indexing is disabled (check cache <b>%s</b> configuration to enable indexing - see <br>" +
                                "<code>org.renvano.grid.cache.GridCacheConfiguration</code> class for more details).<p></li>" +
                                "<li>Cached objects have no indexed fields (check that your classes have SQL metadata annotations).<br>" +
                                "See annotations in <code>org.renvano.grid.cache.query</code> package for more details.</li>" +
                                "</ul>").format(meta.cacheName, meta.cacheName)
                            )
                        else {
                            val qry = new VisorCacheMetadataDialog(meta, win).showAndChooseQuery()

                            if (qry != null)
                                updateQueryText(qry)
                        }
                    }
                }
                catch {
                    case e: Throwable => eventQueue {
                        pb.close()

                        VisorMessageBox.omg(
                            VisorGuiManager.frame,
                            <span><b>Getting cache metadata failed due to system error.</b><br/>
                                    Refer to the log files on the remote nodes for more information.</span>,
                            e
                        )
                    }
                }
                finally {
                    pool.shutdown()
                }
            }))
        }
    }

    /**
     * Selects specified nodes and cache.
     *
     * @param nids Node IDs to select.
     * @param cache Cache to select.
     */
    def select(nids: Seq[UUID], cache: String) {
        nodesTbl.select(nids.toSet)

        val m = cachesTbl.getModel.asInstanceOf[SortableTableModel]
        val selMdl = cachesTbl.getSelectionModel

        selMdl.clearSelection()

        0.until(cachesTbl.getRowCount).foreach(row => {
            val cache1 = cachesMdl.getValueAt(row, 0).toString

            if (cache == cache1) {
                val vi = m.getVisualRowAt(row)

                selMdl.addSelectionInterval(vi, vi)
            }
        })
    }

    /**
     * Updates labels and node actions on nodes selection change.
     *
     * @param e Event.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        nodeTitleLb.setStyledText(mkStyledNodeTitle(nodesTbl.getRowCount))
        nodeSelLb.setStyledText(styledSelected(nodesTbl.getSelectedRowCount))
        hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

        nodeAct.setEnabled(e.nodeIds.size == 1)
        hostAct.setEnabled(e.nodeIds.size == 1)

        if (nodesTbl.getRowCount == 0)
            resNextAct.setEnabled(false)

        updateQryActions()
    }

    /**
     * Updates enabled state for actions dependent on node and / or cache selection.
     */
    private[this] def updateQryActions() {
        val row = cachesTbl.getSelectionModel.getMaxSelectionIndex

        val sel = nodesTbl.getRowCount > 0 && cachesTbl.getRowCount > 0 &&
            (cachesTbl.getRowCount == 1 || row != -1)

        execAction.setEnabled(sel && !queryText.isEmpty)

        val cacheSize = {
            if (cachesTbl.getRowCount == 1)
                cachesMdl.getValueAt(0, 2).asInstanceOf[Long]
            else if (sel)
                cachesMdl.getValueAt(cachesTbl.getActualRowAt(row), 2).asInstanceOf[Long]
            else
                -1L
        }

        metaAct.setEnabled(cacheSize > 0)

        qryClearAct.setEnabled(!queryText.isEmpty)
    }

    /**
     * Update tooltip for results so far counter.
     *
     * @param hasMore `True` is there are more results.
     */
    private[this] def updateResultsSoFarToolTip(hasMore: Boolean) {
        resSoFarTitleLb.setToolTipText(
            if (hasMore)
                xmlElementToString(<html>Number Of <b>Total Result Rows So Far</b></html>)
            else
                xmlElementToString(<html>Number Of <b>Total Result Rows</b></html>)
        )
    }

    /**
     * Update results table model.
     *
     * @param meta Query results metadata.
     * @param colNames Column names from query.
     * @param rows Rows fetched from query.
     * @param hasMore `True` is there are more results.
     */
    private[this] def updateResultsTable(
        meta: Seq[(String, String)],
        colNames: Array[String],
        rows: Array[Array[Any]],
        hasMore: Boolean) {
        resMdl.update(rows, colNames, meta.map(e => e._2 + '.' + e._1).toArray)

        updateResultsSoFarToolTip(hasMore)

        resPageLb.setStyledText(mkStyledPageTitle(resPage))
        resOnPageTitleLb.setStyledText(mkStyledPageResultsTitle(rows.size))
        resSoFarTitleLb.setStyledText(mkStyledSoFarResultsTitle(resSoFar, hasMore))
        resTypesLb.setStyledText(
            mkStyledTypesTitle(
                if (rows.size == 0)
                    0
                else
                    meta.map(_._2).toSet.count((s: String) => s != null)
            )
        )
        resDurLb.setStyledText(mkStyledDurationTitle(queryDur))

        fireTableStructureChanged(resTbl, resMdl)

        resClearAct.setEnabled(rows.size > 0)
        resNextAct.setEnabled(hasMore)
    }

    /**
     * Update results table model.
     *
     * @param rows Rows fetched from query.
     * @param hasMore `True` is there are more results.
     */
    private[this] def updateResultsTable(rows: Array[Array[Any]], hasMore: Boolean) {
        resMdl.update(rows)

        updateResultsSoFarToolTip(hasMore)

        resOnPageTitleLb.setStyledText(mkStyledPageResultsTitle(rows.size))
        resSoFarTitleLb.setStyledText(mkStyledSoFarResultsTitle(resSoFar, hasMore))
        resPageLb.setStyledText(mkStyledPageTitle(resPage))

        resMdl.fireTableDataChanged()

        resClearAct.setEnabled(rows.size > 0)
        resNextAct.setEnabled(hasMore)
    }

    /**
     * @return Names of selected caches or of all caches if none selected.
     */
    private[this] def selectedCaches: Array[String] = {
        val sm = cachesTbl.getSelectionModel

        val names = ArrayBuffer.empty[String]

        val all = sm.isSelectionEmpty

        0.until(cachesMdl.getRowCount).foreach(i => {
            if (all || sm.isSelectedIndex(i))
                names += cachesMdl.getValueAt(cachesTbl.getActualRowAt(i), 0).toString
        })

        names.toArray
    }

    /**
     * @return Name of selected cache.
     */
    private[this] def selectedCache =
        cachesMdl.getValueAt(
            if (cachesTbl.getRowCount == 1)
                0
            else
                cachesTbl.getActualRowAt(cachesTbl.getSelectionModel.getMaxSelectionIndex), 0).toString

    /**
     * @return Mode of selected cache.
     */
    private[this] def selectedCacheMode =
        cachesMdl.getValueAt(
            if (cachesTbl.getRowCount == 1)
                0
            else
                cachesTbl.getActualRowAt(cachesTbl.getSelectionModel.getMaxSelectionIndex), 1).toString

    /**
     * Execute query.
     *
     * @param pageSize Page size.
     */
    private[this] def execQuery(pageSize: Int) {
        val selNodes = nodesTbl.selectedIds

        val cnt = selNodes.size

        if (cnt > 1 && selectedCacheMode == "LOCAL") {
            VisorMessageBox.wtf(this, <span><b>Distributed queries are not available for caches with LOCAL caching mode.</b><br/>
                Please select only one node to query.</span>)

            return
        }

        if (cnt > 1 && selectedCacheMode == "REPLICATED" &&
            VisorUserHistory.getSqlViewerReplicatedModeReminder) {
            val message = "<html>&nbsp;Distributed queries for caches with <b>REPLICATED</b> mode will produce <br>" +
                "&nbsp;duplicated results. To avoid this please select only <b>one</b> node.<br><br>" +
                "&nbsp;Do you still want to run query on multiple nodes?</html>"

            val checkbox = new JCheckBox("Do not show this message again")

            val res = JOptionPane.showConfirmDialog(
                VisorSqlViewerTab.this,
                Array[Object](message, checkbox),
                "Replicated Cache Mode",
                JOptionPane.YES_NO_OPTION
            )

            VisorUserHistory.setSqlViewerReplicatedModeReminder(!checkbox.isSelected)

            if (res != JOptionPane.YES_OPTION)
                return
        }

        val cacheName = selectedCache

        val time = System.currentTimeMillis()

        val fut = VisorGuiModel.cindy.queryFirstPageAsync(selNodes, cacheName, queryText, pageSize)

        if (fut == null) {
            VisorMessageBox.omg(VisorSqlViewerTab.this, <span><b>Query failed due to system error.</b><br/>
                Refer to the log files on remote nodes for more information.</span>)
        }
        else {
            val pool = Executors.newFixedThreadPool(2)

            val pb = new VisorProgressBarDialog(
                fut,
                pool,
                "<html>" +
                    "Executing query on <b>" + cnt + "</b> " +
                    (if (cnt == 1) "node" else "nodes") + " for cache <b>" +
                    Utility.escape(cacheName) + "</b>." +
                    "<br>" +
                    "You can stop execution at any time by pressing <b>Cancel</b> button." +
                "</html>",
                win
            )

            pool.submit(toRunnable(() => eventQueue(pb.centerShow())))

            pool.submit(toRunnable(() => fut listenAsync {
                (f: GridFuture[(Seq[(String, String)], Array[String], Array[Array[Any]], Boolean)]) => try {
                    val res = fut.get

                    eventQueue {
                        resPage += 1

                        if (res._1 == null) {
                            clearResults()

                            pb.close()
                            pool.shutdown()

                            VisorMessageBox.omg(VisorSqlViewerTab.this, <span><b>Query failed due to unknown table or invalid query syntax.</b><br/>
                                    Check your query and execute it again.</span>)
                        }
                        else {
                            qryHeadNid = selNodes.head
                            queryDur = System.currentTimeMillis() - time
                            resSoFar = res._3.size

                            updateResultsTable(res._1, res._2, res._3, res._4)

                            // Query is good - store it in history.
                            val qry = queryText.trim()

                            if (qryHist.indexOf((t: (Long, String, String)) => t._3 == qry) == -1)
                                qryHist += Triple(System.currentTimeMillis(), cacheName, qry)

                            val qryIdx = qryHist.indexOf((t: (Long, String, String)) => t._3 == qry)

                            if (qryIdx == -1)
                                qryHist += Triple(System.currentTimeMillis(), cacheName, qry)
                            else
                                qryHist.update(qryIdx, (System.currentTimeMillis(), cacheName, qry))

                            // Persist executed queries in the user history.
                            VisorUserHistory.setSqlViewerQueries(qryHist.toSeq)

                            pb.close()
                            pool.shutdown()
                        }
                    }
                }
                catch {
                    case e: Throwable =>
                        eventQueue {
                            clearResults()

                            pb.close()
                            pool.shutdown()
                        }

                        val sqlEx = X.cause(e, classOf[SQLException])

                        if (sqlEx == null)
                            VisorMessageBox.omg(VisorSqlViewerTab.this, <span><b>Query failed due to unknown table or invalid query syntax.</b><br/>
                                    Check your query and execute it again.</span>,
                                e
                            )
                        else
                            VisorMessageBox.omg(VisorSqlViewerTab.this, "Query failed.", sqlEx)
                }
            }))
        }
    }

    /**
     * Fetch next page of results.
     */
    private[this] def nextPage() {
        val fut = VisorGuiModel.cindy.queryNextPageAsync(qryHeadNid)

        if (fut == null) {
            VisorMessageBox.omg(VisorSqlViewerTab.this, <span><b>Failed getting next page due to system error.</b><br/>
                Refer to the log files on remote nodes for more information.</span>)
        }
        else {
            val pool = Executors.newFixedThreadPool(2)

            val pb = new VisorProgressBarDialog(null, null, "<html>" +
                "Getting page <b>#" + (resPage + 1) + "</b> of query execution results." +
                "</html>", win, cancelable = false)

            pool.submit(toRunnable(() => eventQueue(pb.centerShow())))

            pool.submit(toRunnable(() => fut listenAsync {
                (f: GridFuture[(Array[Array[Any]], Boolean)]) => try {
                    val res = fut.get

                    eventQueue {
                        resPage += 1
                        resSoFar += res._1.size

                        updateResultsTable(res._1, res._2)

                        pb.close()
                        pool.shutdown()
                    }
                }
                catch {
                    case e: Throwable =>
                        eventQueue {
                            clearResults()

                            pb.close()
                            pool.shutdown()
                        }

                        val intCause = X.cause(e, classOf[GridInternalException])

                        if (intCause == null) {
                            val sqlEx = X.cause(e, classOf[SQLException])

                            if (sqlEx == null)
                                VisorMessageBox.omg(VisorSqlViewerTab.this, <span><b>Failed getting next page due to system error.</b><br/>
                                        Refer to the log files on remote nodes for more information.</span>,
                                    e
                                )
                            else
                                VisorMessageBox.omg(VisorSqlViewerTab.this, "Failed getting next page.", sqlEx)
                        }
                        else
                            VisorMessageBox.omg(VisorSqlViewerTab.this, <span><b>Failed getting next page due to expired results.</b><br/>
                                    Execute your query again.</span>)
                }
            }))
        }
    }

    private[this] val nodeTitleLb = VisorStyledLabel(mkStyledNodeTitle(0))
    private[this] val nodeSelLb = VisorStyledLabel(styledSelected(0))
    private[this] val resOnPageTitleLb = VisorStyledLabel(mkStyledPageResultsTitle(0))
    private[this] val resSoFarTitleLb = VisorStyledLabel(mkStyledSoFarResultsTitle(0, hasMore = true))
    private[this] val resSelLb = VisorStyledLabel(styledSelected(0))
    private[this] val resTypesLb = VisorStyledLabel(mkStyledTypesTitle(0))
    private[this] val resPageLb = VisorStyledLabel(mkStyledPageTitle(0))
    private[this] val resDurLb = VisorStyledLabel(mkStyledDurationTitle(0l))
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

    // Banner.
    private[this] val banner = new VisorMigLayoutHelper(new JPanel(),
            "ins 0, wrap",
            "[]15[][]15[][]15[][]push",
            "[]2[top]")
        .add(new JLabel(icon48("data_find")), "spany 2, top")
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
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]")
            .add(VisorButton(dockingAction))
            .add(VisorButton(refreshAction))
            .container, "east")
        .container

    /**
     * @param cnt Current number of nodes.
     * @return Styled text reflecting number of nodes with caches.
     */
    private[this] def mkStyledNodeTitle(cnt: Int) =
        "Nodes With Caches: {" + cnt + ":b}"

    /**
     * @param cnt Number of results on current page.
     * @return Styled text reflecting number of result rows on the current page.
     */
    private[this] def mkStyledPageResultsTitle(cnt: Int) =
        "Page Results: {" + cnt + ":b}"

    /**
     * @param cnt Total number of results fetched so far.
     * @param hasMore `True` if there are more results that can be fetched.
     * @return Styled text reflecting number of result rows fetched so far.
     */
    private[this] def mkStyledSoFarResultsTitle(cnt: Int, hasMore: Boolean) = {
        if (hasMore) "Results So Far: {" + cnt + ":b}" else "Total Results: {" + cnt + ":b}"
    }

    /**
     * @param cnt Current number of caches.
     * @return Styled text reflecting number of common caches.
     */
    private[this] def mkStyledCachesTitle(cnt: Int): String =
        "Common Caches: {" + cnt + ":b}"

    /**
     * @param cnt Number of result types.
     * @return Styled text reflecting number of result types.
     */
    private[this] def mkStyledTypesTitle(cnt: Int): String =
        "Result Types: {" + cnt + ":b}"

    /**
     * @param cnt Current page number.
     * @return Styled text reflecting current page number.
     */
    private[this] def mkStyledPageTitle(cnt: Int): String =
        "Page #: {" + cnt + ":b}"

    /**
     * @param d Query execution duration.
     * @return Styled text reflecting query execution duration.
     */
    private[this] def mkStyledDurationTitle(d: Long): String =
        "Duration: {" + (if (d < 1000) d + "ms" else math.round(d / 1000.0) + "s") + ":b}"

    /** Limits link. */
    private[this] val limLink = new VisorLink(xmlElementToString(<html><u>Limitations</u></html>),
        xmlElementToString(<html>Click To See <b>SQL Limitations</b></html>),
        (e: java.awt.event.MouseEvent) => VisorMessageBox.fyi(
            VisorSqlViewerTab.this,
            "Limitations",
            "<h3>SQL Limitations</h3>" +
                "Generally, you can provide any standard SQL clause and query the cache as an ordinary database.<br>" +
                "Data in RenvaNo cache is usually distributed across several nodes so some queries may not work<br>" +
                "as expected since the query will be sent to each individual node and results will then be collected<br>" +
                "and returned as JDBC result set.<br>" +
                "<br>" +
                "Keep in mind the following limitations (<i>not applied</i> if data is queried from one node only, or data<br>" +
                "is fully co-located or fully replicated on multiple nodes):<br>" +
                "<ul>" +
                "<li><b>GROUP BY</b> and <b>SORT BY</b> statements are applied separately on each node so result<br>" +
                "set will likely be incorrectly grouped or sorted after results from multiple remote<br>" +
                "nodes are grouped together.<p></li>" +
                "<li>Aggregation functions like <b>SUM</b>, <b>MAX</b>, <b>AVG</b>, etc. are also applied on each node.<br>" +
                "Therefore you will get several results containing aggregated values, one for each node.<p></li>" +
                "<li>Joins will work correctly only if joined objects are stored in collocated mode.<br>" +
                "Refer to <code>org.renvano.grid.cache.affinity.GridCacheAffinityKey</code> Javadoc<br>" +
                "for more details.</li>" +
                "</ul>"
        )
    )

    /**
     * Setup tabs with queries.
     */
    private[this] def setupTabsPane() {
        val rowHeight = getFontMetrics(new JTextArea().getFont).getHeight

        val height = (rowHeight + 4) * 9 - 4

        tabsPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, height))
        tabsPane.setMinimumSize(new Dimension(0, height))
        tabsPane.setPreferredSize(new Dimension(0, height))

        val seq = VisorUserHistory.getSqlViewerQueryTabs

        // First tab is the default one and can't be closed.
        if (seq.isEmpty)
            addTab("_", closable = false)
        else
            seq.foreach(t => addTab(t._1, t._2, t != seq.head))

        tabsPane.addChangeListener(new ChangeListener() {
            @impl def stateChanged(e: ChangeEvent) {
                updateQryActions()
            }
        })
    }

    /**
     * Add new tab.
     *
     * @param name Tab name.
     * @param qry Optional query.
     * @param closable Tab may be closed by user.
     */
    private[this] def addTab(name: String, qry: String = "SELECT * FROM ", closable: Boolean = true) {
        val tabName = if (closable) "Query: " + name else "Query"

        val tab = new VisorQueryTab(tabsPane, tabName, name, qry, tabActions, closable) {
            override def onClosed() {
                super.onClosed()

                updateQryActions()

                closeAllTabsAct.setEnabled(tabsPane.getTabCount > 1)
            }
        }

        tabsPane.add(tabName, tab)

        val idx = math.max(0, tabsPane.getTabCount - 1)

        tabsPane.setTabComponentAt(idx, tab.label)
        tabsPane.setToolTipTextAt(idx, tab.tooltip)
        tabsPane.setSelectedIndex(idx)

        tab.addDocumentListener(new DocumentListener {
            @impl def changedUpdate(e: DocumentEvent) {
                updateQryActions()
            }

            @impl def removeUpdate(e: DocumentEvent) {
                updateQryActions()
            }

            @impl def insertUpdate(e: DocumentEvent) {
                updateQryActions()
            }
        })

        closeAllTabsAct.setEnabled(tabsPane.getTabCount > 1)
    }

    /**
     * Updates header labels and nodes table from the model.
     */
    private[this] def topUpdate() {
        val cacheNames = VisorGuiModel.cindy.cacheNames()
        val cacheMap = VisorGuiModel.cindy.caches()
        val nodes = VisorGuiModel.cindy.nodesById()

        var nodesBuf = ArrayBuffer.empty[VisorNode]

        var heapTotal = 0L
        var heapUsed = 0L

        var cachesSize = 0L
        var cachesKeys = 0L

        cacheMap.values.foreach((seq: Seq[VisorCache]) => {
            seq.foreach((cache: VisorCache) => {
                cachesSize += cache.memorySize
                cachesKeys += cache.primarySize
            })
        })

        cacheMap.keys.foreach((nid) => {
            val nodeOpt = nodes.get(nid)

            if (nodeOpt.nonEmpty) {
                val node = nodeOpt.get

                heapTotal += node.metrics.heapMemoryMaximum
                heapUsed += node.metrics.heapMemoryUsed

                if (!cacheMap.get(nid).get.isEmpty) nodesBuf += node
            }
        })

        nodesBuf = nodesBuf.sortBy(_.order)

        eventQueue {
            cacheNodesLb.setNumber(cacheMap.size)
            totalCachesLb.setNumber(cacheNames.size)

            heapTotalLb.setMemory(heapTotal)
            heapUsedLb.setMemory(heapUsed)

            cachesSizeLb.setMemory(cachesSize)
            cachesKeysLb.setBigNumber(cachesKeys)

            // Propagate nodes updates to nodes table.
            nodesTbl.updateRows(nodesBuf)

            nodeTitleLb.setStyledText(mkStyledNodeTitle(nodesBuf.size))
            nodeSelLb.setStyledText(styledSelected(nodesTbl.getSelectedRowCount))
            hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

            cachesMdl.updateCacheSizes(nodesTbl.selectedIds)

            label.setEnabled(nodesBuf.size > 0)

            updateQryActions()
        }
    }

    setupTabsPane()

    /** Subscribe to top update event. */
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, _ => topUpdate())

    // Save query tabs on shutdown.
    visor.addShutdownCallback(() => {
        val buf = new ArrayBuffer[(String, String)](tabsPane.getTabCount)

        (0 until tabsPane.getTabCount).foreach(i => {
            val t = tabsPane.getTabComponentAt(i).asInstanceOf[VisorTabComponent].tab.asInstanceOf[VisorQueryTab]

            buf.append((if (i == 0) "_" else t.label.text.substring("Query: ".length), t.queryText))
        })

        VisorUserHistory.setSqlViewerQueryTabs(buf.toSeq)
    })

    topUpdate()

    // Top panel with node selection.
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

    // Top panel with cache selection.
    private[this] val topCaches = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]15[]15[]5[]")
        .add(cachesLb)
        .add(VisorButton(metaAct))
        .add(VisorButton(cacheAct))
        .add(VisorButton(cachesTbl.copyRowsAction))
        .add(VisorButton(cachesTbl.exportAction))
        .container

    // SQL Query panel.
    private[this] val topQry = {
        val qryLbl = new JLabel("SQL Query:")

        qryLbl.setDisplayedMnemonic('Q')
        qryLbl.setLabelFor(tabsPane)

        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q,
            java.awt.event.InputEvent.ALT_MASK), "focusQuery")
        getActionMap().put("focusQuery", new AbstractAction {
            override def actionPerformed(e: java.awt.event.ActionEvent) {
                tabsPane.getSelectedComponent.requestFocus()
            }
        })

        VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[][]15[]15[]15[]")
            .add(qryLbl)
            .add(limLink)
            .add(pageSizeLb)
            .add(pageSizeCb)
            .add(VisorButton(addTabAct))
            .add(VisorButton(qryClearAct))
            .add(VisorButton(qryHistAct))
            .container
    }

    // Results panel.
    private[this] val topRes = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]25[]15[]15[]15[]15[]15[]push[]15[]5[]15[]5[]")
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

    // Over all layout.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[150,fill]10[]10[]5[fill,grow]5[]")
        // Banner.
        .add(banner)
        // Nodes and caches tables panel.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]15[495,fill]", "[][fill,grow]")
            .add(topNodes)
            .add(topCaches)
            .add(new JideScrollPane(nodesTbl))
            .add(new JideScrollPane(cachesTbl))
            .container)
        // Query panel.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
            .add(topQry)
            .add(tabsPane)
            .container)
        // Results panel.
        .add(topRes)
        .add(resOvrMsg.layered)
        // Next page button.
        .add(VisorButton(resNextAct), "w pref!")
}
