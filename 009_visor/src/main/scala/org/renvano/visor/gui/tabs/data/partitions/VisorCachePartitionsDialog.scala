/*
 * Shows how one cache's partitions are spread across nodes, in a dialog with Totals, Primary
 * Partitions and Backup Partitions tabs. A single VisorCachePartitionsTableModel holds the data:
 * its priMdl and bakMdl feed the two partition panels, and the model itself feeds the totals
 * panel. A refresh, from the constructor or the Refresh button, asks the model to reload. The
 * model calls beforeUpdate and afterUpdate around each change, so every tab's selection is saved
 * by key and restored, and the captions are rebuilt. The listeners are removed when the window
 * closes.
 */
package org.renvano.visor.gui.tabs.data.partitions

import org.renvano.visor.gui.tabs.VisorTabbedPane

import com.jidesoft.grid.SortableTableModel
import java.awt.event.{ActionEvent, WindowEvent}
import java.awt.{Dimension, Window}
import java.util.UUID
import javax.swing.JPanel

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorFormat

/**
 * Dialog to show partitions for particular cache.
 */
private class VisorCachePartitionsDialog(cache: String, win: Window) extends VisorDialog(win) {
    val mdl = new VisorCachePartitionsTableModel(cache)

    private val refAct = VisorAction(name = "Refresh", icon = "data_refresh", tooltip = "<html>" +
        "<b>Refresh</b> Dialog Content<br>" +
        "<b>Note:</b> Dialog Does Not Refresh Automatically" +
        "</html>", body = (e: ActionEvent) => {
            // The lambda runs only on a click, after construction, so it may reach pnlTotals even
            // though that field is declared later.
            refresh()
    })

    /**
     * Refresh content of this dialog.
     */
    private def refresh() {
        // Whether backups are shown is read from the totals panel, so this needs pnlTotals to be
        // initialized; the constructor's own call comes after that field and after listener
        // registration.
        mdl.refresh(pnlTotals.isShowBackupPartitions)
    }

    /**
     * Gets key for saving/restoring selection for primary/backup partitions.
     *
     * @param mdl Data model.
     * @param row Selected row.
     */
    private def selKeyForPartitions(mdl: SortableTableModel, row: Int): Int =
        // Column 1 gives the partition number. Selection is kept by that number rather than by row
        // index, so it survives reordering after a reload.
        mdl.getValueAt(row, 1).asInstanceOf[Int]

    /**
     * Gets key for saving/restoring selection for totals.
     *
     * @param mdl Data model.
     * @param row Selected row.
     */
    private def selKeyForTotals(mdl: SortableTableModel, row: Int): (UUID, String) =
        // A totals row is identified by the pair of its UUID in column 0 and its string in column
        // 1.
        mdl.getValueAt(row, 0).asInstanceOf[UUID] -> mdl.getValueAt(row, 1).asInstanceOf[String]

    /** Primary partitions panel. */
    private val pnlPri =
        new VisorCachePartitionsPanel(
            mdl.priMdl,
            "<b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all partitions."
        )

    /** Backup partitions panel. */
    private val pnlBak =
        new VisorCachePartitionsPanel(
            mdl.bakMdl,
            "<b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all partitions."
        )

    /** Totals panel. */
    private val pnlTotals =
        new VisorCachePartitionsTotalsPanel(
            mdl,
            "<p>" +
                "<b>Parts Cnt, %</b> - Percentage deviation of partition counts from average across all nodes." +
            "<p>" +
                "<b>Keys Cnt, %</b> - Percentage deviation of key counts from average across all nodes."
        )

    private val tabPane = new VisorTabbedPane()

    // Dialog content.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .add(new VisorDialogBanner("data_information", "Partitions For Cache\\: " + cache,
            "Partitions Distribution By Nodes"), "north")
        .add(tabPane)
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]")
        .add(VisorButton(refAct))
        .add(VisorButton(closeAct))
        .container, "w pref!, center"
    )

    tabPane.addTab("Totals", pnlTotals)
    tabPane.addTab("Primary Partitions", pnlPri)
    tabPane.addTab("Backup Partitions", pnlBak)

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    /**
     * The same size is used as both preferred and minimum, so the dialog cannot shrink below 650
     * by 450.
     */
    val dim: Dimension = new Dimension(650, 450)

    setPreferredSize(dim)
    setMinimumSize(dim)

    /**
     * Saves selection before update.
     */
    private def beforeUpdate() {
        // Must run before the model changes, while the old rows are still present to read keys
        // from.
        selPrimary = pnlPri.saveSelection(selKeyForPartitions)
        selBackup = pnlBak.saveSelection(selKeyForPartitions)
        selTotals = pnlTotals.saveSelection(selKeyForTotals)
    }

    /**
     * Restores selection after update.
     */
    private def afterUpdate() {
        // Numbers are written in the {value:b} form; the totals tab shows both key counts and no
        // partition counts.
        val pr = "Primary keys: {" + VisorFormat.number(mdl.primaryKeys) + ":b}"
        val bk = "Backup keys: {" + VisorFormat.number(mdl.backupKeys) + ":b}"

        pnlPri.setTotals(pr + "  " + "Partitions count: " + "{" + VisorFormat.number(mdl.primaryParts) + ":b}")
        // Rows whose saved key no longer exists after the reload cannot be matched by key.
        pnlPri.restoreSelection(selPrimary, selKeyForPartitions)

        pnlBak.setTotals(bk + "  " + "Partitions count: " + "{" + VisorFormat.number(mdl.backupParts) + ":b}")
        pnlBak.restoreSelection(selBackup, selKeyForPartitions)

        pnlTotals.setTotals(pr + "   " + bk)
        pnlTotals.restoreSelection(selTotals, selKeyForTotals)
    }

    // Register table model listeners.
    mdl.addTableModelUpdateListeners(this, beforeUpdate, afterUpdate)

    // Initialize partitions model.
    refresh()

    /** Selected primary partitions. */
    private var selPrimary: Seq[Int] = Seq.empty

    /** Selected backup partitions. */
    private var selBackup: Seq[Int] = Seq.empty

    /** Selected rows in totals table. */
    private var selTotals: Seq[(UUID, String)] = Seq.empty

    /**
     * Window closed handler.
     *
     * @param evt Window event.
     */
    override def windowClosed(evt: WindowEvent) {
        // Stops the shared model from calling beforeUpdate and afterUpdate on a closed dialog.
        mdl.removeTableModelUpdateListeners(this)
    }
}

/**
 * Partitions dialog. This dialog shows partitions for particular cache.
 */
object VisorCachePartitionsDialog {
    /**
     * Creates and opens dialog.
     *
     * @param cache Cache name to open dialog for.
     * @param win Parent window.
     */
    def openFor(cache: String, win: Window) {
        // Each call builds a new dialog with its own model, so two dialogs for the same cache
        // refresh independently.
        new VisorCachePartitionsDialog(cache, win).centerShow()
    }
}
