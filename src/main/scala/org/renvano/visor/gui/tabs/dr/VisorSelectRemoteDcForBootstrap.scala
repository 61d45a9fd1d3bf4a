package org.renvano.visor.gui.tabs.dr

import java.awt.event.ActionEvent
import java.awt.Window

import javax.swing.event.ListSelectionEvent

import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.{VisorOverlayBusyMessage, VisorSelectedNumberLabel, VisorNumberLabel}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.log.VisorLogFormatter.cacheId
import com.jidesoft.swing.JideScrollPane

/**
 * Select remote data centers for bootstrap.
 */
private class VisorSelectRemoteDcForBootstrap(
    caches: Seq[String],
    win: Window
) extends VisorDialog(win) {
    closeAct.setName("Cancel")
    closeAct.setTooltip(<html><b>Closes</b> Select Remote Data Centers Dialog</html>)

    /**
     * Bootstrap selected remote data centers action.
     */
    private[this] val bootstrapAct = VisorAction("Bootstrap", icon = "data_into") { (e: ActionEvent) => {
        bootstrap()
    }}

    /** Label with remote data centers count. */
    private[this] val cntLb = VisorNumberLabel("Data Centers:",
        <html><b>Total Number</b> Of Remote Data Centers Showing => %s</html>)

    /** Label with currently selected remote DCs count. */
    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Remote Data Centers => %s</html>)

    /** Remote data centers model. */
    private[this] val mdl = new VisorDrSenderRemoteDataCentersTableModel()

    /** Table of remote data centers. */
    private[this] val tbl = VisorTable(mdl, "DrSenderTab", cntLb, selLb)

    /** Message box component */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Remote Data Centers Found")

    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting)
            selLb.setSelected(tbl.getSelectedRowCount)
    })

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .addBanner("data_into", "Caches Full State Transfer", "Select Remote Data Centers For Data Bootstrap")
        .add(VisorMigLayoutHelper("ins 0", "[]15[]push[]5[]15[]5[]")
            .add(cntLb)
            .add(selLb)
            .addButton(tbl.selectAllAction)
            .addButton(tbl.selectNoneAction)
            .addButton(tbl.copyRowsAction)
            .addButton(tbl.exportAction)
            .container)
        .add(ovrMsg.layered)
        .addButtonsPanel("[]15[]", bootstrapAct, closeAct)

    setDefaultAction(bootstrapAct)
    setEscAction(closeAct)

    notResizable(400, 300)

    bootstrapAct.setEnabledAndTip(
        mdl.getRowCount > 0,
        <span><b>Start Full State Transfer</b> For Selected Remote Data Centers</span>,
        <span>No Remote Data Centers</span>
    )

    cntLb.setNumber(mdl.getRowCount)
    selLb.setSelected(0L)

    /**
     * Bootstrap selected remote data centers
     */
    private[this] def bootstrap() {
        val selMdl = tbl.getSelectionModel
        val all = mdl.getRowCount > 0 && tbl.getSelectedRowCount == 0

        // Take all rows when nothing is selected, otherwise only the selected ones.
        val dataCenterIds = (0 until mdl.getRowCount).collect {
            case i if all || selMdl.isSelectedIndex(i) => mdl.rmtDcAt(tbl.getActualRowAt(i))
        }

        close()

        VisorGuiUtils.spawn("bootstrapDrSenderCache", () => {
            caches.foreach(cache =>
                try {
                    VisorGuiModel.cindy.drSenderCacheBootstrap(cache, dataCenterIds)
                }
                catch {
                    case e: Exception =>
                        VisorLogger.omg("Failed to bootstrap data for cache: " + cacheId(cache), e)
                }
            )

            VisorGuiModel.cindy.refreshLater()
        })
    }
}
