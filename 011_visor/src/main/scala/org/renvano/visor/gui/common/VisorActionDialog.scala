package org.renvano.visor.gui.common

import org.apache.ignite.internal.util.scala.impl

import org.renvano.visor.common.{VisorBackgroundProcessUI, VisorBackgroundProcessManager}
import org.renvano.visor.gui.common.table.{VisorTable, VisorActionTableModel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import com.jidesoft.swing.JideScrollPane
import scala.xml

/**
 * This class provides general functionality for dialog which is used to show
 * per node operation status.
 *
 * It has the following features:
 * - table to represent per node operation status
 * - button to copy data to clipboard
 * - button to save data to file
 * - label to notify user that data is still gathering
 * - dialog can be send to background if process of data gathering takes to much time
 *
 * @param win Owner window.
 * @param mdl [[org.renvano.visor.gui.common.table.VisorActionTableModel]] to be used.
 * @param closeBtnTooltip Tooltip string to use for close button.
 * @param bannerIco Icon path for banner.
 * @param bannerTitle Title for banner.
 * @param bannerSubTitle Subtitle for banner.
 * @param overlayMsg Message to use when overlay window is shown.
 * @param isShowUnsupportedLb `True` if unsupported label should be shown.
 * @param isCloseOnEscEnabled `True` whether or not this dialog should be closed on ESC.
 * @param bannerSubTitleTip Mouse over tip for sub title if needed.
 */
abstract class VisorActionDialog(
    win: java.awt.Window,
    mdl: VisorActionTableModel,
    closeBtnTooltip: xml.Elem,
    bannerIco: String,
    bannerTitle: String,
    bannerSubTitle: String,
    overlayMsg: String,
    isShowUnsupportedLb: Boolean = false,
    isCloseOnEscEnabled: Boolean = true,
    bannerSubTitleTip: Option[xml.Elem] = None
) extends VisorDialog(win, isCloseOnEscEnabled) with VisorBackgroundProcessUI {
    closeAct.setTooltip(closeBtnTooltip)

    /** Label with succeeded operations. */
    private[this] val okLb = VisorNumberLabel(
        "Succeeded:",
        <html><b>Number</b> Of Succeeded Operations => %s</html>
    )

    /** Label with failed operations. */
    private[this] val errLb = VisorNumberLabel(
        "Failed:",
        <html><b>Number</b> Of Failed Operations => %s</html>
    )

    /** Label with unsupported operations. */
    private[this] val unsupportedLb = VisorNumberLabel(
        "Unsupported:",
        <html><b>Number</b> Of Unsupported Operations => %s</html>
    )

    /** Label with pending data gathering. */
    private[this] val pendingLb = VisorNumberLabel(
        "Pending:",
        <html><b>Number</b> Of Pending Operations => %s</html>
    )

    private[this] def updateLabels() {
        okLb.setNumber(mdl.successes)
        errLb.setNumber(mdl.failures)

        if(isShowUnsupportedLb)
            unsupportedLb.setNumber(mdl.unsupportedCount)

        pendingLb.setNumber(mdl.pendingCount)
    }

    updateLabels()

    mdl.addModelChangedListener((evt) => updateLabels())

    /** Table with per node operation status. */
    private[this] val tbl = VisorTable(mdl, getName)

    init(tbl.getRowCount)

    mdl.setProcess(this)

    /** Overlay message for table. */
    private[this] val ovrTbl = VisorOverlayBusyMessage(new JideScrollPane(tbl), overlayMsg)

    mdl.setOverlay(ovrTbl)

    mdl.start()

    tbl.setDoubleClickAndEnterActions(null, closeAct)

    {
        VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[][fill,grow]10[]")
            .addBanner(bannerIco, bannerTitle, bannerSubTitle, bannerSubTitleTip)
            .add(VisorMigLayoutHelper("ins 0", "")
                .add(okLb)
                .add(errLb, "gapleft 15")
                .addIf(isShowUnsupportedLb, unsupportedLb, "gapleft 15")
                .add(pendingLb, "gapleft 15")
                .add(VisorStyledLabel(""), "push")
                .addButton(tbl.selectAllAction)
                .addButton(tbl.selectNoneAction, "gapleft 5")
                .addButton(tbl.copyRowsAction, "gapleft 15")
                .addButton(tbl.exportAction, "gapleft 5")
                .container)
            .add(ovrTbl.layered)
            .addButtonsPanel("[]15[]", closeAct, backgroundAct)
    }

    setDefaultAction(backgroundAct)
    setEscAction(closeAct)

    notResizable(700, 400)

    /** Cancels data loading. */
    override def cancel() {
        stop()

        super.cancel()
    }

    /** Closes this dialog. */
    override def close() {
        mdl.stop()

        VisorBackgroundProcessManager.remove(this)

        super.close()
    }

    /** Gets title of background process. */
    @impl def description = bannerTitle

    /** Gets icon of background process. */
    override def icon = bannerIco
}
