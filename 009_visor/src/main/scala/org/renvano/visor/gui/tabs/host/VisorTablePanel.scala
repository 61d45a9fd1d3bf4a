/*
 * Wraps a table model in a titled panel. The header row holds the title on the left, with
 * copy-rows and export buttons pushed to the right. The scrollable table fills the growing row
 * beneath it.
 */
package org.renvano.visor.gui.tabs.host

import javax.swing.JPanel

import org.renvano.visor.gui.common.table.{VisorTableModel, VisorTable}
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.{VisorButton, VisorStyledLabel}

/**
 * Panel that contains table.
 */
class VisorTablePanel(title: String, mdl: VisorTableModel, minRows: Int = 5)
    extends JPanel {
    // Table with the model's data.
    private[this] val tbl = new VisorTable(mdl, minRows = minRows)

    // Lets users pick several separate row ranges at once.
    tbl.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)

    // Attaches the table's context menu.
    tbl.addPopup()

    // Layout configuration.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[]push[]5[]", "[][fill,grow]")
        .add(VisorStyledLabel(title))
        .add(VisorButton(tbl.copyRowsAction))
        .add(VisorButton(tbl.exportAction))
        .add(new JideScrollPane(tbl), "spanx, growx")
}
