/*
 * Prompts for a name for a new SQL query tab and returns the trimmed name, or null if none was
 * accepted. A document listener keeps the Add action enabled only while the field holds non-blank
 * text, and pressing Enter re-checks the text before firing the same action. Add rejects a name
 * whose "Query: " tab already exists; otherwise it closes the dialog and stores the name in sel,
 * which showAndChooseName returns after centerShow. Every close goes through the overridden
 * close(), which first resets sel to null.
 */
package org.renvano.visor.gui.tabs.sql

import java.awt.event._
import java.awt.{Dimension, Window}
import javax.swing._
import javax.swing.event.{DocumentEvent, DocumentListener}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.tabs.VisorTabbedPane
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.common.{VisorAction, VisorButton}
import org.jetbrains.annotations.Nullable

/**
 * Dialog for choosing the name of a new SQL query tab.
 */
class VisorQueryAddDialog(
    tabsPane: VisorTabbedPane,
    win: Window
) 
    extends VisorDialog(win)
{
    /**
     * Result read by showAndChooseName; null means no name was accepted.
     */
    private[this] var sel: String = null
    private[this] val tf = new JTextField(20)
    private[this] val addAct = VisorAction("Add", "<html>Add <b>New Query</b> Tab</html>")(
        (e: ActionEvent) => {
            val txt = tf.getText.trim

            // Tab titles carry a "Query: " prefix, so typing "Foo" clashes with an existing
            // "Query: Foo" tab.
            if (tabsPane.indexOfTab("Query: " + txt) != -1) {
                VisorMessageBox.wtf(this, "Tab with such name already exists: <b>" + txt + "</b>")
            }
            else {
                // close() clears sel, so the name must be stored after this call, not before it.
                close()
                
                sel = txt
            }
        }
    )

    // Starts disabled because the field starts empty.
    addAct.setEnabled(false)

    tf.getDocument.addDocumentListener(new DocumentListener {
        @impl def changedUpdate(e: DocumentEvent) {}
        @impl def removeUpdate(e: DocumentEvent) { validate(e.getDocument.getText(0, e.getDocument.getLength)) }
        @impl def insertUpdate(e: DocumentEvent) { validate(e.getDocument.getText(0, e.getDocument.getLength)) }
    })

    tf.addActionListener(new ActionListener {
        @impl def actionPerformed(evt: ActionEvent) {
            // Re-checks the text so that Enter on a blank field does nothing.
            validate(tf.getText)

            if (addAct.isEnabled)
                addAct.actionPerformed(evt)
        }
    })

    VisorMigLayoutHelper(this, "ins 10, wrap", "[grow]", "[][]10[]")
            .add(new VisorDialogBanner("code_new", "Add Tab", "Add New SQL Query Tab"), "north")
            .add(new JLabel("Tab Name:"))
            .add(tf, "growx")
            .add(VisorMigLayoutHelper(new JPanel)
                    .add(VisorButton(addAct))
                    .add(VisorButton(closeAct), "gapleft 15").container
                    , "center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    @Nullable def showAndChooseName(): String = {
        centerShow()
        
        // Still null if the dialog was closed without a successful Add.
        sel
    }

    setMinimumSize(new Dimension(350, 170))
    setResizable(false)

    override def close() {
        sel = null
        
        super.close()
    }

    private def validate(txt: String) {
        assert(txt != null)

        // A whitespace-only name such as "  " trims to empty and keeps Add disabled.
        addAct.setEnabled(!txt.trim.isEmpty)
    }
}
