package org.renvano.visor.gui.tabs.host

import javax.swing.JPanel
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.table.{VisorTableModel, VisorTable}

/**
 * Basic information about some IPs table.
 *
 * @param title Table title.
 * @param mdl Table data model.
 * @param prefName Preference name.
 */
class VisorTablePanel(title: String, mdl: VisorTableModel, prefName: String) extends JPanel {
    private[this] val tbl = VisorTable(mdl, prefName)

    // Title takes the first, growing column so both buttons sit at the right. The scroll pane
    // spans the second row, the only one that grows.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]15[]5[]", "[][fill,grow]")
        .add(VisorStyledLabel(title))
        .addButton(tbl.copyRowsAction)
        .addButton(tbl.exportAction)
        .add(new JideScrollPane(tbl), "spanx, growx")
}
