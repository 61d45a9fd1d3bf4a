/*
 * Wraps a VisorTable over any VisorTableModel in a titled panel that allows multi-interval row
 * selection and puts copy-rows and export buttons above a scrolling table.
 */
package org.renvano.visor.gui.tabs.host

import com.jidesoft.swing.JideScrollPane
import javax.swing.ListSelectionModel
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableModel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Reusable table panel.
 */
class VisorTablePanel(title: String, mdl: VisorTableModel, minRows: Int = 5) extends javax.swing.JPanel {
    /** Table of data. */
    private[this] val tbl = new VisorTable(mdl, minRows)

    tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)

    tbl.addPopup()

    // Three columns wrap after the title and two buttons, with a push gap before the buttons; the
    // scroll pane spans the second row, which fills and grows.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[]push[]5[]", "[][fill,grow]").
        add(VisorStyledLabel(title)).
        add(VisorButton(tbl.copyRowsAction)).
        add(VisorButton(tbl.exportAction)).
        add(new JideScrollPane(tbl), "spanx, growx")
}
