package org.renvano.visor.gui.tabs.data.partitions

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.common.{VisorPanel, VisorCheckBox, VisorNumberLabel, VisorOverlayBusyMessage, VisorStyledLabel}
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import com.jidesoft.swing.JideScrollPane

/**
 * Base panel for table with Cache partitions model.
 */
class VisorCachePartitionsPanel(tblMdl: VisorTableModel, agenda: xml.Elem)
    extends VisorPanel {
    protected val tbl = VisorTable(tblMdl, VisorCachePartitionsDialog.getClass.getSimpleName)

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Results To Show",
        "Check cache configuration.")

    protected val banner = VisorMigLayoutHelper("ins 0", "[]15[]")

    tblMdl.setOverlay(ovrMsg)

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]5[]")
        .add(
            VisorMigLayoutHelper("ins 0", "[]push[]5[]15[]5[]")
                .add(banner.container)
                .addButton(tbl.selectAllAction)
                .addButton(tbl.selectNoneAction)
                .addButton(tbl.copyRowsAction)
                .addButton(tbl.exportAction)
                .container
        )
        .add(ovrMsg.layered)
        .add(VisorStyledLabel.agenda(agenda))
}

/**
 * Panel for table with Cache backup partitions model.
 */
class VisorCacheBackupPartitionsPanel(partsMdl: VisorTableModel, agenda: xml.Elem)
    extends VisorCachePartitionsPanel(partsMdl, agenda) {
    private[this] val backupKeysCntLb = VisorNumberLabel(
        "Backup Keys:",
        <html><b>Total Number</b> Of Backup Keys Showing => %s</html>
    )

    private[this] val partitionsCntLb = VisorNumberLabel(
        "Partitions:",
        <html><b>Total Number</b> Of Partitions Showing => %s</html>
    )

    banner.add(backupKeysCntLb).add(partitionsCntLb)

    def setKeysCnt(backupCnt: Long, partitionsCnt: Int) {
        backupKeysCntLb.setNumber(backupCnt)
        partitionsCntLb.setNumber(partitionsCnt)
    }
}

/**
 * Panel for table with Cache primary partitions model.
 */
class VisorCachePrimaryPartitionsPanel(partsMdl: VisorTableModel, agenda: xml.Elem)
    extends VisorCachePartitionsPanel(partsMdl, agenda) {
    private[this] val primaryKeysCntLb = VisorNumberLabel(
        "Primary Keys:",
        <html><b>Total Number</b> Of Primary Keys Showing => %s</html>
    )

    private[this] val partitionsCntLb = VisorNumberLabel(
        "Partitions:",
        <html><b>Total Number</b> Of Partitions Showing => %s</html>
    )

    banner.add(primaryKeysCntLb).add(partitionsCntLb)

    def setKeysCnt(primCnt: Long, partitionsCnt: Int) {
        primaryKeysCntLb.setNumber(primCnt)
        partitionsCntLb.setNumber(partitionsCnt)
    }
}

/**
 * Panel for table with Cache partitions totals model.
 */
class VisorCachePartitionsTotalsPanel(partsMdl: VisorCachePartitionsTableModel, agenda: xml.Elem)
    extends VisorCachePartitionsPanel(partsMdl.totalsMdl, agenda) {
    // Backup check box event listener.
    private[this] def showBackupsCbChanged() {
        partsMdl.refresh(None, None, isShowBackupPartitions)
    }

    private[this] val primaryKeysCntLb = VisorNumberLabel(
        "Primary Keys:",
        <html><b>Total Number</b> Of Primary Keys Showing => %s</html>
    )

    private[this] val backupKeysCntLb = VisorNumberLabel(
        "Backup Keys:",
        <html><b>Total Number</b> Of Backup Keys Showing => %s</html>
    )

    private val showBackupsCh = VisorCheckBox(
        "Show Backup Partitions",
        <html>Show Information For Backup Partitions In Table</html>,
        false,
        _ => showBackupsCbChanged()
    )

    banner.add(primaryKeysCntLb).add(backupKeysCntLb).add(showBackupsCh)

    /**
     * @return `True` if backup partitions should be included in output.
     */
    def isShowBackupPartitions: Boolean = showBackupsCh.isSelected

    def setKeysCnt(primCnt: Long, backupCnt: Long) {
        primaryKeysCntLb.setNumber(primCnt)
        backupKeysCntLb.setNumber(backupCnt)
    }
}
