package org.renvano.visor.gui.tabs.data

import java.awt.Window
import java.util.UUID

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.VisorGuiUtils

import javax.swing._
import javax.swing.event._

class VisorCacheResetMetricsDialog private (nodes: Seq[VisorNode], caches: Seq[String], win: Window)
      extends VisorDialog(win) {
    assert(nodes != null)
    assert(nodes.nonEmpty)
    assert(caches != null)
    assert(caches.nonEmpty)

    closeAct.setTooltip(VisorGuiUtils.xmlElementToString(<html><b>Closes</b> Reset Cache Metrics Dialog</html>))

    private val okLbl = VisorStyledLabel("")
    private val errLbl = VisorStyledLabel("")

    private val mdl = new VisorCacheResetMetricsTableModel(nodes, caches)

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
        .add(
            new VisorDialogBanner("clock_history", "Reset Cache Metrics", "Reset Metrics For Caches: {" + caches.size + ":b}"),
            "north"
        )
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

    // Close button is both default and escape action.
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    /**
     * Updates labels with current values OK and ERR.
     */
    private def updateLabels() {
        okLbl.setNumberTitled("Succeeded:", mdl.okCount())
        errLbl.setNumberTitled("Failed:", mdl.errCount())
    }
}

/**
 * Open Visor Cache reset metrics dialog for given caches.
 */
object VisorCacheResetMetricsDialog {
    def openFor(caches: Seq[String], win: Window) {
        val nodes = caches.map(s => cindy.cacheNodes(s).keySet).flatten.toSet.map(
            (nid: UUID) => cindy.nodesById.get(nid)).flatten

        new VisorCacheResetMetricsDialog(nodes.toSeq, caches, win).centerShow()
    }
}
