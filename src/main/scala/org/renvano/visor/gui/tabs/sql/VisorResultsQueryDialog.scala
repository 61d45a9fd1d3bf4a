package org.renvano.visor.gui.tabs.sql

import java.awt.Window

import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Results query dialog.
 */
final private[sql] class VisorResultsQueryDialog(
    win: Window,
    query: String,
    bannerText1: String,
    bannerText2: String
) extends VisorBaseQuerySelectionDialog(win) {
    override protected[this] def showedQuery(): String = query

    closeAct.setTooltip(<html><b>Closes</b> Results Query Dialog</html>)

    selectedQry.setText(query)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]").
        addBanner("code", bannerText1, bannerText2).
        add(textAreaPnl).
        addButtonsPanel("[]15[]15[]", chooseAct, openNewTabAct, closeAct)

    notResizable(800, 600)
}
