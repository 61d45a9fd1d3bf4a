package org.renvano.visor.gui.tabs.log

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorDocumentListener, VisorDialogBanner, VisorDialog, VisorStyledLabel}
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorValueComboBox
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorUserHistory
import org.renvano.visor.gui.VisorGuiUtils
import javax.swing.event.DocumentEvent
import javax.swing.JPanel
import java.awt.Window
import java.awt.event.{ ActionEvent }
import java.util.UUID

/**
 * Grep dialog window.
 *
 * @param nids Node ids.
 * @param win Parent window.
 */
final class VisorLogSearchDialog(
    private[this] val nids: Seq[UUID],
    private[this] val win: Window
) extends VisorDialog(win) {
    assert(nids != null)
    assert(nids.nonEmpty)

    private[this] val searchAct: VisorAction = VisorAction("Search", "Start Search On Remote Nodes", "text_find",
        body = (evt: ActionEvent) => {
            search()
        }
    )

    private[this] val searchCb = VisorValueComboBox[AnyRef]("Text To Find:", "Enter Text To Find",
        VisorUserHistory.getLogSearchStrings.toArray[AnyRef], Some(VisorUserHistory.getLogSearchString))

    private[this] val folderCb = VisorValueComboBox[AnyRef]("Folder:",
        "<html><b>Path To Remote Log Folder</b><br>Can Be Absolute Or Relative To Remote RenvaNo Installation Folder</html>",
        VisorUserHistory.getRemoteLogFolders.toArray[AnyRef], Some(VisorUserHistory.getRemoteLogFolder))

    // It is a hack to get a editable text field inside of combobox.
    private[this] val searchEditor = searchCb.getEditor.getEditorComponent.asInstanceOf[javax.swing.JTextField]

    private[this] val folderEditor = folderCb.getEditor.getEditorComponent.asInstanceOf[javax.swing.JTextField]

    searchCb.setEditable(true)
    folderCb.setEditable(true)

    VisorGuiUtils.addUndoSupport(searchEditor)
    VisorGuiUtils.addUndoSupport(folderEditor)

    private[this] def searchString = searchEditor.getText.trim

    private[this] def folder = folderEditor.getText.trim

    private[this] def checkPath() {
        searchAct.setEnabled(folder.length > 0 && searchString.length > 0)
    }

    private[this] val docLsn = new VisorDocumentListener {
        @impl override def check(e: DocumentEvent) {
            checkPath()
        }
    }

    checkPath()

    searchEditor.getDocument.addDocumentListener(docLsn)
    folderEditor.getDocument.addDocumentListener(docLsn)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,400]", "[][][]10[][][]10[]").
        add(new VisorDialogBanner("text_find", "Remote Log Search Parameters", "Nodes: {" + nids.size + ":b}"), "north").
        add(searchCb.nameLabel).
        add(searchCb).
        add(VisorStyledLabel.agenda("Simple text search only.")).
        add(folderCb.nameLabel).
        add(folderCb).
        add(VisorStyledLabel.agenda("Log folder is the same for all nodes in topology.<br>" +
            "Up to 3 levels of subfolders will be searched.<br>" +
            "Up to " + 100 + " results will be displayed.")).
        // Add buttons.
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(VisorButton(searchAct)).
            add(VisorButton(closeAct)).
            container, "w pref!, center")

    setResizable(false)
    setDefaultAction(searchAct)
    setEscAction(closeAct)

    /**
      * Search for files by specified parameters and pop-up log view window.
      */
    private[this] def search() {
        VisorUserHistory.setRemoteLogFolder(folder)
        VisorUserHistory.setLogSearchString(searchString)

        VisorSearchUtils.search(
            nids,
            searchString,
            folder,
            100,
            this,
            onNoResults = () => {
                VisorMessageBox.wtf(this,
                    <span><b>No results found.</b><br/>
                    Check your search string and folder path.</span>
                )

                searchCb.requestFocusInWindow()
            },
            onRemoteFolderNotFound = () => folderCb.requestFocusInWindow()
        )
    }
}
