package org.renvano.visor.gui.dialogs.cache

import com.jidesoft.swing.JideScrollPane
import java.awt.Window
import java.awt.event.ActionEvent
import javax.swing.event.ListSelectionEvent
import javax.swing.table.TableCellRenderer
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.VisorGuiUtils._

import scala.collection.Seq

/**
 * Cache group dialog.
 *
 * @param win Parent window.
 */
private class VisorCacheGroupsDialog(win: Window) extends VisorDialog(win) {
    closeAct.setName("Cancel")
    closeAct.setTooltip(<html><b>Closes</b> Cache Groups Dialog</html>)

    private[this] val selectGroupAct: VisorAction = VisorAction("Select",
        <html><b>Select</b> Cache Group</html>,
        "navigate_check",
        toggle = false) ((a: ActionEvent) => {
        ok()
        println("SELECT")
    })

    private[this] val mdl = new VisorCacheGroupsTableModel

    private[this] val tbl = VisorTable(mdl)(getName)

    tbl.singleSelection()

    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting) {
            selectGroupAct.setEnabled(tbl.getSelectedRowCount > 0)
        }
    })

    tbl.setDoubleClickAndEnterActions(selectGroupAct)

    private[this] val filterTf =
        VisorTableFilterTextField(mdl, "Filter:", <html>Dynamically <b>Filter</b> Caches  By Name</html>)

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl))("No Cache Groups", "Cache groups not available.")

    mdl.setOverlay(ovrMsg)

    // Arrange UI.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[]10[fill,grow]10[]")
        .addBanner("data_information", "Cache Groups", "List Of Cache Groups")
        .add(VisorMigLayoutHelper("ins 0", "[][fill,grow]15[]5[]15[]5[]")
            .addNamed(filterTf)
            .addButton(tbl.selectAllAction)
            .addButton(tbl.selectNoneAction)
            .addButton(tbl.copyRowsAction)
            .addButton(tbl.exportAction)
            .container)
        .add(ovrMsg.layered(), "spanx, growx")
        .addButtonsPanel("[]15[]",
            selectGroupAct,
            closeAct
    )

    // Set default button.
    setDefaultAction(closeAct, focused = false)

    // Set ESC action.
    setEscAction(closeAct)

    // Set active control.
    setActiveControl(filterTf)

    notResizable(500, 500)

    /**
     * Get a selected cache group.
     *
     * @return Option of cache group name.
     */
    def selectedGroup(): Option[String] = mdl.selection().headOption.map(_.group)
}

object VisorCacheGroupsDialog extends Serializable {
    /**
     * Returns cache group name.
     *
     * @param win Parent window.
     */
    def openFor(win: Window): Option[String] = {
        val dlg = new VisorCacheGroupsDialog(win)

        dlg.centerShow()

        if (dlg.isOk())
            dlg.selectedGroup()
        else
            None
    }
}

/**
 * Cache group row.
 *
 * @param name Cache name.
 * @param displayName Group name to display.
 * @param group Group name.
 */
case class VisorCacheGroupRow(
    name: String,
    displayName: String,
    group: String
)

/**
 * Cache group dialog model.
 */
class VisorCacheGroupsTableModel extends VisorFilterableTableModel {
    private[this] val rows: Seq[VisorCacheGroupRow] = VisorGuiModel.cindy.cacheConfigurations.map(ccfg => {
        VisorCacheGroupRow(ccfg.getName, coalesce(ccfg.getGroupName, "n/a"), coalesce(ccfg.getGroupName, "Caches without group"))
    }).sortBy(c => c.displayName + c.name)

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount() = 2

    /**
     * Get column display name.
     *
     * @param col Column index in data model.
     * @return Display name.
     */
    override def getColumnName(col: Int) = col match {
        case 0 => "Group"
        case 1 => "Cache"
    }

    /**
     * Gets column tooltip.
     *
     * @param col Column index in data model.
     */
    @impl def getToolTipTextXml(col: Int): xml.Elem = col match {
        case 0 =>
            <html><b>Cache Group</b>{SORT_TOOLTIP_HTML}</html>

        case 1 =>
            <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
    }

    /**
     * Gets list of keys matching filter.
     *
     * @param row Filtered row index.
     * @return Filter range.
     */
    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        Array(
            findFirstInString(unfilteredValueAt(row, 0).toString),
            findFirstInString(unfilteredValueAt(row, 1).toString)
        )
    }

    /**
     * Gets text to filter for given row in underlying model.
     *
     * @param row Row in filtered model.
     * @return Text to filter.
     */
    @impl protected[this] def textToFilter(row: Int) = {
        ""
    }

    /**
     * @return Number of rows.
     */
    @impl def unfilteredRowCount: Int = rows.size

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Value for cell.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.displayName
            case 1 => r.name
        }
    }

    /**
     * Returns the cell renderer.
     *
     * @param col Column index in data model.
     * @return Cell renderers.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(2, filterRange = row => filterRange(row, 0))

        case 1 => new VisorTextCellRenderer(2, filterRange = row => filterRange(row, 1))
    }

    /**
     * Gets column comparator.
     *
     * @param col Column index
     * @return Column comparator object.
     */
    override def columnComparator(col: Int) = VisorComparator.IGNORE_CASE_STR_COMP

    override def columnWidth(col: Int) = col match {
        case 0 => 50d
        case 1 => 50d
    }

    /**
     * @param actualRow Actual row.
     * @return Cache group row.
     */
    @impl def selectionKeyAt(actualRow: Int): VisorCacheGroupRow = rows(actualRow)
}
