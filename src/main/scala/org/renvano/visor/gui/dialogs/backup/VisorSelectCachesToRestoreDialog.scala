package org.renvano.visor.gui.dialogs.backup

import org.renvano.visor.gui.VisorCollectionUtils._
import javax.swing.table.TableCellRenderer
import java.awt.Window

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers.VisorNullableNameCellRenderer
import org.renvano.visor.gui.common.table._

import scala.collection.JavaConversions._
import org.renvano.grid.internal.visor.db.VisorBackupInfo
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import scala.xml.Elem

/**
 * Select caches to restore from backup dialog.
 *
 * @param backup Backup to select caches to restore for.
 * @param win Parent window.
 */
class VisorSelectCachesToRestoreDialog(
    backup: VisorBackupInfo,
    win: Window
) extends VisorDialog(win) {
    // Caches label.
    private[this] val cachesLb =
        VisorNumberLabel(
            "Caches:",
            <html><b>Total Number</b> Of Caches Available For Restore => %s</html>, 0)

    // Caches selected label.
    private[this] val cachesSelLb =
        VisorSelectedNumberLabel(
            <html><b>Number Of Selected</b> Caches => %s</html>
        )

    /** Table model. */
    private[this] val mdl = new VisorRestoreCachesTableModel(backup)

    /** Table. */
    private[this] val tbl = VisorTable(mdl)(cachesLb, cachesSelLb)

    /** Select action. */
    private[this] val selectAct = VisorAction("Select", <html><b>Select</b> Caches And <b>Start Restore</b></html>) {
        _ => ok()
    }

    /** Filter field. */
    private[this] val filterTf =
        VisorTableFilterTextField(
            mdl,
            "Filter:",
            <html>Dynamically <b>Filter</b> Table By <b>Cache Name</b></html>
        )

    // Lay out components.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]5[]")
        .addBanner("cube_blue", "Select Caches", "Select Caches To Restore From Backup")
        .add(
            VisorMigLayoutHelper("ins 0", "[]15[]15[][]push[]15[]5[]15[]5[]")
                .add(cachesLb)
                .add(cachesSelLb)
                .addNamed(filterTf)
                .addButton(tbl.selectAllAction)
                .addButton(tbl.selectNoneAction)
                .addButton(tbl.copyRowsAction)
                .addButton(tbl.exportAction).container)
        .add(new JideScrollPane(tbl), "grow")
        .addButtonsPanel("[]15[]", Seq(selectAct, closeAct))

    setDefaultAction(closeAct)

    setEscAction(closeAct)

    notResizable(600, 500)

    /**
     * @return List of selected cache names.
     */
    def selectedCaches: Seq[String] = mdl.selectedCaches
}

object VisorSelectCachesToRestoreDialog {
    /**
     * @param backup Backup info.
     * @param win Parent window.
     */
    def selectCaches(backup: VisorBackupInfo, win: Window): Option[VisorBackupInfo] = {
        if (backup.getCacheNames.size == 1) {
            Some(backup)
        }
        else {
            val dlg = new VisorSelectCachesToRestoreDialog(backup, win)

            dlg.centerShow()

            if (dlg.isOk) {
                Some(new VisorBackupInfo(
                    backup.getBackupId,
                    backup.isIncremental,
                    backup.getInitiatorNodeId,
                    toJavaList(dlg.selectedCaches))
                )
            }
            else
                None
        }
    }
}

/**
 * Caches table model.
 *
 * @param backup Backup with caches.
 */
private class VisorRestoreCachesTableModel(backup: VisorBackupInfo) extends VisorFilterableTableModel {
    /** Table rows */
    private[this] val rows: Seq[String] = collectionAsScalaIterable(backup.getCacheNames).toSeq

    @impl def getColumnCount(): Int = 1

    /**
     * Get column name by number.
     *
     * @param col Column number.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
    }

    /**
     * Get column descriptions by number.
     *
     * @param col Column number.
     * @return Column descriptions.
     */
    @impl def getToolTipTextXml(col: Int): Elem = col match {
        case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
    }

    override protected def filterRow(row: Int): Array[VisorFilterRange] =
        Array(findFirstInString(escapeName(unfilteredValueAt(row, 0))))

    @impl protected[this] def textToFilter(row: Int): String =
        ""

    @impl def unfilteredRowCount: Int =
        rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): String = rows(row)

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => VisorNullableNameCellRenderer.cache(filterRange(_, 0))
    }

    override def columnComparator(col: Int): Some[VisorComparator[AnyRef]] = VisorComparator.IGNORE_CASE_STR_COMP

    override def columnWidth(col: Int): Double = col match {
        case 0 => 100d
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow)

    def selectedCaches: Seq[String] = selectedRows map actualRowAt map (rows(_))
}
