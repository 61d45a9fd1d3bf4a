package org.renvano.visor.gui.tabs.data.partitions

import java.awt.Window

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing._
import event.{TableModelEvent, TableModelListener}

/**
 * Data partitions dialog.
 */
private class VisorCachePartitionsDialog(cache: String, win: Window) extends VisorDialog(win) {
    /** Partitions model. */
    val mdl = new VisorCachePartitionsTableModel(cache)

    /** Refresh action. */
    private[this] val refAct = VisorAction("Refresh",
        <html>
                <b>Refresh</b> Dialog Content<br/><br/>
                <b>NOTE:</b> Dialog does not refresh automatically.
            </html>,
        "data_refresh", body = { _ =>
        refresh()
    })

    closeAct.setTooltip(<html><b>Closes</b> Partitions For Cache Dialog</html>)

    /** Totals panel. */
    private[this] val pnlTotals = new VisorCachePartitionsTotalsPanel(mdl,
        xmlElementToString(
            <span>
            <b>Parts Cnt, %</b> - Percentage deviation of partition counts from average across all nodes.<br/>
            <b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all nodes.
        </span>
        )
    )

    /** Primary partitions panel. */
    private[this] val pnlPri = new VisorCachePrimaryPartitionsPanel(mdl.priMdl,
        xmlElementToString(
            <span><b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all partitions.</span>
        )
    )

    /** Backup partitions panel. */
    private[this] val pnlBak = new VisorCacheBackupPartitionsPanel(mdl.bakMdl,
        xmlElementToString(
            <span><b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all partitions.</span>
        )
    )

    /** Tabbed pane for totals and details tabs. */
    private[this] val tabPane = new JTabbedPane()

    // Add listeners.
    private[this] val lnr = new TableModelListener {
        /** @param evt Table model event. */
        @impl override def tableChanged(evt: TableModelEvent) {
            pnlTotals.setKeysCnt(mdl.primaryKeys, mdl.backupKeys)
            pnlPri.setKeysCnt(mdl.primaryKeys, mdl.primaryParts)
            pnlBak.setKeysCnt(mdl.backupKeys, mdl.backupParts)
        }
    }

    /**
     * Refreshes cache data.
     */
    private[this] def refresh() {
        mdl.refresh(pnlTotals.isShowBackupPartitions)
    }

    /**
     * Create dialog.
     */
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]").
        addBanner("data_gear", "Partitions For Cache\\: " + cache, "Partitions Distribution By Nodes").
        add(tabPane).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
                add(VisorButton(refAct)).
                add(VisorButton(closeAct)).
                container,
            "w pref!, center"
        )

    tabPane.addTab("Totals", pnlTotals)
    tabPane.addTab("Primary Partitions", pnlPri)
    tabPane.addTab("Backup Partitions", pnlBak)

    setDefaultAction(refAct)
    setEscAction(closeAct)
    notResizable(770, 530)

    mdl.totalsMdl.addTableModelListener(lnr)
    mdl.priMdl.addTableModelListener(lnr)
    mdl.bakMdl.addTableModelListener(lnr)

    /** Removes table model listeners. */
    override def cleanup() {
        mdl.totalsMdl.removeTableModelListener(lnr)
        mdl.priMdl.removeTableModelListener(lnr)
        mdl.bakMdl.removeTableModelListener(lnr)
    }

    // Done.

    refresh()
}

/**
 * Partitions dialog companion.
 */
object VisorCachePartitionsDialog extends Serializable {
    /**
     * Shows partitions distribution dialog.
     *
     * @param cache Cache name.
     * @param win Parent window.
     */
    def openFor(cache: String, win: Window) {
        new VisorCachePartitionsDialog(cache, win).centerShow()
    }
}
