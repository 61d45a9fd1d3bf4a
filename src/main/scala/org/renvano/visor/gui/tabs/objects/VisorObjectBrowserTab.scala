/*
 * Lets the user pick cluster nodes and one cache, type SQL into query sub-tabs, run it
 * asynchronously through VisorGuiModel.cindy and page through the results. topUpdate fills the
 * header labels and the nodes table from the model, node selection feeds the caches model, and the
 * chosen cache and query text drive updateQryActions, which turns the actions on and off.
 * execQuery fetches the first page and records the node, page count, row count and duration in
 * mutable fields that nextPage then reads and advances, and both hand rows to updateResultsTable.
 * Future callbacks run on pool threads and push Swing changes back through
 * VisorGuiUtils.eventQueue. The constructor calls setupTabsPane and topUpdate only after the
 * styled labels they write are declared, because Scala initializes vals in declaration order.
 */
package org.renvano.visor.gui.tabs.objects

import org.renvano.visor.visor
import org.renvano.visor.gui.{VisorFormat, VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent, VisorTabbedPane}
import org.renvano.visor.gui.model.{VisorGuiModel, VisorNode, VisorUpdateSource}

import java.awt.event.{KeyEvent, KeyAdapter, ActionEvent}
import java.awt.Dimension
import java.sql.SQLException
import java.util.UUID
import javax.swing.event._
import javax.swing._
import scala.actors.threadpool.Executors
import scala.collection.mutable.ArrayBuffer
import scala.xml.Utility.escape
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.links.VisorHyperLink
import org.renvano.visor.gui.dialogs.VisorProgressBarDialog
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorUserHistory
import com.jidesoft.swing.JideScrollPane
import com.jidesoft.grid.SortableTableModel
import org.renvano.visor.gui.nodes.{VisorNodesActions, VisorNodesSelectionEvent, VisorNodesTable, VisorNodesSelectionListener}
import org.renvano.visor.utils.VisorCircularBuffer
import org.renvano.grid.kernal.GridInternalException
import org.renvano.grid.typedef.X
import org.renvano.grid.util.scala.impl
import org.renvano.grid.GridFuture
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.scalar.scalar._

/**
 * ==Overview==
 * Object browser tab: runs SQL queries against caches on selected nodes.
 */
class VisorObjectBrowserTab(override val owner: JTabbedPane) extends VisorDockableTab
with VisorNodesSelectionListener {
    /** Maximum query tab count. */
    private[this] final val MAX_QRY_TAB_CNT = 20

    @impl val name = "Object Browser"

    /**
     * topUpdate enables this tab label only while at least one node holds a non-empty cache list,
     * and disables it otherwise.
     */
    @impl val label = new VisorTabComponent(this, "Object Browser", "data_find.png", false)

    @impl val tooltip = "<html>" +
        "<b>Object Browser</b> Dashboard" +
    "</html>"

    /** Tab close listener. */
    @impl def onClosed() { VisorGuiModel.cindy.unregister(this) }

    // Header labels.
    private[this] val cacheNodesLb = VisorHeaderLabel("Cache Nodes:", "<b>Cache Nodes Count</b> => %s")
    private[this] val totalCachesLb = VisorHeaderLabel("Total Caches:", "<b>Total Caches Count</b> => %s")
    /**
     * topUpdate sums heap over every node that is a key of the caches map and is also known by id,
     * including nodes whose cache list is empty.
     */
    private[this] val heapTotalLb = VisorHeaderLabel("Total Heap Capacity:", "<b>Total Nodes Heap Capacity</b> => %s")
    private[this] val heapUsedLb = VisorHeaderLabel("Total Heap Used:", "<b>Total Nodes Heap Memory Used</b> => %s")
    private[this] val cachesSizeLb = VisorHeaderLabel("Total Caches Size:", "<b>Total Memory Occupied By All Caches</b> => %s")
    private[this] val cachesKeysLb = VisorHeaderLabel("Total Caches Keys:", "<b>Total Keys Count In All Caches</b> => %s")

    // Node and caches panels.
    private[this] val nodesTbl = new VisorNodesTable(Seq.empty)
    /**
     * Code in this class reads column 0 as the cache name, column 1 as the mode string compared
     * with "LOCAL" and "REPLICATED", and column 2 as a Long size.
     */
    private[this] val cachesMdl = new VisorObjectBrowserCachesTableModel()
    private[this] val cachesTbl = new VisorTable(cachesMdl)

    // Results table.
    private[this] val resMdl = new VisorQueryResultsTableModel
    private[this] val resTbl = new VisorTable(resMdl)

    /**
     * The overlay covers the results table whenever resMdl has zero rows, which the model listener
     * below checks on every table change.
     */
    private[this] val resOvrMsg = VisorOverlayMessage(new JideScrollPane(resTbl), "No Results To Show",
        "Select nodes, cache, write query and execute it.")

    private[this] val pageSizeLb = new JLabel("Page Size:")
    /**
     * The sizes are boxed as Integer so the AnyRef combo can hold them, and execAction unboxes the
     * selected item with asInstanceOf[Int]. Swing selects the first entry, 50, at start.
     */
    private[this] val pageSizeCb = new JComboBox[AnyRef](Array[AnyRef](50: Integer, 100: Integer, 200: Integer,
        400: Integer, 800: Integer, 1000: Integer))

    /** Results page No. */
    private[this] var resPage: Int = 0

    /** Query duration. */
    private[this] var queryDur: Long = 0L

    // Nodes actions.
    private[this] val hostAct = VisorNodesActions.hostAction(nodesTbl.selectedId)
    /**
     * Both node actions act on nodesTbl.selectedId, and onChange enables them only when exactly
     * one node is selected.
     */
    private[this] val nodeAct = VisorNodesActions.nodeAction(nodesTbl.selectedId)

    /** History of executed queries */
    private[this] var qryHist = VisorCircularBuffer[(Long, String, String)](100)

    /** Last visited node ID to query next page from. */
    private[this] var qryHeadNid: UUID = null

    /** Number of rows fetched so far. */
    private[this] var resSoFar: Int = 0

    // Query tabs panel.
    private[this] val tabsPane = new VisorTabbedPane(SwingConstants.BOTTOM, false)

    /**
     * Bound to Ctrl+Alt+E below; Swing key bindings do not fire a disabled action, so the shortcut
     * does nothing while updateQryActions keeps this off.
     */
    private[this] val execAction = VisorAction(name = "&Execute", icon = "media_play_green.png",
        tooltip = "<html>" +
            "<b>Execute</b> Query" +
        "</html>",
        action = (e: ActionEvent) => {
            // The page counter restarts at zero so the first successful page, which execQuery
            // increments, shows as page 1.
            resPage = 0

            execQuery(pageSizeCb.getSelectedItem.asInstanceOf[Int])
        }
    )

    // Results actions.
    private[this] val resNextAct = VisorAction(name = "&Next Page", icon = "scroll_run.png",
        tooltip = "<html>" +
            "Go To <b>Next Page</b> Of Results" +
        "</html>",
        action = (e: ActionEvent) => {
            // nextPage reads qryHeadNid, which only a successful execQuery sets; resNextAct is
            // enabled only when the last page reported more rows.
            nextPage()
        }
    )

    private[this] val addTabAct = VisorAction(name = "Add Tab",
        tooltip = "<html>" +
            "Add <b>Query</b> Tab" +
        "</html>", icon = "code_new.png",
        action = (e: ActionEvent) => {
            // The cap counts the fixed first tab, so at most 19 extra named tabs can be added.
            if (tabsPane.getTabCount >= MAX_QRY_TAB_CNT)
                VisorMessageBox.wtf(SwingUtilities.windowForComponent(VisorObjectBrowserTab.this),
                    "You could add only up to " + MAX_QRY_TAB_CNT + " query tabs.")
            else {
                // A null name means the dialog produced no name, and no tab is added.
                val name = new VisorQueryAddDialog(tabsPane,
                    SwingUtilities.windowForComponent(VisorObjectBrowserTab.this)).showAndChooseName()

                if (name != null)
                    addTab(name)
            }
        }
    )

    private[this] val closeAllTabsAct = VisorAction(name = "Close All Tabs",
        tooltip = "<html>" +
            "<b>Close</b> All Query Tabs" +
        "</html>",
        action = (e: ActionEvent) => {
            if (VisorMessageBox.ask(VisorObjectBrowserTab.this, "Close All Query Tabs",
                "Are you sure you want to close all query tabs?")) {
                // Tab 0 is the unclosable default tab and is kept.
                val cnt = tabsPane.getTabCount

                if (cnt > 1) {
                    // Indices are visited from last to first, so closing a tab never shifts an
                    // index still to be closed; with cnt = 4 this closes tabs 3, 2 and 1.
                    for (i <- 1 until cnt)
                        tabsPane.getTabComponentAt(cnt - i).asInstanceOf[VisorTabComponent].tab.
                            asInstanceOf[VisorQueryTab].closeTab()
                }
            }
        }
    )

    private[this] val qryClearAct = VisorAction(name = "Clear",
        tooltip = "<html>" +
            "<b>Clear</b> Query For Current Tab" +
        "</html>",
        action = (e: ActionEvent) => {
            // Emptying the text fires the tab document listener, which disables this action and
            // execAction through updateQryActions.
            updateQueryText("")
        }
    )

    private[this] val qryHistAct = VisorAction(name = "History", icon = "history.png",
        tooltip = "<html>" +
            "Choose Query From <b>History</b>" +
        "</html>",
        action = (e: ActionEvent) => {
            // The dialog may return a query to put into the current tab and may hand back an
            // edited history.
            showHistory()
        }
    )

    // Cache actions.
    private[this] val metaAct = VisorAction(name = "Metadata", icon = "tag.png",
        tooltip = "<html>" +
            "Show <b>Metadata</b> For Selected <b>Non Empty</b> Cache" +
        "</html>",
        action = (e: ActionEvent) => {
            // Enabled only when updateQryActions finds the chosen cache size above zero.
            showCacheMetadata()
        }
    )

    private[this] val cacheAct = VisorAction(name = "Cache", icon = "data.png",
        tooltip = "<html>" +
            "Open <b>Cache Tab</b> For Selected Caches" +
        "</html>",
        action = (e: ActionEvent) => {
            // selectedCaches returns every cache name when nothing is selected, so this then opens
            // a tab for each cache.
            selectedCaches.foreach(VisorGuiManager.frame.openCacheTab(_))
        }
    )

    private[this] val resClearAct = VisorAction(name = "Clear", icon = "scroll_delete.png",
        tooltip = "<html>" +
            "<b>Clear</b> All Rows From Results" +
        "</html>",
        action = (e: ActionEvent) => {
            if (VisorMessageBox.ask(this, "Clear All Results", "Are you sure you want to delete all results?"))
                clearResults()
        }
    )

    /**
     * These actions are passed to every query tab created by addTab; null entries sit between
     * groups of actions, as in the popup lists below.
     */
    private[this] val tabActions = Seq[VisorAction](
        execAction,
        null,
        qryClearAct,
        null,
        qryHistAct,
        null,
        closeAllTabsAct
    )

    // Single selection makes getMaxSelectionIndex, used by updateQryActions, showCacheMetadata and
    // execQuery, the one selected row.
    cachesTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    cachesMdl.sortableTable = cachesTbl

    // The prototype sizes the combo for the widest entry.
    pageSizeCb.setPrototypeDisplayValue("1000")
    pageSizeLb.setLabelFor(pageSizeCb)

    // Persisted queries are loaded into the circular history buffer so the history dialog shows
    // earlier sessions.
    VisorUserHistory.getObjectBrowserQueries.foreach(qryHist += _)

    // Ctrl+Alt+E executes query, Ctrl+Alt+N fetches next page.
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_E,
        ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK), "execQuery")
    getActionMap.put("execQuery", execAction)

    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_N,
        ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK), "resNextAction")
    getActionMap.put("resNextAction", resNextAct)

    // Right arrow moves focus from nodes table to caches table.
    nodesTbl.addKeyListener(new KeyAdapter {
        override def keyPressed(e: KeyEvent) {
            // Moving right only makes sense when the caches table has rows to focus.
            if (e.getKeyCode == KeyEvent.VK_RIGHT && cachesTbl.getRowCount > 0) {
                cachesTbl.requestFocus()

                // When nothing is selected, view row 0 is selected so updateQryActions sees a
                // chosen cache straight away.
                if (cachesTbl.getSelectedRow == -1)
                    cachesTbl.getSelectionModel.addSelectionInterval(0, 0)
            }
        }
    })

    // Left arrow moves focus from caches table to nodes table.
    cachesTbl.addKeyListener(new KeyAdapter {
        override def keyPressed(e: KeyEvent) {
            if (e.getKeyCode == KeyEvent.VK_LEFT && nodesTbl.getRowCount > 0)
                nodesTbl.requestFocus()
        }
    })

    // Actions start disabled; node selection, cache selection, query text and result updates turn
    // them on later.
    hostAct.setEnabled(false)
    nodeAct.setEnabled(false)
    resClearAct.setEnabled(false)
    resNextAct.setEnabled(false)
    qryClearAct.setEnabled(false)
    metaAct.setEnabled(false)
    closeAllTabsAct.setEnabled(false)

    // Double-click or Enter on a node runs the single-node action directly, even if it is
    // disabled.
    nodesTbl.doubleClickOrEnter = () => nodeAct.actionPerformed(null)

    cachesTbl.doubleClickOrEnter = () => {
        // The enabled check keeps double-click or Enter on an empty cache from opening metadata.
        if (metaAct.isEnabled)
            metaAct.actionPerformed(null)
    }

    nodesTbl.addListener(new VisorNodesSelectionListener {
        @impl def onChange(e: VisorNodesSelectionEvent) {
            // The caches model recomputes its rows for the new node selection before the
            // common-caches count is read back from its row count.
            cachesMdl.onChange(e)

            cachesLb.setStyledText(mkStyledCachesTitle(cachesMdl.getRowCount))
        }
    })

    cachesTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            // Adjusting events are skipped, so actions are recomputed once when the selection
            // settles rather than on every drag step.
            if (!evt.getValueIsAdjusting)
                updateQryActions()
        }
    })

    resTbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting)
                // Only the selected-row count label follows the results selection.
                resSelLb.setStyledText(VisorFormat.styledSelected(resTbl.getSelectedRowCount))
        }
    })

    // Show overlay message when there are no results.
    resMdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            // Both full and paged updates fire model events, so this listener keeps the overlay in
            // step after every query, page or clear.
            if (resMdl.getRowCount == 0)
                resOvrMsg.show()
            else
                resOvrMsg.hide()
        }
    })

    // The model starts empty and has fired no event yet, so the overlay is shown explicitly at
    // start.
    resOvrMsg.show()

    // The tab also listens itself, so onChange refreshes labels and actions on each node selection
    // change.
    nodesTbl.addListener(this)

    nodesTbl.addPopup(Some(Seq[VisorAction](hostAct, nodeAct, null) ++ nodesTbl.popupActions))
    cachesTbl.addPopup(Some(Seq[VisorAction](metaAct, cacheAct, null, cachesTbl.copyRowsAction, null,
        cachesTbl.exportAction)))
    resTbl.addPopup(Some(Seq[VisorAction](resClearAct, null) ++ resTbl.popupActions))

    /**
     * Returns an empty string when the selected component is not a query tab, which keeps
     * execAction and qryClearAct disabled.
     */
    private[this] def queryText: String = {
        tabsPane.getSelectedComponent match {
            case tab: VisorQueryTab => tab.queryText
            case _ => ""
        }
    }

    /**
     * Silently does nothing when no query tab is selected.
     */
    private[this] def updateQueryText(txt: String) {
        tabsPane.getSelectedComponent match {
            case tab: VisorQueryTab => tab.queryText(txt)
            case _ =>
        }
    }

    /**
     * Resetting the counters first makes the empty update show page 0, zero rows and a zero
     * duration; hasMore = false disables next page.
     */
    private[this] def clearResults() {
        resPage = 0
        queryDur = 0L
        resSoFar = 0

        updateResultsTable(Seq.empty, Array.empty[String], Array.empty[Array[Any]], hasMore = false)
    }

    /**
     * The size is captured before the dialog so a change made inside it can be detected.
     */
    private[this] def showHistory() {
        val histSize = qryHist.size

        val d = new VisorQueryHistoryDialog(qryHist, SwingUtilities.windowForComponent(this))

        val qry = d.showAndChooseQuery()

        if (qry != null)
            updateQueryText(qry)

        // History is written back only when the dialog's history size differs from before, for
        // example after entries were deleted.
        if (histSize != d.updatedHistory.size) {
            qryHist = d.updatedHistory

            VisorUserHistory.setObjectBrowserQueries(qryHist.toSeq)
        }
    }

    /**
     * Show cache metadata dialog.
     */
    private[this] def showCacheMetadata() {
        // With one cache row, row 0 is used even without a selection, otherwise the selected row.
        val cacheName = selectedCache

        // When the model returns no future, nothing is shown.
        val fut = VisorGuiModel.cindy.cacheMetadataAsync(nodesTbl.selectedId, cacheName)

        if (fut != null) {
            // Unlike the query dialog, this progress dialog gets no future and no pool.
            val pb = new VisorProgressBarDialog(null, null,
                "<html>Getting cache metadata for cache: <b>" + cacheName + "</b></html>",
                SwingUtilities.windowForComponent(this), false)

            // One thread shows the dialog on the event queue and the other registers the
            // completion listener; the pool is shut down in the listener's finally block.
            val pool = Executors.newFixedThreadPool(2)

            pool.submit(toRunnable(() => VisorGuiUtils.eventQueue { pb.centerShow() }))

            pool.submit(toRunnable(() => {
                // The listener runs once the future completes, so fut.get here returns the result
                // or throws its failure.
                fut.listenAsync(toInClosure((f: GridFuture[GridCacheMetadata]) => {
                    try {
                        val meta = fut.get

                        VisorGuiUtils.eventQueue {
                            pb.setVisible(false); pb.dispose()

                            // An empty type list shows why metadata is missing instead of an empty
                            // dialog.
                            if (meta.types.isEmpty)
                                VisorMessageBox.wtf(VisorGuiManager.frame,
                                    ("<h3>Cache Metadata Unavailable</h3>" +
                                     "Cache metadata is <i>not available</i> for cache <b>%s</b> because:" +
                                     "<ul>" +
                                     "<li>" +
                                     "Data indexing is disabled (check cache <b>%s</b> configuration to enable indexing - " +
                                     "see <br><code>org.renvano.grid.cache.GridCacheConfiguration</code> class for more details)." +
                                     "<p>" + "</li>" +
                                     "<li>" +
                                     "Cached objects have no indexed fields (check that your classes have SQL metadata annotations)." +
                                     "<br>" +
                                     "See annotations in <code>org.renvano.grid.cache.query</code> package for more details." +
                                     "</li>" +
                                     "</ul>").format(meta.cacheName, meta.cacheName))
                            else {
                                // A query picked in the metadata dialog replaces the text of the
                                // current query tab.
                                val qry = new VisorCacheMetadataDialog(meta,
                                    SwingUtilities.windowForComponent(VisorObjectBrowserTab.this)).showAndChooseQuery()

                                if (qry != null)
                                    updateQueryText(qry)
                            }
                        }
                    }
                    catch {
                        // Any failure, including one from fut.get, closes the progress dialog
                        // before the error box opens.
                        case e: Throwable =>
                            VisorGuiUtils.eventQueue {
                                pb.setVisible(false); pb.dispose()

                                VisorMessageBox.omg(VisorGuiManager.frame, "Getting cache metadata failed due to system error." +
                                    "<br>Refer to the <b>log files</b> on the remote nodes for more information.", e)
                            }
                    }
                    finally {
                        // Runs on success and failure, so the pool threads always end after the
                        // callback.
                        pool.shutdown()
                    }
                }))
            }))
        }
    }

    /**
     * Select nodes and caches.
     *
     * @param nids Nodes IDs to select.
     * @param cache Cache name to select.
     */
    def select(nids: Seq[UUID], cache: String) {
        // Nodes are selected by id set, so duplicate ids in nids have no effect.
        nodesTbl.select(nids.toSet)

        // The sortable model maps model rows to visual rows, because the selection model works in
        // view coordinates.
        val m = cachesTbl.getModel.asInstanceOf[SortableTableModel]
        val selMdl = cachesTbl.getSelectionModel

        // Any earlier selection is dropped, so an unknown cache name leaves no cache selected.
        selMdl.clearSelection()

        for (i <- 0 until cachesTbl.getRowCount) {
            val s1 = cachesMdl.getValueAt(i, 0).toString

            // Every model row whose column 0 equals the name is selected; with rows sorted so that
            // model row 2 shows at view row 0, a match on model row 2 selects view row 0.
            if (cache == s1) {
                val vi = m.getVisualRowAt(i)

                selMdl.addSelectionInterval(vi, vi)
            }
        }
    }

    /**
     * Node selection listener.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        // The node count, selected count and host count labels are refreshed on every selection
        // change.
        nodeTitleLb.setStyledText(mkStyledNodeTitle(nodesTbl.getRowCount))
        nodeSelLb.setStyledText(VisorFormat.styledSelected(nodesTbl.getSelectedRowCount))
        hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

        // Host and node actions need exactly one selected node.
        hostAct.setEnabled(e.nodeIds.size == 1)
        nodeAct.setEnabled(e.nodeIds.size == 1)

        // No nodes - no next page.
        if (nodesTbl.getRowCount == 0)
            // Next page is only forced off here; with nodes present its state is left to the last
            // result update.
            resNextAct.setEnabled(false)

        // Node changes can change the common caches, so query and metadata actions are recomputed.
        updateQryActions()
    }

    /**
     * Updates enabled state of query and metadata actions.
     */
    private[this] def updateQryActions() {
        // Under single selection this is the one selected view row, or -1 when none.
        val row = cachesTbl.getSelectionModel.getMaxSelectionIndex

        // A cache counts as chosen when nodes and caches exist and either there is only one cache
        // or a row is selected; with three caches and no selection, sel is false.
        val sel = (nodesTbl.getRowCount > 0 && cachesTbl.getRowCount > 0 &&
            (cachesTbl.getRowCount == 1 || row != -1))

        // The text is not trimmed, so a query of only spaces still enables execution.
        execAction.setEnabled(sel && !queryText.isEmpty)

        // Column 2 of the chosen cache row gives the size; -1 when no cache is chosen, so metadata
        // stays off.
        val cacheSize =
            // getActualRowAt converts the view row to the model row, since the caches table can be
            // sorted.
            if (cachesTbl.getRowCount == 1) cachesMdl.getValueAt(0, 2).asInstanceOf[Long]
            else if (sel) cachesMdl.getValueAt(cachesTbl.getActualRowAt(row), 2).asInstanceOf[Long]
            else -1L

        metaAct.setEnabled(cacheSize > 0)

        qryClearAct.setEnabled(!queryText.isEmpty)
    }

    /**
     * Updates tooltip for the 'Results So Far' label.
     */
    private[this] def updateResultsSoFarToolTip(hasMore: Boolean) {
        // The tooltip says "So Far" while more pages exist and gives the final total otherwise,
        // matching mkStyledSoFarResultsTitle.
        resSoFarTitleLb.setToolTipText(
            if (hasMore)
                "<html>" +
                    "Number Of <b>Total Result Rows So Far</b>" +
                "</html>"
            else
                "<html>" +
                    "Number Of <b>Total Result Rows</b>" +
                "</html>"
        )
    }

    /**
     * Update results table.
     *
     * @param meta Columns metadata.
     * @param colNames Query result column names.
     * @param rows Query result rows.
     * @param hasMore Whether more result pages available.
     */
    private[this] def updateResultsTable(meta: Seq[(String, String)], colNames: Array[String],
        rows: Array[Array[Any]], hasMore: Boolean) {
        // Each metadata pair becomes a "second.first" string per column, so ("NAME", "Person")
        // gives "Person.NAME".
        resMdl.update(rows, colNames, meta.map(e => e._2 + '.' + e._1).toArray)

        updateResultsSoFarToolTip(hasMore)

        resPageLb.setStyledText(mkStyledPageTitle(resPage))
        resOnPageTitleLb.setStyledText(mkStyledPageResultsTitle(rows.size))
        resSoFarTitleLb.setStyledText(mkStyledSoFarResultsTitle(resSoFar, hasMore))
        // Types are the distinct non-null second elements of the metadata pairs, shown as 0 when
        // no rows came back.
        resTypesLb.setStyledText(mkStyledTypesTitle(if (rows.size == 0) 0 else meta.map(_._2).toSet.count(_ != null)))
        // Under 1000 ms the duration shows in milliseconds, otherwise rounded seconds: 1499 gives
        // 1s and 1500 gives 2s.
        resDurLb.setStyledText(mkStyledDurationTitle(queryDur))

        // A new query can bring different columns, so the whole table structure is rebuilt here,
        // unlike the next-page overload.
        VisorGuiUtils.fireTableStructureChanged(resTbl, resMdl)

        resClearAct.setEnabled(rows.size > 0)
        resNextAct.setEnabled(hasMore)
    }

    /**
     * Update results table via next page.
     */
    private[this] def updateResultsTable(rows: Array[Array[Any]], hasMore: Boolean) {
        // Only rows are replaced; columns from the first page are kept for later pages.
        resMdl.update(rows)

        updateResultsSoFarToolTip(hasMore)

        resOnPageTitleLb.setStyledText(mkStyledPageResultsTitle(rows.size))
        resSoFarTitleLb.setStyledText(mkStyledSoFarResultsTitle(resSoFar, hasMore))
        resPageLb.setStyledText(mkStyledPageTitle(resPage))

        // A data change is enough because the column set is unchanged.
        resMdl.fireTableDataChanged()

        resClearAct.setEnabled(rows.size > 0)
        resNextAct.setEnabled(hasMore)
    }

    /**
     * @return Array of selected cache names or all cache names if no selection.
     */
    private[this] def selectedCaches: Array[String] = {
        val sm = cachesTbl.getSelectionModel

        val names = ArrayBuffer.empty[String]

        // An empty selection means all caches are returned.
        val all = sm.isSelectionEmpty

        // i walks view rows: the selection is checked in view order and the name is read from the
        // matching model row.
        for (i <- 0 until cachesMdl.getRowCount)
            if (all || sm.isSelectedIndex(i))
                names += cachesMdl.getValueAt(cachesTbl.getActualRowAt(i), 0).toString

        names.toArray
    }

    /**
     * @return Selected cache name.
     */
    private[this] def selectedCache = cachesMdl.getValueAt(
        if (cachesTbl.getRowCount == 1) 0
        else
            cachesTbl.getActualRowAt(cachesTbl.getSelectionModel.getMaxSelectionIndex), 0
    ).toString

    /**
     * @return Selected cache mode.
     */
    private[this] def selectedCacheMode = cachesMdl.getValueAt(
        if (cachesTbl.getRowCount == 1) 0
        else
            cachesTbl.getActualRowAt(cachesTbl.getSelectionModel.getMaxSelectionIndex), 1
    ).toString

    /**
     * Execute query.
     *
     * @param pageSize Page size.
     */
    private[this] def execQuery(pageSize: Int) {
        // Query will be executed only on selected nodes.
        val selNodes = nodesTbl.selectedIds

        // Only the selected nodes are queried, and the count decides the mode checks below.
        val cnt = selNodes.size

        // A LOCAL cache is refused when more than one node is selected, before anything is sent.
        if (cnt > 1 && selectedCacheMode == "LOCAL") {
            VisorMessageBox.wtf(this, "Distributed queries are not available for caches " +
                "with <b>LOCAL</b> caching mode.<br>" +
                "Please select only <b>one</b> node to query.")

            return
        }

        // REPLICATED caches on several nodes prompt only while the user preference reminder is on.
        if (cnt > 1 && selectedCacheMode == "REPLICATED" && VisorUserHistory.getObjectBrowserReplicatedModeReminder) {
            val message = "<html>" +
                "&nbsp;Distributed queries for caches with <b>REPLICATED</b> mode will produce <br>" +
                "&nbsp;duplicated results. To avoid this please select only <b>one</b> node.<br><br>" +
                "&nbsp;Do you still want to run query on multiple nodes?" +
                "</html>"

            val checkbox = new JCheckBox("Do not show this message again")

            // Passing an array makes the dialog show the message with the checkbox beneath it.
            val res = JOptionPane.showConfirmDialog(this, Array[AnyRef](message, checkbox),
                "Replicated Cache Mode", JOptionPane.YES_NO_OPTION)

            // The preference is saved whatever the answer, so ticking the box and answering No
            // still stops future prompts.
            VisorUserHistory.setObjectBrowserReplicatedModeReminder(!checkbox.isSelected)

            // Only an explicit No aborts; closing the dialog otherwise lets the query run.
            if (res == JOptionPane.NO_OPTION)
                return
        }

        val cacheName = selectedCache

        // The start time is taken before the request, so the reported duration includes network
        // and queue waiting.
        val time = System.currentTimeMillis

        val fut = VisorGuiModel.cindy.queryFirstPageAsync(selNodes, cacheName, queryText, pageSize)

        // A null future means the request could not be started, and no progress dialog appears.
        if (fut == null)
            VisorMessageBox.omg(this, "Query failed due to system error." +
                "<br>Refer to the log files on remote nodes for more information.")
        else {
            val pool = Executors.newFixedThreadPool(2)

            // This dialog gets the future and pool, and its text offers Cancel to stop execution.
            val pb = new VisorProgressBarDialog(fut, pool,
                "<html>" +
                    "Executing query on <b>" + cnt + "</b> " + (if (cnt == 1) "node" else "nodes") +
                    " for cache <b>" + escape(cacheName) + "</b>." +
                    "<br>" +
                    "You can stop execution at any time by pressing <b>Cancel</b> button." +
                "</html>", SwingUtilities.windowForComponent(this))

            // Showing the dialog is posted to the event queue from a pool thread, so the listener
            // thread can register without waiting for it.
            pool.submit(toRunnable(() => VisorGuiUtils.eventQueue { pb.centerShow() }))

            pool.submit(toRunnable(() => {
                fut.listenAsync(toInClosure((f: GridFuture[(Seq[(String, String)], Array[String], Array[Array[Any]], Boolean)]) => {
                    try {
                        val res = fut.get

                        VisorGuiUtils.eventQueue {
                            // Counted before the null check; on failure clearResults sets it back
                            // to 0.
                            resPage += 1

                            // Null column metadata is treated as a bad table name or bad syntax.
                            if (res._1 == null) {
                                clearResults()

                                pb.setVisible(false); pb.dispose(); pool.shutdown()

                                VisorMessageBox.omg(this, "Query failed due to <b>unknown table</b> " +
                                    "or <b>invalid query syntax</b>.<br>Check your query and execute it again.")
                            }
                            else {
                                // Later pages are always requested from the first selected node.
                                qryHeadNid = selNodes.head
                                queryDur = System.currentTimeMillis() - time
                                // resSoFar starts at the first page size; nextPage adds to it.
                                resSoFar = res._3.size

                                updateResultsTable(res._1, res._2, res._3, res._4)

                                // Update history
                                val qry = queryText.trim

                                // The trimmed text is the history key; a query not yet present is
                                // appended with the current time and cache name.
                                if (qryHist.indexOf((t: (Long, String, String)) => t._3 == qry) == -1)
                                    qryHist += ((System.currentTimeMillis(), cacheName, qry))

                                // After the append the query is found, so its entry is rewritten
                                // with the latest time and cache name.
                                val qryIdx = qryHist.indexOf((t: (Long, String, String)) => t._3 == qry)

                                if (qryIdx == -1)
                                    qryHist += ((System.currentTimeMillis(), cacheName, qry))
                                else
                                    qryHist.update(qryIdx, (System.currentTimeMillis(), cacheName, qry))

                                // The whole buffer is persisted after every successful first page.
                                VisorUserHistory.setObjectBrowserQueries(qryHist.toSeq)

                                pb.setVisible(false); pb.dispose(); pool.shutdown()
                            }
                        }
                    }
                    catch {
                        // Any failure clears results and closes the progress dialog on the event
                        // queue.
                        case e: Throwable =>
                            VisorGuiUtils.eventQueue {
                                clearResults()

                                pb.setVisible(false); pb.dispose(); pool.shutdown()
                            }

                            // An SQLException found by X.cause is shown as the error; a null
                            // result gets the generic syntax message with the original exception.
                            val sqlEx = X.cause(e, classOf[SQLException])

                            if (sqlEx == null)
                                VisorMessageBox.omg(this, "Query failed due to <b>unknown table</b> or <b>invalid query syntax</b>." +
                                    "<br>Check your query and execute it again.", e)
                            else
                                VisorMessageBox.omg(this, "Query failed.", sqlEx)
                    }
                }))
            }))
        }
    }

    /**
     * Query next page if exists.
     */
    private[this] def nextPage() {
        // Asks the node stored by the last successful execQuery for the next page.
        val fut = VisorGuiModel.cindy.queryNextPageAsync(qryHeadNid)

        // A null future shows an error and leaves the current results untouched.
        if (fut == null)
            VisorMessageBox.omg(this, "Failed getting next page due to system error." +
                "<br>Refer to the log files on remote nodes for more information.")
        else {
            val pool = Executors.newFixedThreadPool(2)

            // The page number shown is the next one; after the first page this reads page #2.
            val pb = new VisorProgressBarDialog(null, null,
                "<html>Getting page <b>#" + (resPage + 1) + "</b> of query execution results.</html>",
                SwingUtilities.windowForComponent(this), false)

            pool.submit(toRunnable(() => VisorGuiUtils.eventQueue { pb.centerShow() }))

            pool.submit(toRunnable(() => {
                fut.listenAsync(toInClosure((f: GridFuture[(Array[Array[Any]], Boolean)]) => {
                    try {
                        val res = fut.get

                        VisorGuiUtils.eventQueue {
                            // With page size 50, after execQuery resPage is 1 and resSoFar 50; one
                            // full next page makes them 2 and 100.
                            resPage += 1
                            resSoFar += res._1.size

                            updateResultsTable(res._1, res._2)

                            pb.setVisible(false); pb.dispose(); pool.shutdown()
                        }
                    }
                    catch {
                        // Any failure clears all results, not just the failed page.
                        case e: Throwable =>
                            VisorGuiUtils.eventQueue {
                                clearResults()

                                pb.setVisible(false); pb.dispose(); pool.shutdown()
                            }

                            // A GridInternalException anywhere in the chain is reported as expired
                            // results, which only a new execution clears.
                            val intCause = X.cause(e, classOf[GridInternalException])

                            if (intCause != null)
                                VisorMessageBox.omg(this, "Failed getting next page due to <b>expired</b> " +
                                    "results.<br>Execute your query again.")
                            else {
                                // Otherwise an SQLException cause is shown directly and anything
                                // else gets the generic system error.
                                val sqlEx = X.cause(e, classOf[SQLException])

                                if (sqlEx == null)
                                    VisorMessageBox.omg(this, "Failed getting next page due to system error." +
                                        "<br>Refer to the log files on remote nodes for more information.", e)
                                else
                                    VisorMessageBox.omg(this, "Failed getting next page.", sqlEx)
                            }
                    }
                }))
            }))
        }
    }

    // Node title.
    private[this] val nodeTitleLb = VisorStyledLabel(mkStyledNodeTitle(0))

    // Selected node.
    private[this] val nodeSelLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    // Results title label.
    private[this] val resOnPageTitleLb = VisorStyledLabel(mkStyledPageResultsTitle(0))

    // So far results title label.
    private[this] val resSoFarTitleLb = VisorStyledLabel(mkStyledSoFarResultsTitle(0, hasMore = true))

    // Last selection title label.
    private[this] val resSelLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    // Types count label
    private[this] val resTypesLb = VisorStyledLabel(mkStyledTypesTitle(0))

    // Page index label
    private[this] val resPageLb = VisorStyledLabel(mkStyledPageTitle(0))

    // Duration label
    private[this] val resDurLb = VisorStyledLabel(mkStyledDurationTitle(0L))

    // Hosts label.
    private[this] val hostsLb = VisorStyledLabel(nodesTbl.makeStyledHosts(0))

    // Common caches title label.
    private[this] val cachesLb = VisorStyledLabel(mkStyledCachesTitle(0))

    // Tooltips are set after the labels are declared, since label vals are null before that point
    // in construction.
    nodeTitleLb.setToolTipText("<html><b>Total</b> Number Of Nodes With Caches Showing</html>")
    nodeSelLb.setToolTipText("<html>Number Of <b>Selected Nodes</b></html>")
    resDurLb.setToolTipText("<html><b>Execution Time</b> For Current Query</html>")
    resOnPageTitleLb.setToolTipText("<html><b></b> Number Of Result Rows On Current Page</html>")
    resSelLb.setToolTipText("<html>Number Of <b>Selected Rows</b></html>")
    resTypesLb.setToolTipText("<html>Number Of <b>Object Types</b> In Query Results</html>")
    resPageLb.setToolTipText("<html>Results <b>Page Number</b></html>")
    hostsLb.setToolTipText("<html>Number Of <b>Selected Hosts</b></html>")
    cachesLb.setToolTipText("<html>Number Of <b>Caches Present On Every Selected Node</b></html>")

    // The initial tooltip matches the initial "Results So Far" label built with hasMore = true.
    updateResultsSoFarToolTip(true)

    // Top panel with header labels, docking and refresh buttons.
    private[this] val banner: JPanel = {
        // Seven columns hold the icon and three name/value pairs; the icon spans two rows, so the
        // first row shows cache nodes, heap total and caches size, and the second total caches,
        // heap used and caches keys.
        val helper = new VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]20[][]20[][]push", "[]2[top]").
            add(new JLabel(VisorImages.icon48("data_find")), "spany 2, top").
            add(cacheNodesLb.nameLabel).
            add(cacheNodesLb).
            add(heapTotalLb.nameLabel).
            add(heapTotalLb).
            add(cachesSizeLb.nameLabel).
            add(cachesSizeLb).
            add(totalCachesLb.nameLabel).
            add(totalCachesLb).
            add(heapUsedLb.nameLabel).
            add(heapUsedLb).
            add(cachesKeysLb.nameLabel).
            add(cachesKeysLb)

        // The docking and refresh buttons sit in their own panel docked to the east edge of the
        // banner.
        helper.add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]5[]").
            add(VisorButton(dockingAction)).
            add(VisorButton(refreshAction)).
            container, "east").container
    }

    /**
     * @param cnt Nodes count.
     */
    private[this] def mkStyledNodeTitle(cnt: Int) =
        "Nodes With Caches: {" + cnt + ":b}"

    /**
     * Each count is wrapped in the {value:b} token that setStyledText on these labels accepts.
     */
    private[this] def mkStyledPageResultsTitle(cnt: Int) =
        "Page Results: {" + cnt + ":b}"

    /**
     * hasMore picks the wording: "Results So Far" while pages remain, "Total Results" once the
     * last page is in.
     */
    private[this] def mkStyledSoFarResultsTitle(cnt: Int, hasMore: Boolean) =
        if (hasMore)
            "Results So Far: {" + cnt + ":b}"
        else
            "Total Results: {" + cnt + ":b}"

    /**
     * @param cnt Common caches count.
     */
    private[this] def mkStyledCachesTitle(cnt: Int) =
        "Common Caches: {" + cnt + ":b}"

    /**
     * Fed the number of distinct result types computed in updateResultsTable.
     */
    private[this] def mkStyledTypesTitle(cnt: Int) =
        "Result Types: {" + cnt + ":b}"

    /**
     * Fed resPage, which is 0 after clearResults and starts at 1 after a successful execution.
     */
    private[this] def mkStyledPageTitle(cnt: Int) =
        "Page #: {" + cnt + ":b}"

    /**
     * @param d Millis.
     */
    private[this] def mkStyledDurationTitle(d: Long) =
        "Duration: {" + (if (d < 1000) d + "ms" else math.round(d / 1000.0) + "s") + ":b}"

    // Link for SQL statement limitations.
    private[this] val limLink = VisorHyperLink("Limitations", "<html>Click To See <b>SQL Limitations</b></html>",
        (l: VisorLink) => {
        // The message explains that grouping, sorting, aggregation and joins run per node when
        // data is spread over several nodes.
        VisorMessageBox.fyi(VisorObjectBrowserTab.this, "Limitations", "<h3>SQL Limitations</h3>" +
        "Generally, you can provide any standard SQL clause and query the cache as an ordinary database." +
        "       <br>" +
        "Data in RenvaNo cache is usually distributed across several nodes so some queries may not work<br>" +
        "as expected since the query will be sent to each individual node and results will then be collected<br>" +
        "and returned as JDBC result set.<br><br>" +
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
        "</ul>")
    })

    // Runs after tabActions and closeAllTabsAct exist, since addTab uses both.
    setupTabsPane()

    // Each top-level model update triggers topUpdate for this tab; onClosed removes the
    // registration.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, _ => topUpdate())

    // Save query tabs on shutdown.
    visor.addShutdownCallback(() => {
        // Each query tab is saved as a (name, text) pair in tab order.
        val buf = new ArrayBuffer[(String, String)](tabsPane.getTabCount)

        for (i <- 0 until tabsPane.getTabCount) {
            val c = tabsPane.getTabComponentAt(i)

            val t = c.asInstanceOf[VisorTabComponent].tab.asInstanceOf[VisorQueryTab]

            // Tab 0 is saved as "_", and other names are cut from the label, so "Query: Orders" is
            // stored as "Orders"; setupTabsPane reads these pairs back.
            buf.append((if (i == 0) "_" else t.label.text.substring("Query: ".length), t.queryText))
        }

        VisorUserHistory.setObjectBrowserQueryTabs(buf.toSeq)
    })

    // Fills the header, nodes table and caches on construction rather than waiting for the first
    // model update.
    topUpdate()

    /**
     * Setup tab pane.
     */
    private[this] def setupTabsPane() {
        // Height follows the text area font so the pane fits nine query lines.
        val rowHeight = getFontMetrics(new JTextArea().getFont).getHeight

        // Height of nine text rows.
        val height = (rowHeight + 4) * 9 - 4

        // Setting minimum, preferred and maximum to the same height keeps the query area fixed in
        // height while it grows in width.
        tabsPane.setMaximumSize(new Dimension(Int.MaxValue, height))
        tabsPane.setMinimumSize(new Dimension(0, height))
        tabsPane.setPreferredSize(new Dimension(0, height))

        // Tabs saved at shutdown are restored in the same order.
        val tabs = VisorUserHistory.getObjectBrowserQueryTabs

        if (tabs.isEmpty)
            // With nothing saved, a single unclosable default tab is created, which the shutdown
            // callback stores as "_".
            addTab("_", closable = false)
        else
            // Only the first saved tab is created unclosable, keeping the rule that tab 0 cannot
            // be closed.
            tabs.foreach(t => addTab(t._1, t._2, t != tabs.head))

        // Added after the tabs exist; switching tabs re-checks actions against the newly selected
        // tab's text.
        tabsPane.addChangeListener(new ChangeListener() {
            @impl def stateChanged(e: ChangeEvent) { updateQryActions() }
        })
    }

    /**
     * Add new tab to query tabbed pane.
     *
     * @param name New tab name.
     * @param qry Query text for new tab.
     * @param closable Tab may be closed.
     */
    private[this] def addTab(name: String, qry: String = "SELECT * FROM ", closable: Boolean = true) {
        // Closable tabs show "Query: name", while the fixed tab shows just "Query"; the shutdown
        // callback relies on this prefix.
        val tabName = if (closable) "Query: " + name else "Query"

        // Closing a tab re-checks the actions and turns Close All off once only the fixed tab is
        // left.
        val tab = new VisorQueryTab(tabsPane, tabName, name, qry, tabActions, closable) {
            override def onClosed() {
                super.onClosed()

                updateQryActions()

                closeAllTabsAct.setEnabled(tabsPane.getTabCount > 1)
            }
        }

        // Each new tab is appended at the end and becomes the selected tab.
        tabsPane.add(tabName, tab)

        // max keeps the index at 0 or more, matching the tab just appended.
        val idx = math.max(0, tabsPane.getTabCount - 1)

        // The tab's own label component replaces the plain title, and its tooltip is attached at
        // the same index.
        tabsPane.setTabComponentAt(idx, tab.label)
        tabsPane.setToolTipTextAt(idx, tab.tooltip)

        tabsPane.setSelectedIndex(idx)

        // Refresh query actions on query text change.
        tab.addDocumentListener(new DocumentListener() {
            // Every insert, removal or attribute change in the query text re-checks the execute
            // and clear actions.
            @impl def changedUpdate(e: DocumentEvent) { updateQryActions() }
            @impl def removeUpdate(e: DocumentEvent) { updateQryActions() }
            @impl def insertUpdate(e: DocumentEvent) { updateQryActions() }
        })

        // Close All needs at least one tab besides the fixed one.
        closeAllTabsAct.setEnabled(tabsPane.getTabCount > 1)
    }

    // Update data on this tab.
    private[this] def topUpdate() {
        // Model snapshots are read and summed on the calling thread; only the Swing updates are
        // posted to the event queue below.
        val cacheNames = VisorGuiModel.cindy.cacheNames

        val cacheMap = VisorGuiModel.cindy.caches

        val nodes = VisorGuiModel.cindy.nodesById

        var nodesBuf = ArrayBuffer.empty[VisorNode]

        var heapTotal = 0L
        var heapUsed = 0L
        var cachesSize = 0L
        var cachesKeys = 0L

        // Memory size and primary key counts are summed over every cache entry of every node: two
        // nodes with caches of 10 and 5 keys give 15.
        cacheMap.values.foreach(_.foreach(c => {
            // Update cache size stats.
            cachesSize += c.memorySize
            cachesKeys += c.primarySize
        }))

        // Heap totals come only from nodes that appear in the cache map and are known by id; ids
        // missing from nodesById are skipped.
        cacheMap.keys.foreach(nid => {
            val nodeOpt = nodes.get(nid)

            if (nodeOpt.nonEmpty) {
                val node = nodeOpt.get

                // Add heap stats from node with caches.
                heapTotal += node.metrics.heapMemoryMaximum
                heapUsed += node.metrics.heapMemoryUsed

                // Create nodes list only from nodes with caches.
                if (!cacheMap.get(nid).get.isEmpty)
                    nodesBuf += node
            }
        })

        // Nodes are ordered by their order value so the table order stays stable between updates.
        nodesBuf = nodesBuf.sortBy(_.order)

        VisorGuiUtils.eventQueue {
            // This count is the size of the cache map, including nodes whose cache list is empty.
            cacheNodesLb.setNumber(cacheMap.size)

            totalCachesLb.setNumber(cacheNames.size)

            heapTotalLb.setMemory(heapTotal)
            heapUsedLb.setMemory(heapUsed)

            cachesSizeLb.setMemory(cachesSize)
            cachesKeysLb.setBigNumber(cachesKeys)

            // Updating rows can change selection, so the counts below are read after it.
            nodesTbl.updateRows(nodesBuf)

            nodeTitleLb.setStyledText(mkStyledNodeTitle(nodesBuf.size))
            nodeSelLb.setStyledText(VisorFormat.styledSelected(nodesTbl.getSelectedRowCount))
            hostsLb.setStyledText(nodesTbl.makeStyledHosts(nodesTbl.hostCount))

            // Cache sizes are recomputed for the currently selected node ids so column 2 stays
            // current for updateQryActions.
            cachesMdl.updateCacheSizes(nodesTbl.selectedIds) // Update caches sizes.

            label.setEnabled(nodesBuf.size > 0)

            // Node or cache changes may enable or disable execution and metadata, so actions are
            // recomputed last.
            updateQryActions()
        }
    }

    // Nodes toolbar.
    private[this] val topNodes: JPanel = VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]15[]push[]5[]10[]5[]10[]10[]").
        add(nodeTitleLb).add(nodeSelLb).add(hostsLb).
        add(VisorButton(hostAct)).add(VisorButton(nodeAct)).add(VisorButton(nodesTbl.selectAllAction)).
        add(VisorButton(nodesTbl.selectNoneAction)).add(VisorButton(nodesTbl.copyRowsAction)).
        add(VisorButton(nodesTbl.exportAction)).container

    // Caches toolbar.
    private[this] val topCaches: JPanel = VisorMigLayoutHelper(new JPanel, "ins 0", "[]push[]10[]10[]10[]").
        add(cachesLb).
        add(VisorButton(metaAct)).add(VisorButton(cacheAct)).
        add(VisorButton(cachesTbl.copyRowsAction)).add(VisorButton(cachesTbl.exportAction)).container

    // Query toolbar.
    private[this] val topQry: JPanel = {
        val qryLbl = new JLabel("SQL Query:")

        // The Q mnemonic on the label and the Alt+Q binding below both lead focus to the query
        // area.
        qryLbl.setDisplayedMnemonic('Q')
        qryLbl.setLabelFor(tabsPane)

        // Alt+Q focuses query field.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
            ActionEvent.ALT_MASK), "focusQuery")

        getActionMap.put("focusQuery", new AbstractAction() {
            def actionPerformed(e: ActionEvent) {
                // Focus goes to the selected query tab, not the tab strip.
                tabsPane.getSelectedComponent.requestFocus()
            }
        })

        VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[][]10[]10[]10[]").
            add(qryLbl).
            add(limLink).
            add(pageSizeLb).
            add(pageSizeCb).
            add(VisorButton(addTabAct)).
            add(VisorButton(qryClearAct)).
            add(VisorButton(qryHistAct)).container
    }

    // Results toolbar.
    private[this] val topRes: JPanel = VisorMigLayoutHelper(new JPanel, "ins 0",
        "[]25[]15[]15[]15[]15[]15[]push[]10[]5[]10[]10[]").
        add(VisorButton(execAction)).
        add(resOnPageTitleLb).
        add(resSelLb).
        add(resTypesLb).
        add(resDurLb).
        add(resPageLb).
        add(resSoFarTitleLb).
        add(VisorButton(resClearAct)).
        add(VisorButton(resTbl.selectAllAction)).
        add(VisorButton(resTbl.selectNoneAction)).
        add(VisorButton(resTbl.copyRowsAction)).
        add(VisorButton(resTbl.exportAction)).container

    // Rows from top to bottom are the banner, the nodes and caches tables at 150 px high with the
    // caches column 495 px wide, the query area, the results toolbar, the growing results area and
    // the next-page button at its preferred width.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[150,fill]10[]10[]5[fill,grow]5[]").
        add(banner).
        add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[fill,grow]15[495,fill]", "[][fill,grow]").
            add(topNodes).
            add(topCaches).
            add(new JideScrollPane(nodesTbl)).
            add(new JideScrollPane(cachesTbl)).container).
        add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
            add(topQry).
            add(tabsPane).container).
        add(topRes).
        add(resOvrMsg.layered).
        add(VisorButton(resNextAct), "w pref!")
}
