/*
 * Builds a tab panel holding a query editor with undo support, a Ctrl+Enter shortcut bound to the
 * first supplied action, and a popup menu made of the given actions, an optional close action and
 * the editor's own defaults. The editor sits in a scroll pane that fills the panel. Callers read
 * or replace the query text and may attach one document listener, which onClosed detaches.
 */
package org.renvano.visor.gui.tabs.sql

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils.addUndoSupport
import org.renvano.visor.gui.common.{VisorTextArea, VisorAction}
import org.renvano.visor.gui.tabs.{VisorTabbed, VisorTabComponent}

import javax.swing._
import javax.swing.event._
import java.awt.event._
import javax.swing.KeyStroke._

/**
 * Tab with SQL query editor.
 */
private[sql] class VisorQueryTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    qryName: String,
    qry: String,
    actions: Seq[VisorAction],
    closable: Boolean = true
) extends JPanel with VisorTabbed {
    /**
     * Document listener of query text.
     */
    private[this] var listener: DocumentListener = null

    /** Tab label. */
    @impl val label: VisorTabComponent = new VisorTabComponent(this, name, "code", closable)

    /** Tab tooltip. */
    @impl val tooltip: String =
        // Only closable tabs show the query name; a non-closable tab always reads just "Query".
        if (closable) "<html>Query: <b>" + qryName + "</b></html>" else "<html>Query</html>"

    /** Clean-up resources. */
    @impl def onClosed() {
        qryTxt.getDocument.removeDocumentListener(listener)
    }

    /** Query editor. */
    private[this] val qryTxt = new VisorTextArea(9, 0) {
        // closeAct is declared further down, so this relies on popupActions being read only after
        // construction has finished.
        override def popupActions =
            (if (closable) actions ++ Seq(closeAct) else actions) ++ super.popupActions
    }

    // Query editor implementation.
    qryTxt.setText(qry)

    addUndoSupport(qryTxt)

    qryTxt.setFocusAccelerator('Q')
    // Requires a non-empty actions list: with none, head throws NoSuchElementException while the
    // tab is being built.
    qryTxt.getInputMap(JComponent.WHEN_FOCUSED).put(getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK), actions.head)

    private[this] val closeAct = VisorAction(
        name = "Close This Tab",
        icon = "code_delete",
        tooltip = "<html><b>Close</b> This Tab</html>",
        body = _ => closeTab()
    )

    private[this] val scroll = new JideScrollPane(qryTxt)

    scroll.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1))

    VisorMigLayoutHelper(this).add(scroll, "dock center")

    /**
     * Add DocumentListener in query text.
     *
     * @param l DocumentListener that listens to changes in query text area.
     */
    def addDocumentListener(l: DocumentListener) {
        // Only one listener is allowed per tab, since onClosed removes just this single field.
        assert(listener == null)

        listener = l

        qryTxt.getDocument.addDocumentListener(listener)
    }

    /** Sets text of query text area. */
    def queryText(txt: String) {
        // Replacing the text fires document events to the attached listener, if any.
        qryTxt.setText(txt)
    }

    /** @return Text of query text area. */
    def queryText: String = {
        qryTxt.getText
    }
}
