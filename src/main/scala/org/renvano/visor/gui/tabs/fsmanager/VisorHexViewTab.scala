package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.visor.fs.{VisorFileCached, VisorFileManager}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._

import java.awt.event.{MouseEvent, ActionEvent}
import javax.swing.{JPopupMenu, JPanel, KeyStroke, JTabbedPane}

import org.renvano.visor.gui.common.{VisorButton, VisorAction}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Hex view tab for a cached file.
 */
class VisorHexViewTab(val owner0: JTabbedPane, val name0: String, val fm0: VisorFileManager,
    val cachedFile0: VisorFileCached) extends VisorFileViewTab(owner0, name0, fm0, cachedFile0) {

    override val tooltip = <html>Hex Viewer For: <b>{cachedFile.fullName}</b></html>
    
    cpAct.setName("Copy As Text")
    cpAct.setEnabledAndTip(true, <html><b>Copy</b> Selected Text To Clipboard</html>)

    bind(cpAct, viewComponent, 0)
    bind(cpHexAct, viewComponent, 0)
    bind(exportAct, viewComponent, 0)

    override lazy val banner = "text_binary"
    
    lazy val topAct = VisorAction("Top", <html>Move To The <b>Top</b> Of The Buffer</html>, "arrow2_up_blue",
        getKeyStroke(33, CMD_CTRL_DOWN_MASK), true, false) {
        e: ActionEvent => viewComponent.selectionByOffsets(0, extend = false)
    }
    
    lazy val bottomAct = VisorAction("Bottom", <html>Move To The <b>Bottom</b> Of The Buffer</html>,
        "arrow2_down_blue", getKeyStroke(34, CMD_CTRL_DOWN_MASK), true, false) {
        e: ActionEvent =>
            viewComponent.selectionByOffsets(viewComponent.getLineEndOffset(viewComponent.lineCount - 1),
                extend = false)
    }
    
    lazy val cpHexAct = VisorAction("Copy As Hex",
        <html><b>Copy</b> Selected Bytes As Hex Codes To Clipboard</html>, "clipboard_hex_add",
        KeyStroke.getKeyStroke(67, CMD_CTRL_DOWN_MASK | java.awt.event.InputEvent.SHIFT_DOWN_MASK),
        true) {
        e: ActionEvent =>
            copyToClipboard(viewComponent.selectedHexText)
    }
    
    override lazy val viewComponent = new VisorHexTable(new VisorHexTableModel())

    override def searchPanel: JPanel = {
        VisorMigLayoutHelper(new JPanel(), "ins 0, hidemode 3", "[]15[]").add(linesCntLb).add(lastModLb).container
    }

    override def showTextPopup(e: MouseEvent) {
        if (e.isPopupTrigger)
            VisorGuiUtils.populatePopup(new JPopupMenu(), Seq(topAct,
                bottomAct, null, cpHexAct, cpAct, exportAct, null, selectAllAct)
            ).show(e.getComponent, e.getX, e.getY)
    }

    override def loadPanel: JPanel = {
        VisorMigLayoutHelper(new JPanel(), "ins 5, wrap", "push[]5[]15[]5[]5[]").add(VisorButton(topAct)).
            add(VisorButton(bottomAct)).add(VisorButton(cpHexAct)).add(VisorButton(cpAct)).
            add(VisorButton(exportAct)).container
    }

    override def clear() {
        super.clear()
        
        topAct.setEnabled(false)
        bottomAct.setEnabled(false)
        cpHexAct.setEnabled(false)
    }

    override def loadAsync(off: Long) {
        super.loadAsync(off)
        
        eventQueue(() => {
            val nonEmpty = bufSz > 0
            
            topAct.setEnabled(nonEmpty)
            bottomAct.setEnabled(nonEmpty)
            cpHexAct.setEnabled(nonEmpty)
        })
    }

    override def displayFile() {
        viewComponent.content(fileBuf, bufSz)
        
        edtInvokeLater(() => {
            linesCntLb.setStyledText(makeStyledLinesCnt(viewComponent.lineCount))
            lastModLb.setStyledText(makeStyledLastModified(fileLastModified))
            fileNameLb.setString(folder(filePath), filePath)
            fileSizeLb.setMemory(fileSize)
            
            setHeaderOffset()
        })
    }
}
