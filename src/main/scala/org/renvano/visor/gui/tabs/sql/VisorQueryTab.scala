package org.renvano.visor.gui.tabs.sql

import java.awt.event._

import com.jidesoft.swing.JideScrollPane

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorAction, VisorTextArea}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorTabbed}
import org.renvano.visor.gui.VisorGuiUtils

import javax.swing._
import javax.swing.event._

/**
 * ==Overview==
 * Tab with SQL query editor.
  *
  * @param owner Tabbed pane that owns this tab.
  * @param name Name of tab.
  * @param qryName Name of first query.
  * @param qry First query text.
  * @param actions Actions.
  * @param closable Whether tab can be closed.
 */
private[sql] class VisorQueryTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    qryName: String,
    qry: String,
    actions: Seq[VisorAction],
    closable: Boolean = true) extends JPanel with VisorTabbed {
    /** Preferences name. */
    @impl protected val prefName = "tabs.query"

    /**
     * Query tab has no data to update.
     */
    @impl protected def updateTab() {
        // No-op.
    }


    import VisorGuiUtils._

    /** Tab label with two labels and close button. */
    @impl val label = new VisorTabComponent(this, name, "code", closable)

    /** Tab tool tip with query. */
    @impl val tooltip = xmlElementToString(
        if (closable)
            <html>Query: <b>{qryName}</b></html>
        else
            <html>Query</html>
    )

    /** Listener for text changes. */
    private[this] var listener: DocumentListener = null

    /** Sql query area with undo. */
    private[this] val qryTxt = new VisorTextArea(9, 0) {
        override def popupActions = {
            val seq = if (closable) actions ++ Seq(closeAct) else actions

            seq ++ Seq(null) ++ super.popupActions
        }
    }

    qryTxt.setText(qry)

    VisorGuiUtils.addUndoSupport(qryTxt)

    qryTxt.setFocusAccelerator('Q')

    // Default Execute action.
    qryTxt.getInputMap(JComponent.WHEN_FOCUSED).
        put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK), actions.head)

    /** Close tab action. */
    private[this] val closeAct = VisorAction("Close This Tab",
        xmlElementToString(<html><b>Close</b> This Tab</html>), "code_delete", body = _ => closeTab())

    /** Scroll pane with query area. */
    private[this] val scroll = new JideScrollPane(qryTxt)

    scroll.setBorder(VisorTheme.EMPTY_BORDER_0_1_0_1)

    VisorMigLayoutHelper(this).add(scroll, "dock center")

    /**
      * Adds listener for text changes.
      *
      * @param l Changes listener.
      */
    def addDocumentListener(l: DocumentListener) {
        assert(listener == null)

        listener = l

        qryTxt.getDocument.addDocumentListener(listener)
    }

    /**
      * Sets query text.
      *
      * @param txt Text to set.
      */
    def queryText(txt: String) = qryTxt.setText(txt)

    /**
      * @return Query text.
      */
    def queryText = qryTxt.getText

    /**
      * Removes document listener.
      */
    @impl def onClosed() {
        qryTxt.getDocument.removeDocumentListener(listener)
    }
}
