/*
 * Shows a fixed-size dialog that collects a group name for a given set of node IDs and turns them
 * into a new group tab in the main frame. The Group action is enabled only while the trimmed name
 * is non-empty. It is rechecked at construction, on every text insert or removal, and when Enter
 * is pressed in the name field. Pressing Group either warns that a tab with that name already
 * exists and keeps the dialog open, or adds the tab and closes the dialog. The table lists only
 * those model nodes whose IDs are among the given ones.
 */
package org.renvano.visor.gui.dialogs.groupnodes

import java.awt.Window
import java.awt.event.{ActionEvent, ActionListener}
import java.util.UUID
import javax.swing._
import javax.swing.event.{DocumentEvent, DocumentListener}

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.VisorNodesTable

/**
 * Visor group nodes dialog.
 */
final private class VisorGroupNodesDialog(nids: Seq[UUID], win: Window, grpName: Option[String] = None) extends VisorDialog(win) {
    // An empty ID list is rejected, so every group has at least one node.
    assert(nids != null)
    assert(nids.nonEmpty)

    closeAct.setTooltip("<html><b>Closes</b> Group Nodes Dialog</html>")

    /** Group action. */
    private[this] val groupAct = VisorAction(name = "Group", tooltip = "<html>" +
        "<b>Group</b> Selected Nodes" +
        "</html>", icon = "link", body = _ => group())

    /** Group name text field. */
    private[this] val grpNameTf = new JTextField(20)

    grpName match {
        case Some(name) =>
            grpNameTf.setText(name)
        case None =>
            // No-op
    }

    // The initial check relies on groupAct already being initialized above; it disables Group when
    // no initial name was given.
    validate(grpName.getOrElse(""))

    /**
     * On group action handler.
     */
    private[this] def group() {
        // A name of "  web " gives tab name "Group: web"; the same trimmed text is passed to
        // addGroupTab.
        val group = grpNameTf.getText.trim
        val tabName = "Group: " + group

        // The duplicate check is against the prefixed tab name, not the raw group name.
        if (VisorGuiManager.frame.hasTab(tabName))
            VisorMessageBox.wtf(VisorGroupNodesDialog.this, "Tab with such name already exists: <b>" + group + "</b>")
        else {
            // close runs only after the tab has been added, so a duplicate name leaves the dialog
            // open for editing.
            VisorGuiManager.frame.addGroupTab(group, nids)

            close()
        }
    }

    // Nodes table.
    private[this] val tbl = new VisorNodesTable(VisorGuiModel.cindy.nodes.filter(n => nids.contains(n.id)))

    tbl.setFocusable(false)
    tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
    tbl.setVisibleRowCount(5)
    tbl.addPopup()

    // Layout.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,630!]", "[][]10[][fill,grow]10[]")
        .add(new VisorDialogBanner("link_new", "New Nodes Group", "Group Type: {Static:b}"), "north")
        .add(VisorStyledLabel("Group Name:"))
        .add(grpNameTf)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]5[]15[]5[]")
            .add(VisorStyledLabel("Selected Nodes: " + "{" + nids.size + ":b}"))
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(new JideScrollPane(tbl))
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
            .add(VisorButton(groupAct)).add(VisorButton(closeAct)).container, "w pref!, center")

    setDefaultAction(groupAct)
    setEscAction(closeAct)
    setResizable(false)

    // Edits from typing, pasting or deleting reach insertUpdate or removeUpdate; changedUpdate
    // only reports attribute changes.
    grpNameTf.getDocument.addDocumentListener(new DocumentListener {
        def removeUpdate(e: DocumentEvent) { validate(e.getDocument.getText(0, e.getDocument.getLength)) }
        def changedUpdate(e: DocumentEvent) { /* No-op. */}
        def insertUpdate(e: DocumentEvent) { validate(e.getDocument.getText(0, e.getDocument.getLength)) }
    })

    grpNameTf.addActionListener(new ActionListener {
        def actionPerformed(evt: ActionEvent) {
            // Validating here as well means Enter can never fire Group on a blank or
            // whitespace-only name.
            validate(grpNameTf.getText)

            if (groupAct.isEnabled)
                groupAct.actionPerformed(evt)
        }
    })

    /**
     * Validation method. In this case we disallow empty name group.
     *
     * @param txt Text to validate.
     */
    private def validate(txt: String) {
        assert(txt != null)

        // For example, "   " trims to empty and disables Group, while " a " enables it.
        groupAct.setEnabled(!txt.trim.isEmpty)
    }
}

/**
 * Companion object.
 */
object VisorGroupNodesDialog {
    /**
     * Function for opening group nodes dialog.
     *
     * @param nids Node IDs for a new group.
     * @param win Parent window.
     * @param grpName Initial group name.
     */
    def openFor(nids: Seq[UUID], win: Window, grpName: String = "") {
        // Option turns null into None, but the default "" becomes Some(""), which simply leaves
        // the field empty.
        new VisorGroupNodesDialog(nids, win, Option(grpName)).centerShow()
    }
}
