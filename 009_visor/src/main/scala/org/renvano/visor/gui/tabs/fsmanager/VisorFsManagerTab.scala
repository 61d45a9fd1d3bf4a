package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.{VisorFile, VisorFileManager, VisorFileProtocol}
import org.renvano.visor.fs.hadoop.VisorHadoopFileSystem
import org.renvano.visor.fs.search.VisorSearchResult

import java.awt.event.KeyEvent
import java.awt.{Component, Container, FocusTraversalPolicy}

import javax.swing.{JComponent, JLabel, JPanel, JTabbedPane, KeyStroke}

import scala.annotation.tailrec
import scala.xml.Unparsed

import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorHeaderLabel, VisorLink, VisorSplitPane}
import org.renvano.visor.gui.common.VisorDirection._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.tabs.ggfs.profiler.VisorGgfsModesColorsDialog
import VisorGgfsModesColorsDialog._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.fsmanager.dialogs.{VisorFileNewFolderDialog, VisorFileRenameDialog, VisorFileSearchDialog, VisorFileSystemConnectDialog, VisorFilesCopyDialog, VisorFilesDeleteDialog, VisorFilesMoveDialog}

/**
 * Visor File Manager panel. Holds a pair of file panels and controls their behaviour
 */
class VisorFsManagerTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    leftInitialFolder: VisorFile,
    rightInitialFolder: VisorFile,
    leftFilesToSelect: Seq[VisorFile] = Seq.empty,
    rightFilesToSelect: Seq[VisorFile] = Seq.empty) extends VisorDockableTab with VisorFileManager {
    @impl val label = new VisorTabComponent(this, name, "folder", close = true)
    @impl val tooltip = xmlElementToString(<html><b>File Manager</b></html>)

    @impl def onClosed() {
        cleanup()
    }

    //
    // Components
    //

    // Header components.
    private[this] val gridNameLb = VisorHeaderLabel("Grid Name:", xmlElementToString(
        <html><b>Grid Name</b> => %s</html>
    ))

    private[this] val cfgPathLb = VisorHeaderLabel("Config Path:", xmlElementToString(
        <html><b>Grid Configuration Path</b> => %s</html>
    ))

    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:", xmlElementToString(
        <html><b>Total CPUs Count In Grid</b> => %s</html>
    ))

    private[this] val ramLb = VisorHeaderLabel("Total RAM:", xmlElementToString(
        <html><b>Total RAM Amount In Grid</b> => %s</html>
    ))

    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:", xmlElementToString(
        <html><b>Total Hosts Count In Grid</b> => %s</html>
    ))

    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:", xmlElementToString(
        <html><b>Total Nodes Count In Grid</b> => %s</html>
    ))

    // Panels components.
    private[this] val leftPnl = new VisorFsFolderPanel(this, leftInitialFolder, leftFilesToSelect, left = true)
    private[this] val rightPnl = new VisorFsFolderPanel(this, rightInitialFolder, rightFilesToSelect, left = false)

    private[this] val splitPane = new VisorSplitPane(leftPnl, rightPnl)

    /** Holds currently active panel. */
    private [fsmanager] var activePnl: VisorFsFolderPanel = leftPnl

    /** Returns currently inactive panel. */
    private [fsmanager] def inactivePnl: VisorFsFolderPanel = if (activePnl == leftPnl) rightPnl else leftPnl

    /**
     * Sets active pane and controls its visual appearence.
     */
    private[fsmanager] def setActivePnl(pnl: VisorFsFolderPanel) {
        activePnl = pnl

        activePnl.markActive(active = true)
        inactivePnl.markActive(active = false)

        // Select first element, if nothing is selected.
        if (activePnl.tbl.getSelectedRows.size == 0 && activePnl.tbl.getRowCount > 0)
            activePnl.tbl.getSelectionModel.addSelectionInterval(0, 0)

        updateActions()
    }

    //
    // Actions.
    //

    /** Action for copying selected file or folder to clipboard. */
    private[this] val copyCbAct = VisorAction(
        name = "Copy to clipboard",
        accl = getKeyStroke(KeyEvent.VK_C, modMask),
        body = _ => copyToClipboard())

    /** Action for cutting selected file or folder to clipboard. */
    private[this] val cutCbAct = VisorAction(
        name = "Cut to clipboard",
        accl = getKeyStroke(KeyEvent.VK_X, modMask),
        body = _ => cutToClipboard())

    /** Action for pasting a file or folder from clipboard. */
    private[this] val pasteCbAct = VisorAction(
        name = "Paste from clipboard",
        accl = getKeyStroke(KeyEvent.VK_V, modMask),
        body = _ => pasteFromClipboard())

    /** Switch main panel back. */
    private[this] val backAct = VisorAction(
        name = "Back",
        icon = "arrow_left_blue",
        tooltip = xmlElementToString(<html>Go To <b>Previous Visited Location</b></html>),
        hideActionText = true,
        body = _ => if (!locked) goHistory(BACK))

    /** Switch main panel forward. */
    private[this] val forwardAct = VisorAction(
        name = "Forward",
        icon = "arrow_right_blue",
        tooltip = xmlElementToString(<html>Go To <b>Next Visited Location</b></html>),
        hideActionText = true,
        body = _ => if (!locked) goHistory(FORWARD))

    /** Go to a parent folder. */
    private[this] val levelUpAct = VisorAction(
        name = "Up",
        icon = "folder_up",
        tooltip = xmlElementToString(<html>Go To <b>One Level Up</b> From Current</html>),
        hideActionText = true,
        accl = getKeyStroke(KeyEvent.VK_BACK_SPACE),
        body = _ => if (!locked) activePnl.levelUp())

    /** Go to the user home folder. */
    private[this] val goHomeAct = VisorAction(
        name = "Home",
        icon = "home",
        tooltip = xmlElementToString(<html>Go To <b>User Home Folder</b></html>),
        hideActionText = true,
        body = _ => if (!locked) activePnl.goHome())

    /** Swap main panels. */
    private[this] val swapAct = VisorAction(
        name = "Swap",
        icon = "swap",
        tooltip = xmlElementToString(<html><b>Swap</b> Left And Right Panels</html>),
        hideActionText = true,
        body = _ => splitPane.swapComponents())

    /** Opens connect to HDFS dialog. */
    private[this] val connectAct = VisorAction(
        name = "Connect HDFS",
        icon = "plug",
        tooltip = xmlElementToString(<html><b>Connect</b> To HDFS</html>),
        body = _ => if (!locked) VisorFileSystemConnectDialog.openFor(activePnl))

    /** Action for disconnecting from HDFS current file system. */
    private[this] val disconnectAct = VisorAction(
        name = "Disconnect HDFS",
        icon = "plug_delete",
        body = _ => {
            if (!locked) {
                if (VisorMessageBox.confirm(VisorFsManagerTab.this, "Confirm disconnect", "Are you sure you want to disconnect?")) {
                    val fs = activePnl.currentFs

                    if (fs.protocol == VisorFileProtocol.HDFS) {
                        VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                        if (fs == inactivePnl.currentFs)
                            inactivePnl.goHome()

                        activePnl.goHome()
                    }
                }
            }
        })

    /** Action for creating new folder in current folder. */
    private[this] val newFolderAct = VisorAction(
        name = "New Folder",
        icon = "folder_new",
        accl = getKeyStroke(KeyEvent.VK_F7),
        body = _ => if (!locked) VisorFileNewFolderDialog.openFor(activePnl, inactivePnl))

    /** Action for copy selected file or folder. */
    private[this] val copyAct = VisorAction(
        name = "Copy",
        icon = "folder_add",
        accl = getKeyStroke(KeyEvent.VK_F5),
        body = _ => if (!locked) VisorFilesCopyDialog.openFor(VisorFsManagerTab.this, activePnl, inactivePnl))

    /** Action for move selected file or folder. */
    private[this] val moveAct = VisorAction(
        name = "Move",
        icon = "folder_into",
        accl = getKeyStroke(KeyEvent.VK_F6),
        body = _ => if (!locked) VisorFilesMoveDialog.openFor(VisorFsManagerTab.this, activePnl, inactivePnl))

    /** Action for rename selected file or folder. */
    private[this] val renameAct = VisorAction(
        name = "Rename",
        icon = "folder_edit",
        accl = KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.SHIFT_DOWN_MASK),
        body = _ => if (!locked) VisorFileRenameDialog.openFor(activePnl, inactivePnl))

    /** Action for deleting selected file or folder. */
    private[this] val deleteAct = VisorAction(
        name = "Delete",
        icon = "folder_delete",
        accl = getKeyStroke(KeyEvent.VK_F8),
        body = _ => if (!locked) VisorFilesDeleteDialog.openFor(VisorFsManagerTab.this, activePnl, inactivePnl))

    /** Action for calculating size of selected file or folder. */
    private[this] val calculateSizeAct = VisorAction(
        name = "Calculate size",
        accl = getKeyStroke(KeyEvent.VK_SPACE),
        icon = "folder_information",
        body = _ => activePnl.calculateSize())

    /** Opens search dialog for current folder. */
    private[this] val searchAct = VisorAction(
        name = "Search",
        icon = "find",
        tooltip = xmlElementToString(
            <html><b>Search</b> Files Down From Current Folder [{Unparsed(modMaskHtml)}+F]</html>
        ),
        accl = getKeyStroke(KeyEvent.VK_F, modMask),
        body = _ => if (!locked) VisorFileSearchDialog.openFor(activePnl))

    /** Navigate to file location. */
    private[this] val goToLocationAct = VisorAction(
        name = "Go to File Location",
        icon = "folder",
        tooltip = xmlElementToString(<html>Navigate to <b>File Location</b></html>),
        body = _ => {
            activePnl.setCurrentFolder(
                activePnl.getSelectedFiles.head.file.parent.getOrElse {
                    VisorMessageBox.omg(VisorFsManagerTab.this, "Couldn't open file location")

                    activePnl.currentFolder
                },
                Seq(activePnl.getSelectedFiles.head.file),
                historyEntry = null
            )
        })

    /** Help popup with hotkeys hints. */
    private[this] val helpAct = VisorAction(
        name = "Hotkeys",
        icon = "lifebelt",
        tooltip = xmlElementToString(<html>Show available <b>Hotkeys</b></html>),
        hideActionText = true,
        body = _ => {
            VisorMessageBox.fyi(VisorFsManagerTab.this,
                "Hotkeys",
                <html>
                    <h3>Supported Hotkeys</h3>
                    <b>Backspace</b> - Go up one folder.<br/>
                    <b>Space</b> - Calculate size.<br/>
                    <b>Ctrl+H</b> - Toggles hidden files filter.<br/>
                    <b>{Unparsed(modMaskHtml)}+R</b> - Keyboard focus on filter.<br/>
                    <b>{Unparsed(modMaskHtml)}+C</b> - Copy files to clipboard.<br/>
                    <b>{Unparsed(modMaskHtml)}+X</b> - Cut files to clipboard.<br/>
                    <b>{Unparsed(modMaskHtml)}+V</b> - Paste files from clipboard.<br/>
                    <b>Letters</b> - Start typing name of file to focus on it.&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
                        &nbsp;&nbsp;
                </html>)
        })

    /** Opens selected folder (or current one) in other panel. */
    private[this] val openInOtherPnlAct = VisorAction(
        name = "Open Folder in Other Panel",
        icon = "folder_into",
        tooltip = xmlElementToString(<html>Open Folder In <b>Other Panel</b></html>),
        body = _ => {
            val folder = activePnl.getSelectedFiles.find(_.isDirectory) match {
                case Some(f) => f.file
                case None => activePnl.currentFolder
            }

            val pnl = inactivePnl

            pnl.setCurrentFolder(folder, Seq(folder))

            pnl.tbl.requestFocus()
        })

    /** Opens both current folders in a new file manager tab. */
    private[this] val openInNewTabAct = VisorAction(
        name = "Open Folder in New Tab",
        icon = "folder",
        tooltip = xmlElementToString(<html>Open Both Current Folders In <b>Other Tab</b></html>),
        body = _ => {
            VisorGuiManager.frame.openFileManagerTab(
                leftPnl.currentFolder,
                rightPnl.currentFolder,
                leftPnl.getSelectedFiles(includeRoot = true).map(_.file),
                rightPnl.getSelectedFiles(includeRoot = true).map(_.file))
        })

    // Remove default clipboard key bindings from tab and both tables.
    (this :: leftPnl.tbl :: rightPnl.tbl :: Nil).foreach(c => {
        (copyCbAct :: cutCbAct :: pasteCbAct :: Nil).map(_.getAccelerator).foreach(clearKeyBinding(c, _))
    })

    // Clear F6 and F8 bindings of split pane and tables.
    clearKeyBinding(splitPane, getKeyStroke(KeyEvent.VK_F6))
    clearKeyBinding(splitPane, getKeyStroke(KeyEvent.VK_F8))

    clearKeyBinding(leftPnl.tbl, getKeyStroke(KeyEvent.VK_F8))
    clearKeyBinding(rightPnl.tbl, getKeyStroke(KeyEvent.VK_F8))

    // Bind clipboard actions to tab.
    bind(copyCbAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    bind(cutCbAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    bind(pasteCbAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    private[this] val ggfsModesLnk = new VisorLink(
        xmlElementToString(<html><u>GGFS Modes</u></html>),
        xmlElementToString(<html>Click To See <b>GGFS Modes Color Codes</b></html>),
        _ => openFor(win)
    )

    // Layout: header with grid info labels and tab buttons, toolbar and panels.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[]10[fill,grow]").
        add(new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]push", "[]2[top]").
            add(new JLabel(VisorImages.icon48("folder")), "spany 2, top").
            add(cfgPathLb.nameLabel).
            add(cfgPathLb).
            add(cpusLb.nameLabel).
            add(cpusLb).
            add(hostsLb.nameLabel).
            add(hostsLb).
            add(gridNameLb.nameLabel).
            add(gridNameLb).
            add(ramLb.nameLabel).
            add(ramLb).
            add(nodesLb.nameLabel).
            add(nodesLb).
            add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]").
                add(VisorButton(dockingAction)).
                add(VisorButton(refreshAction)).
                add(VisorButton(closeAction)).container, "east").container).
        add(VisorMigLayoutHelper(new JPanel, "ins 0",
            "[]5[]15[]5[]15[]15[]5[]15[]5[]5[]5[]5[]5[]15[]push[]")
            .add(VisorButton(backAct, 3))
            .add(VisorButton(forwardAct, 3))
            .add(VisorButton(levelUpAct, 3))
            .add(VisorButton(goHomeAct, 3))
            .add(VisorButton(swapAct, 3))
            .add(VisorButton(connectAct))
            .add(VisorButton(disconnectAct))
            .add(VisorButton(newFolderAct, showHotKey = true))
            .add(VisorButton(copyAct, showHotKey = true))
            .add(VisorButton(moveAct, showHotKey = true))
            .add(VisorButton(renameAct, showHotKey = true))
            .add(VisorButton(deleteAct, showHotKey = true))
            .add(VisorButton(searchAct, showHotKey = true))
            .add(ggfsModesLnk)
            .add(VisorButton(helpAct, 3))
            .container).
        add(splitPane)

    // Allow to switch focus between panels by Tab.
    splitPane.setFocusCycleRoot(true)
    LeftRightFocusTraversalPolicy.applyToComponent(splitPane)

    /**
     * Add popup menu to specified panel.
     *
     * @param panel Panel.
     */
    def addPopupToPanel(panel: VisorFsFolderPanel) {
        addPopup(panel.tbl,
            Seq(
                backAct,
                forwardAct,
                levelUpAct,
                goHomeAct,
                None,
                connectAct,
                disconnectAct,
                None,
                newFolderAct,
                copyAct,
                moveAct,
                renameAct,
                deleteAct,
                None,
                calculateSizeAct,
                openInOtherPnlAct,
                openInNewTabAct) ++ {
                if (panel.currentFolder.isInstanceOf[VisorSearchResult])
                    Seq(None, goToLocationAct)
                else
                    Seq.empty
            }
        )
    }

    addPopupToPanel(leftPnl)
    addPopupToPanel(rightPnl)

    setActivePnl(leftPnl)

    refreshTab()

    VisorGuiModel.cindy.register(this, TOP, _ => updateTab())

    private[this] def goHistory(direction: VisorDirection) {
        activePnl.historyStep(direction)

        updateActions()
    }

    /**
     * Stops auto update and releases panels before closing.
     */
    private[this] def cleanup() {
        VisorGuiModel.cindy.unregister(VisorFsManagerTab.this)

        leftPnl.cleanup()
        rightPnl.cleanup()
    }

    private[this] def updateTab() {
        if (VisorGuiModel.cindy.isConnected) {
            val hosts = VisorGuiModel.cindy.hosts

            val totalCpus = (0 /: hosts)((i, host) => i + host.cpus)
            val totalRam = (0L /: hosts)((l, host) => l + host.totalMemory)

            val totalHosts = hosts.size
            val totalNodes = VisorGuiModel.cindy.nodes.size

            val gridName = VisorGuiModel.cindy.gridName.getOrElse("n/a")
            val cfgPath = VisorGuiModel.cindy.configPath.getOrElse("n/a")

            val gridName2 = if (gridName == null) "<default>" else gridName
            val cfgPath2 = if (cfgPath == null) "<unknown>" else escapePath(cfgPath)

            leftPnl.updateLabels()
            rightPnl.updateLabels()

            eventQueue {
                gridNameLb.setString(gridName2)
                cfgPathLb.setString(cfgPath2)
                cpusLb.setNumber(totalCpus)
                ramLb.setMemory(totalRam)
                hostsLb.setNumber(totalHosts)
                nodesLb.setNumber(totalNodes)

                updateActions()
            }
        }
        else {
            eventQueue {
                gridNameLb.setString("n/a")
                cfgPathLb.setString("n/a")
                cpusLb.setString("n/a")
                ramLb.setString("n/a")
                hostsLb.setString("n/a")
                nodesLb.setString("n/a")

                updateActions()
            }
        }
    }

    /**
     * Update actions activity state.
     */
    private[fsmanager] def updateActions() {
        val pnl = activePnl
        val fld = pnl.currentFolder
        val sz = pnl.getSelectedFiles.size
        val sel = pnl.getSelectedFiles(includeRoot = true)

        backAct.setEnabled(pnl.canHistoryStep(BACK))
        forwardAct.setEnabled(pnl.canHistoryStep(FORWARD))

        levelUpAct.setEnabled(!fld.isRoot)

        val hdfsEnabled = VisorGuiModel.cindy.isHdfsEnabled

        connectAct.setEnabledAndTip(hdfsEnabled,
            <span><b>Connect</b> To HDFS</span>,
            <span>HDFS Connectivity Available Only In <b>In-Memory Hadoop Edition</b></span>
        )

        disconnectAct.setEnabledAndTip(fld.fs.protocol == VisorFileProtocol.HDFS,
            <span><b>Disconnect</b> From HDFS</span>,
            <span>
                Current File System Is <b>{fld.fs.protocol}</b><br/>
                <b>Disconnect</b> Available Only For <b>HDFS</b>
            </span>
        )

        copyAct.setEnabledAndTip(sz > 0 && !inactivePnl.currentFolder.isInstanceOf[VisorSearchResult],
            <span><b>Copy</b> Selected Files</span>,
            <span>Select Files To <b>Copy</b></span>
        )

        moveAct.setEnabledAndTip(sz > 0 && !inactivePnl.currentFolder.isInstanceOf[VisorSearchResult],
            <span><b>Move</b> Selected File</span>,
            <span>Select Files To <b>Move</b></span>
        )

        renameAct.setEnabledAndTip(sz == 1,
            <span><b>Rename</b> Selected File</span>,
            <span>Select <b>Single</b> File To <b>Rename</b></span>
        )

        deleteAct.setEnabledAndTip(sz > 0,
            <span><b>Delete</b> Selected Files</span>,
            <span>Select Files To <b>Delete</b></span>
        )

        calculateSizeAct.setEnabledAndTip(sel.exists(_.isDirectory),
            <span><b>Calculate Size</b> For Selected Folders</span>,
            <span>Select Folders To <b>Calculate Size</b></span>
        )

        goToLocationAct.setEnabledAndTip(sel.headOption.exists(f => !f.file.isInstanceOf[VisorSearchResult]),
            <span>Navigate to <b>File Location</b></span>,
            <span>Select File To <b>Navigate to File Location</b></span>
        )

        openInOtherPnlAct.setEnabledAndTip(sel.exists(_.isDirectory),
            <span>Open Folder In <b>Other Panel</b></span>,
            <span>Select A Folder To <b>Open in Other Panel</b></span>
        )

        newFolderAct.setEnabledAndTip(!fld.isInstanceOf[VisorSearchResult],
            <span><b>Create New Folder</b> In Current Folder</span>,
            <span><b>Navigate To A Folder</b> To create Subfolders</span>
        )

        ggfsModesLnk.setVisible(
            leftPnl.currentFs.protocol == VisorFileProtocol.GGFS ||
            rightPnl.currentFs.protocol == VisorFileProtocol.GGFS)
    }

    /**
     * Refreshes both panels.
     */
    override def refreshTab() {
        leftPnl.refresh()
        rightPnl.refresh()
    }

    class LeftRightFocusTraversalPolicy(val parent: FocusTraversalPolicy) extends FocusTraversalPolicy {
        @impl override def getComponentAfter(cont: Container, comp: Component) = getOtherPanel(comp, cont, parent.getComponentAfter(cont, comp))
        @impl override def getComponentBefore(cont: Container, comp: Component) = getOtherPanel(comp, cont, parent.getComponentBefore(cont, comp))
        @impl override def getFirstComponent(cont: Container) = parent.getFirstComponent(cont)
        @impl override def getLastComponent(cont: Container) = parent.getLastComponent(cont)
        @impl override def getDefaultComponent(cont: Container) = parent.getDefaultComponent(cont)
    }

    /**
     * Returns table of the other panel for a component inside one of panels, otherwise the default.
     */
    private def getOtherPanel(aComponent: Component, aContainer: Container, default: Component): Component = {
        if (isAncestor(leftPnl, aComponent))
            rightPnl.tbl
        else if (isAncestor(rightPnl, aComponent))
            leftPnl.tbl
        else
            default
    }

    @tailrec private def isAncestor(ancestor: Component, child: Component): Boolean = {
        if (child == null)
            false
        else if (child == ancestor)
            true
        else
            isAncestor(ancestor, child.getParent)
    }

    private object LeftRightFocusTraversalPolicy {
        def applyToComponent(c: Container) {
            c.setFocusTraversalPolicy(new LeftRightFocusTraversalPolicy(c.getFocusTraversalPolicy))
        }
    }

    /**
     * Copy selected files to clipboard.
     */
    private def copyToClipboard() {
        val files = activePnl.getSelectedFiles(includeRoot = false) map (_.file)

        if (!files.isEmpty && VisorGuiManager.frame != null)
            VisorGuiManager.frame.fileBuf = Some(VisorFileTransfer(files, move = false))
    }

    /**
     * Cut selected files to clipboard.
     */
    private def cutToClipboard() {
        val files = activePnl.getSelectedFiles map (_.file)

        if (!files.isEmpty && VisorGuiManager.frame != null)
            VisorGuiManager.frame.fileBuf = Some(VisorFileTransfer(files, move = true))
    }

    /**
     * Paste files from clipboard.
     */
    private def pasteFromClipboard() {
        val transfer = if (VisorGuiManager.frame == null) None else VisorGuiManager.frame.fileBuf

        transfer match {
            case Some(VisorFileTransfer(files, move)) =>
                if (move)
                    new VisorFilesMoveDialog(
                        VisorFsManagerTab.this,
                        files,
                        activePnl.currentFolder,
                        activePnl.win,
                        () => {
                            refreshTab()

                            if (VisorGuiManager.frame != null)
                                VisorGuiManager.frame.fileBuf = None
                        }).centerShow()
                else
                    new VisorFilesCopyDialog(
                        VisorFsManagerTab.this,
                        files,
                        activePnl.currentFolder,
                        activePnl.win,
                        () => {
                            refreshTab()
                        }).centerShow()

            case None => // No-op.
        }
    }
}
