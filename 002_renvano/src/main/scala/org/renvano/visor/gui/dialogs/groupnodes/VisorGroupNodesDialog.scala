/*
 * Builds a modal dialog that turns a non-empty list of node IDs into a named static group tab in
 * the main frame. The name field controls the 'Group' action: validate enables the action only
 * when the trimmed name is not blank, and it runs on the initial name and on every edit. The
 * button, the default action and Enter in the field all run group. group either warns about a
 * duplicate tab and keeps the dialog open, or adds the tab and closes.
 */
package org.renvano.visor.gui.dialogs.groupnodes

import java.awt.Window
import java.awt.event.{ActionEvent, ActionListener}
import java.util.UUID

import javax.swing.{JPanel, JTextField, ListSelectionModel}
import javax.swing.event.{DocumentEvent, DocumentListener}

import com.jidesoft.swing.JideScrollPane

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.VisorNodesTable

/**
 * 'Group Nodes' modal dialog.
 */
object VisorGroupNodesDialog extends Serializable {
    /**
     * Opens 'Group Nodes' dialog.
     *
     * @param nids Node IDs.
     * @param win Parent window.
     * @param grpName Initial group name.
     */
    def openFor(nids: Seq[UUID], win: Window, grpName: String = "") {
        // Option of the default empty string is Some(""), so the field starts empty and the
        // 'Group' action starts disabled; a null name becomes None.
        new VisorGroupNodesDialog(nids, win, Option(grpName)).centerShow()
    }
}

/**
 * Creates new nodes grouping dialog.
 *
 * @param nids Node IDs.
 * @param win Parent window.
 * @param grpName Initial group name.
 */
final private class VisorGroupNodesDialog(nids: Seq[UUID], win: Window, grpName: Option[String] = None)
    extends VisorDialog(win) {
    // A null or empty ID list fails here, before any component is built.
    assert(nids != null)
    assert(nids.nonEmpty)

    closeAct.setTooltip("<html><b>Closes</b> Group Nodes Dialog</html>")

    /**
     * Creates new group and closes dialog.
     */
    private[this] def group() {
        val group = grpNameTf.getText.trim

        val tabName = "Group: " + group

        // The duplicate check uses "Group: " plus the trimmed name, so "  east " is checked as
        // "Group: east"; on a clash the dialog stays open for another name.
        if (VisorGuiManager.frame.hasTab(tabName))
            VisorMessageBox.wtf(this, "Tab with such name already exists: <b>" + group + "</b>")
        else {
            VisorGuiManager.frame.addGroupTab(group, nids)

            close()
        }
    }

    /** 'Group' action */
    private[this] val groupAct = VisorAction("Group", "<html><b>Group</b> Selected Nodes</html>", "link") (_ => {
        group()
    })

    /**
     * Validates model and enable/disables actions associated with the dialog.
     *
     * @param txt Text.
     */
    private def validate(txt: String) {
        assert(txt != null)

        // Only whitespace counts as empty: "  " disables the action, while " a" enables it.
        groupAct.setEnabled(!txt.trim.isEmpty)
    }

    /** Group name field. */
    private[this] val grpNameTf = new JTextField(20)

    grpName.foreach(grpNameTf.setText)
    // Class-body vals initialize in order, so this call must stay after groupAct and grpNameTf;
    // placed earlier it would reach an uninitialized action.
    validate(grpName.getOrElse(""))

    /** Nodes table. */
    private[this] val tbl = new VisorNodesTable(VisorGuiModel.cindy.nodes.filter(n => nids.contains(n.id)))

    tbl.setFocusable(false)

    tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)

    tbl.setVisibleRowCount(5)

    tbl.addPopup()

    // Create UI.
    {
        val helper =
            // The label counts the requested IDs, while the table lists only those IDs found among
            // the model's nodes.
            VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,630!]", "[][]10[][fill,grow]10[]").
                add(new VisorDialogBanner("link_new", "New Nodes Group", "Group Type: {Static:b}"), "north").
                add(VisorStyledLabel("Group Name:")).
                add(grpNameTf).
                add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]5[]15[]5[]").
                    add(VisorStyledLabel("Selected Nodes: {" + nids.size + ":b}")).
                    add(VisorButton(tbl.selectAllAction)).
                    add(VisorButton(tbl.selectNoneAction)).
                    add(VisorButton(tbl.copyRowsAction)).
                    add(VisorButton(tbl.exportAction)).container).
                add(new JideScrollPane(tbl))

        helper.add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
                add(VisorButton(groupAct)).
                add(VisorButton(closeAct)).container,
            "w pref!, center")
    }

    setDefaultAction(groupAct)

    setEscAction(closeAct)

    setResizable(false)

    grpNameTf.getDocument.addDocumentListener(new DocumentListener {
        // Plain-text documents fire this only for attribute changes, so only insertions and
        // removals revalidate the name.
        @impl override def changedUpdate(e: DocumentEvent) {}

        @impl override def removeUpdate(e: DocumentEvent) {
            validate(e.getDocument.getText(0, e.getDocument.getLength))
        }

        @impl override def insertUpdate(e: DocumentEvent) {
            validate(e.getDocument.getText(0, e.getDocument.getLength))
        }
    })

    grpNameTf.addActionListener(new ActionListener {
        @impl override def actionPerformed(e: ActionEvent) {
            // Enter in the name field runs the 'Group' action when the name is valid.
            validate(grpNameTf.getText)

            // Validating first keeps the action state in step with the current text, so Enter on a
            // blank name does nothing.
            if (groupAct.isEnabled)
                groupAct.actionPerformed(e)
        }
    })
}
