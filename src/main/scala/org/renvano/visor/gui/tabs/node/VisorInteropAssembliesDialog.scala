package org.renvano.visor.gui.tabs.node

import javax.swing._
import javax.swing.event.TableModelEvent
import javax.swing.table._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout._
import org.renvano.visor.gui.VisorGuiUtils._

import java.util.Collection

import scala.collection.JavaConversions._

import org.apache.ignite.internal.util.scala.impl
import com.jidesoft.swing.JideScrollPane
import java.awt.Window

/**
 * Dialog to show interop assemblies.
 */
class VisorInteropAssembliesDialog(win: Window) extends VisorValueDialog[Collection[String]](win) {
    private[this] val totalLb = VisorNumberLabel("Assemblies:", <html><b>Total Number</b> Of Interop Assemblies Showing => %s</html>)
    private[this] val selLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Interop Assemblies => %s</html>)
    private[this] val mdl = new VisorInteropAssembliesTableModel()
    private[this] val tbl = VisorTable(mdl, selLb)

    mdl.addModelChangedListener((_: TableModelEvent) => totalLb.setNumber(tbl.getRowCount))

    private[this] val ovrTbl = VisorOverlayBusyMessage(new JideScrollPane(tbl), "Empty", "No assemblies to show")
    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:", <html>Dynamically <b>Filter</b> Table By <b>Assembly</b></html>, Some(tbl))

    /**
     * @param value Value.
     */
    @impl def setValue(value: Collection[String]) {
        mdl.updateModel(value)

        totalLb.setNumber(mdl.getRowCount)
    }

    mdl.setOverlay(ovrTbl)

    VisorMigLayoutHelper(getContentPane, "ins 10, wrap", "[fill,grow]", "[]5[fill,grow]10[]").
        addBanner("view", "Interop Assemblies", "Detailed Information About Interop Assemblies").
        add({
            VisorMigLayoutHelper("ins 0", "[]5[]15[]5[]push[]5[]15[]5[]").
                add(totalLb).
                add(selLb).
                addNamed(filterTf).
                addButton(tbl.selectAllAction).
                addButton(tbl.selectNoneAction).
                addButton(tbl.exportAction).
                addButton(tbl.copyRowsAction).
                container.asInstanceOf[JPanel]
        }).
        add(ovrTbl.layered()).
        addButtonsPanel("[]", closeAct)

    notResizable(600, 500)
}

/**
 * Interop assembly table model.
 */
class VisorInteropAssembliesTableModel extends VisorFilterableTableModel {
    private var rows = Seq.empty[String]

    /**
     * @param col Column index.
     * @return Cell renderer for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = new VisorTextCellRenderer(2, filterRange = filterRange(_, col))

    @impl def selectionKeyAt(row: Int) = rows(row)

    /**
     * @param row Row index.
     * @param col Column index.
     * @return Base value.
     */
    @impl def unfilteredValueAt(row: Int, col: Int) = rows(row)

    /**
     * @param col Column index.
     * @return Column tool tip.
     */
    @impl def getToolTipText(col: Int): String = xmlElementToString(<html><b>Assemblies</b>{SORT_TOOLTIP_HTML}</html>)

    @impl def unfilteredRowCount: Int = rows.size

    /**
     * @return Count of columns.
     */
    @impl def getColumnCount() = 1

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int) = "Assemblies"

    /**
     * @param values Assembly names.
     */
    def updateModel(values: Collection[String]) {
        eventQueue(() => {
            rows = values.toSeq

            notifyTableDataChanged()
        })
    }

    @impl protected def textToFilter(row: Int): String = rows(row)
}
