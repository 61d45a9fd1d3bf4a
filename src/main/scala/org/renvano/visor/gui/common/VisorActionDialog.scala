package org.renvano.visor.gui.common

import java.awt.Window
import javax.swing.JPanel
import javax.swing.event.{TableModelEvent, TableModelListener}

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.{VisorActionTableModel, VisorTable}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Actions dialog.
 */
abstract class VisorActionDialog(
    win: Window,
    mdl: VisorActionTableModel,
    closeButtonTooltip: String,
    bannerIco: String,
    bannerTitle: String,
    bannerSubTitle: String,
    isShowUnsupportedLabel: Boolean = false,
    isCloseOnEscEnabled: Boolean = true
)
    extends VisorDialog(win, isCloseOnEscEnabled) {
    closeAct.setTooltip(closeButtonTooltip)

    private[this] val okLbl = VisorNumberLabel(
        "Succeeded:",
        xmlElementToString(<html><b>Number</b> Of Succeeded Operations => %s</html>)
    )

    private[this] val errLbl = VisorNumberLabel(
        "Failed:",
        xmlElementToString(<html><b>Number</b> Of Failed Operations => %s</html>)
    )

    private[this] val unsupportedLbl = VisorNumberLabel(
        "Unsupported:",
        xmlElementToString(<html><b>Number</b> Of Unsupported Operations => %s</html>)
    )

    private[this] val pendingLbl = VisorNumberLabel(
        "Pending:",
        xmlElementToString(<html><b>Number</b> Of Pending Operations => %s</html>)
    )

    private[this] def updateLabels() {
        okLbl.setNumber(mdl.okCount)
        errLbl.setNumber(mdl.failCount)

        if (isShowUnsupportedLabel) unsupportedLbl.setNumber(mdl.unsupportedCount)

        pendingLbl.setNumber(mdl.pendingCount)
    }

    updateLabels()

    // Update labels when the model changes.
    mdl.addTableModelListener(new TableModelListener() {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    // Actions table.
    private[this] val tbl = new VisorTable(mdl)

    mdl.start()

    tbl.setFocusable(false)
    tbl.setVisibleRowCount(10)

    tbl.addPopup()

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[][fill,grow]10[]")
        .add(new VisorDialogBanner(bannerIco, bannerTitle, bannerSubTitle), "north")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "")
            .add(okLbl)
            .add(errLbl, "gapleft 15")
            .addIf(isShowUnsupportedLabel, unsupportedLbl, "gapleft 15")
            .add(pendingLbl, "gapleft 15")
            .add(VisorStyledLabel(""), "push")
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction), "gapleft 5")
            .add(VisorButton(tbl.copyRowsAction), "gapleft 15")
            .add(VisorButton(tbl.exportAction), "gapleft 5")
            .container)
        .add(new JideScrollPane(tbl))
        .add(VisorButton(closeAct), "w pref!, center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    notResizable(700, 400)

    /**
     * {@inheritDoc}
     */
    override def close() {
        mdl.stop()

        super.close()
    }
}
