package org.renvano.visor.gui.tabs.data.partitions

import java.awt._
import java.awt.event._

import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.gui._
import org.renvano.visor.gui.common.{VisorAction, VisorDialog, VisorOverlayBusyIcon, VisorTabbedPane}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing.event.{TableModelEvent, TableModelListener}

/**
 * Partitions for cache dialog.
 *
 * @param cache Cache name.
 * @param win Parent window.
 */
private class VisorCachePartitionsDialog(
    cache: String,
    win: Window
) extends VisorDialog(win) {
    /** Partitions table model. */
    val mdl = new VisorCachePartitionsTableModel(cache)

    private[this] val refAct = VisorAction("Refresh",
            <html>
                <b>Refresh</b> Dialog Content<br/><br/>
                <b>NOTE:</b> Dialog does not refresh automatically.
            </html>, "data_refresh", act = (e: ActionEvent) => {
            refresh()
        }
    )

    closeAct.setTooltip(<html><b>Closes</b> Partitions For Cache Dialog</html>)

    private[this] val pnlTotals = new VisorCachePartitionsTotalsPanel(
        mdl,
        <span>
            <b>Parts Cnt, %</b> - Percentage deviation of partition counts from average across all nodes.<br/>
            <b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all nodes.
        </span>
    )

    private[this] val pnlPri = new VisorCachePrimaryPartitionsPanel(
        mdl.priMdl,
        <span><b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all partitions.</span>
    )

    private[this] val pnlBak = new VisorCacheBackupPartitionsPanel(
        mdl.bakMdl,
        <span><b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all partitions.</span>
    )

    private[this] val tabPane = new VisorTabbedPane()

    private[this] val ovrBusy = VisorOverlayBusyIcon(
        VisorMigLayoutHelper("ins 0",  "[fill,grow]", "[fill,grow]")
            .add(tabPane)
            .container
    )

    private[this] val escapedName = escapeName(cache)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .addBanner(
            "data_gear",
            "Partitions Distribution By Nodes",
            "Partitions For Cache: {" + VisorGuiUtils.shorten(escapedName, 65, true) + ":b}",
            optionalTip(escapedName.length() > 65,
                <html>Partitions For Cache: <b>{escapedName}</b></html>
            )
        )
        .add(ovrBusy.layered)
        .addButtonsPanel("[]15[]",
            refAct,
            closeAct
        )

    tabPane.addTab("Totals", pnlTotals)
    tabPane.addTab("Primary Partitions", pnlPri)
    tabPane.addTab("Backup Partitions", pnlBak)

    setDefaultAction(refAct)
    setEscAction(closeAct)

    notResizable(900, 700)

    // Updates keys counts on panels when any of the models changes.
    private[this] val lnr = new TableModelListener {
        override def tableChanged(e: TableModelEvent) {
            pnlTotals.setKeysCnt(mdl.primaryKeys, mdl.backupKeys)
            pnlPri.setKeysCnt(mdl.primaryKeys, mdl.primaryParts)
            pnlBak.setKeysCnt(mdl.backupKeys, mdl.backupParts)
        }
    }

    mdl.totalsMdl.addTableModelListener(lnr)
    mdl.priMdl.addTableModelListener(lnr)
    mdl.bakMdl.addTableModelListener(lnr)

    private[this] val before = Some(() => {
        edtInvokeAndWait {
            ovrBusy.setBusy(true)

            refAct.setEnabled(false)
        }
    })

    private[this] val after = Some(() => {
        edtInvokeAndWait {
            refAct.setEnabled(true)

            ovrBusy.setBusy(false)
        }
    })

    /**
     * Refreshes model and panel.
     */
    private[this] def refresh() {
        mdl.refresh(before, after, pnlTotals.isShowBackupPartitions)
    }

    // Initial loading.
    refresh()

    /**
     * Removes listeners from models.
     */
    override def cleanup() {
        mdl.totalsMdl.removeTableModelListener(lnr)
        mdl.priMdl.removeTableModelListener(lnr)
        mdl.bakMdl.removeTableModelListener(lnr)
    }
}

/**
 * Partitions for cache dialog creation.
 */
object VisorCachePartitionsDialog {
    /**
     * Creates and opens partitions for cache dialog.
     *
     * @param cache Cache name.
     * @param win Parent window.
     */
    def openFor(cache: String, win: Window) {
        new VisorCachePartitionsDialog(cache, win).centerShow()
    }
}
