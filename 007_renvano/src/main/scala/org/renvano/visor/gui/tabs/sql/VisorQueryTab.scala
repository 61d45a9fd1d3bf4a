package org.renvano.visor.gui.tabs.sql

import org.renvano.visor.gui.common.VisorAction
import javax.swing._
import javax.swing.event.DocumentListener
import java.awt.event.KeyEvent

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.tabs.{VisorTabbed, VisorTabComponent}
import java.util.UUID
import org.renvano.visor.gui.common.syntax.{VisorSyntaxTextAreaPanel, VisorSqlSyntaxTextArea, VisorSyntaxTextArea}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Query tab.
 */
private[sql] class VisorQueryTab (
    override val owner: JTabbedPane,
    @impl val name: String,
    qryName: String,
    qry: String,
    actions: Seq[VisorAction],
    defAct: VisorAction,
    closable: Boolean = true) extends JPanel with VisorTabbed {
    @impl val label = new VisorTabComponent(this, name, "code", closable)
    @impl val tooltip = if (closable) <html>Query: <b>{qryName}</b></html> else <html>Query</html>
    @impl val prefName = "tabs.query"

    /** Node ID of query results. */
    var qryResNid: UUID = null

    /** Query ID. */
    var qryId: String = null

    /** Explain query. */
    var explain = false

    /** Last query duration. */
    var qryDuration = 0L

    /** Last query page. */
    var pageRes = 0

    /** Last read results. */
    var readRes = 0

    /** Column names from last query. */
    var colNames = Seq.empty[(String, String)]

    /** Rows from last query. */
    var rows = Array.empty[Array[Any]]

    /** Flag whether more data exist and could be fetched. */
    var hasMore = false

    /**
     * Document listener for syntax elements.
     */
    private var lsnr: DocumentListener = null

    closeAction.setName("Close This Tab")
    closeAction.setIcon("code_delete")

    /** Query text area. */
    private val qryTxt = VisorSqlSyntaxTextArea(actions = if (closable) actions ++ Seq(closeAction) else actions)
    
    qryTxt.setText(qry)
    qryTxt.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, CMD_CTRL_DOWN_MASK), defAct)

    VisorMigLayoutHelper(this) add(new VisorSyntaxTextAreaPanel(qryTxt), "dock center")

    /**
     * @param l Document listener for syntax elements.
     */
    def addDocumentListener(l: DocumentListener) {
        assert(lsnr == null)

        lsnr = l

        qryTxt.getDocument.addDocumentListener(lsnr)
    }

    /**
     * Sets query text.
     */
    def queryText(txt: String) {
        qryTxt.setText(txt)
    }

    /** @return Query text. */
    def queryText = qryTxt.getText

    @impl def onClosed() {
        qryTxt.getDocument.removeDocumentListener(lsnr)
    }

    @impl protected def updateTab() {
        // No-op.
    }

    /**
     * Focuses query text.
     */
    def activateTab() {
        qryTxt.requestFocusInWindow()
    }
}
