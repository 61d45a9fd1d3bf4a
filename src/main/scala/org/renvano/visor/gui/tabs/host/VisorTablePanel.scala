/*
 * Lays out a model's table under a header row that holds a title and two buttons for the table's
 * own copy-rows and export actions. The table sits in a scroll pane below the header and takes the
 * remaining height.
 */
package org.renvano.visor.gui.tabs.host

import org.renvano.visor.gui.common.table.{VisorTableModel, VisorTable}
import javax.swing.{JPanel, ListSelectionModel}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import com.jidesoft.swing.JideScrollPane

/**
 * Custom table panel with header.
 *
 * @param title Panel title.
 * @param mdl Panel model.
 * @param minRows Minimal rows to be shown.
 */
class VisorTablePanel(title: String, mdl: VisorTableModel, minRows: Int = 5) extends JPanel {
    private[this] val tbl = new VisorTable(mdl, minRows = minRows)

    tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)

    tbl.addPopup()

    // A push gap sends the two buttons, 5 px apart, to the right of the title, and wrap starts the
    // table's row after the third column. The second row grows to fill, and the scroll pane spans
    // all three columns.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[]push[]5[]", "[][fill,grow]")
        .add(VisorStyledLabel(title))
        .add(VisorButton(tbl.copyRowsAction))
        .add(VisorButton(tbl.exportAction))
        .add(new JideScrollPane(tbl), "spanx, growx")
}
