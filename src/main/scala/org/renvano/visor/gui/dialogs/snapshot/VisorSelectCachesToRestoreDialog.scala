package org.renvano.visor.gui.dialogs.snapshot

import java.awt.Window
import javax.swing.table.TableCellRenderer

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.grid.internal.visor.db.VisorSnapshotInfo
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.common.table.VisorFilterRange
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers.VisorNullableNameCellRenderer
import org.renvano.visor.gui.common.table.{VisorFilterableTableModel, VisorTable}
import org.renvano.visor.gui.VisorCollectionUtils._
import org.renvano.visor.gui.common.table.VisorTableFilterTextField
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import scala.collection.JavaConversions._

/**
 * Dialog form to select caches to restore from snapshot.
 */
class VisorSelectCachesToRestoreDialog(snapshot: VisorSnapshotInfo, win: Window) extends VisorDialog(win) {
    /** Caches count label. */
    private[this] val cachesLb = VisorNumberLabel(
        "Caches:",
        <html><b>Total Number</b> Of Caches Available For Restore => %s</html>
    )

    /** Cache selection count label. */
    private[this] val cachesSelLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Caches => %s</html>
    )

    private[this] val mdl = new VisorRestoreCachesTableModel(snapshot)

    private[this] val tbl = VisorTable(mdl, cachesLb, cachesSelLb)

    private[this] val selectAct = VisorAction("Select",
        <html><b>Select</b> Caches And <b>Start Restore</b></html>) { _ =>
        ok()
    }

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Cache Name</b></html>
    )

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]5[]")
        .addBanner("cube_blue", "Select Caches", "Select Caches To Restore From Snapshot")
        .add(
            VisorMigLayoutHelper("ins 0", "[]15[]15[][]push[]15[]5[]15[]5[]")
                .add(cachesLb)
                .add(cachesSelLb)
                .addNamed(filterTf)
                .addButton(tbl.selectAllAction)
                .addButton(tbl.selectNoneAction)
                .addButton(tbl.copyRowsAction)
                .addButton(tbl.exportAction)
                .container
        )
        .add(new JideScrollPane(tbl), "grow")
        .addButtonsPanel("[]15[]", selectAct, closeAct)

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    notResizable(600, 500)

    /**
     * @return Selected caches.
     */
    def selectedCaches: Seq[String] =
        mdl.selectedCaches
}

/**
 * Companion object.
 */
object VisorSelectCachesToRestoreDialog extends Serializable {
    /**
     * Open dialog for restore snapshot.
     *
     * @param snapshot Snapshot instance.
     * @param win Parent window.
     * @return Snapshot instance with selected caches or `None` if operation cancelled.
     */
    def selectCaches(snapshot: VisorSnapshotInfo, win: Window) = {
        if (snapshot.getCacheNames.size() == 1)
            Some(snapshot)
        else {
            val dlg = new VisorSelectCachesToRestoreDialog(snapshot, win)

            dlg.centerShow()

            if (dlg.isOk)
                Some(new VisorSnapshotInfo(snapshot.getSnapshotId, snapshot.isIncremental,
                    snapshot.getInitiatorNodeId, toJavaList(dlg.selectedCaches)))
            else
                None
        }
    }
}

/**
 * Restore caches table model.
 */
private class VisorRestoreCachesTableModel(snapshot: VisorSnapshotInfo) extends VisorFilterableTableModel {
    /** Rows data. */
    private[this] val rows = snapshot.getCacheNames.toSeq

    /**
     * @return Number of columns in underlying collection.
     */
    @impl def getColumnCount(): Int = 1

    /**
     * @param col Column index.
     * @return Name of column with given index.
     */
    override def getColumnName(col: Int): String =
        col match {
            case 0 => "Name"
        }

    /**
     * @param col Column index in model.
     * @return Tool tip for table header.
     */
    @impl def getToolTipTextXml(col: Int) =
        col match {
            case 0 =>
                <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
        }

    /**
     * Checks row on apply filter.
     *
     * @param row Row index for check.
     * @return Filter ranges found in row.
     */
    override protected def filterRow(row: Int): Array[VisorFilterRange] =
        Array(
            findFirstInString(
                escapeName(
                    unfilteredValueAt(row, 0)
                )
            )
        )

    /**
     * @param row Row index in model.
     * @return Text for filtering from given row.
     */
    @impl protected[this] def textToFilter(row: Int): String =
        // This value shouldn't be used, so we return empty string.
        ""

    /**
     * @return Number of rows in underlying collection.
     */
    @impl def unfilteredRowCount: Int =
        rows.size

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Value for given column and row.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): String =
        rows(row)

    /**
     * @param col Column index.
     * @return Renderer for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        col match {
            case 0 => VisorNullableNameCellRenderer.cache((row: Int) => filterRange(row, 0))
        }

    /**
     * @param col Column index.
     * @return Comparator object for given columns.
     */
    override def columnComparator(col: Int) =
        VisorComparator.IGNORE_CASE_STR_COMP

    /**
     * Width in pixels for specified columns.
     *
     * @param col Column index in table model.
     * @return Width in pixels.
     */
    override def columnWidth(col: Int): Double =
        col match {
            case 0 => 100d
        }

    /**
     * Gets value to identify selected row.
     *
     * @param actualRow Actual row index in model.
     * @return Cache name.
     */
    @impl def selectionKeyAt(actualRow: Int): String =
        rows(actualRow)

    /**
     * @return Selected caches.
     */
    def selectedCaches: Seq[String] =
        selectedRows
            .map(actualRowAt)
            .map(actualRow => rows(actualRow))
}
