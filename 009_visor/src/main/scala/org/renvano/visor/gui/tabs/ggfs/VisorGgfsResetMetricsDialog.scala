package org.renvano.visor.gui.tabs.ggfs

import java.awt.Window

import javax.swing._
import javax.swing.event._

import com.jidesoft.swing.JideScrollPane

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout._
import org.renvano.visor.gui.model._

/**
  * Reset metrics dialog.
  */
class VisorGgfsResetMetricsDialog(
    nodes: Seq[VisorNode],
    ggfss: Seq[VisorGgfs],
    win: Window
) extends VisorDialog(win) {
    assert(ggfss != null)
    assert(ggfss.nonEmpty)

    closeAct.setTooltip(<html><b>Closes</b>Reset GGFS Metrics Dialog</html>)

    private val okLbl = VisorStyledLabel("")
    private val errLbl = VisorStyledLabel("")

    private val mdl = new VisorGgfsResetMetricsTableModel(nodes, ggfss.map(_.name))

    /**
      * Updates labels with status.
      */
    private def updateLabels() {
        okLbl.setNumberTitled("Succeeded:", mdl.okCount)
        errLbl.setNumberTitled("Failed:", mdl.errCount)
    }

    updateLabels()

    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    private val tbl = new VisorTable(mdl)

    mdl.start()

    tbl.setFocusable(false)
    tbl.setVisibleRowCount(5)

    tbl.addPopup()

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 400!]", "[][fill,grow]10[]")
        .add(new VisorDialogBanner(
            "clock_history",
            "Reset GGFS Metrics",
            "Reset Metrics At GGFS Instances: {" + ggfss.length + ":b}"),
            "north"
        )
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]push[]5[]15[]5[]")
            .add(okLbl)
            .add(errLbl)
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container
        )
        .add(new JideScrollPane(tbl))
        .add(VisorButton(closeAct), "w pref!, center")

    setResizable(false)
    setDefaultAction(closeAct)
    setEscAction(closeAct)
}

object VisorGgfsResetMetricsDialog {
    /**
      * @param ggfss GGFS instances to reset metrics at.
      * @param win Parent window.
      */
    def openFor(ggfss: Seq[VisorGgfs], win: Window) {
        val nodes = ggfss.map(ggfs => VisorGuiModel.cindy.ggfsNodes(ggfs.name)).flatten.
            toSet.flatMap(VisorGuiModel.cindy.nodesById.get(_)).toSeq

        new VisorGgfsResetMetricsDialog(nodes, ggfss, win).centerShow()
    }
}
