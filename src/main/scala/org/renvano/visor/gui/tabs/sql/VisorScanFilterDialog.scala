package org.renvano.visor.gui.tabs.sql

import java.awt.Dimension
import java.awt.Window

import org.renvano.visor.gui.common.{VisorValueComboBox, VisorActionValidateDocumentListener, VisorAction, VisorCheckBox, VisorDialog}
import org.renvano.visor.gui.pref.VisorUserHistory

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Dialog to specify scan filter options.
 */
final private class VisorScanFilterDialog(win: Window) extends VisorDialog(win) {
    closeAct.setTooltip(<html><b>Closes</b> Scan Filter Dialog</html>)

    /** Scan action. */
    private[this] val scanAct = VisorAction("Scan", <html><b>Scan</b> With Filter</html>, "data_into",
        enabled = VisorUserHistory.scanFilters.nonEmpty, act = _ => ok())

    /** Filter combo box. */
    private[this] val filterCb = VisorValueComboBox(
        "Filter:",
        <html><b>Input Value</b> To Filter Cache Entries By Substring Occurrence In Key Or Value</html>,
        VisorUserHistory.scanFilters,
        None
    )

    filterCb.setEditable(true)
    filterCb.setPreferredSize(new Dimension(500, 0))

    // Install Undo/Redo actions for text field.
    private[this] val editor = filterCb.textField
    addUndoSupport(editor)

    editor.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(scanAct))

    /** Case sensitive check box. */
    private[this] val caseSensitiveCh = VisorCheckBox(
        "Case Sensitive Search",
        <html><b>Select</b> This Checkbox For Case Sensitive Search</html>,
        VisorUserHistory.caseSensitiveFilter
    )

    /** Regex check box. */
    private[this] val regexCh = VisorCheckBox(
        "Regex",
        <html><b>Select</b> This Checkbox For Search By Specified Regex</html>,
        VisorUserHistory.regexFilter
    )

    VisorMigLayoutHelper(this, "ins 10, wrap", "[][fill,grow]", "[][]10[]").
        addBanner("data_into", "Scan Filter", "Specify Scan Filter Options").
        addNamed(filterCb).
        add(caseSensitiveCh, "spanx, split 2").
        add(regexCh).
        addButtonsPanel("[]15[]", scanAct, closeAct)

    setDefaultAction(scanAct, false)

    setEscAction(closeAct)

    def filter(): String = filterCb.getSelectedItem.toString

    def caseSensitive(): Boolean = caseSensitiveCh.isSelected

    def regex(): Boolean = regexCh.isSelected
}

object VisorScanFilterDialog {
    def openFor(win: Window): Option[(String, Boolean, Boolean)] = {
        val dlg = new VisorScanFilterDialog(win)

        dlg.centerShow()

        if (dlg.isOk) Some((dlg.filter(), dlg.caseSensitive(), dlg.regex())) else None
    }
}
