package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.{VisorFile, VisorFileManager, VisorFileProtocol}
import org.renvano.visor.fs.hadoop.{VisorHadoopFileSystem, hadoop}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDirection, VisorHeaderLabel, VisorSplitPane}
import org.renvano.visor.gui.common.VisorDirection._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.fsmanager.dialogs._
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}

import java.awt._
import java.awt.event.{ActionEvent, InputEvent}
import java.awt.event.KeyEvent.{VK_F5, VK_F6, VK_F7, VK_F8, VK_SPACE}
import javax.swing.{KeyStroke, JPanel, JTabbedPane}

import scala.annotation.tailrec

/**
 * ==Overview==
 * Visor GUI file management tab.
 *
 * ====Implementation notes====
 * This tab has two identical {@link VisorFolderPanel} on the left
 * and on the right. A single active panel is tracked between those two.
 * Actions in the tab apply to the active panel.
 *
 * @param owner Parent tabbed pane.
 * @param name Name of this tab.
 * @param leftInitialFolder Initial folder of the left panel.
 * @param rightInitialFolder Initial folder of the right panel.
 */
class VisorFsManagerTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    leftInitialFolder: VisorFile,
    rightInitialFolder: VisorFile) extends VisorDockableTab with VisorFileManager {
    /**
      * Installs focus traversal policy that switches between left and right tables.
      */
    private object LeftRightFocusTraversalPolicy {
        def applyToComponent(c: Container) {
            c.setFocusTraversalPolicy(new LeftRightFocusTraversalPolicy(c.getFocusTraversalPolicy))
        }
    }

    /**
      * Focus traversal policy moving focus to the table of the other panel.
      *
      * @param parent Policy used for all other cases.
      */
    class LeftRightFocusTraversalPolicy(val parent: FocusTraversalPolicy)
        extends FocusTraversalPolicy {
        @impl override def getComponentAfter(aContainer: Container, aComponent: Component): Component = {
            getOtherPanel(aComponent, aContainer, parent.getComponentAfter(aContainer, aComponent))
        }

        @impl override def getComponentBefore(aContainer: Container, aComponent: Component): Component = {
            getOtherPanel(aComponent, aContainer, parent.getComponentBefore(aContainer, aComponent))
        }

        @impl override def getFirstComponent(aContainer: Container): Component = {
            parent.getFirstComponent(aContainer)
        }

        @impl override def getLastComponent(aContainer: Container): Component = {
            parent.getLastComponent(aContainer)
        }

        @impl override def getDefaultComponent(aContainer: Container): Component = {
            parent.getDefaultComponent(aContainer)
        }
    }

    @impl val label = new VisorTabComponent(this, name, "folder", true)
    @impl val tooltip = xmlElementToString(<html><b>File Manager</b></html>)

    // Header panel labels.
    private[this] val gridNameLb = VisorHeaderLabel("Grid Name:", "<b>Grid Name</b> => %s")
    private[this] val cfgPathLb = VisorHeaderLabel("Config Path:", "<b>Grid Configuration Path</b> => %s")
    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:", "<b>Total CPUs Count In Grid</b> => %s")
    private[this] val ramLb = VisorHeaderLabel("Total RAM:", "<b>Total RAM Amount In Grid</b> => %s")
    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:", "<b>Total Hosts Count In Grid</b> => %s")
    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:", "<b>Total Nodes Count In Grid</b> => %s")

    // Panels.
    private[this] val leftPnl = new VisorFolderPanel(this, leftInitialFolder)
    private[this] val rightPnl = new VisorFolderPanel(this, rightInitialFolder)

    /** Currently active panel. */
    private[fsmanager] var activePnl: VisorFolderPanel = leftPnl

    /** Returns currently inactive panel. */
    private[fsmanager] def inactivePnl: VisorFolderPanel =
        if (activePnl == leftPnl) rightPnl else leftPnl

    // Actions.
    private[this] val backAct = VisorAction(
        name = "Back",
        tooltip = xmlElementToString(<html>Go To <b>Previous Visited Location</b></html>),
        icon = "arrow_left_blue",
        enabled = true,
        act = (e: ActionEvent) => if (!locked) goHistory(BACK)
    )

    private[this] val forwardAct = VisorAction(
        name = "Forward",
        tooltip = xmlElementToString(<html>Go To <b>Next Visited Location</b></html>),
        icon = "arrow_right_blue",
        enabled = true,
        act = (e: ActionEvent) => if (!locked) goHistory(FORWARD)
    )

    private[this] val levelUpAct = VisorAction(
        name = "Up",
        tooltip = xmlElementToString(<html>Go To <b>One Level Up</b> From Current</html>),
        icon = "folder_up",
        enabled = true,
        act = (e: ActionEvent) => if (!locked) activePnl.levelUp()
    )

    private[this] val goHomeAct = VisorAction(
        name = "Home",
        tooltip = xmlElementToString(<html>Go To <b>User Home Folder</b></html>),
        icon = "home",
        enabled = true,
        act = (e: ActionEvent) => if (!locked) activePnl.goHome()
    )

    private[this] val connectAct = VisorAction(
        name = "Connect",
        tooltip = xmlElementToString(<html><b>Connect</b> To HDFS</html>),
        icon = "plug",
        act = (e: ActionEvent) => if (!locked) VisorFileSystemConnectDialog.openFor(activePnl)
    )

    private[this] val disconnectAct = VisorAction(
        name = "Disconnect",
        icon = "plug_delete",
        act = (e: ActionEvent) => if (!locked && VisorMessageBox.confirm(this, "Confirm disconnect",
            "Are you sure you want to disconnect?")) {
            val fs = activePnl.currentFs

            if (fs.protocol == VisorFileProtocol.HDFS) {
                hadoop.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                if (fs == inactivePnl.currentFs)
                    inactivePnl.goHome()

                activePnl.goHome()
            }
        }
    )

    private[this] val newFolderAct = VisorAction(
        name = "New Folder",
        tooltip = xmlElementToString(<html><b>Create New Folder</b> In Current Folder [F7]</html>),
        icon = "folder_new",
        accelerator = getKeyStroke(VK_F7),
        act = (e: ActionEvent) => if (!locked) VisorNewFolderDialog.openFor(activePnl, inactivePnl)
    )

    private[this] val copyAct = VisorAction(
        name = "Copy",
        icon = "folder_add",
        accelerator = getKeyStroke(VK_F5),
        act = (e: ActionEvent) => if (!locked) VisorFilesCopyDialog.openFor(this, activePnl, inactivePnl))

    private[this] val moveAct = VisorAction(
        name = "Move",
        icon = "folder_into",
        accelerator = getKeyStroke(VK_F6),
        act = (e: ActionEvent) => if (!locked) VisorFilesMoveDialog.openFor(this, activePnl, inactivePnl)
    )

    private[this] val renameAct = VisorAction(
        name = "Rename",
        icon = "folder_edit",
        accelerator = KeyStroke.getKeyStroke(VK_F6, InputEvent.SHIFT_DOWN_MASK),
        act = (e: ActionEvent) => if (!locked) VisorFileRenameDialog.openFor(activePnl, inactivePnl)
    )

    private[this] val deleteAct = VisorAction(
        name = "Delete",
        icon = "folder_delete",
        accelerator = getKeyStroke(VK_F8),
        act = (e: ActionEvent) => if (!locked) VisorFilesDeleteDialog.openFor(this, activePnl, inactivePnl)
    )

    private[this] val calculateSizeAct = VisorAction(
        name = "Calculate size",
        icon = "folder_information",
        accelerator = getKeyStroke(VK_SPACE),
        act = (e: ActionEvent) => activePnl.calculateSize()
    )

    /** Sequence of all actions for mass update on events. */
    private [this] val actions = Seq(
        backAct,
        forwardAct,
        levelUpAct,
        goHomeAct,
        connectAct,
        disconnectAct,
        newFolderAct,
        copyAct,
        moveAct,
        renameAct,
        deleteAct,
        calculateSizeAct
    )

    // Split.
    private[this] val splitPane = new VisorSplitPane(leftPnl, rightPnl)

    // Clear F6 and F8 bindings of the split pane and the tables.
    clearKeyBinding(splitPane, getKeyStroke(VK_F6))
    clearKeyBinding(splitPane, getKeyStroke(VK_F8))
    clearKeyBinding(leftPnl.tbl, getKeyStroke(VK_F8))
    clearKeyBinding(rightPnl.tbl, getKeyStroke(VK_F8))

    // Panel layout.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[]10[fill,grow]")
        .add(new VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]20[][]20[][]push", "[]2[top]")
            .add(new javax.swing.JLabel(VisorImages.icon48("folder")), "spany 2, top")
            .add(cfgPathLb.nameLabel).add(cfgPathLb)
            .add(cpusLb.nameLabel).add(cpusLb)
            .add(hostsLb.nameLabel).add(hostsLb)
            .add(gridNameLb.nameLabel).add(gridNameLb)
            .add(ramLb.nameLabel).add(ramLb)
            .add(nodesLb.nameLabel).add(nodesLb)
            .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]5[]5[]")
                .add(VisorButton(dockingAction))
                .add(VisorButton(refreshAction))
                .add(VisorButton(closeAction))
                .container, "east")
            .container)
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]5[]10[]5[]10[]5[]10[]5[]5[]5[]5[]")
            .add(VisorButton(backAct, 3))
            .add(VisorButton(forwardAct, 3))
            .add(VisorButton(levelUpAct, 3))
            .add(VisorButton(goHomeAct, 3))
            .add(VisorButton(connectAct))
            .add(VisorButton(disconnectAct))
            .add(VisorButton(newFolderAct, withText = true))
            .add(VisorButton(copyAct, withText = true))
            .add(VisorButton(moveAct, withText = true))
            .add(VisorButton(renameAct, withText = true))
            .add(VisorButton(deleteAct, withText = true))
            .container)
        .add(splitPane)

    // Make split pane a focus cycle root.
    splitPane.setFocusCycleRoot(true)

    // Focus traversal inside split pane switches
    // between left and right tables.
    LeftRightFocusTraversalPolicy.applyToComponent(splitPane)

    // Setup context menus.
    private[this] val popupItems =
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
            calculateSizeAct
        )

    leftPnl.tbl.addPopup(Some(popupItems))
    rightPnl.tbl.addPopup(Some(popupItems))

    /**
      * Makes given panel active.
      *
      * @param pnl New active panel.
      */
    private[fsmanager] def setActivePnl(pnl: VisorFolderPanel) {
        activePnl = pnl

        activePnl.markActive(true)
        inactivePnl.markActive(false)

        // Set selection if we have none.
        if (activePnl.tbl.getSelectedRows.size == 0 && activePnl.tbl.getRowCount > 0)
            activePnl.tbl.getSelectionModel.addSelectionInterval(0, 0)

        updateActions()
    }

    /**
      * Go back or forward in history.
      *
      * @param direction History direction to go.
      */
    private[this] def goHistory(direction: VisorDirection.VisorDirection) {
        activePnl.navigationHistory.go(direction)

        updateActions()
    }

    /**
      * Cleans up resources.
      */
    private[this] def cleanup() {
        VisorGuiModel.cindy.unregister(this)

        leftPnl.cleanup()
        rightPnl.cleanup()
    }

    /**
      * Called by parent when tab is closed.
      */
    @impl def onClosed() {
        cleanup()
    }

    /**
      * Handler for grid topology updates.
      */
    private[this] def updateTab() {
        if (VisorGuiModel.cindy.isConnected) {
            val hosts = VisorGuiModel.cindy.hosts

            val totalCpus = (0 /: hosts)((i, host) => i + host.cpus)
            val totalRam = (0L /: hosts)((l, host) => l + host.totalMemory)
            val totalHosts = hosts.size
            val totalNodes = VisorGuiModel.cindy.nodes().size

            val gridName = VisorGuiModel.cindy.gridName.getOrElse("n/a")
            val cfgPath = VisorGuiModel.cindy.configPath.getOrElse("n/a")

            val displayGridName = if (gridName == null) "<default>" else gridName
            val displayCfgPath = if (cfgPath == null) "<unknown>" else escapePath(cfgPath)

            leftPnl.updateLabels()
            rightPnl.updateLabels()

            eventQueue(() => {
                if (!label.isEnabled) {
                    label.setEnabled(true)

                    actions.foreach(_.setEnabled(true))
                }

                // Set labels texts.
                gridNameLb.setString(displayGridName)
                cfgPathLb.setString(displayCfgPath)
                cpusLb.setNumber(totalCpus)
                ramLb.setMemory(totalRam)
                hostsLb.setNumber(totalHosts)
                nodesLb.setNumber(totalNodes)
            })
        }
        else {
            eventQueue(() => {
                if (label.isEnabled) {
                    label.setEnabled(false)

                    // Set labels texts.
                    gridNameLb.setString("n/a")
                    cfgPathLb.setString("n/a")
                    cpusLb.setString("n/a")
                    ramLb.setString("n/a")
                    hostsLb.setString("n/a")
                    nodesLb.setString("n/a")
                }
            })
        }
    }

    /**
      * Updates buttons states.
      */
    private[fsmanager] def updateActions() {
        val pnl = activePnl
        val hst = pnl.navigationHistory
        val fld = pnl.currentFolder
        val sz = pnl.getSelectedFiles.size
        val sel = pnl.getSelectedFiles(includeRoot = true)

        backAct.setEnabled(hst.canGo(BACK))
        forwardAct.setEnabled(hst.canGo(FORWARD))
        levelUpAct.setEnabled(!fld.isRoot)

        disconnectAct.setEnabledAndTip(
            fld.fs.protocol == VisorFileProtocol.HDFS,
            <span><b>Disconnect</b> From HDFS</span>,
            <span>
                Current File System Is <b>{fld.fs.protocol}</b><br/>
                <b>Disconnect</b> Available Only For <b>HDFS</b>
            </span>
        )

        copyAct.setEnabledAndTip(
            sz > 0,
            <span><b>Copy</b> Selected Files</span>,
            <span>Select Files To <b>Copy</b></span>
        )

        moveAct.setEnabledAndTip(
            sz > 0,
            <span><b>Move</b> Selected File</span>,
            <span>Select Files To <b>Move</b></span>
        )

        renameAct.setEnabledAndTip(
            sz == 1,
            <span><b>Rename</b> Selected File</span>,
            <span>Select <b>Single</b> File To <b>Rename</b></span>
        )

        deleteAct.setEnabledAndTip(
            sz > 0,
            <span><b>Delete</b> Selected Files</span>,
            <span>Select Files To <b>Delete</b></span>
        )

        calculateSizeAct.setEnabledAndTip(
            sel.exists(_.isDirectory),
            <span><b>Calculate Size</b> For Selected Folders</span>,
            <span>Select Folders To <b>Calculate Size</b></span>
        )
    }

    /**
      * Refresh both folders.
      */
    override def refreshTab() {
        leftPnl.refresh()
        rightPnl.refresh()
    }

    /**
      * Select other table (left->right, right->left).
      *
      * @param aComponent Current component.
      * @param aContainer Focus cycle root.
      * @param default Default component to return
      * (usually call to super focus cycle provider implementation).
      * @return Focused component.
      */
    private def getOtherPanel(aComponent: Component, aContainer: Container, default: Component): Component = {
        if (isAncestor(leftPnl, aComponent)) {
            rightPnl.tbl
        }
        else if (isAncestor(rightPnl, aComponent)) {
            leftPnl.tbl
        }
        else {
            default
        }
    }

    /**
      * Checks whether component is the given ancestor or lies inside it.
      *
      * @param ancestor Possible ancestor.
      * @param child Component to check.
      * @return `true` if `child` is `ancestor` or one of its descendants.
      */
    @tailrec private def isAncestor(ancestor: Component, child: Component): Boolean = {
        if (child == null) {
            false
        }
        else if (child == ancestor) {
            true
        }
        else {
            isAncestor(ancestor, child.getParent)
        }
    }

    // Initialize.
    setActivePnl(leftPnl)
    refreshTab()
    VisorGuiModel.cindy.register(this, TOP, (_) => updateTab())
}
