package org.renvano.visor.gui.tabs.fsmanager.dialogs

import java.awt.Window
import java.util.regex.{Pattern, PatternSyntaxException}
import javax.swing.{JPanel, JTextField}

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.tabs.fsmanager.VisorFsFolderPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.{VisorPreferences, VisorUserHistory}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.utils.VisorDebug

/**
 * Search For File dialog.
 */
class VisorFileSearchDialog(srcPnl: VisorFsFolderPanel, win: Window) extends VisorDialog(win) {
    closeAct.setNameAndTip("Cancel", <html><b>Closes</b> File Search Dialog</html>)

    private[this] val searchAct = VisorAction("Search", icon = "find",
        tooltip = <html><b>Search</b> Files For The Pattern</html>, initialEnabled = false, body = {
        _ => search()
    })

    private[this] val searchPtrnCb = VisorValueComboBox[String](
        "Search Pattern:",
        <html>Enter <b>File Search</b> Pattern</html>,
        VisorUserHistory.getFileSearchStrings,
        Some(VisorUserHistory.getFileSearchString)
    )

    /**
     * @return Search string editor.
     */
    private[this] def searchEditor = searchPtrnCb.getEditor.getEditorComponent.asInstanceOf[JTextField]

    searchPtrnCb.setEditable(true)

    searchEditor.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(searchAct))

    searchAct.setEnabled(!searchEditor.getText.isEmpty)

    private[this] val regexpCh = VisorCheckBox(
        "Regular Expression",
        <html>Treat Search Pattern As <b>Regular Expression</b></html>,
        VisorPreferences.getFileSearchRegexp
    )

    private[this] val foldersCh = VisorCheckBox(
        "Include Folders",
        <html>Indicates Whether To Include <b>Folders</b> In Search Result</html>,
        VisorPreferences.getFileSearchDirs
    )

    private[this] val hiddenCh = VisorCheckBox(
        "Include Hidden Files",
        <html>Indicates Whether To Include <b>Hidden</b> Files In Search Result</html>,
        VisorPreferences.getFileSearchHidden
    )

    def search() {
        val searchExpr = searchEditor.getText
        val ptrnOpt = try {
            val regex = if (regexpCh.isSelected) searchExpr
                else searchExpr.replaceAll("[^a-zA-Z0-9\\*]", "\\\\$0").replaceAll("\\*", ".*")

            Some(Pattern.compile(regex))
        }
        catch {
            case e: PatternSyntaxException =>
                VisorMessageBox.omg(this, <html><b>Incorrect Regexp Pattern.</b> <br/>{e.getMessage}</html>)

                None
            case e: Exception =>
                VisorDebug.printStackTrace(e)

                VisorMessageBox.omg(this, <html><b>Failed to parse Regexp Pattern.</b><br/>{e.getMessage}</html>)

                None
        }

        ptrnOpt foreach(ptrn => {
            VisorUserHistory.setFileSearchString(searchExpr)
            VisorPreferences.setFileSearchRegexp(regexpCh.isSelected)
            VisorPreferences.setFileSearchHidden(hiddenCh.isSelected)
            VisorPreferences.setFileSearchDirs(foldersCh.isSelected)

            srcPnl.search(ptrn, searchEditor.getText, foldersCh.isSelected, hiddenCh.isSelected)

            close()
        })
    }

    VisorMigLayoutHelper(this, "ins 10, wrap", "[]20[fill, grow]", "[]10[]10[]").
        add(new VisorDialogBanner("find", "Search", "Search files down from current folder"), "north").

        add(searchPtrnCb.nameLabel, "spanx, left").
        add(searchPtrnCb, "spanx, growx").

        add(
            VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]", "[]2[]2[]").
                setBorder(VisorTheme.titledBorder("Search Options")).
                add(regexpCh).
                add(hiddenCh).
                add(foldersCh).
                container,
        "w pref!").

        add(VisorStyledLabel.agenda(
            <span><b>NOTE</b>: Search result is limited to {5000} files.</span>),
        "top, pad 5 0 5 0").

        add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]").
            add(VisorButton(searchAct)).
            add(VisorButton(closeAct)).
            container,
        "spanx, w pref!, center")

    setDefaultAction(searchAct, focused = false)
    setEscAction(closeAct)

    setResizable(false)
}

/**
 * Search For File dialog companion object.
 */
object VisorFileSearchDialog {
    /**
     * Shows file search dialog.
     *
     * @param srcPnl Folder panel to search files in.
     */
    def openFor(srcPnl: VisorFsFolderPanel) {
        assert(srcPnl != null)

        new VisorFileSearchDialog(srcPnl, srcPnl.win).centerShow()
    }
}
