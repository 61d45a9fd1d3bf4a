package org.renvano.visor.gui.tabs.sql

import com.jidesoft.swing.JideScrollPane
import java.awt.event.{MouseEvent, MouseAdapter}
import javax.swing.JTabbedPane
import javax.swing.table.TableCellRenderer
import org.apache.ignite.internal.processors.cache.query.{GridCacheQueryDetailMetricsKey, GridCacheQueryType}
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.query.VisorQueryDetailMetrics
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorHeaderLabel, VisorNumberLabel, VisorOverlayBusyMessage, VisorPanel, VisorSelectedNumberLabel, VisorSplitPane, VisorStyledLabel}
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.syntax.{VisorSyntaxTextAreaPanel, VisorSyntaxTextArea}
import org.renvano.visor.gui.common.table.{VisorFilterableTableModel, VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.util.VisorModelUtils._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.tabs.data.VisorCachesActions
import scala.collection.JavaConversions._
import scala.collection.mutable

/**
 * Queries monitoring tab.
 */
class VisorQueriesMonitoringTab(override val owner: JTabbedPane) extends VisorDockableTab {
    /**
     * @return Re-usable tooltip.
     */
    @impl val tooltip = VisorQueriesMonitoringTab.TOOLTIP

    /**
     * @return Re-usable tab label.
     */
    @impl val label = VisorTabComponent(this, VisorQueriesMonitoringTab.NAME, VisorQueriesMonitoringTab.ICON)

    /**
     * @return Preferences name.
     */
    @impl val prefName = "tab.sql.monitoring"

    override val historyName: Some[String] = Some(VisorQueriesMonitoringTab.NAME)

    /**
     * @return Tab name.
     */
    @impl val name = VisorQueriesMonitoringTab.NAME

    /**
     * Tab panel contents.
     */

    private[this] val nodesLb = VisorHeaderLabel(
        "Total Nodes:", <html><b>Total Nodes Count In Grid</b> => %s</html>
    )

    private[this] val hostsLb = VisorHeaderLabel(
        "Total Hosts:", <html><b>Total Hosts Count In Grid</b> => %s</html>
    )

    private[this] val cpusLb = VisorHeaderLabel(
        "Total CPUs:", <html><b>Total CPUs Count In Grid</b> => %s</html>
    )

    private[this] val ramLb = VisorHeaderLabel(
        "Total RAM:", <html><b>Total Physical RAM Amount In Grid</b> => %s</html>
    )

    private[this] val heapTotalLb = VisorHeaderLabel(
        "Total Heap Capacity:", <html><b>Total Heap Capacity In Grid</b> => %s</html>
    )

    private[this] val heapUsedLb = VisorHeaderLabel(
        "Total Heap Used:", <html><b>Total Heap Memory Used In Grid</b> => %s</html>
    )

    private[this] val resetAct = VisorAction("Reset",
        <html>Reset <b>Detail Queries Monitoring History</b> In Grid</html>,
        "clock_history",
        actFun = _ => VisorCachesActions.resetQueriesDetailMetrics(win)
    )

    private[this] val monitoringPnl = {
        tabActionsButtons = VisorMigLayoutHelper("ins 0, wrap", "[]5[]15[]5[]", "[]push[]")
            .addButton(resetAct)
            .add(refreshBtn)
            .add(dockBtn)
            .addButton(closeAction)
            .add(infoLb, "span, right")
            .container

        new VisorQueriesMonitoringPanel()
    }

    // Add header and monitoring panel to the tab.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]")
        .add(VisorMigLayoutHelper("ins 0, wrap", "[]\u2194[][]\u2194[][]\u2194[][]push", "[]2[top]")
        .add(VisorStyledLabel(VisorImages.icon48(VisorQueriesMonitoringTab.ICON)), "spany 2, top")
        .addNamed(nodesLb)
        .addNamed(cpusLb)
        .addNamed(heapTotalLb)
        .addNamed(hostsLb)
        .addNamed(ramLb)
        .addNamed(heapUsedLb)
        .add(tabActionsButtons, "east")
        .container)
        .add(monitoringPnl)

    // One time tab update.
    updateTabAsync()

    // Add tab listener.
    cindy.addListener(this, () => updateTabAsync())

    /**
      * On tab closed callback.
      */
    @impl def onClosed() {
        cindy.removeListener(this)
        monitoringPnl.cleanup()
    }

    /** Focus default active control of the monitoring panel. */
    override protected def internalFocusDefaultActiveControl() {
        monitoringPnl.focusDefaultActiveComponent()
    }

    /**
     * Sets fields to the new model.
     */
    @impl protected def updateTab() {
        val hosts = cindy.hosts

        val totalNodes = cindy.nodes.size
        val totalHosts = hosts.size
        val totalCpus = (0 /: hosts) (_ + _.cpus)
        val totalRam = (0L /: hosts) (_ + _.totalMemory)

        val (heapTotal, heapUsed) = heapMetrics(cindy.nodes)

        monitoringPnl.updateModel()

        val hasNodes = cindy.nodes.nonEmpty

        eventQueue(() => {
            nodesLb.setNumberIf(hasNodes, totalNodes)
            hostsLb.setNumberIf(hasNodes, totalHosts)
            cpusLb.setNumberIf(hasNodes, totalCpus)
            ramLb.setMemoryIf(hasNodes, totalRam)
            heapTotalLb.setMemoryIf(hasNodes, heapTotal)
            heapUsedLb.setMemoryIf(hasNodes, heapUsed)

            label.setEnabled(hosts.nonEmpty)
        })
    }
}

/** 
 * Queries monitoring tab table model. 
 */
private class VisorQueriesMonitoringTableModel extends VisorFilterableTableModel {
    /** Rows. */
    private[this] var rows = Seq.empty[VisorQueryDetailMetrics]

    /** Cached explains. */
    private[this] val explains = new mutable.HashMap[GridCacheQueryDetailMetricsKey, String]

    @impl def getColumnCount = 9

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Query Type"
            case 1 => "Query"
            case 2 => "Executions"
            case 3 => "Failures"
            case 4 => "Completions"
            case 5 => "Minimum Time"
            case 6 => "Average Time"
            case 7 => "Maximum Time"
            case 8 => "Last Start Time"
        }
    }

    @impl def getToolTipTextXml(col: Int): scala.xml.Elem = {
        col match {
            case 0 =>
                <html><b>Query Type</b>{SORT_TOOLTIP_HTML}</html>
            case 1 =>
                <html><b>Query Text</b>{SORT_TOOLTIP_HTML}</html>
            case 2 =>
                <html><b>Number Of Executions</b>{SORT_TOOLTIP_HTML}</html>
            case 3 =>
                <html><b>Number Of Failures</b>{SORT_TOOLTIP_HTML}</html>
            case 4 =>
                <html><b>Number Of Completions</b>{SORT_TOOLTIP_HTML}</html>
            case 5 =>
                <html><b>Minimum Time</b>{SORT_TOOLTIP_HTML}</html>
            case 6 =>
                <html><b>Average Time</b>{SORT_TOOLTIP_HTML}</html>
            case 7 =>
                <html><b>Maximum Time</b>{SORT_TOOLTIP_HTML}</html>
            case 8 =>
                <html><b>Last Start Time</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    override protected def filterRow(row: Int) = {
        Array(
            findFirstInString(unfilteredValueAt(row, 0).toString),
            findFirstInString(unfilteredValueAt(row, 1).toString)
        )
    }
    
    @impl protected[this] def textToFilter(row: Int) = ""

    @impl def unfilteredRowCount = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int) = {
        val m = rows(row)

        col match {
            case 0 => m.getQueryType
            case 1 => flattenString(escapeName(m.getQuery))
            case 2 => m.getExecutions
            case 3 => m.getFailures
            case 4 => m.getCompletions
            case 5 => m.getMinimumTime
            case 6 => m.getAverageTime
            case 7 => m.getMaximumTime
            case 8 => m.getLastStartTime
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 =>
                new VisorTextCellRenderer(highlight = row => filterRange(row, 0))
            case 1 =>
                new VisorTextCellRenderer(cols = 2, rightAligned = false, highlight = row => filterRange(row, 1))
            case 2 => VisorNumberCellRenderer(
                <html><b>Number Of Query Executions</b> => %s</html>)
            case 3 => VisorNumberCellRenderer(
                <html><b>Number Of Query Failures</b> => %s</html>)
            case 4 => VisorNumberCellRenderer(
                <html><b>Number Of Query Completions</b> => %s</html>)
            case 5 => new VisorTimeRangeCellRenderer(
                <html><b>Minimum Time Of Query Executions</b> => %s</html>)
            case 6 => new VisorTimeRangeCellRenderer(
                <html><b>Average Time Of Query Executions</b> => %s</html>)
            case 7 => new VisorTimeRangeCellRenderer(
                <html><b>Maximum Time Of Query Executions</b> => %s</html>)
            case 8 => new VisorTimeStampCellRenderer(
                <html><b>Last Started</b> => %s</html>)
        }
    }

    override def columnComparator(col: Int) = col match {
        case 0 | 1 => VisorComparator.IGNORE_CASE_STR_COMP
        case _ => super.columnComparator(col)
    }

    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 10
            case 1 => 26
            case 2 => 8
            case 3 => 8
            case 4 => 8
            case 5 => 10
            case 6 => 10
            case 7 => 10
            case 8 => 10
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        val m = rows(actualRow)

        m.getQueryType + m.getQuery
    }

    def metricsAt(row: Int) = rows(actualRowAt(row))

    private[this] def key(m: VisorQueryDetailMetrics) =
        new GridCacheQueryDetailMetricsKey(GridCacheQueryType.valueOf(m.getQueryType), m.getQuery)

    def setExplain(m: VisorQueryDetailMetrics, explain: String) {
        explains.put(key(m), explain)
    }

    def getExplain(m: VisorQueryDetailMetrics) = explains.get(key(m))

    /**
     * Update queries metrics model.
     */
    def updateModel() {
        cindy.queryDetailMetrics.listen(res => {
            val newRows = res.toSeq.sortBy(m => m.getQueryType + m.getQuery)

            if (rows.nonEmpty || newRows.nonEmpty) {
                eventQueue(() => {
                    preserveSelection(() => {
                        rows = newRows

                        notifyTableDataChanged()
                    })

                   if (rows.nonEmpty && isSelectionEmpty)
                        selectRow("")
                })
            }

        }, err => VisorLogger.omg("Visor failed to collect query metrics from grid", err))
    }

    /**
     *  Cleanup model.
     */
    def cleanup() {
        eventQueue(() => {
            rows = Seq.empty[VisorQueryDetailMetrics]

            notifyTableDataChanged()
        })
    }
}

/**
 * Queries monitoring panel.
 */
private class VisorQueriesMonitoringPanel extends VisorPanel {
    /** Rows count label. */
    private[this] val cntLb = VisorNumberLabel("Count:", <html><b>Total Number</b> Last Executed Queries => %s</html>)

    /** Selected row number label. */
    private[this] val selLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Queries => %s</html>)

    /** Table model. */
    private[this] val mdl = new VisorQueriesMonitoringTableModel

    /** Table. */
    private[this] val tbl = VisorTable(mdl, "QueriesMonitoringTab", cntLb, selLb)

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Query Metrics Found")

    /** Query filter. */
    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Query Substring</b></html>)

    /** Query text editor. */
    private[this] val qryEditor = VisorSyntaxTextArea.newReadOnlySqlSyntaxTextArea

    /** Explain plan editor. */
    private[this] val planEditor = VisorSyntaxTextArea.newReadOnlySqlSyntaxTextArea

    private[this] val explainAct = VisorAction("Explain",
        icon = VisorQueriesMonitoringTab.EXPLAIN_ICON,
        actFun = _ => explain()
    )

    mdl.setOverlay(ovrMsg)

    tbl.addPopup(Seq(
        explainAct,
        null, 
        tbl.copyRowsAction(), 
        tbl.exportAction)
    )

    tbl.singleSelection()

    tbl.addSelectionAndCompoundUpdateListener(selectionChanged)

    private[this] val sqlEditorPnl = new VisorSyntaxTextAreaPanel(qryEditor)

    private[this] val planEditorPnl = new VisorSyntaxTextAreaPanel(planEditor)

    private[this] val qrySplit =
        VisorSplitPane.horizontal(sqlEditorPnl, planEditorPnl, true)

    ovrMsg.layered.setMinimumSize(VisorTheme.SPLIT_PANE_MIN_TABLE_SIZE)
    qrySplit.setMinimumSize(VisorTheme.SPLIT_PANE_MIN_TABLE_SIZE)
    sqlEditorPnl.setMinimumSize(VisorTheme.SPLIT_PANE_MIN_TABLE_SIZE)
    planEditorPnl.setMinimumSize(VisorTheme.SPLIT_PANE_MIN_TABLE_SIZE)

    sqlEditorPnl.setBorder(VisorTheme.titledBorder("Query Text"))
    planEditorPnl.setBorder(VisorTheme.titledBorder("Explain Results"))

    // Explain selected query by double click on plan editor.
    planEditor.addMouseListener(new MouseAdapter {
        override def mouseClicked(e: MouseEvent) {
            if (e.getClickCount == 2 && explainAct.isEnabled)
                explain()
        }
    })

    /** Main split pane. */
    private[this] val split = VisorSplitPane.vertical(ovrMsg.layered, qrySplit, true)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").titledBorder("Queries And Metrics")
        .add(VisorMigLayoutHelper("ins 0", "[]15[]15[][]push[]15[]5[]")
        .add(cntLb)
        .add(selLb)
        .addNamed(filterTf)
        .addButton(explainAct)
        .addButton(tbl.copyRowsAction())
        .addButton(tbl.exportAction)
        .container)
        .add(split)

    selectionChanged()

    /**
     * Focus on filter field.
     */
    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }

    /**
     * Update queries metrics model.
     */
    def updateModel() {
        mdl.updateModel()
    }

    /**
     *  Cleanup model.
     */
    def cleanup() {
        mdl.cleanup()
    }

    /** Update query and plan editors and explain action state. */
    private[this] def updateEditors(qry: String, sql: Boolean, exp: String) {
        qryEditor.updateTextAndStyle(qry, !sql)
        planEditor.updateTextAndStyle(exp, VisorQueriesMonitoringTab.DBL_CLICK_TO_EXPLAIN == exp || VisorQueriesMonitoringTab.EXPLAIN_NOT_SUPPORTED == exp)

        if (exp.isEmpty)
            explainAct.setEnabledAndTip(enabled = false, <span>Select Query to Explain</span>)
        else if (VisorQueriesMonitoringTab.EXPLAIN_NOT_SUPPORTED == exp)
            explainAct.setEnabledAndTip(enabled = false, <span>Explain Is Not Supported For Selected Query Type</span>)
        else
            explainAct.setEnabledAndTip(mdl.getRowCount > 0, <span>Explain Selected Query</span>)
    }

    /** Show query details. */
    private[this] def selectionChanged() {
        val row = tbl.getSelectedRow

        if (row >= 0) {
            val m = mdl.metricsAt(row)

            val qry = m.getQuery
            val qtype = GridCacheQueryType.valueOf(m.getQueryType)

            if (GridCacheQueryType.SQL_FIELDS == qtype)
                updateEditors(qry, true, mdl.getExplain(m).getOrElse(VisorQueriesMonitoringTab.DBL_CLICK_TO_EXPLAIN))
            else if (GridCacheQueryType.SQL == qtype)
                updateEditors(qry, true, VisorQueriesMonitoringTab.EXPLAIN_NOT_SUPPORTED)
            else
                updateEditors(escapeName(qry), false, VisorQueriesMonitoringTab.EXPLAIN_NOT_SUPPORTED)
        }
        else
            updateEditors("", false, "")
    }

    /** Explain selected query on the first node that hosts its cache. */
    private[this] def explain() {
        val row = tbl.getSelectedRow

        val m = mdl.metricsAt(row)

        val cache = m.getCache

        val node = cindy.cacheNodeIds(cache).headOption

        node match {
            case Some(nid) =>
                spawn("explainQuery", cindy.querySql(
                    nid,
                    cache,
                    "EXPLAIN " + m.getQuery.replace('?','0'),
                    1024,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false).listen(_ match {
                        case res => {
                            val explain = "/* EXECUTION PLAN */\n" + res.getResult.getRows.flatMap(row => row(0).toString + "\n ").mkString

                            eventQueue(() => {
                                mdl.setExplain(m, explain)
                                
                                updateEditors(m.getQuery, true, explain)
                            })
                        }
                    },
                    err => eventQueue(() => {
                        VisorMessageBox.wtfDetail(
                            this,
                            <html><b>Visor failed to explain selected query.</b></html>,
                            "Click 'Details' button to see why explain failed.",
                            err
                        )
                    })
                ))

            case None => VisorMessageBox.omg(win, "Failed to explain selected query. " +
                "No nodes found for cache: " + escapeName(cache))
        }
    }
}

object VisorQueriesMonitoringTab {
    /** Tab's name. */
    final val NAME = "Queries Monitoring"

    /** Tab's icon. */
    final val ICON = "history"

    /** Tab UI component tooltip. */
    final val TOOLTIP = <html>Monitoring For Queries</html>

    final val EXPLAIN_ICON = "gear_run"
    /** Default help message. */
    final val DBL_CLICK_TO_EXPLAIN = "Double Click Here To Explain Selected Query"
    /** Explain not supported message. */
    final val EXPLAIN_NOT_SUPPORTED = "Explain Is Not Supported For Selected Query Type"
}
