package org.renvano.visor.gui.tabs.sql

import java.awt.Window
import java.awt.event.ActionEvent

import org.renvano.visor.gui.common.{VisorAction, VisorDialog}
import org.renvano.visor.gui.common.syntax.{VisorSyntaxTextArea, VisorSyntaxTextAreaPanel}

/**
 * Base dialog for query selection.
 */
abstract class VisorBaseQuerySelectionDialog(win: Window) extends VisorDialog(win) {
    protected[this] var selection: Option[VisorQuerySelection] = None
    protected[this] val selectedQry = {
        val qry = VisorSyntaxTextArea.newReadOnlySqlSyntaxTextArea()

        qry.setPreferredSize(new java.awt.Dimension(0, 150))

        qry
    }

    protected[this] val textAreaPnl = new VisorSyntaxTextAreaPanel(selectedQry)

    protected[this] val chooseAct = VisorAction("Choose", <html><b>Choose</b> Saved Query</html>, "navigate_check")(
        (e: ActionEvent) => choose()
    )

    protected[this] val openNewTabAct = VisorAction("Open In New Tab", <html><b>Open</b> Saved Query In New Tab</html>,
        "code_new")((e: ActionEvent) => choose(true))

    private[this] def choose(newTab: Boolean = false) {
        selection = Some(VisorQuerySelection(showedQuery(), newTab))

        close()
    }

    protected[this] def showedQuery(): String

    /**
     * Show dialog and return selected query.
     *
     * @return Selected query or `None` if selection was cancelled.
     */
    def showAndChooseQuery(): Option[VisorQuerySelection] = {
        selection = None

        centerShow()

        selection
    }
}

/**
 * Selected query text and whether to open it in a new tab.
 */
case class VisorQuerySelection(txt: String, newTab: Boolean)
