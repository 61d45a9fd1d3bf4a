/*
 * Dialog that collects a search string and a remote log folder, then starts a log search on the
 * given node IDs. Both combo boxes are filled from VisorUserHistory. A shared document listener
 * reruns checkPath on every edit, so the Search action is enabled only when both trimmed fields
 * are non-empty. Running a search first saves both values back to history. It then hands them to
 * VisorSearchUtils.search with a limit of 100 results and a block that reports no results.
 */
package org.renvano.visor.gui.tabs.log

import java.awt.Window
import java.util.UUID
import javax.swing.event.{DocumentEvent, DocumentListener}
import javax.swing.{JComboBox, JLabel, JPanel, JTextField}

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorDialog, _}
import org.renvano.visor.gui.gbh.VisorGridBagHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorUserHistory
import org.renvano.visor.utils.VisorGuiDebuggable

/**
 * Visor log search dialog view.
 */
final class VisorLogSearchDialog(
    private[this] val nids: Seq[UUID],
    private[this] val win: Window
) extends VisorDialog(win) with VisorGuiDebuggable {
    /** Search parameter. */
    private[this] def searchString = searchEditor.getText.trim

    /** Folder parameter. */
    private[this] def folder = folderEditor.getText.trim

    /**
     * Checks whether or not search can be made and updates search action state.
     */
    private[this] def checkPath() =
        // Because searchString and folder are trimmed, input made only of spaces keeps the action
        // disabled.
        searchAct.setEnabled(folder.length() > 0 && searchString.length() > 0)

    /**
     * Remembers search parameters and starts search on remote nodes.
     */
    private[this] def search() {
        // History is written before the search starts, so the values are remembered even when
        // nothing is found.
        VisorUserHistory.setRemoteLogFolder(folder)
        VisorUserHistory.setLogSearchString(searchString)

        // 100 is the result limit, and the help text in the layout below also says 100, so the two
        // must stay in step. The last argument is a block that shows a no-results message and
        // moves focus back to the search box.
        VisorSearchUtils.search(nids, searchString, folder, 100, VisorLogSearchDialog.this, {
            VisorMessageBox.wtf(
                VisorLogSearchDialog.this,
                "No results found.<br>Check your <b>search string</b> and <b>folder path</b>."
            )

            searchCb.requestFocusInWindow()
        })
    }

    /**
     * Search box action.
     */
    private[this] val searchAct = VisorAction(
        name = "Search",
        tip = "Start Search On Remote Nodes",
        ico = "text_find.png",
        act = _ => search()
    )

    /** Search combo box. */
    private[this] val searchCb = new JComboBox[AnyRef](VisorUserHistory.getLogSearchStrings.toArray[AnyRef])

    /** Folder combo box. */
    private[this] val folderCb = new JComboBox[AnyRef](VisorUserHistory.getRemoteLogFolders.toArray[AnyRef])

    /** Search editor. */
    private[this] val searchEditor = searchCb.getEditor.getEditorComponent.asInstanceOf[JTextField]

    /** Folder editor. */
    private[this] val folderEditor = folderCb.getEditor.getEditorComponent.asInstanceOf[JTextField]

    // Editable combo boxes expose their JTextField editors, which hold the typed text, the undo
    // support and the document listener.
    searchCb.setEditable(true)
    folderCb.setEditable(true)

    addUndoSupport(searchEditor)
    addUndoSupport(folderEditor)

    searchEditor.setColumns(30)
    folderEditor.setColumns(30)

    // The last-used values are selected before docLsn is attached, so the explicit checkPath call
    // that follows sets the initial button state.
    searchCb.setSelectedItem(VisorUserHistory.getLogSearchString)
    folderCb.setSelectedItem(VisorUserHistory.getRemoteLogFolder)

    // Check enabled of buttons.
    checkPath()

    // Add listeners.
    private[this] val docLsn: DocumentListener = new DocumentListener() {
        // All three document events lead to checkPath: changedUpdate covers attribute changes, and
        // the other two cover insertions and removals.
        def changedUpdate(p1: DocumentEvent) {
            checkPath()
        }

        def removeUpdate(p1: DocumentEvent) {
            checkPath()
        }

        def insertUpdate(p1: DocumentEvent) {
            checkPath()
        }
    }

    searchEditor.getDocument.addDocumentListener(docLsn)
    folderEditor.getDocument.addDocumentListener(docLsn)

    // Folder initialization.
    private[this] val folderLb = new JLabel("Folder:")

    private[this] val folderTip = "<html>" +
        "<b>Path To Remote Log Folder</b><br>" +
        "Can be absolute or relative to remote RenvaNo installation folder" +
    "</html>"

    folderLb.setToolTipText(folderTip)
    folderCb.setToolTipText(folderTip)

    // Rows 0 to 8 stack the banner, the search label, box and hint, the folder label, box and
    // hint, and then the button bar; the banner shows how many node IDs were passed in.
    VisorGridBagHelper(this).
        add(
            new VisorDialogBanner("text_find.png", "Remote Log Search Parameters", "Nodes: {" + nids.size + ":b}"),
            "xy=0:0, ha=nw, wx=1.0, wy=0.0, fi=hor"
        ).
        add(new JLabel("Text To Find:"), "xy=0:1, an=w, in=10:10:0:10, gw=2").
        add(searchCb, "xy=0:2, ha=w, in=5:10:0:10, gw=2").
        add(VisorStyledLabel.agenda("Simple text search only."), "xy=0:3, ha=w, gw=2, in=5:10:0:10").
        add(folderLb, "xy=0:4, an=w, in=10:10:0:10, gw=2").
        add(folderCb, "xy=0:5, ha=w, in=5:10:0:10, gw=2").
        add(
            VisorStyledLabel.agenda("Log folder is the same for all nodes in topology.<br>" +
                "Up to 3 levels of subfolders will be searched.<br>" +
                "Up to " + 100 + " results will be displayed."),
            "xy=0:6, ha=w, gw=2, in=5:10:0:10"
        ).

        // Buttons.
        add(new JLabel(), "xy=0:7, xa=c").
        add(
            VisorGridBagHelper(new JPanel()).
                add(VisorButton(searchAct), "xy=0:0").
                add(VisorButton(closeAct), "xy=1:0, in=0:10:0:0").
                container,
            "xy=0:8, ha=c, in=15:0:10:0"
        )

    setDefaultAction(searchAct)
    setEscAction(closeAct)
    
    // pack sizes the dialog to its layout, and using that size as the minimum lets the user
    // enlarge the dialog but not shrink it.
    pack()
    
    setMinimumSize(getPreferredSize)
    setResizable(true)
}
