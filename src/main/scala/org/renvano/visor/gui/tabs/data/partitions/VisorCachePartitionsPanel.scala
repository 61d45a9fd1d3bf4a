package org.renvano.visor.gui.tabs.data.partitions

import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.{VisorNumberLabel, VisorOverlayBusyMessage, VisorStyledLabel, VisorButton}
import org.renvano.visor.gui.VisorGuiUtils._
import com.jidesoft.grid.SortableTableModel
import com.jidesoft.swing.JideScrollPane
import java.awt.event.ActionEvent
import javax.swing.JPanel
import org.renvano.visor.gui.common.VisorCheckBox
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Visor panel with cache partitions data.
 */
class VisorCachePartitionsPanel(
    tblMdl: VisorTableModel,
    agenda: String
    ) extends JPanel {
    protected val tbl = new VisorTable(tblMdl)

    /** Overlay message for case when table is empty. */
    private[this] val ovrMessage = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Results To Show",
        "Check Cache Configuration"
    )

    /** Banner sub-panel. */
    protected val mlhBanner = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")

    // Assign overlay to model.
    tblMdl.setOverlay(ovrMessage)

    {
        VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]5[]")
            .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]push[]5[]15[]5[]")
                .add(mlhBanner.container)
                .add(VisorButton(tbl.selectAllAction))
                .add(VisorButton(tbl.selectNoneAction))
                .add(VisorButton(tbl.copyRowsAction))
                .add(VisorButton(tbl.exportAction))
                .container)
            .add(ovrMessage.layered)
            .add(VisorStyledLabel.agenda(agenda))
    }

    def saveSelection[T](selKey: (SortableTableModel, Int) => T) = tbl.saveSelection(selKey)

    def restoreSelection[T](sel: collection.Seq[T], selKey: (SortableTableModel, Int) => T) {
        tbl.restoreSelection(sel, selKey)
    }
}

/**
 * Visor panel with cache backup partitions data.
 */
class VisorCacheBackupPartitionsPanel(partsMdl: VisorTableModel, agenda: String)
    extends VisorCachePartitionsPanel(partsMdl, agenda) {
    private[this] val backupKeysCntLb = VisorNumberLabel("Backup keys:",
        xmlElementToString(<html><b>Total Number</b> Of Backup Keys Showing => %s</html>))

    private[this] val partitionsCntLb = VisorNumberLabel("Partitions:",
        xmlElementToString(<html><b>Total Number</b> Of Partitions Showing => %s</html>))

    mlhBanner.add(backupKeysCntLb).add(partitionsCntLb)

    /**
     * @param backupCnt Backup keys count to show in UI.
     * @param partitionsCnt Partition count to show in UI.
     */
    def setKeysCnt(backupCnt: Int, partitionsCnt: Int) {
        backupKeysCntLb.setNumber(backupCnt)
        partitionsCntLb.setNumber(partitionsCnt)
    }
}

/**
 *  Visor panel with cache primary partitions data.
 */
class VisorCachePrimaryPartitionsPanel(partsMdl: VisorTableModel, agenda: String)
    extends VisorCachePartitionsPanel(partsMdl, agenda) {
    private[this] val primaryKeysCntLb = VisorNumberLabel("Primary keys:",
        xmlElementToString(<html><b>Total Number</b> Of Primary Keys Showing => %s</html>))

    private[this] val partitionsCntLb = VisorNumberLabel("Partitions:",
        xmlElementToString(<html><b>Total Number</b> Of Partitions Showing => %s</html>))

    mlhBanner.add(primaryKeysCntLb).add(partitionsCntLb)

    /**
     * @param primCnt Primary keys count to show in UI.
     * @param partitionsCnt Partition count to show in UI.
     */
    def setKeysCnt(primCnt: Int, partitionsCnt: Int) {
        primaryKeysCntLb.setNumber(primCnt)
        partitionsCntLb.setNumber(partitionsCnt)
    }
}

/**
 *  Visor panel with cache partitions totals data.
 */
class VisorCachePartitionsTotalsPanel(partsMdl: VisorCachePartitionsTableModel,
    agenda: String) extends VisorCachePartitionsPanel(partsMdl.totalsMdl, agenda) {

    /** Primary keys count label in panel header. */
    private[this] val primaryKeysCntLb = VisorNumberLabel("Primary keys:",
        xmlElementToString(<html><b>Total Number</b> Of Primary Keys Showing => %s</html>))

    /** Backup keys count label in panel header. */
    private[this] val backupKeysCntLb = VisorNumberLabel("Backup keys:",
        xmlElementToString(<html><b>Total Number</b> Of Backup Keys Showing => %s</html>))

    /** Show backup partitions checkbox in panel header. */
    private val showBackupsCb = VisorCheckBox("Show backup partitions",
        "Show Information For Backup Partitions In Table", false,
        (e: ActionEvent) => showBackupsCbChanged())

    /**
     * Partitions backups checkbox changed listener.
     */
    private[this] def showBackupsCbChanged() {
        partsMdl.refresh(isShowBackupPartitions)
    }

    mlhBanner.add(primaryKeysCntLb).add(backupKeysCntLb).add(showBackupsCb)

    def isShowBackupPartitions: Boolean = showBackupsCb.isSelected

    /**
     * @param primCnt Primary keys count to show in UI.
     * @param backupCnt Backup keys count to show in UI.
     */
    def setKeysCnt(primCnt: Int, backupCnt: Int) {
        primaryKeysCntLb.setNumber(primCnt)
        backupKeysCntLb.setNumber(backupCnt)
    }
}
