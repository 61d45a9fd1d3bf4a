package org.renvano.visor.gui.tabs.data.partitions

import com.jidesoft.grid.SortableTableModel
import java.awt.{Dimension, Window}
import java.util.UUID
import javax.swing._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Cache partitions distribution dialog.
 *
 * @param cache Cache name.
 * @param win Parent window.
 */
private class VisorCachePartitionsDialog(cache: String, win: Window) extends VisorDialog(win) {
    val mdl = new VisorCachePartitionsTableModel(cache)

    private val refAct = VisorAction("Refresh", xmlElementToString(
            <html>
                <b>Refresh</b> Dialog Content<br/>
                <b>Note:</b> Dialog Does Not Refresh Automatically
            </html>), "data_refresh")(_ => refresh())

    private val pnlTotals = new VisorCachePartitionsTotalsPanel(mdl, xmlElementToString(
        <span>
            <b>Parts Cnt, %</b> - Percentage deviation of partition counts from average across all nodes.<br/>
            <b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all nodes.
        </span>
    ))

    private val pnlPri = new VisorCachePartitionsPanel(mdl.priMdl, xmlElementToString(
        <span><b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all partitions.</span>
    ))

    private val pnlBak = new VisorCachePartitionsPanel(mdl.bakMdl, xmlElementToString(
        <span><b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all partitions.</span>
    ))

    private val tabPane = new JTabbedPane()

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]").
        add(new VisorDialogBanner("data_gear", "Partitions For Cache\\: " + cache,
            "Partitions Distribution By Nodes"), "north").
        add(tabPane).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(VisorButton(refAct)).
            add(VisorButton(closeAct)).container, "w pref!, center")

    tabPane.addTab("Totals", pnlTotals)
    tabPane.addTab("Primary Partitions", pnlPri)
    tabPane.addTab("Backup Partitions", pnlBak)

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    val dim = new Dimension(650, 450)

    setPreferredSize(dim)
    setMinimumSize(dim)
    setResizable(false)

    mdl.addTableModelUpdateListeners(this, beforeUpdate(), afterUpdate())

    refresh()

    /**
     * Refreshes dialog's content.
     */
    private def refresh() {
        mdl.refresh(pnlTotals.isShowBackupPartitions)
    }

    private def selKeyForPartitions(mdl: SortableTableModel, row: Int): Int =
        mdl.getValueAt(row, 1).asInstanceOf[Int]

    private def selKeyForTotals(mdl: SortableTableModel, row: Int): (UUID, String) =
        (mdl.getValueAt(row, 0).asInstanceOf[UUID], mdl.getValueAt(row, 1).asInstanceOf[String])

    private var selPrimary: Seq[Int] = Seq.empty
    private var selBackup: Seq[Int] = Seq.empty
    private var selTotals: Seq[(UUID,String)] = Seq.empty

    private def beforeUpdate() {
        selPrimary = pnlPri.saveSelection[Int](selKeyForPartitions)
        selBackup = pnlBak.saveSelection[Int](selKeyForPartitions)
        selTotals = pnlTotals.saveSelection[(UUID,String)](selKeyForTotals)
    }

    private def afterUpdate() {
        val pr = "Primary keys: {" + number(mdl.primaryKeys) + ":b}"
        val bk = "Backup keys: {" + number(mdl.backupKeys) + ":b}"

        pnlPri.setTotals(pr + "  " + "Partitions count: " + "{" + number(mdl.primaryParts) + ":b}")
        pnlPri.restoreSelection(selPrimary)(selKeyForPartitions)

        pnlBak.setTotals(bk + "  " + "Partitions count: " + "{" + number(mdl.backupParts) + ":b}")
        pnlBak.restoreSelection(selBackup)(selKeyForPartitions)

        pnlTotals.setTotals(pr + "   " + bk)
        pnlTotals.restoreSelection(selTotals)(selKeyForTotals)
    }

    /**
     * Cleanup what needs to be cleaned up.
     */
    override def cleanup() {
        mdl.removeTableModelUpdateListeners(this)
    }
}

/**
 * Cache partitions dialog.
 */
object VisorCachePartitionsDialog {
    /**
     * Opens partitions dialog for given cache.
     *
     * @param cache Cache name.
     * @param win Parent window.
     */
    def openFor(cache: String, win: Window) {
        new VisorCachePartitionsDialog(cache, win).centerShow()
    }
}
