package org.renvano.visor.gui.tabs.compute

import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common._

import javax.swing.event.{TableModelEvent, TableModelListener}
import java.awt._
import org.renvano.visor.gui.model.VisorNode
import javax.swing.{JPanel}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * ==Overview==
 * Shows "Reset Compute Metrics Dialog" dialog.
 *
 * ==Usage==
 * <ex>VisorTasksResetMetricsDialog.openFor(nodes, win)</ex>
 */
class VisorTasksResetMetricsDialog(
    nodes: Seq[VisorNode],
    win: Window) extends VisorDialog(win) {
    assert(nodes != null && nodes.nonEmpty)

    closeAct.setTooltip(VisorGuiUtils.xmlElementToString(<html><b>Closes</b> Reset Compute Metrics Dialog</html>))

    /** OK & ERR Labels. */
    private[this] final val okLbl = VisorStyledLabel("")
    private[this] final val errLbl = VisorStyledLabel("")

    /** Table model. */
    private[this] final val mdl = new VisorTasksResetMetricsTableModel(nodes)

    updateLabels()

    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    /** Table with reset status per node. */
    private[this] final val tbl = new VisorTable(mdl)

    // Start resetting.
    mdl.start()

    tbl.setFocusable(false)
    tbl.setVisibleRowCount(5)
    tbl.addPopup()

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 400!]", "[][fill,grow]10[]")
        .add(new VisorDialogBanner("clock_history", "Reset Compute Metrics",
            "Reset Metrics For Nodes: {" + nodes.length + ":b}")
        , "north")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]")
            .add(okLbl)
            .add(errLbl)
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container.asInstanceOf[JPanel])
        .add(new com.jidesoft.swing.JideScrollPane(tbl))
        .add(VisorButton(closeAct), "w pref!, center")

    setResizable(false)

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    private def updateLabels() {
        okLbl.setNumberTitled("Succeeded:", mdl.okCount)
        errLbl.setNumberTitled("Failed:", mdl.errCount)
    }
}

object VisorTasksResetMetricsDialog {
    def openFor(nodes: Seq[VisorNode], win: Window) {
        new VisorTasksResetMetricsDialog(nodes, win).centerShow()
    }
}
