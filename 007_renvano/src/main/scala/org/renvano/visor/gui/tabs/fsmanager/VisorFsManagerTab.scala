package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.grid.util.scala.impl
import java.awt.event._
import java.awt.event.KeyEvent._
import java.awt.{Component, Container, FocusTraversalPolicy}
import javax.swing.KeyStroke
import javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
import javax.swing.{JComponent, JPanel, JTabbedPane}
import org.renvano.visor.fs.VisorFileProtocol._
import org.renvano.visor.fs._
import org.renvano.visor.fs.hadoop._
import org.renvano.visor.fs.search.VisorSearchResult
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.fsmanager.dialogs._
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsModesColorsDialog
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils.{CMD_CTRL_DOWN_MASK, getKeyStroke, xmlElementToString}

import scala.xml.Unparsed
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * 'File Manager' tab.
 */
class VisorFsManagerTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    leftInitFolder: VisorFileCached,
    rightInitFolder: VisorFileCached,
    leftFilesToSelect: Seq[VisorFileCached] = Seq.empty,
    rightFilesToSelect: Seq[VisorFileCached] = Seq.empty) extends VisorDockableTab with VisorFileManager {
    /** Tab label. */
    @impl val label = new VisorTabComponent(this, name, VisorFsManagerTab.ICON)

    /** Tab tool tip. */
    @impl val tooltip = <html><b>File Manager</b></html>

    @impl val prefName = "tabs.fileSystemManager"

    /** Cleanup. */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        leftPnl.cleanup()
        rightPnl.cleanup()
    }

    /** History name. */
    override def historyName = Some("FileManager")
    
    override protected def refreshActionEnabled: Boolean = true

    /** Grid name label. */
    private[this] val gridNameLb = VisorHeaderLabel("Grid Name:",
        <html><b>Grid Name</b> => %s</html>,
        nameWidthInChars = 60)

    /** Config path label. */
    private[this] val cfgPathLb = VisorHeaderLabel("Config Path:",
        <html><b>Grid Configuration Path</b> => %s</html>,
        nameWidthInChars = 60)

    
    /** CPUs label. */
    private[this] val cpusLb = VisorHeaderLabel(
        "Total CPUs:",
        <html><b>Total CPUs Count In Grid</b> => %s</html>
    )

    /** RAM label. */
    private[this] val ramLb = VisorHeaderLabel(
        "Total RAM:",
        <html><b>Total RAM Amount In Grid</b> => %s</html>
    )

    /** Total hosts label. */
    private[this] val hostsLb = VisorHeaderLabel(
        "Total Hosts:",
        <html><b>Total Hosts Count In Grid</b> => %s</html>
    )

    /** Total nodes label. */
    private[this] val nodesLb = VisorHeaderLabel(
        "Total Nodes:",
        <html><b>Total Nodes Count In Grid</b> => %s</html>
    )

    private[this] val leftPnl = new VisorFsFolderPanel(this, leftInitFolder, leftFilesToSelect, "left")

    private[this] val rightPnl = new VisorFsFolderPanel(this, rightInitFolder, rightFilesToSelect, "right")

    private[this] val splitPane = new VisorSplitPane(leftPnl, rightPnl)

    private[fsmanager] var activePnl = rightPnl

    private[fsmanager] def inactivePnl =
        if (activePnl == leftPnl) rightPnl else leftPnl

    /**
     * Change active panel.
     *
     * @param pnl Panel to make active.
     * @param focusToTbl Whether to focus on table of new panel or not.
     */
    private[fsmanager] def setActivePnl(pnl: VisorFsFolderPanel, focusToTbl: Boolean = true) {
        if (activePnl != pnl) {
            activePnl = pnl

            activePnl.markActive(true)
            inactivePnl.markActive(false)

            if (focusToTbl)
                activePnl.tbl.requestFocusInWindow()

            // Select first row for new active panel if nothing is selected.
            if (activePnl.tbl.getSelectedRows.size == 0 && activePnl.tbl.getRowCount > 0) {
                activePnl.tbl.getSelectionModel.addSelectionInterval(0, 0)
            }

            updateActions()
        }
    }

    /**
     * Add popup menu to specified panel.
     *
     * @param panel Panel.
     */
    def addPopupToPanel(panel: VisorFsFolderPanel) {
        VisorGuiUtils.addPopup(
            panel.tbl,
            Seq(
                panel.backAct,
                panel.forwardAct,
                panel.levelUpAct,
                panel.goHomeAct,
                refreshAction,
                None,
                connectAct,
                disconnectAct,
                None,
                viewFileAct,
                cpAct,
                moveAct,
                renAct,
                newFolderAct,
                delAct,
                None,
                calculateSizeAct,
                cpPathsToClipbrdAct,
                openInOtherPnlAct,
                openInNewTabAct
            ) ++ (
                if (panel.currentFolder.file.isInstanceOf[VisorSearchResult])
                    Seq(
                        None,
                        goToLocationAct
                    )
                else
                    Seq.empty
            )
        )
    }

    @impl protected def updateTab() {
        val hosts = VisorGuiModel.cindy.hosts

        val totalCpus = (0 /: hosts)(_ + _.cpus)
        val totalRam = (0L /: hosts)(_ + _.totalMemory)
        val totalHosts = hosts.size
        val totalNodes = VisorGuiModel.cindy.nodes().size
        val desc = connectedTo

        val hasNodes = VisorGuiModel.cindy.nodes().size > 0

        leftPnl.updateLabels()
        rightPnl.updateLabels()

        VisorGuiUtils.eventQueue {
            cfgPathLb.nameLabel.setStyledText(desc._1)
            cfgPathLb.setToolTipTemplate(desc._4)
            cfgPathLb.setString(desc._2, desc._3)

            gridNameLb.setString(desc._5)

            cpusLb.setNumberIf(hasNodes, totalCpus)
            ramLb.setMemoryIf(hasNodes, totalRam)
            hostsLb.setNumberIf(hasNodes, totalHosts)
            nodesLb.setNumberIf(hasNodes, totalNodes)

            updateActions0()
        }
    }

    /**
     * Update actions without refreshing panels.
     */
    private[this] def updateActions0() {
        val licensed = VisorGuiModel.cindy.licensed("hadoop")

        connectAct.setEnabledAndTip(licensed, <span><b>Connect</b> To HDFS</span>,
            <span>HDFS Connectivity Available Only In <b>In-Memory Accelerator For Hadoop</b> Edition</span>)
    }

    /**
     * Update actions states and active panel actions.
     */
    private[fsmanager] def updateActions() {
        val pnl = activePnl

        val fld = pnl.currentFolder
        val sel = pnl.getSelectedFiles(skipTraverseFld = true)

        // Selected objects to operate on, it is not `..`
        val sz = sel.count(f => !fld.sameFile(f))

        pnl.updateActions()

        updateActions0()

        disconnectAct.setEnabledAndTip(
            fld.fs.protocol == HDFS,
            <span><b>Disconnect</b> From HDFS</span>,
            <span>
                Current File System Is <b>{fld.fs.protocol}</b><br/>
                <b>Disconnect</b> Available Only For <b>HDFS</b>
            </span>)

        val acceptorIsNotSearch = !inactivePnl.currentFolder.file.isInstanceOf[VisorSearchResult]

        cpAct.setEnabledAndTip(
            sz > 0 && acceptorIsNotSearch,
            <span><b>Copy</b> Selected Files</span>,
            if (acceptorIsNotSearch)
                <span>Select Files To <b>Copy</b></span>
            else
                <span><b>Copying</b> To Search Result Is Not Available</span>
        )

        moveAct.setEnabledAndTip(
            sz > 0 && acceptorIsNotSearch,
            <span><b>Move</b> Selected Files</span>,
            if (acceptorIsNotSearch)
                <span>Select Files To <b>Move</b></span>
            else
                <span><b>Moving</b> To Search Result Is Not Available</span>
        )

        renAct.setEnabledAndTip(
            sz == 1,
            <span><b>Rename</b> Selected File</span>,
            <span>Select <b>Single</b> File To <b>Rename</b></span>
        )

        delAct.setEnabledAndTip(
            sz > 0,
            <span><b>Delete</b> Selected Files</span>,
            <span>Select Files To <b>Delete</b></span>
        )

        calculateSizeAct.setEnabledAndTip(
            sel.exists(f => f.isDirectory),
            <span><b>Calculate Size</b> For Selected Folders</span>,
            <span>Select Folders To <b>Calculate Size</b></span>
        )

        goToLocationAct.setEnabledAndTip(
            sel.headOption.exists(n => !n.file.isInstanceOf[VisorSearchResult]),
            <span>Navigate to <b>File Location</b></span>,
            <span>Select File To <b>Navigate to File Location</b></span>
        )
        
        openInOtherPnlAct.setEnabledAndTip(
            sel.exists(f => f.isDirectory),
            <span>Open Folder In <b>Other Panel</b></span>,
            <span>Select A Folder To <b>Open in Other Panel</b></span>
        )

        newFolderAct.setEnabledAndTip(
            !fld.file.isInstanceOf[VisorSearchResult],
            <span><b>Create New Folder</b> In Current Folder</span>,
            <span><b>Navigate To A Folder</b> To Create Subfolders</span>
        )

        viewFileAct.setEnabledAndTip(
            sel.size == 1 && sel.head.isFile,
            <span><b>View</b> Selected File</span>,
            <span><b>Select One File For</b> View</span>
        )
        
        ggfsModesLnk.setVisible(
            leftPnl.currentFs.protocol == GGFS || rightPnl.currentFs.protocol == GGFS)
    }

    /**
     * Refresh tab.
     */
    private[this] def refreshTab(suppress: Boolean) {
        // Refresh table content of both panels.
        leftPnl.refresh(suppress); rightPnl.refresh(suppress)
    }

    /**
     * Refresh tab.
     */
    override def refreshTab() {
        refreshTab(false)
    }

    /**
     * Refresh panels for given protocol.
     */
    def refreshByProtocol(proto: VisorFileProtocol, suppress: Boolean = false) {
        leftPnl.refreshByProtocol(proto, suppress)
        rightPnl.refreshByProtocol(proto, suppress)
    }

    /**
     * Focus traversal policy that moves focus between tables of left and right panels.
     *
     * @param parent Parent policy used for other components.
     */
    class LeftRightFocusTraversalPolicy(val parent: FocusTraversalPolicy) extends FocusTraversalPolicy {
        @impl override def getComponentAfter(cont: Container, comp: Component): Component = {
            getOtherPanel(comp, cont, parent.getComponentAfter(cont, comp))
        }

        @impl override def getComponentBefore(cont: Container, comp: Component): Component = {
            getOtherPanel(comp, cont, parent.getComponentBefore(cont, comp))
        }

        @impl override def getFirstComponent(cont: Container): Component = parent.getFirstComponent(cont)

        @impl override def getLastComponent(cont: Container): Component = parent.getLastComponent(cont)

        @impl override def getDefaultComponent(cont: Container): Component = parent.getDefaultComponent(cont)
    }

    /**
     * Utility applier class.
     */
    private object LeftRightFocusTraversalPolicy {
        /**
         * Convenient method.
         *
         * @param c Container
         */
        def applyToComponent(c: Container) {
            c.setFocusTraversalPolicy(new LeftRightFocusTraversalPolicy(c.getFocusTraversalPolicy))
        }
    }

    /**
     * Gets table of the panel other than the one containing given component.
     *
     * @param aComponent Component to check.
     * @param aContainer Focus cycle root container.
     * @param dflt Component to return if given component is in neither panel.
     */
    private def getOtherPanel(aComponent: Component, aContainer: Container, dflt: Component): Component = {
        if (isAncestor(leftPnl, aComponent))
            rightPnl.tbl
        else if (isAncestor(rightPnl, aComponent))
            leftPnl.tbl
        else
            dflt
    }

    /**
     * Checks whether one component is the other one or contains it.
     *
     * @param ancestor Possible ancestor.
     * @param child Component to check.
     */
    @scala.annotation.tailrec
    private def isAncestor(ancestor: Component, child: Component): Boolean = {
        if (child == null)
            false
        else if (child == ancestor)
            true
        else
            isAncestor(ancestor, child.getParent)
    }

    /**
     * Copies selected files to clipboard.
     */
    private[this] def copyToClipboard() {
        val files = activePnl.getSelectedFiles(skipTraverseFld = false)

        if (!files.isEmpty && VisorGuiManager.frame != null)
            VisorGuiManager.frame.fileClipboardBuf = Some(new VisorFileTransfer(files, move = false))
    }

    /**
     * Copies selected file paths to clipboard.
     */
    private[this] def copyPathToClipboard() {
        VisorGuiUtils.copyToClipboard(
            activePnl.getSelectedFiles(skipTraverseFld = true).map(_.path).mkString("\n")
        )
    }

    /**
     * Cuts selected files to clipboard.
     */
    private[this] def cutToClipboard() {
        val files = activePnl.getSelectedFiles()

        if (!files.isEmpty && VisorGuiManager.frame != null)
            VisorGuiManager.frame.fileClipboardBuf = Some(new VisorFileTransfer(files, move = true))
    }

    /**
     * Pastes files from clipboard.
     */
    private[this] def pasteFromClipboard() {
        val tbuf = if (VisorGuiManager.frame == null) None else VisorGuiManager.frame.fileClipboardBuf

        tbuf match {
            case Some(fc) if fc.move ⇒
                new VisorFilesMoveDialog(
                    VisorFsManagerTab.this,
                    fc.files,
                    activePnl.currentFolder,
                    activePnl.win,
                    failed ⇒ {
                        refreshTab(failed)

                        if (VisorGuiManager.frame != null) VisorGuiManager.frame.fileClipboardBuf = None
                    }
                ).centerShow()

            case Some(fc) if !fc.move ⇒
                new VisorFilesCopyDialog(
                    VisorFsManagerTab.this,
                    fc.files,
                    activePnl.currentFolder,
                    activePnl.win,
                    refreshTab
                ).centerShow()

            case None ⇒ // No-op.
        }
    }

    /**
     * Called every time when tab gets focus.
     */
    override protected def internalFocusDefaultActiveControl() {
        leftPnl.tbl.requestFocusInWindow()
    }

    // Actions definition.

    /** Copy selected files to clipboard. */
    private[this] val cpToClipbrdAct = VisorAction("Copy To Clipboard",
        keyStroke = getKeyStroke(VK_C, CMD_CTRL_DOWN_MASK), act = e ⇒ copyToClipboard())

    /** Copy path to selected files. */
    private[this] val cpPathsToClipbrdAct = VisorAction("Copy Path To Clipboard",
        <html><b>Copy Path</b> To Clipboard</html>, "folder_scroll",
        getKeyStroke(VK_C, CMD_CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), act = e ⇒ copyPathToClipboard())

    /** Cut selected files. */
    private[this] val cutToClipbrdAct = VisorAction("Cut To Clipboard",
        keyStroke = getKeyStroke(VK_X, CMD_CTRL_DOWN_MASK), act = e ⇒ cutToClipboard())

    /** Paste files. */
    private[this] val pasteFromClipbrdAct = VisorAction("Paste From Clipboard",
        keyStroke = getKeyStroke(VK_V, CMD_CTRL_DOWN_MASK), act = e ⇒ pasteFromClipboard())

    /** Swap panels action. */
    private[this] val swapAct = VisorAction("Swap",
        <html><b>Swap</b> Left And Right Panels</html>, "refresh", act = e ⇒ splitPane.swapComponents())

    /** Connect action. */
    private[this] val connectAct = VisorAction("Connect HDFS",
        <html><b>Connect</b> To HDFS</html>, "plug", act = e ⇒
        if (!locked)
            VisorFileSystemConnectDialog.openFor(activePnl))

    /** Disconnect action. */
    private[this] val disconnectAct = VisorAction("Disconnect HDFS", iconName = "plug_delete", act = e ⇒ {
        if (!locked && VisorMessageBox.confirm(
            VisorFsManagerTab.this,
            "Confirm Disconnect",
            "Are you sure you want to disconnect?"))
        {
            val fs = activePnl.currentFs

            if (fs.protocol == HDFS) {
                // Disconnect from HDFS.
                VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                // Switch inactive panel to home folder if it points to disconnected file system.
                val inactive = inactivePnl.currentFs

                if (fs == inactive)
                    inactivePnl.goHome()

                // Switch active panel to home folder.
                activePnl.goHome()
            }
        }
    })

    /** View file action. */
    private[this] val viewFileAct = VisorAction("View File", iconName = "text",
        keyStroke = getKeyStroke(VK_F3), act = e ⇒
        activePnl.enterFolderOrViewFile())

    /** New folder action. */
    private[this] val newFolderAct = VisorAction("New Folder", iconName = "folder_new",
        keyStroke = getKeyStroke(VK_F7), act = e ⇒
        if (!locked)
            VisorFileNewFolderDialog.openFor(activePnl, inactivePnl))

    /** Copy action. */
    private[this] val cpAct = VisorAction("Copy", iconName = "folder_add",
        keyStroke = getKeyStroke(VK_F5), act = e ⇒
        if (!locked)
            VisorFilesCopyDialog.openFor(VisorFsManagerTab.this, activePnl, inactivePnl))

    /** Move action. */
    private[this] val moveAct = VisorAction("Move", iconName = "folder_into",
        keyStroke = getKeyStroke(VK_F6), act = e ⇒
        if (!locked)
            VisorFilesMoveDialog.openFor(VisorFsManagerTab.this, activePnl, inactivePnl))

    /** Rename action. */
    private[this] val renAct = VisorAction("Rename", iconName = "folder_edit",
        keyStroke = KeyStroke.getKeyStroke(VK_F6, InputEvent.SHIFT_DOWN_MASK), act = e ⇒
        if (!locked)
            VisorFileRenameDialog.openFor(activePnl, inactivePnl))

    /** Delete action. */
    private[this] val delAct = VisorAction("Delete", iconName = "folder_delete",
        keyStroke = getKeyStroke(VK_F8), act = e ⇒
        if (!locked)
            VisorFilesDeleteDialog.openFor(VisorFsManagerTab.this, activePnl, inactivePnl))

    /** Calculate folder size action. */
    private[this] val calculateSizeAct = VisorAction("Calculate Size", keyStroke = getKeyStroke(VK_SPACE),
        iconName = "folder_information", act = e ⇒ activePnl.calculateSize())

    /** Search action. */
    private[this] val searchAct = VisorAction("Search", <html><b>Search</b> Files Down From Current Folder </html>,
        "find", getKeyStroke(VK_F, CMD_CTRL_DOWN_MASK), act = e ⇒ {
        if (!locked) {
            VisorFileSearchDialog.openFor(activePnl)
            activePnl.tbl.requestFocusInWindow()
        }})

    /** Navigate to file location action. */
    private[this] val goToLocationAct = VisorAction("Go To File Location",
        <html>Navigate to <b>File Location</b></html>, "folder", act = e ⇒ {
        activePnl.getSelectedFiles().headOption.foreach(f ⇒
            f.parent match {
                case Some(prn) ⇒
                    activePnl.setCurrentFolder(prn, Seq(f.file))

                case None ⇒
                    VisorMessageBox.omg(this, "Couldn't open file location")
            }
        )})

    /** Show hotkey dialog. */
    private[this] val helpAct = VisorAction("Hotkeys", <html>Show Available <b>Hotkeys</b></html>,
        iconName = "lifebelt", onTop = true, keyStroke = getKeyStroke(VK_F1), act = e ⇒ {
            VisorMessageBox.fyi(
                VisorFsManagerTab.this,
                "Hotkeys",
                <html>
                    <h3>Supported Hotkeys</h3>
                    <b>F1</b> - Show this dialog.<br/>
                    <b>F3</b> - View selected file.<br/>
                    <b>F5</b> - Copy selected files.<br/>
                    <b>F6</b> - Move selected files.<br/>
                    <b>Shift+F6</b> - Rename selected file.<br/>
                    <b>F7</b> - Create new folder.<br/>
                    <b>F8</b> - Delete selected files.<br/>
                    <b>Backspace</b> - Go up one folder.<br/>
                    <b>Space</b> - Calculate size.<br/>
                    <b>Ctrl+F</b> - Search file.<br/>
                    <b>Ctrl+H</b> - Toggles hidden files filter.<br/>
                    <b>{Unparsed(VisorGuiUtils.CMD_HTML_KEY)}+R</b> - Keyboard focus on filter.<br/>
                    <b>{Unparsed(VisorGuiUtils.CMD_HTML_KEY)}+C</b> - Copy files to clipboard.<br/>
                    <b>{Unparsed(VisorGuiUtils.CMD_HTML_KEY)}+Shift+C</b> - Copy path to clipboard.<br/>
                    <b>{Unparsed(VisorGuiUtils.CMD_HTML_KEY)}+X</b> - Cut files to clipboard.<br/>
                    <b>{Unparsed(VisorGuiUtils.CMD_HTML_KEY)}+V</b> - Paste files from clipboard.<br/>
                    <b>Letters</b> - Start typing name of file to focus on it.&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
                        &nbsp;&nbsp;
                </html>)

            activePnl.tbl.requestFocusInWindow()})

    /** Open folder in other panel action. */
    private[this] val openInOtherPnlAct = VisorAction("Open Folder In Other Panel",
        <html>Open Folder In <b>Other Panel</b></html>, "folder_into", act = e ⇒ {
        val f = activePnl.getSelectedFiles().find(_.isDirectory) match {
            case Some(dir) ⇒ dir
            case None ⇒ activePnl.currentFolder
        }

        val pnl = inactivePnl

        pnl.setCurrentFolderCached(f, Seq(f))

        pnl.tbl.requestFocus()
    })

    /** Open current folders in new tab action. */
    private[this] val openInNewTabAct = VisorAction("Open Folder In New Tab",
        <html>Open Both Current Folders In <b>Other Tab</b></html>, "folder", act = e ⇒
        VisorGuiManager.frame.openFileManagerTab(
            leftPnl.currentFolder,
            rightPnl.currentFolder,
            leftPnl.getSelectedFiles(skipTraverseFld = true),
            rightPnl.getSelectedFiles(skipTraverseFld = true)
        ))

    // Add actions with clear key bindings.
    {
        /** Clear hot keys on inner components in this tab. */
        for (
            c ← Seq[JComponent](VisorFsManagerTab.this, leftPnl.tbl, rightPnl.tbl);
            accl ← Seq(cpToClipbrdAct, cpPathsToClipbrdAct, cutToClipbrdAct, pasteFromClipbrdAct).map(_.getAccelerator)
        ) VisorGuiUtils.clearKeyBinding(c, accl)

        VisorGuiUtils.clearKeyBinding(splitPane, getKeyStroke(VK_F6))
        VisorGuiUtils.clearKeyBinding(splitPane, getKeyStroke(VK_F8))
        VisorGuiUtils.clearKeyBinding(leftPnl.tbl, getKeyStroke(VK_F8))
        VisorGuiUtils.clearKeyBinding(rightPnl.tbl, getKeyStroke(VK_F8))

        VisorGuiUtils.clearKeyBinding(leftPnl.tbl, getKeyStroke(VK_C, CMD_CTRL_DOWN_MASK), cond = 0)
        VisorGuiUtils.clearKeyBinding(rightPnl.tbl, getKeyStroke(VK_C, CMD_CTRL_DOWN_MASK), cond = 0)

        /** Bind hot keys to actions for this tab. */
        VisorGuiUtils.bind(cpToClipbrdAct, VisorFsManagerTab.this, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        VisorGuiUtils.bind(cpPathsToClipbrdAct, VisorFsManagerTab.this, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        VisorGuiUtils.bind(cutToClipbrdAct, VisorFsManagerTab.this, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        VisorGuiUtils.bind(pasteFromClipbrdAct, VisorFsManagerTab.this, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    }

    /** Link to open GGFS modes dialog. */
    private[this] val ggfsModesLnk = {
        val s = VisorGuiUtils.xmlElementToString(<html><u>GGFS Modes</u></html>)

        new VisorLink(
            s,
            VisorGuiUtils.xmlElementToString(<html>Click To See <b>GGFS Modes Color Codes</b></html>),
            ev ⇒ VisorGgfsModesColorsDialog.openFor(win)
        )
    }

    // Layout top panel.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[]10[fill,grow]")
        // Header panel with labels on the left and tab actions on the right.
        .add(
            new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]push", "[]2[top]")
                .add(VisorStyledLabel(VisorImages.icon48("folder")), "spany 2, top")

                .add(cfgPathLb.nameLabel)
                .add(cfgPathLb)

                .add(cpusLb.nameLabel)
                .add(cpusLb)

                .add(hostsLb.nameLabel)
                .add(hostsLb)

                .add(gridNameLb.nameLabel)
                .add(gridNameLb)

                .add(ramLb.nameLabel)
                .add(ramLb)

                .add(nodesLb.nameLabel)
                .add(nodesLb)
                .add(tabActionsButtons, "east")
                .container
        )
        // Buttons panel.
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]5[]15[]5[]5[]5[]5[]5[]15[]15[]push[]")
                .add(VisorButton(swapAct))
                .add(VisorButton(connectAct))
                .add(VisorButton(disconnectAct))
                .add(VisorButton(viewFileAct, needIcon = true))
                .add(VisorButton(cpAct, needIcon = true))
                .add(VisorButton(moveAct, needIcon = true))
                .add(VisorButton(renAct, needIcon = true))
                .add(VisorButton(newFolderAct, needIcon = true))
                .add(VisorButton(delAct, needIcon = true))
                .add(VisorButton(searchAct, needIcon = true))
                .add(ggfsModesLnk)
                .add(VisorButton(helpAct, 3))
                .container
        )
        .add(splitPane)

    // Make split pane focus cycle root.
    splitPane.setFocusCycleRoot(true)

    // Set left-right focus traversal policy.
    LeftRightFocusTraversalPolicy.applyToComponent(splitPane)

    // Initialize file system editor data.
    setActivePnl(leftPnl)

    // Add popup menu for both file panels.
    addPopupToPanel(leftPnl)
    addPopupToPanel(rightPnl)

    // Get components ready and configures as necessary.
    // -------------------------------------------------
    refreshTab()

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, ev ⇒ updateTabAsync())

    updateTabAsync()

    /** Drag-n-drop transfer handler. */
    private[this] val dndHnd = new VisorFileTransferHandler(this)

    // Setup drag-n-drop handler.
    leftPnl.tbl.setTransferHandler(dndHnd)
    rightPnl.tbl.setTransferHandler(dndHnd)
}

object VisorFsManagerTab {
    /** Name of the tab. */
    final val NAME = "FileManager"

    /** Tab icon name. */
    final val ICON = "folder"
}
