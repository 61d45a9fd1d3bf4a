/*
 * Dialog that turns the given node IDs into a named static group tab. The constructor requires a
 * non-empty ID list and builds a table of the model's nodes filtered to those IDs. It also adds a
 * name field capped at 45 characters and lays both out with a banner and button rows. The Group
 * action starts disabled and is wired to a document listener on the name field. Running it either
 * warns about a duplicate tab name or adds the tab and closes the dialog.
 */
package org.renvano.visor.gui.dialogs.groupnodes

import java.awt._
import java.util.UUID

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.VisorNodesTable
import org.renvano.visor.gui.VisorGuiManager
import javax.swing._

import com.jidesoft.swing.JideScrollPane

/**
 * Group nodes dialog.
 */
private final class VisorGroupNodesDialog(nids: Seq[UUID], win: Window, grpName: Option[String] = None) extends VisorDialog(win) {
    // A null or empty ID list fails these assertions before any component is built.
    assert(nids != null)
    assert(nids.nonEmpty)

    /**
     * Starts disabled; within this class only the document listener added to the name field below
     * can change that.
     */
    private[this] val groupAct = VisorAction("Group", "<html><b>Group</b> Selected Nodes</html>", "link", enabled = false) {
        _ => group()
    }

    private[this] val grpNameTf = VisorValueTextField("Group Name:", "Name Of Group Maximum 45 Characters", 45, 45)

    /**
     * Adds a group tab for selected nodes unless a group with such name already exists.
     */
    private[this] def group() {
        // The name is trimmed, so " g1 " and "g1" count as the same tab name.
        val groupName = grpNameTf.getText.trim

        // A duplicate name only shows a message; the dialog stays open so the user can pick
        // another name.
        if (VisorGuiManager.frame.hasTab(groupName))
            VisorMessageBox.wtf(this, "Group with such name already exists: <b>" + groupName + "</b>")
        else {
            // The tab receives all IDs passed to the dialog, not just the rows selected in the
            // table.
            VisorGuiManager.frame.addGroupTab(groupName, nids)

            close()
        }
    }

    // Topology.
    private[this] val tbl = new VisorNodesTable(
        VisorGuiModel.cindy.nodes.filter(n => nids.contains(n.id)),
        Seq("Topology Is Empty", "Make sure you are connected to the right grid.")
    )

    closeAct.setTooltip("<html><b>Closes</b> Group Nodes Dialog</html>")

    grpNameTf.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(groupAct))

    grpName.foreach(grpNameTf.setText)

    tbl.setFocusable(false)
    // Multiple-interval selection lets the copy and export buttons work on any set of rows.
    tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
    tbl.setVisibleRowCount(5)
    tbl.addPopup()

    /** Main layout. */
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[][]10[][fill,grow]10[]").
        add(new VisorDialogBanner("link_new", "New Nodes Group", "Group Type: {Static:b}"), "north").
        add(grpNameTf.nameLabel()).
        add(grpNameTf).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]push[]5[]15[]5[]").
                add(VisorStyledLabel("Selected Nodes: {" + nids.size + ":b}")).
                add(VisorButton(tbl.selectAllAction)).
                add(VisorButton(tbl.selectNoneAction)).
                add(VisorButton(tbl.copyRowsAction)).
                add(VisorButton(tbl.exportAction)).
                container.asInstanceOf[JPanel]
        ).
        add(new JideScrollPane(tbl)).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
                add(VisorButton(groupAct)).
                add(VisorButton(closeAct)).
                container,
            "w pref!, center"
        )

    // Group is registered as the dialog's default action, and Close handles Escape.
    setDefaultAction(groupAct, focusDflt = false)
    setEscAction(closeAct)
    notResizable(650, 400)
}

/**
 * Companion object with factory method.
 */
object VisorGroupNodesDialog {
    /**
     * Creates and shows dialog box.
     */
    def openFor(nids: Seq[UUID], win: Window, grpName: String = "") {
        // The default "" becomes Some(""), not None, because Option only maps null to None.
        new VisorGroupNodesDialog(nids, win, Option(grpName)).centerShow()
    }
}
