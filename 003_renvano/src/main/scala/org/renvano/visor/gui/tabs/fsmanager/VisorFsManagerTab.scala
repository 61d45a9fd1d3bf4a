package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.search.VisorSearchResult
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorHeaderLabel, VisorLink, VisorSplitPane, VisorStyledLabel}
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.fs._
import java.awt.event.{InputEvent, MouseEvent}
import java.awt.event.KeyEvent.{VK_C, VK_X, VK_V, VK_F, VK_F1, VK_F5, VK_F6, VK_F7, VK_F8, VK_SPACE}
import java.awt.{Component, Container, FocusTraversalPolicy}
import javax.swing.{JPanel, JTabbedPane, KeyStroke}
import scala.annotation.tailrec
import org.renvano.visor.fs.hadoop.VisorHadoopFileSystem
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsModesColorsDialog
import org.renvano.visor.gui.tabs.fsmanager.dialogs._

import VisorGuiUtils._

object VisorFsManagerTab {
    /** Tab name. */
    final val NAME = "FileManager"
}

/**
 * File manager tab.
 *
 * @param owner Parent tabbed pane.
 * @param name Tab name.
 */
class VisorFsManagerTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    leftInitialFolder: VisorFile,
    rightInitialFolder: VisorFile,
    leftFilesToSelect: Seq[VisorFile] = Seq.empty,
    rightFilesToSelect: Seq[VisorFile] = Seq.empty
) extends VisorDockableTab with VisorFileManager {

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, name, "folder", true)

    /** Tab tool tip */
    @impl val tooltip = xmlElementToString(<html><b>File Manager</b></html>)

    /** Name of persistent property to store tab specific preferences. */
    @impl val prefName = "tabs.fileSystemManager"

    /** History name. */
    override def historyName = Some(VisorFsManagerTab.NAME)

    override protected def refreshActionEnabled: Boolean = true

    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        leftPnl.cleanup()
        rightPnl.cleanup()
    }

    private[this] val gridNameLb = VisorHeaderLabel(
        "Grid Name:",
        xmlElementToString(<html><b>Grid Name</b> => %s</html>),
        60
    )

    private[this] val cfgPathLb = VisorHeaderLabel(
        "Config Path:",
        xmlElementToString(<html><b>Grid Configuration Path</b> => %s</html>),
        60
    )

    private[this] val cpusLb = VisorHeaderLabel(
        "Total CPUs:",
        xmlElementToString(<html><b>Total CPUs Count In Grid</b> => %s</html>)
    )

    private[this] val ramLb = VisorHeaderLabel(
        "Total RAM:",
        xmlElementToString(<html><b>Total RAM Amount In Grid</b> => %s</html>)
    )

    private[this] val hostsLb = VisorHeaderLabel(
        "Total Hosts:",
        xmlElementToString(<html><b>Total Hosts Count In Grid</b> => %s</html>)
    )

    private[this] val nodesLb = VisorHeaderLabel(
        "Total Nodes:",
        xmlElementToString(<html><b>Total Nodes Count In Grid</b> => %s</html>)
    )

    private[this] val leftPnl = new VisorFsFolderPanel(this, leftInitialFolder, leftFilesToSelect, "left")
    private[this] val rightPnl = new VisorFsFolderPanel(this, rightInitialFolder, rightFilesToSelect, "right")

    private[this] val splitPane = new VisorSplitPane(leftPnl, rightPnl)

    /**
     * Helper class for left/right focus handling.
     *
     * @param parent Parent focus traversal policy to delegate default behaviour.
     */
    class LeftRightFocusTraversalPolicy(val parent: FocusTraversalPolicy) extends FocusTraversalPolicy {
        @impl override def getComponentAfter(cont: Container, comp: Component): Component =
            getOtherPanel(comp, cont, parent.getComponentAfter(cont, comp))

        @impl override def getComponentBefore(cont: Container, comp: Component): Component =
            getOtherPanel(comp, cont, parent.getComponentBefore(cont, comp))

        @impl override def getFirstComponent(cont: Container): Component = parent.getFirstComponent(cont)

        @impl override def getLastComponent(cont: Container): Component = parent.getLastComponent(cont)

        @impl override def getDefaultComponent(cont: Container): Component = parent.getDefaultComponent(cont)
    }

    private[fsmanager] var activePnl = rightPnl

    private[fsmanager] def inactivePnl = if (activePnl == leftPnl) rightPnl else leftPnl

    private[fsmanager] def setActivePnl(pnl: VisorFsFolderPanel) {
        if (activePnl != pnl) {
            activePnl = pnl
            activePnl.markActive(true)
            inactivePnl.markActive(false)

            if (activePnl.tbl.getSelectedRows.size == 0 && activePnl.tbl.getRowCount > 0)
                activePnl.tbl.getSelectionModel.addSelectionInterval(0, 0)

            updateActions()
        }
    }

    private[this] val copyToClipbrdAct = VisorAction("Copy to clipboard",
        accl = getKeyStroke(VK_C, modMask), body = _ => copyToClipboard())

    private[this] val copyPathsToClipbrdAct = VisorAction("Copy Path to Clipboard",
        accl = getKeyStroke(VK_C, modMask | InputEvent.SHIFT_DOWN_MASK), body = _ => copyPathToClipboard())

    private[this] val cutToClipbrdAct = VisorAction("Cut to clipboard",
        accl = getKeyStroke(VK_X, modMask), body = _ => cutToClipboard())

    private[this] val pasteFromClipbrdAct = VisorAction("Paste from clipboard",
        accl = getKeyStroke(VK_V, modMask), body = _ => pasteFromClipboard())

    private[this] val swapAct = VisorAction(
        "Swap",
        xmlElementToString(<html><b>Swap</b> Left And Right Panels</html>),
        "swap",
        body = _ => splitPane.swapComponents()
    )

    private[this] val connectAct = VisorAction(
        "Connect HDFS",
        xmlElementToString(<html><b>Connect</b> To HDFS</html>),
        "plug",
        body = _ => if (!locked) VisorFileSystemConnectDialog.openFor(activePnl)
    )

    private[this] val disconnectAct = VisorAction(
        "Disconnect HDFS",
        icon = "plug_delete",
        body = _ =>
            if (!locked && VisorMessageBox.confirm(VisorFsManagerTab.this,
                "Confirm Disconnect", "Are you sure you want to disconnect?")) {
                val fs = activePnl.currentFs

                if (fs.protocol == VisorFileProtocol.HDFS) {
                    VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                    if (fs == inactivePnl.currentFs)
                        inactivePnl.goHome()

                    activePnl.goHome()
                }
            }
        )

    private[this] val newFolderAct = VisorAction(
        "New Folder",
        icon = "folder_new",
        accl = getKeyStroke(VK_F7),
        body = _ => if (!locked) VisorFileNewFolderDialog.openFor(activePnl, inactivePnl)
    )

    private[this] val copyAct = VisorAction(
        "Copy",
        icon = "folder_add",
        accl = getKeyStroke(VK_F5),
        body = _ => if (!locked) VisorFilesCopyDialog.openFor(VisorFsManagerTab.this, activePnl, inactivePnl)
    )

    private[this] val moveAct = VisorAction(
        "Move",
        icon = "folder_into",
        accl = getKeyStroke(VK_F6),
        body = _ => if (!locked) VisorFilesMoveDialog.openFor(VisorFsManagerTab.this, activePnl, inactivePnl)
    )

    private[this] val renameAct = VisorAction(
        "Rename",
        icon = "folder_edit",
        accl = KeyStroke.getKeyStroke(VK_F6, InputEvent.SHIFT_DOWN_MASK),
        body = _ => if (!locked) VisorFileRenameDialog.openFor(activePnl, inactivePnl)
    )

    private[this] val deleteAct = VisorAction(
        "Delete",
        icon = "folder_delete",
        accl = getKeyStroke(VK_F8),
        body = _ => if (!locked) VisorFilesDeleteDialog.openFor(VisorFsManagerTab.this, activePnl, inactivePnl)
    )

    private[this] val calculateSizeAct = VisorAction(
        "Calculate size",
        icon = "folder_information",
        accl = getKeyStroke(VK_SPACE),
        body = _ => activePnl.calculateSize()
    )

    private[this] val searchAct = VisorAction(
        "Search",
        xmlElementToString(<html><b>Search</b> Files Down From Current Folder [{scala.xml.Unparsed(modMaskHtml)}+F]</html>),
        "find",
        getKeyStroke(VK_F, modMask),
        body = _ => if (!locked) VisorFileSearchDialog.openFor(activePnl)
    )

    private[this] val goToLocationAct = VisorAction(
        "Go to File Location",
        xmlElementToString(<html>Navigate to <b>File Location</b></html>),
        "folder",
        body = _ => {
            activePnl.setCurrentFolder(
                activePnl.getSelectedFiles.head.parent.getOrElse {
                    VisorMessageBox.omg(VisorFsManagerTab.this, "Couldn't open file location")

                    activePnl.currentFolder
                },
                Seq(activePnl.getSelectedFiles.head.file))
        }
    )

    private[this] val helpAct = VisorAction(
        "Hotkeys",
        xmlElementToString(<html>Show available <b>Hotkeys</b> [F1]</html>),
        "lifebelt",
        getKeyStroke(VK_F1),
        hideActionText = true,
        body = _ => {
            VisorMessageBox.fyi(
                VisorFsManagerTab.this,
                "Hotkeys",
                <html>
                    <h3>Supported Hotkeys</h3>
                    <b>F1</b> - Show this dialog.<br/>
                    <b>F5</b> - Copy selected files.<br/>
                    <b>F6</b> - Move selected files.<br/>
                    <b>Shift+F6</b> - Rename selected file.<br/>
                    <b>F7</b> - Create new folder.<br/>
                    <b>F8</b> - Delete selected files.<br/>
                    <b>Backspace</b> - Go up one folder.<br/>
                    <b>Space</b> - Calculate size.<br/>
                    <b>Ctrl+F</b> - Search file.<br/>
                    <b>Ctrl+H</b> - Toggles hidden files filter.<br/>
                    <b>{scala.xml.Unparsed(modMaskHtml)}+R</b> - Keyboard focus on filter.<br/>
                    <b>{scala.xml.Unparsed(modMaskHtml)}+C</b> - Copy files to clipboard.<br/>
                    <b>{scala.xml.Unparsed(modMaskHtml)}+Shift+C</b> - Copy path to clipboard.<br/>
                    <b>{scala.xml.Unparsed(modMaskHtml)}+X</b> - Cut files to clipboard.<br/>
                    <b>{scala.xml.Unparsed(modMaskHtml)}+V</b> - Paste files from clipboard.<br/>
                    <b>Letters</b> - Start typing name of file to focus on it.&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
                        &nbsp;&nbsp;
                </html>
            )
        }
    )

    private[this] val openInOtherPnlAct = VisorAction(
        "Open Folder in Other Panel",
        xmlElementToString(<html>Open Folder In <b>Other Panel</b></html>),
        "folder_into",
        body = _ => {
            val folder = activePnl.getSelectedFiles.find(_.isDirectory) match {
                case Some(cached) => cached.file
                case None => activePnl.currentFolder
            }

            val pnl = inactivePnl

            pnl.setCurrentFolder(folder, Seq(folder))
            // Set focus to selected panel.
            pnl.tbl.requestFocus()
        }
    )

    private[this] val openInNewTabAct = VisorAction(
        "Open Folder in New Tab",
        xmlElementToString(<html>Open Both Current Folders In <b>Other Tab</b></html>),
        "folder",
        body = _ => {
            VisorGuiManager.frame.openFileManagerTab(
                leftPnl.currentFolder,
                rightPnl.currentFolder,
                leftPnl.getSelectedFiles(includeRoot = true).map(_.file),
                rightPnl.getSelectedFiles(includeRoot = true).map(_.file)
            )
        }
    )

    private[this] val ggfsModesLnk = new VisorLink(
        xmlElementToString(<html><u>GGFS Modes</u></html>),
        xmlElementToString(<html>Click To See <b>GGFS Modes Color Codes</b></html>),
        (_: MouseEvent) => VisorGgfsModesColorsDialog.openFor(win)
    )

    /**
     * Adds popup to the given file panel.
     *
     * @param panel File panel to add popup to.
     */
    def addPopupToPanel(panel: VisorFsFolderPanel) {
        addPopup(panel.tbl,
            Seq(
                panel.backAct,
                panel.forwardAct,
                panel.levelUpAct,
                panel.goHomeAct,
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
                openInNewTabAct
            ) ++ (
                if (panel.currentFolder.isInstanceOf[VisorSearchResult])
                    Seq(None, goToLocationAct)
                else
                    Seq.empty[VisorAction]
                )
        )
    }

    // Clear key bindings of our own clipboard shortcuts in all components.
    Seq[javax.swing.JComponent](this, leftPnl.tbl, rightPnl.tbl) foreach (c => {
        Seq(copyToClipbrdAct.getAccelerator, copyPathsToClipbrdAct.getAccelerator, cutToClipbrdAct.getAccelerator, pasteFromClipbrdAct.getAccelerator)
            .foreach(to => clearKeyBinding(c, to))
    })

    // Clear key bindings of some function keys on split pane and tables.
    clearKeyBinding(splitPane, getKeyStroke(VK_F6))
    clearKeyBinding(splitPane, getKeyStroke(VK_F8))
    clearKeyBinding(leftPnl.tbl, getKeyStroke(VK_F8))
    clearKeyBinding(rightPnl.tbl, getKeyStroke(VK_F8))

    bind(copyToClipbrdAct, this, 1)
    bind(copyPathsToClipbrdAct, this, 1)
    bind(cutToClipbrdAct, this, 1)
    bind(pasteFromClipbrdAct, this, 1)

    /**
     * Copies selected files of active panel to file clipboard buffer.
     */
    private[this] def copyToClipboard() {
        val files = activePnl.getSelectedFiles(includeRoot = false).map(_.file)

        if (!files.isEmpty && VisorGuiManager.frame != null)
            VisorGuiManager.frame.fileClipboardBuffer = Some(VisorFileTransfer(files, move = false))
    }

    /**
     * Copy currentFolder's selected paths to system clipboard.
     */
    private[this] def copyPathToClipboard() {
        VisorGuiUtils.copyToClipboard(activePnl.getSelectedFiles(includeRoot = true).map(_.path).mkString("\n"))
    }

    /**
     * Cuts selected files of active panel to file clipboard buffer.
     */
    private[this] def cutToClipboard() {
        val files = activePnl.getSelectedFiles.map(_.file)

        if (!files.isEmpty && VisorGuiManager.frame != null)
            VisorGuiManager.frame.fileClipboardBuffer = Some(VisorFileTransfer(files, move = true))
    }

    /**
     * Pastes files from file clipboard buffer into active panel's current folder.
     */
    private[this] def pasteFromClipboard() {
        VisorGuiManager.frame match {
            case null =>
            case frame =>
                frame.fileClipboardBuffer match {
                    case Some(VisorFileTransfer(seq, isCut)) =>
                        if (!isCut) {
                            new VisorFilesCopyDialog(VisorFsManagerTab.this, seq, activePnl.currentFolder, activePnl.win, (failed: Boolean) => {
                                refreshTab(failed)
                            }).centerShow()

                            return
                        }

                        new VisorFilesMoveDialog(VisorFsManagerTab.this, seq, activePnl.currentFolder, activePnl.win, (failed: Boolean) => {
                            refreshTab(failed)

                            if (VisorGuiManager.frame != null)
                                VisorGuiManager.frame.fileClipboardBuffer = None
                        }).centerShow()
                    case _ =>
                }
        }
    }

    /**
     * Gets panel other than one that contains given component.
     *
     * @param aComponent Component.
     * @param aContainer Focus root.
     * @param default Default component.
     * @return Component to focus.
     */
    private def getOtherPanel(aComponent: Component, aContainer: Container, default: Component): Component =
        if (isAncestor(leftPnl, aComponent))
            rightPnl.tbl
        else if (isAncestor(rightPnl, aComponent))
            leftPnl.tbl
        else
            default

    @tailrec private def isAncestor(ancestor: Component, child: Component): Boolean =
        if (child == null)
            false
        else if (child == ancestor)
            true
        else
            isAncestor(ancestor, child.getParent)

    private object LeftRightFocusTraversalPolicy {
        def applyToComponent(c: Container) {
            c.setFocusTraversalPolicy(new LeftRightFocusTraversalPolicy(c.getFocusTraversalPolicy))
        }
    }

    // Assembly.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[]10[fill,grow]")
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
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]5[]15[]5[]5[]5[]5[]5[]15[]push[]")
                .add(VisorButton(swapAct))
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
                .container
        )
        .add(splitPane)

    // Set left/right focus policy for the split panel.
    splitPane.setFocusCycleRoot(true)

    LeftRightFocusTraversalPolicy.applyToComponent(splitPane)

    // Set active panel.
    setActivePnl(leftPnl)

    // Add popup menu.
    addPopupToPanel(leftPnl)
    addPopupToPanel(rightPnl)

    setActivePnl(leftPnl)

    refreshTab()

    // Register tab as topology update listener.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) => VisorFsManagerTab.this.updateTabAsync())

    updateTabAsync()

    /**
     * Updates global actions state.
     */
    private[fsmanager] def updateActions() {
        val pnl = activePnl

        val fld = pnl.currentFolder
        val sz = pnl.getSelectedFiles.size
        val sel = pnl.getSelectedFiles(includeRoot = true)

        pnl.updateActions()

        connectAct.setEnabledAndTip(VisorGuiModel.cindy.licensed("hadoop"),
            <span><b>Connect</b> To HDFS</span>,
            <span>HDFS Connectivity Available Only In <b>In-Memory Accelerator For Hadoop</b> Edition</span>
        )

        disconnectAct.setEnabledAndTip(fld.fs.protocol == VisorFileProtocol.HDFS,
            <span><b>Disconnect</b> From HDFS</span>,
            <span>
                Current File System Is <b>{fld.fs.protocol}</b><br/>
                <b>Disconnect</b> Available Only For <b>HDFS</b>
            </span>
        )

        copyAct.setEnabledAndTip(
            enabled = sz > 0 && !inactivePnl.currentFolder.isInstanceOf[VisorSearchResult],
            tipEnabled = <span><b>Copy</b> Selected Files</span>,
            tipDisabled = <span>Select Files To <b>Copy</b></span>
        )

        moveAct.setEnabledAndTip(
            enabled = sz > 0 && !inactivePnl.currentFolder.isInstanceOf[VisorSearchResult],
            tipEnabled = <span><b>Move</b> Selected File</span>,
            tipDisabled = <span>Select Files To <b>Move</b></span>
        )

        renameAct.setEnabledAndTip(
            enabled = sz == 1,
            tipEnabled = <span><b>Rename</b> Selected File</span>,
            tipDisabled = <span>Select <b>Single</b> File To <b>Rename</b></span>
        )

        deleteAct.setEnabledAndTip(
            enabled = sz > 0,
            tipEnabled = <span><b>Delete</b> Selected Files</span>,
            tipDisabled = <span>Select Files To <b>Delete</b></span>
        )

        calculateSizeAct.setEnabledAndTip(
            enabled = sel.exists(_.isDirectory),
            tipEnabled = <span><b>Calculate Size</b> For Selected Folders</span>,
            tipDisabled = <span>Select Folders To <b>Calculate Size</b></span>
        )

        goToLocationAct.setEnabledAndTip(
            enabled = sel.headOption.exists(!_.file.isInstanceOf[VisorSearchResult]),
            tipEnabled = <span>Navigate to <b>File Location</b></span>,
            tipDisabled = <span>Select File To <b>Navigate to File Location</b></span>
        )

        openInOtherPnlAct.setEnabledAndTip(
            enabled = sel.exists(_.isDirectory),
            tipEnabled = <span>Open Folder In <b>Other Panel</b></span>,
            tipDisabled = <span>Select A Folder To <b>Open in Other Panel</b></span>
        )

        newFolderAct.setEnabledAndTip(
            enabled = !fld.isInstanceOf[VisorSearchResult],
            tipEnabled = <span><b>Create New Folder</b> In Current Folder</span>,
            tipDisabled = <span><b>Navigate To A Folder</b> To Create Subfolders</span>
        )

        ggfsModesLnk.setVisible(
            leftPnl.currentFs.protocol == VisorFileProtocol.GGFS ||
                rightPnl.currentFs.protocol == VisorFileProtocol.GGFS
        )
    }

    /**
     * Refreshes Files tab.
     *
     * @param suppress Whether to suppress errors.
     */
    private[this] def refreshTab(suppress: Boolean) {
        leftPnl.refresh(suppress)
        rightPnl.refresh(suppress)
    }

    /**
     * Refreshes Files tab.
     */
    override def refreshTab() {
        refreshTab(false)
    }

    @impl protected def updateTab() {
        if (VisorGuiModel.cindy.isConnected) {
            val hosts = VisorGuiModel.cindy.hosts

            val totalCpus = hosts.foldLeft(0)((i, host) => i + host.cpus)
            val totalRam = hosts.foldLeft(0l)((l, host) => l + host.totalMemory)
            val totalHosts = hosts.size
            val totalNodes = VisorGuiModel.cindy.nodes.size
            val gridName = VisorGuiModel.cindy.gridName.getOrElse(if (VisorGuiModel.cindy.isConnected) "<default>" else "n/a")
            val gridName2 = if (gridName == null) "<default>" else gridName
            val cfgPath = VisorGuiModel.cindy.configPath.getOrElse("n/a")

            leftPnl.updateLabels()
            rightPnl.updateLabels()

            eventQueue(() => {
                gridNameLb.setString(gridName2)
                cfgPathLb.setString(escapePath(cfgPath), shorten(cfgPath, 150))

                cpusLb.setNumber(totalCpus)
                ramLb.setMemory(totalRam)
                hostsLb.setNumber(totalHosts)
                nodesLb.setNumber(totalNodes)

                updateActions()
            })
        }
        else {
            eventQueue(() => {
                gridNameLb.setString("n/a")
                cfgPathLb.setString("n/a")
                cpusLb.setString("n/a")
                ramLb.setString("n/a")
                hostsLb.setString("n/a")
                nodesLb.setString("n/a")

                updateActions()
            })
        }
    }
}
