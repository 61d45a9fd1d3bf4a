package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorDirection._
import org.renvano.visor.fs._
import org.renvano.visor.fs.hadoop.VisorHadoopFileSystem
import org.renvano.visor.fs.search.VisorSearchResult
import org.renvano.visor.gui._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs._
import org.renvano.visor.gui.tabs.fsmanager.dialogs._
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsModesColorsDialog

import java.awt.Component
import java.awt.Container
import java.awt.event.InputEvent
import java.awt.event.KeyEvent._
import java.awt.FocusTraversalPolicy
import javax.swing._
import scala.annotation.tailrec
import scala.xml.Unparsed
import VisorFileProtocol._

/**
 * 'File Manager' tab.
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

    /** Tab tooltip. */
    @impl val tooltip = VisorGuiUtils.xmlElementToString(<html><b>File Manager</b></html>)

    /** Releases resources when the tab is closed. */
    @impl def onClosed() {
        cleanup()
    }

    private val gridNameLb = VisorHeaderLabel("Grid Name:",
        VisorGuiUtils.xmlElementToString(<html><b>Grid Name</b> => %s</html>))

    private val cfgPathLb = VisorHeaderLabel("Config Path:",
        VisorGuiUtils.xmlElementToString(<html><b>Grid Configuration Path</b> => %s</html>))

    private val cpusLb = VisorHeaderLabel("Total CPUs:",
        VisorGuiUtils.xmlElementToString(<html><b>Total CPUs Count In Grid</b> => %s</html>))

    private val ramLb = VisorHeaderLabel("Total RAM:",
        VisorGuiUtils.xmlElementToString(<html><b>Total RAM Amount In Grid</b> => %s</html>))

    private val hostsLb = VisorHeaderLabel("Total Hosts:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Hosts Count In Grid</b> => %s</html>))

    private val nodesLb = VisorHeaderLabel("Total Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Nodes Count In Grid</b> => %s</html>))

    private val leftPnl = new VisorFsFolderPanel(this, leftInitialFolder, leftFilesToSelect, "left")

    private val rightPnl = new VisorFsFolderPanel(this, rightInitialFolder, rightFilesToSelect, "right")

    private val splitPane = new VisorSplitPane(leftPnl, rightPnl)

    private[fsmanager] var activePnl: VisorFsFolderPanel = leftPnl

    private[fsmanager] def inactivePnl = if (activePnl == leftPnl) rightPnl else leftPnl

    /**
     * @param pnl Panel to make active.
     */
    private[fsmanager] def setActivePnl(pnl: VisorFsFolderPanel) {
        activePnl = pnl

        activePnl.markActive(true)
        inactivePnl.markActive(false)

        if (activePnl.tbl.getSelectedRows.size == 0 && activePnl.tbl.getRowCount > 0)
            activePnl.tbl.getSelectionModel.addSelectionInterval(0, 0)

        updateActions()
    }

    // Copy to clipboard action.
    private val copyCbAct = VisorAction("Copy to clipboard", null, null,
        VisorGuiUtils.getKeyStroke(VK_C, VisorGuiUtils.modMask)) {
        _ => copyToClipboard()
    }

    // Copy path to clipboard action.
    private val copyPathCbAct = VisorAction("Copy Path to Clipboard", null, null,
        VisorGuiUtils.getKeyStroke(VK_C, VisorGuiUtils.modMask | InputEvent.SHIFT_DOWN_MASK)) {
        _ => copyPathToClipboard()
    }

    // Cut to clipboard action.
    private val cutCbAct = VisorAction("Cut to clipboard", null, null,
        VisorGuiUtils.getKeyStroke(VK_X, VisorGuiUtils.modMask)) {
        _ => cutToClipboard()
    }

    // Paste from clipboard action.
    private val pasteCbAct = VisorAction("Paste from clipboard", null, null,
        VisorGuiUtils.getKeyStroke(VK_V, VisorGuiUtils.modMask)) {
        _ => pasteFromClipboard()
    }

    // Actions with predefined names and images.
    private val backAct = VisorAction("Back",
        VisorGuiUtils.xmlElementToString(<html>Go To <b>Previous Visited Location</b></html>), "arrow_left_blue",
        putValueForTbl = true) {
        _ => if (!locked) goHistory(BACK)
    }

    private val forwardAct = VisorAction("Forward",
        VisorGuiUtils.xmlElementToString(<html>Go To <b>Next Visited Location</b></html>), "arrow_right_blue",
        putValueForTbl = true) {
        _ => if (!locked) goHistory(FORWARD)
    }

    private val levelUpAct = VisorAction("Up",
        VisorGuiUtils.xmlElementToString(<html>Go To <b>One Level Up</b> From Current</html>), "folder_up",
        VisorGuiUtils.getKeyStroke(VK_BACK_SPACE), true) {
        _ => if (!locked) activePnl.levelUp()
    }

    private val goHomeAct = VisorAction("Home",
        VisorGuiUtils.xmlElementToString(<html>Go To <b>User Home Folder</b></html>), "home",
        putValueForTbl = true) {
        _ => if (!locked) activePnl.goHome()
    }

    private val swapAct = VisorAction("Swap",
        VisorGuiUtils.xmlElementToString(<html><b>Swap</b> Left And Right Panels</html>), "swap",
        putValueForTbl = true) {
        _ => splitPane.swapComponents()
    }

    private val connectAct = VisorAction("Connect HDFS",
        VisorGuiUtils.xmlElementToString(<html><b>Connect</b> To HDFS</html>), "plug") {
        _ => if (!locked) VisorFileSystemConnectDialog.openFor(activePnl)
    }

    private val disconnectAct = VisorAction("Disconnect HDFS", null, "plug_delete") {
        _ =>
            if (!locked && VisorMessageBox.confirm(this, "Confirm disconnect", "Are you sure you want to disconnect?")) {
                val fs = activePnl.currentFs

                if (fs.protocol == HDFS) {
                    VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                    if (fs == inactivePnl.currentFs)
                        inactivePnl.goHome()

                    activePnl.goHome()
                }
            }
    }

    private val newFolderAct = VisorAction("New Folder", null, "folder_new", VisorGuiUtils.getKeyStroke(VK_F7)) {
        _ => if (!locked) VisorFileNewFolderDialog.openFor(activePnl, inactivePnl)
    }

    private val copyAct = VisorAction("Copy", null, "folder_add", VisorGuiUtils.getKeyStroke(VK_F5)) {
        _ => if (!locked) VisorFilesCopyDialog.openFor(this, activePnl, inactivePnl)
    }

    private val moveAct = VisorAction("Move", null, "folder_into", VisorGuiUtils.getKeyStroke(VK_F6)) {
        _ => if (!locked) VisorFilesMoveDialog.openFor(this, activePnl, inactivePnl)
    }

    private val renameAct = VisorAction("Rename", null, "folder_edit",
        KeyStroke.getKeyStroke(VK_F6, InputEvent.SHIFT_DOWN_MASK)) {
        _ => if (!locked) VisorFileRenameDialog.openFor(activePnl, inactivePnl)
    }

    private val deleteAct = VisorAction("Delete", null, "folder_delete", VisorGuiUtils.getKeyStroke(VK_F8)) {
        _ => if (!locked) VisorFilesDeleteDialog.openFor(this, activePnl, inactivePnl)
    }

    private val calculateSizeAct = VisorAction("Calculate size", null, "folder_information",
        VisorGuiUtils.getKeyStroke(VK_SPACE)) {
        _ => activePnl.calculateSize()
    }

    private val searchAct = VisorAction("Search", VisorGuiUtils.xmlElementToString(
        <html><b>Search</b> Files Down From Current Folder [{Unparsed(VisorGuiUtils.modMaskHtml)}+F]</html>),
        "find", VisorGuiUtils.getKeyStroke(VK_F, VisorGuiUtils.modMask)) {
        _ => if (!locked) VisorFileSearchDialog.openFor(activePnl)
    }

    private val goToLocationAct = VisorAction("Go to File Location",
        VisorGuiUtils.xmlElementToString(<html>Navigate to <b>File Location</b></html>), "folder") {
        _ =>
            activePnl.setCurrentFolder(
                 activePnl.getSelectedFiles.head.file.parent.getOrElse {
                     VisorMessageBox.omg(this, "Couldn't open file location")

                     activePnl.currentFolder
                 }, Seq(activePnl.getSelectedFiles.head.file))
    }

    private val helpAct = VisorAction("Hotkeys",
            VisorGuiUtils.xmlElementToString(<html>Show available <b>Hotkeys</b> [F1]</html>),
            "lifebelt", VisorGuiUtils.getKeyStroke(VK_F1), true) {
        _ =>
            VisorMessageBox.fyi(this, "Hotkeys",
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
                    <b>{Unparsed(VisorGuiUtils.modMaskHtml)}+R</b> - Keyboard focus on filter.<br/>
                    <b>{Unparsed(VisorGuiUtils.modMaskHtml)}+C</b> - Copy files to clipboard.<br/>
                    <b>{Unparsed(VisorGuiUtils.modMaskHtml)}+Shift+C</b> - Copy path to clipboard.<br/>
                    <b>{Unparsed(VisorGuiUtils.modMaskHtml)}+X</b> - Cut files to clipboard.<br/>
                    <b>{Unparsed(VisorGuiUtils.modMaskHtml)}+V</b> - Paste files from clipboard.<br/>
                    <b>Letters</b> - Start typing name of file to focus on it.&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
                        &nbsp;&nbsp;
                </html>
            )
    }

    private val openInOtherPnlAct = VisorAction("Open Folder in Other Panel",
            VisorGuiUtils.xmlElementToString(<html>Open Folder In <b>Other Panel</b></html>), "folder_into") {
        _ =>
            val fld = activePnl.getSelectedFiles.find(_.isDirectory) match {
                case Some(c) => c.file // Opens selected folder.
                case None => activePnl.currentFolder // No-op - stay in current folder.
            }

            val pnl = inactivePnl

            pnl.setCurrentFolder(fld, Seq(fld))

            pnl.tbl.requestFocus()
    }

    private val openInNewTabAct = VisorAction("Open Folder in New Tab",
            VisorGuiUtils.xmlElementToString(<html>Open Both Current Folders In <b>Other Tab</b></html>), "folder") {
        _ =>
            VisorGuiManager.frame.openFileManagerTab(
                leftPnl.currentFolder,
                rightPnl.currentFolder,
                leftPnl.getSelectedFiles(true).map(_.file),
                rightPnl.getSelectedFiles(true).map(_.file)
            )
    }

    // Removes clipboard hotkeys from the default bindings of the tab and both tables.
    List(this, leftPnl.tbl, rightPnl.tbl).foreach(c =>
        List(copyCbAct, copyPathCbAct, cutCbAct, pasteCbAct).map(_.getAccelerator).foreach(accl =>
            VisorGuiUtils.clearKeyBinding(c, accl)))

    // Unbinds unused keys.
    VisorGuiUtils.clearKeyBinding(splitPane, VisorGuiUtils.getKeyStroke(VK_F6))
    VisorGuiUtils.clearKeyBinding(splitPane, VisorGuiUtils.getKeyStroke(VK_F8))
    VisorGuiUtils.clearKeyBinding(leftPnl.tbl, VisorGuiUtils.getKeyStroke(VK_F8))
    VisorGuiUtils.clearKeyBinding(rightPnl.tbl, VisorGuiUtils.getKeyStroke(VK_F8))

    VisorGuiUtils.bind(copyCbAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    VisorGuiUtils.bind(copyPathCbAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    VisorGuiUtils.bind(cutCbAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    VisorGuiUtils.bind(pasteCbAct, this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    private val ggfsModesLnk = new VisorLink(VisorGuiUtils.xmlElementToString(<html><u>GGFS Modes</u></html>),
        VisorGuiUtils.xmlElementToString(<html>Click To See <b>GGFS Modes Color Codes</b></html>),
        _ => VisorGgfsModesColorsDialog.openFor(win))

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[]10[fill,grow]")
        .add(
            new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]push", "[]2[top]")
                .add(new JLabel(VisorImages.icon48("folder")), "spany 2, top")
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
                .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]")
                    .add(VisorButton(dockingAction))
                    .add(VisorButton(refreshAction))
                    .add(VisorButton(closeAction))
                    .container, "east")
                .container)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]15[]5[]15[]15[]5[]15[]5[]5[]5[]5[]5[]15[]push[]")
            .add(VisorButton(backAct, 3))
            .add(VisorButton(forwardAct, 3))
            .add(VisorButton(levelUpAct, 3))
            .add(VisorButton(goHomeAct, 3))
            .add(VisorButton(swapAct, 3))
            .add(VisorButton(connectAct))
            .add(VisorButton(disconnectAct))
            .add(VisorButton(newFolderAct, showAccel = true))
            .add(VisorButton(copyAct, showAccel = true))
            .add(VisorButton(moveAct, showAccel = true))
            .add(VisorButton(renameAct, showAccel = true))
            .add(VisorButton(deleteAct, showAccel = true))
            .add(VisorButton(searchAct, showAccel = true))
            .add(ggfsModesLnk)
            .add(VisorButton(helpAct, 3))
            .container)
        .add(splitPane)

    // Sets traversal policy so that tab-stop goes from left panel to right.
    splitPane.setFocusCycleRoot(true)
    LeftRightFocusTraversalPolicy.applyToComponent(splitPane)

    addPopupToPanel(leftPnl)
    addPopupToPanel(rightPnl)

    setActivePnl(leftPnl)

    // Sets initial updater.
    refreshTab()
    VisorGuiModel.cindy.register(this, TOP, _ => updateTab())

    /**
     * Adds popup menu to the panel with given folder content.
     *
     * @param panel Folder panel to enhance with popup menu.
     */
    def addPopupToPanel(panel: VisorFsFolderPanel) {
        VisorGuiUtils.addPopup(
            panel.tbl,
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
                openInNewTabAct
            ) ++
            (if (panel.currentFolder.isInstanceOf[VisorSearchResult]) Seq(None, goToLocationAct) else Seq.empty)
        )
    }

    private def goHistory(direction: VisorDirection) {
        activePnl.historyStep(direction)
        updateActions()
    }

    /**
     * Cleanup all resources.
     */
    private def cleanup() {
        VisorGuiModel.cindy.unregister(this)

        leftPnl.cleanup()
        rightPnl.cleanup()
    }

    /** Update tab. */
    private def updateTab() {
        if (VisorGuiModel.cindy.isConnected) {
            val hosts = VisorGuiModel.cindy.hosts
            val totalCpus = (0 /: hosts)(_ + _.cpus)
            val totalRam = (0L /: hosts)(_ + _.totalMemory)
            val totalHosts = hosts.size
            val totalNodes = VisorGuiModel.cindy.nodes().size

            val gridName = VisorGuiModel.cindy.gridName match {
                case Some(n) => n
                case None => "n/a"
            }
            val cfgPath = VisorGuiModel.cindy.configPath match {
                case Some(p) => p
                case None => "n/a"
            }

            val gridName2 = if (gridName == null) "<default>" else gridName
            val cfgPath2 = if (cfgPath == null) "<unknown>" else VisorGuiUtils.escapePath(cfgPath)

            leftPnl.updateLabels()
            rightPnl.updateLabels()

            VisorGuiUtils.eventQueue {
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
            VisorGuiUtils.eventQueue {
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
     * Updates actions state (enabled/disabled).
     */
    private[fsmanager] def updateActions() {
        val pnl = activePnl
        val fld = pnl.currentFolder
        val sz = pnl.getSelectedFiles.size
        val sel = pnl.getSelectedFiles(true)

        backAct.setEnabled(pnl.canHistoryStep(BACK))
        forwardAct.setEnabled(pnl.canHistoryStep(FORWARD))
        levelUpAct.setEnabled(!fld.isRoot)

        val hdfsEnabled = VisorGuiModel.cindy.isHdfsEnabled

        connectAct.setEnabledAndTip(hdfsEnabled, <span><b>Connect</b> To HDFS</span>,
            <span>HDFS Connectivity Available Only In <b>In-Memory HDFS Edition</b></span>)

        val hdfs = fld.fs.protocol == HDFS

        disconnectAct.setEnabledAndTip(hdfs, <span><b>Disconnect</b> From HDFS</span>,
            <span>
                Current File System Is <b>{fld.fs.protocol}</b><br/>
                <b>Disconnect</b> Available Only For <b>HDFS</b>
            </span>)

        val copyEnabled = sz > 0 && !inactivePnl.currentFolder.isInstanceOf[VisorSearchResult]

        copyAct.setEnabledAndTip(copyEnabled, <span><b>Copy</b> Selected Files</span>,
            <span>Select Files To <b>Copy</b></span>)
        moveAct.setEnabledAndTip(copyEnabled, <span><b>Move</b> Selected File</span>,
            <span>Select Files To <b>Move</b></span>)

        renameAct.setEnabledAndTip(sz == 1, <span><b>Rename</b> Selected File</span>,
            <span>Select <b>Single</b> File To <b>Rename</b></span>)
        deleteAct.setEnabledAndTip(sz > 0, <span><b>Delete</b> Selected Files</span>,
            <span>Select Files To <b>Delete</b></span>)

        val exists = sel.exists(_.isDirectory)

        calculateSizeAct.setEnabledAndTip(exists, <span><b>Calculate Size</b> For Selected Folders</span>,
            <span>Select Folders To <b>Calculate Size</b></span>)

        goToLocationAct.setEnabledAndTip(sel.headOption.exists(!_.file.isInstanceOf[VisorSearchResult]),
            <span>Navigate to <b>File Location</b></span>,
            <span>Select File To <b>Navigate to File Location</b></span>)

        openInOtherPnlAct.setEnabledAndTip(sel.exists(_.isDirectory),
            <span>Open Folder In <b>Other Panel</b></span>,
            <span>Select A Folder To <b>Open in Other Panel</b></span>)

        newFolderAct.setEnabledAndTip(!fld.isInstanceOf[VisorSearchResult],
            <span><b>Create New Folder</b> In Current Folder</span>,
            <span><b>Navigate To A Folder</b> To create Subfolders</span>)

        ggfsModesLnk.setVisible(
            leftPnl.currentFs.protocol == GGFS || rightPnl.currentFs.protocol == GGFS)
    }

    /**
     * Refreshes this tab and all panels within it.
     */
    override def refreshTab() {
        leftPnl.refresh()
        rightPnl.refresh()
    }

    /**
     * Focus traversal policy that moves focus between the tables of the left and right panels.
     *
     * @param parent Policy to delegate to for other components.
     */
    class LeftRightFocusTraversalPolicy(val parent: FocusTraversalPolicy)
        extends FocusTraversalPolicy {
        @impl override def getComponentAfter(cont: Container, comp: Component): Component =
            getOtherPanel(comp, cont, parent.getComponentAfter(cont, comp))
        @impl override def getComponentBefore(cont: Container, comp: Component): Component =
            getOtherPanel(comp, cont, parent.getComponentBefore(cont, comp))
        @impl override def getFirstComponent(cont: Container): Component = parent.getFirstComponent(cont)
        @impl override def getLastComponent(cont: Container): Component = parent.getLastComponent(cont)
        @impl override def getDefaultComponent(cont: Container): Component = parent.getDefaultComponent(cont)
    }

    // Table of the opposite panel for a component inside one of the panels, `default` otherwise.
    private def getOtherPanel(aComponent: Component, aContainer: Container, default: Component): Component =
        aComponent match {
            case _ if isAncestor(leftPnl, aComponent) => rightPnl.tbl
            case _ if isAncestor(rightPnl, aComponent) => leftPnl.tbl
            case _ => default
        }

    /**
     * Returns `true` if the first component is the second one or one of its parents.
     *
     * @param ancestor First component.
     * @param child Second component.
     */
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

    private def copyToClipboard() {
        val files = activePnl.getSelectedFiles(false).map(_.file)

        if (files.nonEmpty && VisorGuiManager.frame != null)
            VisorGuiManager.frame.fileBuf = Some(VisorFileTransfer(files, move = false))
    }

    private def copyPathToClipboard() {
        VisorGuiUtils.copyToClipboard(activePnl.getSelectedFiles(true).map (_.file.path).mkString("\n"))
    }

    private def cutToClipboard() {
        val files = activePnl.getSelectedFiles.map(_.file)

        if (files.nonEmpty && VisorGuiManager.frame != null)
            VisorGuiManager.frame.fileBuf = Some(VisorFileTransfer(files, move = true))
    }

    private def pasteFromClipboard() {
        val transfer = if (VisorGuiManager.frame == null) None else VisorGuiManager.frame.fileBuf

        transfer match {
            case Some(VisorFileTransfer(files, move)) =>
                if (move) {
                    new VisorFilesMoveDialog(this, files, activePnl.currentFolder, activePnl.win, () => {
                        refreshTab()

                        if (VisorGuiManager.frame != null)
                            VisorGuiManager.frame.fileBuf = None
                    }).centerShow()
                }
                else
                    new VisorFilesCopyDialog(this, files, activePnl.currentFolder, activePnl.win, () => {
                        refreshTab()
                    }).centerShow()
            case None =>
                // No-op.
        }
    }
}
