/*
 * Asks for a name for a new SQL query tab. showAndChooseName returns the trimmed name, or null
 * when the dialog is closed any other way. A document listener keeps the Add action enabled only
 * while the field holds non-blank text. Pressing Enter in the field re-validates it and runs Add
 * if Add is enabled. Add rejects a name whose "Query: " title already exists in the tabbed pane.
 */
package org.renvano.visor.gui.tabs.objects

import java.awt.Dimension
import java.awt.event._
import java.awt.Window
import javax.swing._
import javax.swing.event._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorDialog, VisorAction, VisorButton, VisorDialogBanner}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.VisorTabbedPane
import org.jetbrains.annotations.Nullable

/**
 * Dialog to choose a name for a new SQL query tab.
 */
class VisorQueryAddDialog(tabsPane: VisorTabbedPane, win: Window) extends VisorDialog(win) {
    /**
     * Holds the chosen name. It is null until Add succeeds, and close resets it to null.
     */
    private[this] var sel: String = null

    private[this] val tf = new JTextField(20)

    private[this] val addAct = VisorAction(name = "Add", tip = "<html>Add <b>New Query</b> Tab</html>", act = (e: ActionEvent) => {
        val txt = tf.getText.trim

        // For input " Orders ", this looks up a tab titled "Query: Orders" and shows a warning if
        // one exists.
        if (tabsPane.indexOfTab("Query: " + txt) != -1) {
            VisorMessageBox.wtf(this, "Tab with such name already exists: <b>" + txt + "</b>")
        }
        else {
            // close clears sel, so sel must be assigned after it; in the reverse order Add would
            // always yield null.
            close()

            sel = txt
        }
    })

    // The action starts disabled because the field starts empty.
    addAct.setEnabled(false)

    private def validate(txt: String) {
        assert(txt != null)

        addAct.setEnabled(!txt.trim().isEmpty)
    }

    tf.getDocument.addDocumentListener(new DocumentListener() {
        @impl def changedUpdate(e: DocumentEvent) {}
        @impl def removeUpdate(e: DocumentEvent) { validate(e.getDocument.getText(0, e.getDocument.getLength)) }
        @impl def insertUpdate(e: DocumentEvent) { validate(e.getDocument.getText(0, e.getDocument.getLength)) }
    })

    tf.addActionListener(new ActionListener() {
        @impl def actionPerformed(evt: ActionEvent) {
            validate(tf.getText)

            // Emulate 'Add' button click (or do nothing).
            if (addAct.isEnabled) {
                addAct.actionPerformed(evt)
            }
        }
    })

    VisorMigLayoutHelper(this, "ins 10 10 10 10, wrap", "[grow]", "[][]10[]").
        add(new VisorDialogBanner("code_new.png", "Add Tab", "Add New SQL Query Tab"), "north").
        add(new JLabel("Tab Name:")).
            add(tf, "growx").
            add(VisorMigLayoutHelper(new JPanel()).
                add(VisorButton(addAct)).
                add(VisorButton(closeAct), "gapleft 10").
            container, "center"
    )

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setMinimumSize(new Dimension(350, 170))
    setResizable(false)

    /**
     * @return Tab name or `null` if canceled.
     */
    @Nullable def showAndChooseName(): String = {
        centerShow()

        sel
    }

    /** @inheritdoc */
    override def close() {
        // Closing through closeAct, Escape or the default action leaves sel null, which marks a
        // cancel.
        sel = null

        super.close()
    }
}
