/*
 * Shows one collection's ranges in a table, with range and document totals in a toolbar above it.
 * The table model gets this panel as its listener, and its updates reach updated, which rereads
 * the totals from the model. refresh only hands the reload to the model. The layout is built last,
 * once every component exists.
 */
package org.renvano.visor.gui.tabs.mongo

import org.renvano.visor.gui.common.table.{VisorTable, VisorDynamicTableModelListener}
import org.renvano.visor.gui.common.{VisorOverlayBusyMessage, VisorStyledLabel, VisorPanel}
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing.JPanel

import com.jidesoft.swing.JideScrollPane

/**
 * Panel of mongo ranges information.
 */
class VisorMongoRangesPanel(collection: String, primary: Boolean) extends VisorPanel
with VisorDynamicTableModelListener {
    /**
     * The model gets this panel as its listener, so model updates call updated below.
     */
    private val mdl = new VisorMongoRangesTableModel(collection, primary, this)

    /**
     * Both labels show zero until the first call to updated.
     */
    private val rangesLb = VisorStyledLabel("", "Number Of Ranges => %s").
        setNumberTitled("Ranges:", 0)

    private val docsLb = VisorStyledLabel("", "Total Number Of Documents => %s").
        setNumberTitled("Documents:", 0)

    private val tbl = new VisorTable(mdl)

    tbl.addPopup()

    private val ovr = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Results To Show",
        "Check MongoDB Accelerator Configuration")

    // The overlay wraps the table, which needs the model, so the overlay is handed to the model
    // afterwards.
    mdl.setOverlay(ovr)

    def refresh() {
        mdl.refresh()
    }

    /** Updated ranges and documents information. */
    override def updated(changed: Boolean) {
        super.updated(changed)

        // Each table row is one range, so the row count is the range total.
        rangesLb.setNumberTitled("Ranges:", mdl.getRowCount)
        docsLb.setNumberTitled("Documents:", mdl.totalDocuments)
    }

    // Three rows: a toolbar of totals and table buttons, then the overlaid table that grows to
    // fill the space, then a legend line.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[][fill,grow][]").
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]").
                add(rangesLb).
                add(docsLb).
                add(VisorButton(tbl.selectAllAction)).
                add(VisorButton(tbl.selectNoneAction)).
                add(VisorButton(tbl.copyRowsAction)).
                add(VisorButton(tbl.exportAction)).
                container
        ).
        add(ovr.layered()).
        add(VisorStyledLabel.agenda("<b>Docs Cnt, %</b> - Percentage deviation of documents counts from average across all ranges."))
}
