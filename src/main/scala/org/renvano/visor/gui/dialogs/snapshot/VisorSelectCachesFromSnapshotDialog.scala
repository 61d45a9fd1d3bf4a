package org.renvano.visor.gui.dialogs.snapshot

import java.awt.Window
import java.awt.event.ActionEvent
import javax.swing.table.TableCellRenderer

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.grid.internal.visor.database.snapshot.VisorSnapshotInfo
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.VisorCollectionUtils.toJavaList
import org.renvano.visor.gui.common.renderers.VisorNullableNameCellRenderer
import org.renvano.visor.gui.common.table.{VisorFilterRange, VisorFilterableTableModel, VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.common.{VisorAction, VisorDialog, VisorNumberLabel, VisorSelectedNumberLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import scala.collection.JavaConversions._
import scala.xml.Elem

/**
 * Select caches from snapshot dialog.
 */
class VisorSelectCachesFromSnapshotDialog(
    snapshot: VisorSnapshotInfo,
    dialogIcon: String,
    dialogTitle: String,
    actionTip: Elem,
    win: Window
) extends VisorDialog(win) {
    private[this] val cachesLb = VisorNumberLabel("Caches:", <html><b>Total Number</b> Of Caches In Snapshot => %s</html>)

    private[this] val cachesSelLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Caches => %s</html>)

    private[this] val mdl = new VisorSnapshotCachesTableModel(snapshot)

    private[this] val tbl = VisorTable(mdl, "SnapshotsTab", cachesLb, cachesSelLb)

    private[this] val selectAct = VisorAction("Select", actionTip, (e: ActionEvent) => ok())

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:", <html>Dynamically <b>Filter</b> Table By <b>Cache Name</b></html>)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]5[]")
        .addBanner(dialogIcon, "Select Caches", dialogTitle)
        .add(VisorMigLayoutHelper("ins 0", "[]15[]15[][]push[]15[]5[]15[]5[]")
            .add(cachesLb)
            .add(cachesSelLb)
            .addNamed(filterTf)
            .addButton(tbl.selectAllAction)
            .addButton(tbl.selectNoneAction)
            .addButton(tbl.copyRowsAction)
            .addButton(tbl.exportAction)
            .container)
        .add(new JideScrollPane(tbl), "grow")
        .addButtonsPanel("[]15[]", selectAct, closeAct)

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    notResizable(600, 500)

    /**
     * Selected caches.
     *
     */
    def selectedCaches: Seq[String] = mdl.selectedCaches
}

/**
 * Visor caches table model.
 */
private class VisorSnapshotCachesTableModel(snapshot: VisorSnapshotInfo) extends VisorFilterableTableModel {
    private[this] val rows = snapshot.getCacheNames.toSeq

    @impl def getColumnCount(): Int = 1

    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
    }

    @impl def getToolTipTextXml(col: Int): Elem = col match {
        case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
    }

    override protected def filterRow(row: Int): Array[VisorFilterRange] =
        Array(findFirstInString(escapeName(unfilteredValueAt(row, 0))))

    @impl protected[this] def textToFilter(row: Int): String = ""

    @impl def unfilteredRowCount: Int = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): String = rows(row)

    /**
     * @param col Column index.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => VisorNullableNameCellRenderer.cache(filterRange(_, 0))
    }

    override def columnComparator(col: Int) = VisorComparator.IGNORE_CASE_STR_COMP

    override def columnWidth(col: Int): Double = col match {
        case 0 => 100
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow)

    /**
     * Get selected caches.
     *
     */
    def selectedCaches: Seq[String] =
        selectedRows.map(actualRowAt).map(rows)
}

/**
 * Companion object.
 */
object VisorSelectCachesFromSnapshotDialog {
    /**
     * Open caches selection dialog.
     */
    def selectCaches(
        snapshot: VisorSnapshotInfo,
        dialogIcon: String,
        dialogTitle: String,
        actionTip: Elem,
        win: Window
    ): Option[VisorSnapshotInfo] = {
        if (snapshot.getCacheNames.size() == 1)
            Some(snapshot)
        else {
            val dlg = new VisorSelectCachesFromSnapshotDialog(snapshot, dialogIcon, dialogTitle, actionTip, win)

            dlg.centerShow()

            if (dlg.isOk)
                Some(new VisorSnapshotInfo.Builder()
                    .withSnapshotId(snapshot.getSnapshotId)
                    .withFullSnapshot(snapshot.isFullSnapshot)
                    .withCacheNames(toJavaList(dlg.selectedCaches))
                    .withMessage("[src=Visor GUI, user=" + System.getProperty("user.name") + "]")
                    .build())
            else
                None
        }
    }
}
