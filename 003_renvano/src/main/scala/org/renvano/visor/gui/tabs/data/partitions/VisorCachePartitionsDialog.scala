package org.renvano.visor.gui.tabs.data.partitions

import java.awt.Window
import java.awt.event.ActionEvent
import java.util.UUID

import com.jidesoft.grid.SortableTableModel

import javax.swing._

import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Dialog listing partitions.
 */
private class VisorCachePartitionsDialog(cache: String, win: Window) extends VisorDialog(win) {
    /** Data model. */
    val mdl = new VisorCachePartitionsTableModel(cache)

    /** 'Refresh' action. */
    private[this] val refAct = VisorAction("Refresh", VisorGuiUtils.xmlElementToString(
            <html>
                <b>Refresh</b> Dialog Content<br/>
                <b>Note:</b> Dialog Does Not Refresh Automatically
            </html>
        ), "data_refresh")(
        (e: ActionEvent) => { refresh() }
    )

    private[this] val pnlTotals = new VisorCachePartitionsTotalsPanel(mdl, VisorGuiUtils.xmlElementToString(
        <span>
            <b>Parts Cnt, %</b> - Percentage deviation of partition counts from average across all nodes.<br/>
            <b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all nodes.
        </span>
    ))

    private[this] val pnlPri = new VisorCachePrimaryPartitionsPanel(mdl.priMdl, VisorGuiUtils.xmlElementToString(
        <span><b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all partitions.</span>
    ))

    private[this] val pnlBak = new VisorCacheBackupPartitionsPanel(mdl.bakMdl, VisorGuiUtils.xmlElementToString(
        <span><b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all partitions.</span>
    ))

    private[this] val tabPane = new JTabbedPane()

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .add(new VisorDialogBanner("data_gear", "Partitions For Cache\\: " + cache, "Partitions Distribution By Nodes"), "north")
        .add(tabPane)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
            .add(VisorButton(refAct))
            .add(VisorButton(closeAct)).container, "w pref!, center")

    tabPane.addTab("Totals", pnlTotals)
    tabPane.addTab("Primary Partitions", pnlPri)
    tabPane.addTab("Backup Partitions", pnlBak)

    setDefaultAction(refAct)
    setEscAction(closeAct)

    // Set fixed window size (do not let manually resize it).
    notResizable(700, 500)

    mdl.addTableModelUpdateListeners(this, beforeUpdate, afterUpdate)

    refresh()

    /**
     * Refreshes model.
     */
    private[this] def refresh() {
        mdl.refresh(pnlTotals.isShowBackupPartitions)
    }

    private[this] def selKeyForPartitions(mdl: SortableTableModel, row: Int): Int =
        mdl.getValueAt(row, 1).asInstanceOf[Int]

    private[this] def selKeyForTotals(mdl: SortableTableModel, row: Int): (UUID, String) =
        (mdl.getValueAt(row, 0).asInstanceOf[UUID], mdl.getValueAt(row, 1).asInstanceOf[String])

    private[this] var selPrimary: Seq[Int] = Seq.empty
    private[this] var selBackup: Seq[Int] = Seq.empty
    private[this] var selTotals: Seq[(UUID, String)] = Seq.empty

    /**
     * Saves selection.
     */
    private[this] def beforeUpdate() {
        selPrimary = pnlPri.saveSelection(selKeyForPartitions)
        selBackup = pnlBak.saveSelection(selKeyForPartitions)
        selTotals = pnlTotals.saveSelection(selKeyForTotals)
    }

    /**
     * Restores selection and updates counters.
     */
    private[this] def afterUpdate() {
        pnlPri.setKeysCnt(mdl.primaryKeys, mdl.primaryParts)
        pnlPri.restoreSelection(selPrimary, selKeyForPartitions)

        pnlBak.setKeysCnt(mdl.backupKeys, mdl.backupParts)
        pnlBak.restoreSelection(selBackup, selKeyForPartitions)

        pnlTotals.setKeysCnt(mdl.primaryKeys, mdl.backupKeys)
        pnlTotals.restoreSelection(selTotals, selKeyForTotals)
    }

    override def cleanup() {
        mdl.removeTableModelUpdateListeners(this)
    }
}

object VisorCachePartitionsDialog extends Serializable {
    /**
     * Opens cache partitions distribution dialog.
     *
     * @param cache Cache name.
     * @param win Parent window.
     */
    def openFor(cache: String, win: Window) {
        new VisorCachePartitionsDialog(cache, win).centerShow()
    }
}
