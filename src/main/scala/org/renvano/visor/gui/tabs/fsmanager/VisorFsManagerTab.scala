package org.renvano.visor.gui.tabs.fsmanager

import java.awt.{Component, Container, FocusTraversalPolicy}
import java.awt.event.{ActionEvent, InputEvent, KeyEvent, MouseEvent}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.hadoop.VisorHadoopFileSystem
import org.renvano.visor.fs.{VisorFileManager, VisorFileProtocol, VisorFileCached}
import org.renvano.visor.fs.search.VisorSearchResult
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsModesColorsDialog
import org.renvano.visor.gui.tabs.fsmanager.dialogs._
import org.renvano.visor.gui._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.model.{VisorModelUtils, VisorGuiModel}
import org.renvano.visor.gui.msgbox.VisorMessageBox

import javax.swing.{JComponent, JPanel, JTabbedPane, KeyStroke}

import scala.xml.Unparsed

/**
 * File manager tab with two folder panels.
 */
class VisorFsManagerTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    leftInitFolder: VisorFileCached,
    rightInitFolder: VisorFileCached,
    leftFilesToSelect: Seq[VisorFileCached] = Seq.empty,
    rightFilesToSelect: Seq[VisorFileCached] = Seq.empty
) extends VisorDockableTab with VisorFileManager {
    /** Tab header component. */
    @impl val label = new VisorTabComponent(this, name, "folder", close = true)

    /** Tab tooltip. */
    @impl val tooltip = VisorGuiUtils.xmlElementToString(<html><b>File Manager</b></html>)

    /** Preferences name. */
    @impl val prefName = "tabs.fileSystemManager"

    /** Grid name label. */
    private[this] val gridNameLb = VisorHeaderLabel("Grid Name:",
        VisorGuiUtils.xmlElementToString(<html><b>Grid Name</b> => %s</html>), 60)

    /** Configuration path label. */
    private[this] val cfgPathLb = VisorHeaderLabel("Config Path:",
        VisorGuiUtils.xmlElementToString(<html><b>Grid Configuration Path</b> => %s</html>), 60)

    /** Total CPUs label. */
    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:",
        VisorGuiUtils.xmlElementToString(<html><b>Total CPUs Count In Grid</b> => %s</html>))

    /** Total RAM label. */
    private[this] val ramLb = VisorHeaderLabel("Total RAM:",
        VisorGuiUtils.xmlElementToString(<html><b>Total RAM Amount In Grid</b> => %s</html>))

    /** Total hosts label. */
    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Hosts Count In Grid</b> => %s</html>))

    /** Total nodes label. */
    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Nodes Count In Grid</b> => %s</html>))

    /** Left panel. */
    private[this] val leftPnl = new VisorFsFolderPanel(this, leftInitFolder, leftFilesToSelect, "left")

    /** Right panel. */
    private[this] val rightPnl = new VisorFsFolderPanel(this, rightInitFolder, rightFilesToSelect, "right")

    /** Split panes. */
    private[this] val splitPane = new VisorSplitPane(leftPnl, rightPnl)

    /** Reference to an active panel. */
    private[fsmanager] var activePnl = rightPnl

    /** Copy to clipboard action. */
    private[this] val cpToClipbrdAct = VisorAction("Copy to clipboard", body = (e: ActionEvent) => copyToClipboard(),
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_C, VisorGuiUtils.modMask)
    )

    /** Copy path to clipboard action. */
    private[this] val cpPathsToClipbrdAct = VisorAction("Copy Path to Clipboard", body = (e: ActionEvent) => copyPathToClipboard(),
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_C, VisorGuiUtils.modMask | InputEvent.SHIFT_DOWN_MASK)
    )

    /** Cut to clipboard action. */
    private[this] val cutToClipbrdAct = VisorAction("Cut to clipboard", body = (e: ActionEvent) => cutToClipboard(),
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_X, VisorGuiUtils.modMask)
    )

    /** Paste from clipboard action. */
    private[this] val pasteFromClipbrdAct = VisorAction("Paste from clipboard", body = (e: ActionEvent) => pasteFromClipboard(),
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_V, VisorGuiUtils.modMask)
    )

    /** Swap panes action. */
    private[this] val swapAct = VisorAction(
        "Swap",
        body = (e: ActionEvent) => splitPane.swapComponents(),
        tooltip = VisorGuiUtils.xmlElementToString(<html><b>Swap</b> Left And Right Panels</html>),
        icon = "swap"
    )

    /** Connect to HDFS action. */
    private[this] val connectAct = VisorAction(
        "Connect HDFS",
        body = (e: ActionEvent) =>
            if (!locked)
                VisorFileSystemConnectDialog.openFor(activePnl)
        ,
        tooltip = VisorGuiUtils.xmlElementToString(<html><b>Connect</b> To HDFS</html>),
        icon = "plug"
    )

    /** Disconnect from HDFS action. */
    private[this] val disconnectAct = VisorAction(
        "Disconnect HDFS",
        body = (e: ActionEvent) =>
            if (!locked && VisorMessageBox.confirm(this, "Confirm Disconnect", "Are you sure you want to disconnect?")) {
                activePnl.currentFs match {
                    case fs if fs.protocol == VisorFileProtocol.HDFS =>
                        VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                        if (fs == inactivePnl.currentFs)
                            inactivePnl.goHome()

                        activePnl.goHome()

                    case _ => // No-op.
                }
            }
        ,
        icon = "plug_delete"
    )

    /** View file action. */
    private[this] val viewFileAct = VisorAction(
        "View File",
        body = (e: ActionEvent) => {
            activePnl.enterFolderOrViewFile()
        },
        icon = "text",
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_F3)
    )

    /** New folder action. */
    private[this] val newFolderAct = VisorAction(
        "New Folder",
        body = (e: ActionEvent) => if (!locked) VisorFileNewFolderDialog.openFor(activePnl, inactivePnl),
        icon = "folder_new",
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_F7)
    )

    /** Copy to another folder action. */
    private[this] val cpAct = VisorAction(
        "Copy",
        body = (e: ActionEvent) => if (!locked) VisorFilesCopyDialog.openFor(this, activePnl, inactivePnl),
        icon = "folder_add",
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_F5)
    )

    /** Move to another folder action. */
    private[this] val moveAct = VisorAction(
        "Move",
        body = (e: ActionEvent) => if (!locked) VisorFilesMoveDialog.openFor(this, activePnl, inactivePnl),
        icon = "folder_into",
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_F6)
    )

    /** Rename action. */
    private[this] val renAct = VisorAction(
        "Rename",
        body = (e: ActionEvent) => if (!locked) VisorFileRenameDialog.openFor(activePnl, inactivePnl),
        icon = "folder_edit",
        accl = KeyStroke.getKeyStroke(KeyEvent.VK_F6, InputEvent.SHIFT_DOWN_MASK)
    )

    /** Delete files action. */
    private[this] val delAct = VisorAction(
        "Delete",
        body = (e: ActionEvent) => if (!locked) VisorFilesDeleteDialog.openFor(this, activePnl, inactivePnl),
        icon = "folder_delete",
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_F8)
    )

    /** Calculate files size action. */
    private[this] val calculateSizeAct = VisorAction(
        "Calculate size",
        body = (e: ActionEvent) => activePnl.calculateSize(),
        icon = "folder_information",
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_SPACE)
    )

    /** Search files. */
    private[this] val searchAct = VisorAction("Search",
        body = (e: ActionEvent) => {
            if (!locked) {
                VisorFileSearchDialog.openFor(activePnl)

                // Get focus back to table
                activePnl.tbl.requestFocusInWindow()
            }
        },
        tooltip = VisorGuiUtils.xmlElementToString(<html><b>Search</b> Files Down From Current Folder [{Unparsed(VisorGuiUtils.modMaskHtml)}+F]</html>),
        icon = "find",
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_F, VisorGuiUtils.modMask)
    )

    /** Go to file location. */
    private[this] val goToLocationAct = VisorAction("Go to File Location",
        body = (e: ActionEvent) =>
            activePnl.getSelectedFiles.headOption.foreach(f => {
                f.parent match {
                    case Some(prn) => activePnl.setCurrentFolder(prn, Seq(f.file))
                    case None => VisorMessageBox.omg(this, "Couldn't open file location")
                }
            }),
        tooltip = VisorGuiUtils.xmlElementToString(<html>Navigate to <b>File Location</b></html>),
        icon = "folder"
    )

    /** Hotkeys help action. */
    private[this] val helpAct = VisorAction("Hotkeys",
        body = (e: ActionEvent) => {
            VisorMessageBox.fyi(
                this,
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
                    <b>{Unparsed(VisorGuiUtils.modMaskHtml)}+R</b> - Keyboard focus on filter.<br/>
                    <b>{Unparsed(VisorGuiUtils.modMaskHtml)}+C</b> - Copy files to clipboard.<br/>
                    <b>{Unparsed(VisorGuiUtils.modMaskHtml)}+Shift+C</b> - Copy path to clipboard.<br/>
                    <b>{Unparsed(VisorGuiUtils.modMaskHtml)}+X</b> - Cut files to clipboard.<br/>
                    <b>{Unparsed(VisorGuiUtils.modMaskHtml)}+V</b> - Paste files from clipboard.<br/>
                    <b>Letters</b> - Start typing name of file to focus on it.&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
                        &nbsp;&nbsp;
                </html>
            )

            // Get focus back to table
            activePnl.tbl.requestFocusInWindow()
        },
        tooltip = VisorGuiUtils.xmlElementToString(<html>Show Available <b>Hotkeys</b> [F1]</html>),
        icon = "lifebelt",
        accl = VisorGuiUtils.getKeyStroke(KeyEvent.VK_F1),
        hideActionText = true
    )

    /** Open folder in other panel. */
    private[this] val openInOtherPnlAct = VisorAction("Open Folder in Other Panel",
        body = (e: ActionEvent) => {
            val folder = activePnl.getSelectedFiles.find(_.isDirectory) match {
                case Some(f) => f
                case None => activePnl.currentFolder
            }

            val pnl = inactivePnl
            pnl.setCurrentFolderCached(folder, Seq(folder))
            pnl.tbl.requestFocus()
        },
        tooltip = VisorGuiUtils.xmlElementToString(<html>Open Folder In <b>Other Panel</b></html>),
        icon = "folder_into"
    )

    /** Open both folders as tab. */
    private[this] val openInNewTabAct = VisorAction("Open Folder in New Tab",
        body = (e: ActionEvent) => {
            VisorGuiManager.frame.openFileManagerTab(
                leftPnl.currentFolder,
                rightPnl.currentFolder,
                leftPnl.getSelectedFiles(true),
                rightPnl.getSelectedFiles(true)
            )
        },
        tooltip = VisorGuiUtils.xmlElementToString(<html>Open Both Current Folders In <b>Other Tab</b></html>),
        icon = "folder"
    )

    // Remove clipboard hotkeys from the default bindings of the tab and both tables.
    List(this, leftPnl.tbl, rightPnl.tbl).foreach((c: JComponent) =>
        List(cpToClipbrdAct, cpPathsToClipbrdAct, cutToClipbrdAct, pasteFromClipbrdAct).map(_.getAccelerator).
            foreach(accl => VisorGuiUtils.clearKeyBinding(c, accl))
    )

    VisorGuiUtils.clearKeyBinding(splitPane, VisorGuiUtils.getKeyStroke(KeyEvent.VK_F6))
    VisorGuiUtils.clearKeyBinding(splitPane, VisorGuiUtils.getKeyStroke(KeyEvent.VK_F8))
    VisorGuiUtils.clearKeyBinding(leftPnl.tbl, VisorGuiUtils.getKeyStroke(KeyEvent.VK_F8))
    VisorGuiUtils.clearKeyBinding(rightPnl.tbl, VisorGuiUtils.getKeyStroke(KeyEvent.VK_F8))

    VisorGuiUtils.bind(cpToClipbrdAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    VisorGuiUtils.bind(cpPathsToClipbrdAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    VisorGuiUtils.bind(cutToClipbrdAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    VisorGuiUtils.bind(pasteFromClipbrdAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    /** Link to GGFS modes color codes dialog. */
    private[this] val ggfsModesLnk = new VisorLink(
        VisorGuiUtils.xmlElementToString(<html><u>GGFS Modes</u></html>),
        VisorGuiUtils.xmlElementToString(<html>Click To See <b>GGFS Modes Color Codes</b></html>),
        (e: MouseEvent) => VisorGgfsModesColorsDialog.openFor(win)
    )

    // Header panel, buttons panel and split pane.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[]10[fill,grow]").
        add(new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]push", "[]2[top]").
            add(VisorStyledLabel(VisorImages.icon48("folder")), "spany 2, top").
            add(cfgPathLb.nameLabel).add(cfgPathLb).
            add(cpusLb.nameLabel).add(cpusLb).
            add(hostsLb.nameLabel).add(hostsLb).
            add(gridNameLb.nameLabel).add(gridNameLb).
            add(ramLb.nameLabel).add(ramLb).
            add(nodesLb.nameLabel).add(nodesLb).
            add(tabActionsButtons, "east").
            container).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0",
            "[]15[]5[]15[]5[]5[]5[]5[]5[]15[]15[]push[]").
            add(VisorButton(swapAct)).
            add(VisorButton(connectAct)).
            add(VisorButton(disconnectAct)).
            add(VisorButton(viewFileAct, showHotKey = true)).
            add(VisorButton(cpAct, showHotKey = true)).
            add(VisorButton(moveAct, showHotKey = true)).
            add(VisorButton(renAct, showHotKey = true)).
            add(VisorButton(newFolderAct, showHotKey = true)).
            add(VisorButton(delAct, showHotKey = true)).
            add(VisorButton(searchAct, showHotKey = true)).
            add(ggfsModesLnk).
            add(VisorButton(helpAct, 3)).container).
        add(splitPane)

    splitPane.setFocusCycleRoot(true)

    LeftRightFocusTraversalPolicy.applyToComponent(splitPane)

    // Do this last, after all other initializations.
    setActivePnl(leftPnl)

    addPopupToPanel(leftPnl)
    addPopupToPanel(rightPnl)

    refreshTab()

    // Register for updates.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) => updateTabAsync())

    updateTabAsync()

    /** Left & Right panel drag-n-drop handler */
    private[this] val dndHnd = new VisorFileTransferHandler(this)
    leftPnl.tbl.setTransferHandler(dndHnd)
    rightPnl.tbl.setTransferHandler(dndHnd)

    /** @inheritdoc */
    override def historyName = Some("FileManager")

    /** @inheritdoc */
    override protected def refreshActionEnabled = true

    /** @inheritdoc */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        // Cleanup refresh reference.
        leftPnl.cleanup()
        rightPnl.cleanup()
    }

    /**
     * @return Panel that is non-active.
     */
    private[fsmanager] def inactivePnl: VisorFsFolderPanel = if (activePnl == leftPnl) rightPnl else leftPnl

    /**
     * Sets the active panel, ensuring that selection resides in it.
     *
     * @param pnl Panel to mark as active.
     * @param focusToTbl Whether or not focus should be transferred as well.
     */
    private[fsmanager] def setActivePnl(pnl: VisorFsFolderPanel, focusToTbl: Boolean = true) {
        if (activePnl != pnl) {
            activePnl = pnl

            activePnl.markActive(true)
            inactivePnl.markActive(false)

            if (focusToTbl)
                activePnl.tbl.requestFocusInWindow()

            if (activePnl.tbl.getSelectedRows.size == 0 && activePnl.tbl.getRowCount > 0)
                activePnl.tbl.getSelectionModel.addSelectionInterval(0, 0)

            updateActions()
        }
    }

    /**
     * Adds popup menu to the panel's table.
     *
     * @param panel Panel to add menu to.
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
                // HDFS connect / disconnect.
                None,
                connectAct,
                disconnectAct,
                // Single action to view file / enter folder.
                None,
                viewFileAct,
                // File / folder manipulation.
                cpAct,
                moveAct,
                renAct,
                newFolderAct,
                delAct,
                // Size summary.
                None,
                calculateSizeAct,
                // Open Folder.
                openInOtherPnlAct,
                openInNewTabAct
            ) ++ (
                // Navigate Search Result.
                if (panel.currentFolder.file.isInstanceOf[VisorSearchResult])
                    Seq(None, goToLocationAct)
                else
                    Seq.empty
            )
        )
    }

    /**
     * Updates this tab.
     */
    @impl protected def updateTab() {
        // Calculate hosts, memory and CPUs in cluster.
        val c = VisorGuiModel.cindy
        val hosts = c.hosts
        val totalCpus = hosts.foldLeft(0)(_ + _.cpus)
        val totalRam = hosts.foldLeft(0L)(_ + _.totalMemory)
        val totalHosts = hosts.size
        val totalNodes = VisorGuiModel.cindy.nodes.size

        val desc = VisorModelUtils.connectedTo

        val hasNodes = VisorGuiModel.cindy.nodes.size > 0

        leftPnl.updateLabels()
        rightPnl.updateLabels()

        // Update UI controls on swing thread.
        VisorGuiUtils.eventQueue {
            cfgPathLb.nameLabel.setStyledText(desc._1)
            cfgPathLb.setToolTipTemplate(VisorGuiUtils.xmlElementToString(desc._4))
            cfgPathLb.setString(desc._2, desc._3)
            gridNameLb.setString(desc._5)

            cpusLb.setNumberIf(hasNodes, totalCpus)
            ramLb.setMemoryIf(hasNodes, totalRam)
            hostsLb.setNumberIf(hasNodes, totalHosts)
            nodesLb.setNumberIf(hasNodes, totalNodes)

            // Update buttons panel.
            updateActions0()
        }
    }

    /**
     * Updates state of the connect action.
     */
    private[this] def updateActions0() {
        connectAct.setEnabledAndTip(
            VisorGuiModel.cindy.licensed("hadoop"),
            <span><b>Connect</b> To HDFS</span>,
            <span>HDFS Connectivity Available Only In <b>In-Memory Accelerator For Hadoop</b> Edition</span>
        )
    }

    /**
     * Updates actions state.
     */
    private[fsmanager] def updateActions() {
        val pnl = activePnl

        val fld = pnl.currentFolder
        val sel = pnl.getSelectedFiles(true)
        val sz = sel.count(f => !fld.sameFile(f))

        pnl.updateActions()

        updateActions0()

        disconnectAct.setEnabledAndTip(
            fld.fs.protocol == VisorFileProtocol.HDFS,
            <span><b>Disconnect</b> From HDFS</span>,
            <span>
                Current File System Is <b>{fld.fs.protocol}</b><br/>
                <b>Disconnect</b> Available Only For <b>HDFS</b>
            </span>
        )

        cpAct.setEnabledAndTip(
            sz > 0 && !inactivePnl.currentFolder.file.isInstanceOf[VisorSearchResult],
            <span><b>Copy</b> Selected Files</span>,
            <span>Select Files To <b>Copy</b></span>
        )

        moveAct.setEnabledAndTip(
            sz > 0 && !inactivePnl.currentFolder.file.isInstanceOf[VisorSearchResult],
            <span><b>Move</b> Selected File</span>,
            <span>Select Files To <b>Move</b></span>
        )

        renAct.setEnabledAndTip(sz == 1,
            <span><b>Rename</b> Selected File</span>,
            <span>Select <b>Single</b> File To <b>Rename</b></span>)

        delAct.setEnabledAndTip(sz > 0,
            <span><b>Delete</b> Selected Files</span>,
            <span>Select Files To <b>Delete</b></span>)

        calculateSizeAct.setEnabledAndTip(
            sel.exists(_.isDirectory),
            <span><b>Calculate Size</b> For Selected Folders</span>,
            <span>Select Folders To <b>Calculate Size</b></span>
        )

        goToLocationAct.setEnabledAndTip(
            sel.headOption.exists(!_.file.isInstanceOf[VisorSearchResult]),
            <span>Navigate to <b>File Location</b></span>,
            <span>Select File To <b>Navigate to File Location</b></span>
        )

        openInOtherPnlAct.setEnabledAndTip(
            sel.exists(_.isDirectory),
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
            leftPnl.currentFs.protocol == VisorFileProtocol.GGFS ||
            rightPnl.currentFs.protocol == VisorFileProtocol.GGFS
        )
    }

    /**
     * Refresh tab.
     *
     * @param suppress Whether or not to suppress errors on refresh.
     */
    private[this] def refreshTab(suppress: Boolean) {
        leftPnl.refresh(suppress)
        rightPnl.refresh(suppress)
    }

    /** @inheritdoc */
    override def refreshTab() {
        refreshTab(false)
    }

    /**
     * Refresh files by specified protocol.
     *
     * @param proto Protocol.
     * @param suppress Whether or not to suppress errors on refresh.
     */
    def refreshByProtocol(proto: VisorFileProtocol.VisorFileProtocol, suppress: Boolean = false) {
        leftPnl.refreshByProtocol(proto, suppress)
        rightPnl.refreshByProtocol(proto, suppress)
    }

    /**
     * @param aComponent Component to check.
     * @param aContainer Current container.
     * @param dflt Default component.
     * @return Other panel.
     */
    private def getOtherPanel(aComponent: Component, aContainer: Container, dflt: Component): Component = {
        if (isAncestor(leftPnl, aComponent)) rightPnl.tbl else if (isAncestor(rightPnl, aComponent)) leftPnl.tbl else dflt
    }

    /**
     * Returns `true` if the <tt>ancestor</tt> parameter is the component <tt>child</tt>
     * or one of its ancestors.
     *
     * @param ancestor the ancestor to test for
     * @param child the component to check for ancestry
     * @return `true` if <tt>ancestor</tt> is <tt>child</tt> or an ancestor of <tt>child</tt>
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
     * Copy to clipboard action.
     */
    private[this] def copyToClipboard() {
        val files = activePnl.getSelectedFiles(includeRoot = false)

        // Store selected files as clipboard content.
        if (!files.isEmpty && VisorGuiManager.frame != null)
            VisorGuiManager.frame.fileClipboardBuf = Some(new VisorFileTransfer(files, move = false))
    }

    /**
     * Copy path to clipboard action.
     */
    private[this] def copyPathToClipboard() {
        VisorGuiUtils.copyToClipboard(activePnl.getSelectedFiles(includeRoot = true).map(_.path).mkString("\n"))
    }

    /**
     * Cut to clipboard action.
     */
    private[this] def cutToClipboard() {
        val files = activePnl.getSelectedFiles

        // Store selected files as clipboard content.
        if (!files.isEmpty && VisorGuiManager.frame != null)
            VisorGuiManager.frame.fileClipboardBuf = Some(new VisorFileTransfer(files, move = true))
    }

    /**
     * Paste from clipboard action.
     */
    private[this] def pasteFromClipboard() {
        (if (VisorGuiManager.frame == null) None else VisorGuiManager.frame.fileClipboardBuf) match {
            case Some(VisorFileTransfer(src, true)) =>
                new VisorFilesMoveDialog(
                    this,
                    src,
                    activePnl.currentFolder,
                    activePnl.win,
                    (failed: Boolean) => {
                        refreshTab(failed)

                        // Purge clipboard in case of MOVE.
                        if (VisorGuiManager.frame != null)
                            VisorGuiManager.frame.fileClipboardBuf = None
                    }
                ).centerShow()

            case Some(VisorFileTransfer(src, false)) =>
                new VisorFilesCopyDialog(
                    this,
                    src,
                    activePnl.currentFolder,
                    activePnl.win,
                    (failed: Boolean) => refreshTab(failed)
                ).centerShow()

            case None => // No-op.
        }
    }

    /** @inheritdoc */
    override protected def internalFocusDefaultActiveControl() {
        leftPnl.tbl.requestFocusInWindow()
    }

    /**
     * Focus traversal policy that moves focus between left and right panels.
     *
     * @param parent Focus traversal.
     */
    class LeftRightFocusTraversalPolicy(val parent: FocusTraversalPolicy) extends FocusTraversalPolicy {
        @impl override def getComponentAfter(cont: Container, comp: Component) =
            getOtherPanel(comp, cont, parent.getComponentAfter(cont, comp))

        @impl override def getComponentBefore(cont: Container, comp: Component) =
            getOtherPanel(comp, cont, parent.getComponentBefore(cont, comp))

        @impl override def getFirstComponent(cont: Container) =
            parent.getFirstComponent(cont)

        @impl override def getLastComponent(cont: Container) =
            parent.getLastComponent(cont)

        @impl override def getDefaultComponent(cont: Container) =
            parent.getDefaultComponent(cont)
    }

    private object LeftRightFocusTraversalPolicy {
        def applyToComponent(c: Container) {
            c.setFocusTraversalPolicy(new LeftRightFocusTraversalPolicy(c.getFocusTraversalPolicy))
        }
    }
}

/**
 * Companion object.
 */
object VisorFsManagerTab {
    /** Tab name. */
    final val NAME = "FileManager"

    /** Tab icon. */
    final val ICON = "folder"
}
