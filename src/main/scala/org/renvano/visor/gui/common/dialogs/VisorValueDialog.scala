package org.renvano.visor.gui.common.dialogs

import java.awt.Window

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.table.{VisorFilterableTableModel, VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common._

/**
 * Simple value dialog with filter table.
 */
abstract class VisorValueDialog[T](
    win: Window,
    objFullName: String,
    objShortName: String,
    filterTip: scala.xml.Elem,
    protected val mdl: VisorValueTableModel[T]
) extends VisorDialog(win) {
    protected var value: Option[T] = None

    protected val totalLb = VisorNumberLabel("%s:".format(objShortName),
        <html><b>Total Number</b> Of {objFullName} Showing => %s</html>
    )

    protected val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> {objFullName} => %s</html>
    )

    protected val tbl = VisorTable(mdl, getName, totalLb, selLb)

    protected val ovrTbl = VisorOverlayBusyMessage(new JideScrollPane(tbl), "Empty", "No " + objFullName.toLowerCase + " to show")

    protected val filterTf = VisorTableFilterTextField(mdl, "Filter:", filterTip, Some(tbl))

    mdl.setOverlay(ovrTbl)

    // Create layout.
    createLayout()

    // Set dialogs sizes.
    notResizable(600, 500)

    protected def createLayout() {
        VisorMigLayoutHelper(getContentPane, "ins 10, wrap", "[fill,grow]", "[]5[fill,grow]10[]").
            addBanner("view", objFullName, "Detailed Information About " + objFullName).
            addPanel("[]15[]15[]5[]15:push[]5[]15[]5[]", totalLb, selLb, filterTf, tbl.popupActions).
            add(ovrTbl.layered).
            addButtonsPanel("[]", closeAct)
    }

    def setValue(value: T) {
        this.value = Option(value)

        mdl.updateModel(value)

        totalLb.setNumber(mdl.getRowCount)
    }
}

abstract class VisorValueTableModel[T] extends VisorFilterableTableModel {
    def updateModel(values: T)
}
