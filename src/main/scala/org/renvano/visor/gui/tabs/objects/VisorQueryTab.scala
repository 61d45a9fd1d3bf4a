/*
 * Builds a tab panel holding an undoable query text area in a scroll pane, prefilled with the
 * given query. The first of actions runs on Ctrl+Enter, and every action shows in the popup menu,
 * plus a close action for closable tabs. One document listener may track edits; closing the tab
 * detaches it.
 */
package org.renvano.visor.gui.tabs.objects

import java.awt.event.{InputEvent, KeyEvent}

import com.jidesoft.swing.JideScrollPane
import javax.swing.event.DocumentListener
import javax.swing.{JComponent, JPanel, JTabbedPane, KeyStroke, BorderFactory}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorTextArea, VisorAction}
import org.renvano.visor.gui.gbh.VisorGridBagHelper
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorTabbed}
import org.renvano.visor.gui.VisorGuiUtils

/**
 * ==Overview==
 * Panel for SQL query execution.
 *
 * ==Restrictions==
 *  - None
 *
 * ==Note==
 *  - None
 */
private[objects] class VisorQueryTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    qryName: String,
    qry: String,
    actions: Seq[VisorAction],
    closable: Boolean = true) extends JPanel with VisorTabbed {
    private[this] val tabLb = new VisorTabComponent(this, name, "code.png", closable)

    private[this] var listener: DocumentListener = _

    /** SQL statement panel. */
    private[this] val qryTxt = new VisorTextArea(9, 0) {
        // Closable tabs place the close action after the caller's actions, and the text area's own
        // popup actions always come last.
        override def popupActions() =
            (if (closable) actions ++ Seq(closeAct) else actions) ++ super.popupActions
    }

    qryTxt.setText(qry)

    // Add undo support.
    VisorGuiUtils.addUndoSupport(qryTxt)

    /** Close tab action. */
    private[this] val closeAct = VisorAction(name = "Close This Tab", icon = "code_delete.png",
        tooltip = "<html><b>Close</b> This Tab</html>", act = _ => closeTab())

    // Initialize query text box.
    qryTxt.setFocusAccelerator('Q')
    // actions.head makes a non-empty actions sequence a precondition; Ctrl+Enter fires only that
    // first action, and only while the text area has focus.
    qryTxt.getInputMap(JComponent.WHEN_FOCUSED)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK), actions.head)

    private[this] val scroll = new JideScrollPane(qryTxt)

    scroll.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1))

    VisorGridBagHelper(this).add(scroll, "xa=c")

    /**
     * Closable tabs name the query in the tooltip, while a non-closable tab shows a generic label.
     */
    @impl val tooltip =  if (closable) "<html>Query: <b>" + qryName + "</b></html>" else "<html>Query</html>"

    @impl def label = tabLb

    @impl def onClosed() {
        qryTxt.getDocument.removeDocumentListener(listener)
    }
    def addDocumentListener(l: DocumentListener) {
        // Only one listener may be attached, because onClosed removes just the single stored one.
        assert(listener == null)

        listener = l

        qryTxt.getDocument.addDocumentListener(listener)
    }

    /**
     * Sets text for query panel.
     *
     * @param txt Query text to set.
     */
    def queryText(txt: String) = qryTxt.setText(txt)

    /**
     * Gets text of associated query panel.
     */
    def queryText = qryTxt.getText
}
