/*
 * A reusable panel that shows a table with select, copy and export buttons over a totals label, a
 * centred message when the table is empty, and an agenda line at the bottom. The subclass fills
 * that table from the totals model of a partitions table model and adds a checkbox that reloads
 * the model with or without backup partitions. Callers save the selection before the data changes
 * and restore it afterwards, and the restore is what shows or hides the empty-table message.
 */
package org.renvano.visor.gui.tabs.data.partitions

import com.jidesoft.grid.SortableTableModel
import com.jidesoft.swing.JideScrollPane
import java.awt.event.{ActionEvent, ActionListener}
import javax.swing.{JCheckBox, JPanel}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.{VisorButton, VisorOverlayBusyMessage, VisorStyledLabel}
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Basic panel representing cache partitions table.
 *
 * @param tblMdl Table model.
 * @param agenda Panel agenda.
 */
class VisorCachePartitionsPanel(tblMdl: VisorTableModel, agenda: String) extends JPanel {
    /** Table with entries. */
    protected val tbl = new VisorTable(tblMdl)

    /** Overlay busy panel. */
    private[this] val ovrMessage = VisorOverlayBusyMessage(
        new JideScrollPane(tbl), "No Results To Show", "Check Cache Configuration"
    )

    /** Totals label. */
    private[this] val totalsLb = VisorStyledLabel("")

    /** Banner panel. */
    protected val mlhBanner = VisorMigLayoutHelper(new JPanel())
        .add(totalsLb)

    // Three stacked rows: the banner and button bar, the table inside the overlay, and the agenda;
    // only the middle row takes spare height. In the bar, "push" sends the banner to the left and
    // the four buttons to the right.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]5[]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]5[]15[]5[]")
            .add(mlhBanner.container)
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(ovrMessage.layered)
        .add(VisorStyledLabel.agenda(agenda))

    /**
     * Update totals.
     *
     * @param totals Totals to show in corner.
     */
    def setTotals(totals: String) {
        // Styled text, so the totals string may carry the same markup the other labels use.
        totalsLb.setStyledText(totals)
    }

    /**
     * @param selKey Function to obtain selection key from row.
     * @return Current selection.
     */
    def saveSelection[T](selKey: (SortableTableModel, Int) => T): Seq[T] =
        // The key function reads a value from the model for each selected row index, so the
        // selection can be found again by value after the rows are rebuilt or re-sorted.
        tbl.saveSelection(selKey)

    /**
     * @param sel Selection to restore.
     * @param selKey Function to obtain selection key from row.
     */
    def restoreSelection[T](sel: Seq[T], selKey: (SortableTableModel, Int) => T) {
        // Keys no longer found in the new rows cannot be reselected.
        tbl.restoreSelection(sel, selKey)

        // This is the panel's only switch for the overlay, so "No Results To Show" appears or goes
        // away only when a caller restores the selection after an update.
        ovrMessage.showMessage(tbl.getRowCount == 0)
    }
}

/**
 * Panel representing cache partitions table with totals.
 *
 * @param partsMdl Table model.
 * @param agenda Panel agenda.
 */
class VisorCachePartitionsTotalsPanel(partsMdl: VisorCachePartitionsTableModel, agenda: String)
    extends VisorCachePartitionsPanel(partsMdl.totalsMdl, agenda) {
    /** Show backups checkbox. */
    private val showBackupsCb = new JCheckBox("Show backup partitions")

    /** @return `True` if backups should be shown in totals table. */
    def isShowBackupPartitions: Boolean = showBackupsCb.isSelected

    // Registered in the subclass constructor, after the parent panel is fully laid out.
    showBackupsCb.addActionListener(new ActionListener() {
        def actionPerformed(e: ActionEvent) {
            // Every toggle reloads the whole model, passing the current checkbox state.
            partsMdl.refresh(isShowBackupPartitions)
        }
    })

    // Appended after the totals label in the parent's banner, 15 pixels to its right.
    mlhBanner.add(showBackupsCb, "gapleft 15")
}
