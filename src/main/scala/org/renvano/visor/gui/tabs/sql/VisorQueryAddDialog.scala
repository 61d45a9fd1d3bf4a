package org.renvano.visor.gui.tabs.sql

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.common.VisorValueTextField
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.VisorTabbedPane
import org.jetbrains.annotations.Nullable

import java.awt.event._
import java.awt._
import javax.swing.event._

/**
 * Add SQL tab dialog.
 */
class VisorQueryAddDialog(tabsPane: VisorTabbedPane, win: Window) extends VisorDialog(win) {
    private[this] var sel: String = null

    private[this] val tf = new VisorValueTextField(
        "Tab Name:",
        <html><b>Name Of Query Tab</b> Cannot Be Longer Than <b>45</b> Characters</html>,
        45,
        45,
        Some(nextName())
    )

    private def nextName(): String = {
        var tabNum = 1
        var name = "Query " + tabNum

        while (tabsPane.indexOfTab("Query: " + name) >= 0) {
            tabNum += 1
            name = "Query " + tabNum
        }

        name
    }

    private[this] val addAct = VisorAction("Add", <html>Add <b>New Query</b> Tab</html>, body = { _ =>
        val txt = tf.getText.trim

        if (tabsPane.indexOfTab("Query: " + txt) != -1) {
            VisorMessageBox.wtf(this, <html>Tab with such name already exists: <b>{txt}</b></html>)
        }
        else {
            close()

            sel = txt
        }
    })

    closeAct.setTooltip(<html><b>Closes</b> Add Tab Dialog</html>)

    override def close() {
        sel = null

        super.close()
    }

    // Show dialog in the center of its parent window.
    @Nullable def showAndChooseName(): String = {
        centerShow()

        sel
    }

    private def validate(txt: String) {
        assert(txt != null)

        addAct.setEnabled(!txt.trim.isEmpty)
    }

    tf.getDocument.addDocumentListener(new DocumentListener {
        @impl override def changedUpdate(e: DocumentEvent) { }

        @impl override def removeUpdate(e: DocumentEvent) {
            validate(e.getDocument.getText(0, e.getDocument.getLength))
        }

        @impl override def insertUpdate(e: DocumentEvent) {
            validate(e.getDocument.getText(0, e.getDocument.getLength))
        }
    })

    tf.addActionListener(new ActionListener {
        @impl override def actionPerformed(evt: ActionEvent) {
            validate(tf.getText)

            if (addAct.isEnabled)
                addAct.actionPerformed(evt)
        }
    })

    VisorMigLayoutHelper(this, "ins 10, wrap", "[grow]", "[][]10[]")
        .addBanner("code_new", "Add Tab", "Add New SQL Query Tab")
        .add(tf.nameLabel)
        .add(tf, "growx")
        .add(VisorMigLayoutHelper().addButton(addAct).addButton(closeAct, "gapleft 15").container, "center")

    setDefaultAction(addAct, false)
    setEscAction(closeAct)
    setResizable(false)
}
