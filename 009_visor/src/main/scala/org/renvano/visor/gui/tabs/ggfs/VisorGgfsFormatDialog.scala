package org.renvano.visor.gui.tabs.ggfs

import java.awt.Window

import com.jidesoft.swing.JideScrollPane

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGgfs

import javax.swing._
import javax.swing.event.{TableModelEvent, TableModelListener}

/**
 * Format GGFS dialog.
 * @param ggfss GGFS instances to format.
 * @param win Parent window.
 */
class VisorGgfsFormatDialog(ggfss: Seq[VisorGgfs], win: Window) extends VisorDialog(win) {
    assert(ggfss != null)
    assert(!ggfss.isEmpty)

    closeAct.setTooltip(xmlElementToString(
        <html><b>Closes</b>Format GGFS Dialog</html>
    ))

    private val okLbl = VisorStyledLabel("")

    private val errLbl = VisorStyledLabel("")

    private val mdl = new VisorGgfsFormatTableModel(ggfss)

    updateLabels()

    mdl.addTableModelListener(new TableModelListener() {
        def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    private val tbl = new VisorTable(mdl)

    mdl.start()

    tbl setFocusable false
    tbl.setVisibleRowCount(5)
    tbl.addPopup()

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 400!]", "[][fill,grow]10[]")
        .add(new VisorDialogBanner("brush", "Format GGFS", "GGFS Instances To Format: {" + ggfss.length + ":b}"), "north")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]")
            .add(okLbl)
            .add(errLbl)
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(new JideScrollPane(tbl))
        .add(VisorButton(closeAct), "w pref!, center")

    setResizable(false)
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    /**
     * Update label controls.
     */
    private[this] def updateLabels() {
        okLbl.setNumberTitled("Succeeded:", mdl.okCount)
        errLbl.setNumberTitled("Failed:", mdl.errCount)
    }
}

object VisorGgfsFormatDialog {
    /**
     * Opens format dialog for given GGFS instances.
     *
     * @param ggfss Instances to format.
     * @param win Parent window.
     */
    def openFor(ggfss: Seq[VisorGgfs], win: Window) {
        new VisorGgfsFormatDialog(ggfss, win).centerShow()
    }
}
