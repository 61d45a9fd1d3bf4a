/*
 * Dialog that asks for the name of a new SQL query tab and hands it back from showAndChooseName.
 * The Add action stays disabled until the field holds non-blank text. It refuses a name whose
 * "Query: " tab already exists, and otherwise closes the dialog and records the trimmed name.
 * Every close path goes through close(), which clears the stored name, so only a successful add
 * leaves a value.
 */
package org.renvano.visor.gui.tabs.sql

import java.awt.Window
import java.awt.event.{ActionEvent, ActionListener}
import javax.swing.event.{DocumentEvent, DocumentListener}
import javax.swing.{JPanel, JTextField}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorDialogBanner}
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.VisorTabbedPane
import org.jetbrains.annotations.Nullable

/**
 * Query add dialog.
 */
class VisorQueryAddDialog(tabsPane: VisorTabbedPane, win: Window) extends VisorDialog(win) {
    /**
     * Dialog result, which stays null unless Add succeeds.
     */
    private[this] var sel: String = null

    private[this] val tf = new JTextField(20)

    private def validate(txt: String) = {
        assert(txt != null)

        addAct.setEnabled(!txt.trim().isEmpty)
    }

    private[this] val addAct = VisorAction("Add", "<html>Add <b>New Query</b> Tab</html>") {
        (evt: ActionEvent) =>
            val txt = tf.getText.trim()

            // Compares the full tab title, so entering Top is refused while a tab titled Query:
            // Top exists.
            if (tabsPane.indexOfTab("Query: " + txt) != -1)
                VisorMessageBox.wtf(this, "Tab with such name already exists: <b>" + txt + "</b>")
            else {
                // close() clears sel, so the name must be stored after it; in the reverse order
                // the result would always be null.
                close()

                sel = txt
            }
    }

    // The field starts empty, so Add starts disabled.
    addAct.setEnabled(false)

    tf.getDocument.addDocumentListener(new DocumentListener {
        // Attribute changes do not alter the text, so only inserts and removals re-validate.
        @impl def changedUpdate(e: DocumentEvent): Unit = {}
        @impl def removeUpdate(e: DocumentEvent): Unit =
            validate(e.getDocument.getText(0, e.getDocument.getLength))
        @impl def insertUpdate(e: DocumentEvent): Unit =
            validate(e.getDocument.getText(0, e.getDocument.getLength))
    })

    tf.addActionListener(new ActionListener() {
        @impl def actionPerformed(evt: ActionEvent) = {
            validate(tf.getText)

            // Update validation state immediately
            // and react on Enter key process only if add action enabled.
            if (addAct.isEnabled)
                addAct.actionPerformed(evt)
        }
    })

    VisorMigLayoutHelper(this, "ins 10, wrap", "[grow]", "[][]10[]")
        .add(new VisorDialogBanner("code_new", "Add Tab", "Add New SQL Query Tab"), "north")
        .add(VisorStyledLabel("Tab Name:"))
        .add(tf, "growx")
        .add(
            VisorMigLayoutHelper(new JPanel())
                .add(VisorButton(addAct))
                .add(VisorButton(closeAct), "gapleft 15")
                .container,
            "center")

    setDefaultAction(addAct, addToButtons = false)
    setEscAction(closeAct)
    setResizable(false)

    /**
     * Shows this dialog and returns the chosen tab name.
     *
     * @return Tab name or `null` if dialog was closed without adding.
     */
    @Nullable def showAndChooseName(): String = {
        centerShow()

        sel
    }

    /**
     * Escape and the Close button also end here, which is why they leave the result null.
     */
    override def close() {
        sel = null

        super.close()
    }
}
