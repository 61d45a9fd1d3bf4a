package org.renvano.visor.gui

import org.renvano.grid.util.GridUtils._
import org.renvano.visor.utils.VisorDebug._
import java.io.File
import java.util.UUID
import java.awt.{BorderLayout, Component, Dialog, EventQueue, Frame, GraphicsEnvironment, KeyboardFocusManager}
import java.awt.event.{ComponentAdapter, ComponentEvent, FocusAdapter, FocusEvent, InputEvent, KeyEvent, WindowEvent, WindowStateListener}
import javax.swing.{JFrame, JMenu, JMenuBar, JTabbedPane, KeyStroke, WindowConstants}
import javax.swing.event.{MenuEvent, MenuListener}
import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._
import org.renvano.visor.fs.{VisorFileProtocol, VisorFileManager, VisorFileCached}
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui.apple.VisorMacOSXSpecifics
import org.renvano.visor.gui.common.{VisorMenu, VisorWindowAdapter, VisorAction}
import org.renvano.visor.gui.dialogs.about.VisorAboutDialog
import org.renvano.visor.gui.dialogs.connect.VisorConnectDialog
import org.renvano.visor.gui.images.VisorImages._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.model.data.{VisorLogSearchResult, VisorHost, VisorUpdateSource}
import org.renvano.visor.gui.model.data.VisorConnectionKind._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.{VisorUserHistory, VisorPreferences, VisorPreferencesTabType, VisorPreferencesDialog}
import VisorPreferences._
import VisorPreferencesTabType._
import org.renvano.visor.gui.statusbar.VisorStatusBar
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent, VisorTabbed, VisorTabbedPane}
import org.renvano.visor.gui.tabs.cache.VisorCacheTab
import org.renvano.visor.gui.tabs.compute.VisorComputeTab
import org.renvano.visor.gui.tabs.dash.VisorDashboardTab
import org.renvano.visor.gui.tabs.data.VisorDataGridTab
import org.renvano.visor.gui.tabs.dr.{VisorDrReceiverTab, VisorDrSenderTab}
import org.renvano.visor.gui.tabs.fsmanager.{VisorFileTransfer, VisorFileViewTab, VisorFsManagerTab, VisorHexViewTab}
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsTab
import org.renvano.visor.gui.tabs.group.VisorGroupTab
import org.renvano.visor.gui.tabs.host.VisorHostTab
import org.renvano.visor.gui.tabs.log.{VisorLogSearchTab, VisorLogViewTab}
import org.renvano.visor.gui.tabs.node.VisorNodeTab
import org.renvano.visor.gui.tabs.profiler.{VisorGgfsProfilerSnapshot, VisorGgfsProfilerTab}
import org.renvano.visor.gui.tabs.sql.VisorSqlViewerTab
import org.renvano.visor.gui.tabs.streamer.VisorStreamersTab
import org.renvano.visor.gui.tabs.telemetry.VisorTelemetryTab
import org.renvano.visor.gui.tabs.threaddump.VisorNodesThreadDumpTab
import VisorGuiUtils._

/**
 * Main visor GUI frame.
 */
class VisorGuiFrame extends JFrame with VisorWindowAdapter {
    /** Tabs for this frame. */
    private[this] var tabs = ArrayBuffer.empty[VisorDockableTab]

    /** */
    var grpTabs = ArrayBuffer.empty[VisorGroupTab]

    /** */
    private[this] val LOG_SEARCH_TAB_NAME = "Log Search"

    /** Clipboard buffer for file transfer operations.*/
    @volatile var fileClipboardBuf: Option[VisorFileTransfer] = None

    /** Tabbed pane which contains the tabs. */
    private val tabsPane = new VisorTabbedPane {
        override def afterTabMoved() {
            saveOpenedTabs()
        }
    }

    if (DEBUG)
        KeyboardFocusManager.getCurrentKeyboardFocusManager.addKeyEventPostProcessor(new VisorDebugKeyEventPostProcessor)

    /**
     * Wraps tab headers on tall frames and scrolls them on short ones.
     */
    private[this] def updateTabLayoutPolicy() {
        if (getLayeredPane.getSize.height >= 780)
            tabsPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT)
        else
            tabsPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT)
    }

    updateTabLayoutPolicy()

    tabsPane.setBorder(VisorTheme.MAIN_FRAME_TABS_BORDER)

    private val dashTab = new VisorDashboardTab(tabsPane)

    private val exitAct = VisorAction("E&xit", <html>Exit Visor</html>) (a => exitFrame())
    private val aboutAct = VisorAction("&About", <html>About Visor</html>) (a => VisorAboutDialog.open())

    private val ggDocAct = VisorAction("&RenvaNo Documentation", <html>Open RenvaNo Documentation In Browser</html>)(a => {
        openLinkInBrowser(VisorGuiFrame.this, "http://docs.example/documentation/")
    })

    private val visorDocAct = VisorAction("&Visor Documentation", <html>Open Visor Documentation In Browser</html>)(a => {
        openLinkInBrowser(VisorGuiFrame.this, "http://wiki.example/display/Visor+Management+Console")
    })

    val connectAct = VisorAction("&Connect...", <html>Connect To Grid</html>, "plug") (a => {
        VisorConnectDialog.open(VisorPreferences.getLastConnectionKind, restoreOpenedTabs)
    })

    val connectInternalAct = VisorAction() (a => {
        VisorConnectDialog.open(INTERNAL, restoreOpenedTabs)
    })

    val connectExternalAct = VisorAction() (a => {
        VisorConnectDialog.open(EXTERNAL, restoreOpenedTabs)
    })

    val disconnectAct = VisorAction("&Disconnect", <html>Disconnect From Current Grid</html>, "plug_delete") (a => disconnect())

    private val prefAct = VisorAction("Preferences...", <html>Open Preferences Dialog</html>, "preferences",
        KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK, false)) (a => VisorPreferencesDialog.open())

    def appropriatePreferencesType: VisorPreferencesTabType =
        tabsPane.getSelectedComponent match {
            case _: VisorDataGridTab => CACHE
            case _: VisorCacheTab => CACHE
            case _: VisorFsManagerTab => FILE_MANAGER
            case _: VisorLogViewTab => LOG_VIEWER
            case _: VisorHostTab => CPU_RAM
            case _: VisorGroupTab => CPU_RAM
            case _: VisorGgfsProfilerTab => GGFS_PROFILER

            case _ => GENERAL
        }

    private val dashboardAct = VisorAction("&Dashboard", dashTab.tooltip, dashTab.label.icon) (a => openDashboardTab())
    private val dataGridAct = VisorAction("D&ata Grid", VisorDataGridTab.TOOLTIP, "data_copy") (a => openDataGridTab())

    private val drSndAct = VisorAction("Sender", VisorDrSenderTab.TOOLTIP, "data_cloud") (a => openDrSendTab())
    private val drRcvAct = VisorAction("Receiver", VisorDrReceiverTab.TOOLTIP, "data_cloud") (a => openDrReceiveTab())

    private val drMenu = populateMenu(VisorMenu("Data Replication", "data_cloud"), Seq(drSndAct, drRcvAct))

    private val computeAct = VisorAction("C&ompute", VisorComputeTab.TOOLTIP, "robot") (a => openComputeTab())
    private val sqlViewerAct = VisorAction("&SQL Viewer", VisorSqlViewerTab.TOOLTIP, "data_find") (a => openSqlViewerTab())
    private val telemetryAct = VisorAction("&Telemetry", VisorTelemetryTab.TOOLTIP, "surveillance_camera") (a => openTelemetryTab())
    private val ggfsAct = VisorAction("&GGFS", VisorGgfsTab.TOOLTIP, "environment") (a => openGgfsTab())
    private val streamAct = VisorAction("Str&eamer", VisorStreamersTab.TOOLTIP, "rocket") (a => openStreamerTab())

    private val openThreadDumpAct = VisorAction("&Open...", <html>Open Saved Thread Dump</html>, "thread") (a => openThreadDumpTab())
    private val openFileSysMgrAct = VisorAction("Open", <html>Open New File Manager</html>, "folder") (a => openFileManagerTab())

    private val cascadeAct = VisorAction("Cascade &Windows",
        <html>All Windows Title Bars Will Appear On Screen At One Time In Progressive Order</html>,
        "windows_cascade")(a => cascade())

    private val closeCurTabAct = VisorAction("&Close Current Tab", <html>Close Current Tab</html>) (a => closeCurTab())

    private val closeAllTabsAct = VisorAction("Close &All Tabs", <html>Close All Tabs</html>) (a => closeAllTabs())

    setTitle(if (DEBUG) "Visor [GG_HOME = " + getRenvaNoHome + "]" else "Visor - RenvaNo Admin Console")
    setIconImages(List(imageDxD("ggcube", 64), imageDxD("ggcube", 48), image32("ggcube"), image24("ggcube"), image16("ggcube")))
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
    setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE)

    addWindowListener(this)
    addWindowFocusListener(this)
    addWindowStateListener(this)

    addComponentListener(new ComponentAdapter {
        /** @inheritdoc */
        override def componentResized(e: ComponentEvent) {
            if (getExtendedState == Frame.NORMAL)
                setMainFrameSize(e.getSource.asInstanceOf[Component].getSize)

            updateTabLayoutPolicy()
        }

        /** @inheritdoc */
        override def componentMoved(e: ComponentEvent) {
            if (getExtendedState == Frame.NORMAL)
                setMainFrameLocation(getLocation)
        }
    })

    addWindowStateListener(new WindowStateListener {
        /** @inheritdoc */
        override def windowStateChanged(e: WindowEvent) {
            val newState = e.getNewState match {
                case Frame.NORMAL => e.getNewState
                case Frame.MAXIMIZED_HORIZ => e.getNewState
                case Frame.MAXIMIZED_VERT => e.getNewState
                case Frame.MAXIMIZED_BOTH => e.getNewState
                case _ => Frame.NORMAL
            }

            setMainFrameState(newState)
        }
    })

    private[this] val groupsMenu = VisorMenu("Grou&ps:", "link", false)

    private[this] val threadsMenu = VisorMenu("&Thread Dumps:", "thread", false)

    private[this] val hostsMenu = VisorMenu("&Hosts:", "server", false)

    private[this] val nodesMenu = VisorMenu("&Nodes:", "node", false)

    private[this] val cachesMenu = VisorMenu("&Caches:", "data", false)

    private[this] val logsMenu = VisorMenu("&Logs:", "text", false)

    private[this] val fssMenu = VisorMenu("&File Managers:", "folder", false)

    private[this] val profilerMenu = VisorMenu("P&rofiler:", "control_panel", false)

    disconnectAct.setEnabled(cindy.isConnected)

    setJMenuBar(menuBar())
    setLayout(new BorderLayout())

    dock(dashTab)

    add(tabsPane, BorderLayout.CENTER)
    add(VisorStatusBar.ui, BorderLayout.SOUTH)

    // Special MacOS X integration.
    // ==========================
    if (isMacOs) {
        VisorMacOSXSpecifics.setupAboutHandler()
    }

    VisorGuiModel.cindy.setStateListeners(() => onConnected(), () => onDisconnected())

    tabsPane.setSelectedIndex(0)

    checkLicense()

    cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => checkLicense())

    /**
     * Checks if group tab with provided group name already exists.
     *
     * @param name Group name.
     * @return `True` if group tab already exists.
     */
    def hasGroupTab(name: String) = grpTabs.exists(_.name == name)

    def openTab(tab: VisorDockableTab): VisorDockableTab = {
        assert(EventQueue.isDispatchThread)
        assert(tab != null)

        if (!tabs.contains(tab))
            addTab(tab)

        if (!restoringTabsGuard) {
            tab.bringToFront()

            edtInvokeLater(tab.focusDefaultActiveControl())
        }

        tab
    }

    /**
     * Opens dashboard tab.
     */
    def openDashboardTab() {
        assert(EventQueue.isDispatchThread)

        tabsPane.setSelectedComponent(dashTab)
    }

    /**
     * Opens and brings to front data grid tab.
     */
    def openDataGridTab() {
        openTab(findTab(classOf[VisorDataGridTab], "Data Grid") getOrElse new VisorDataGridTab(tabsPane))
    }

    /**
     * Opens DR sender tab.
     */
    def openDrSendTab() {
        openTab(findTab(classOf[VisorDrSenderTab], "Data Replication - Sender") getOrElse new VisorDrSenderTab(tabsPane))
    }

    /**
     * Opens DR receiver tab.
     */
    def openDrReceiveTab() {
        openTab(findTab(classOf[VisorDrReceiverTab], "Data Replication - Receiver") getOrElse new VisorDrReceiverTab(tabsPane))
    }

    /**
     * Opens and brings to front Compute tab.
     */
    def openComputeTab() {
        openTab(findTab(classOf[VisorComputeTab], "Compute") getOrElse new VisorComputeTab(tabsPane))
    }

    /**
     * Opens SQL viewer tab.
     */
    def openSqlViewerTab(): VisorSqlViewerTab = {
        openTab(findTab(classOf[VisorSqlViewerTab], "SQL Viewer") getOrElse
            new VisorSqlViewerTab(tabsPane)).asInstanceOf[VisorSqlViewerTab]
    }

    /**
     * Opens SQL viewer tab.
     *
     * @param nids Node IDs to select.
     * @param cache Preconfigured cache name.
     */
    def openSqlViewerTab(nids: Seq[UUID], cache: String) {
        openSqlViewerTab().select(nids, cache)
    }

    /**
     * Opens and brings to front Telemetry tab.
     */
    def openTelemetryTab() {
        openTab(findTab(classOf[VisorTelemetryTab], "Telemetry") getOrElse new VisorTelemetryTab(tabsPane))
    }

    /**
     * Opens and brings to front GGFS tab.
     */
    def openGgfsTab() {
        openTab(findTab(classOf[VisorGgfsTab], "GGFS") getOrElse new VisorGgfsTab(tabsPane))
    }

    /**
     * Opens streamer tab.
     */
    def openStreamerTab() {
        openTab(findTab(classOf[VisorStreamersTab], "Streamer") getOrElse new VisorStreamersTab(tabsPane))
    }

    /**
     * Opens node tab for given node ID.
     *
     * @param tabName Name of node tab.
     * @param nid Node ID.
     */
    def openNodeTab(tabName: String, nid: UUID) {
        openTab(findTab(classOf[VisorNodeTab], tabName) getOrElse new VisorNodeTab(tabsPane, tabName, nid))
    }

    /**
     *
     * @return Collection of opened nodes IDs.
     */
    def openedNodesTabs(): Seq[UUID] = {
        tabs.collect { case tab: VisorNodeTab => tab.nid }
    }

    /**
     * Opens cache tab.
     *
     * @param tabName Cache name.
     */
    def openCacheTab(tabName: String) {
        openTab(findTab(classOf[VisorCacheTab], tabName) getOrElse new VisorCacheTab(tabsPane, tabName))
    }

    /**
     * Opens File Manager tab.
     * @param leftInitFolder Remote ot local file to expand when left file system view opened.
     * @param rightInitFolder Remote ot local file to expand when right file system view opened.
     * @param leftFilesToSelect List of the files that should be selected on left panel
     * @param rightFilesToSelect List of the files that should be selected on right panel
     */
    def openFileManagerTab(
        leftInitFolder: VisorFileCached = VisorLocalFileSystem.home,
        rightInitFolder: VisorFileCached = VisorLocalFileSystem.home,
        leftFilesToSelect: Seq[VisorFileCached] = Seq.empty,
        rightFilesToSelect: Seq[VisorFileCached] = Seq.empty) {
        assert(leftInitFolder != null)
        assert(rightInitFolder != null)

        VisorGuiFrame.fmTabCnt += 1

        val tabName = "File Manager: " + VisorGuiFrame.fmTabCnt

        openTab(findTab(classOf[VisorFsManagerTab], tabName) getOrElse
            new VisorFsManagerTab(tabsPane, tabName, leftInitFolder, rightInitFolder, leftFilesToSelect, rightFilesToSelect))
    }

    /**
     * Open GGFS profiler tab.
     *
     * @param ggfsName GGFS name.
     * @param snapshot Optional profiler snapshot.
     */
    def openGgfsProfilerTab(ggfsName: String, snapshot: Option[VisorGgfsProfilerSnapshot]) {
        assert(ggfsName != null)

        val tabName = snapshot match {
            case Some(snap) => snap.name
            case None => ggfsName
        }

        openTab(findTab(classOf[VisorGgfsProfilerTab], tabName) getOrElse
            new VisorGgfsProfilerTab(tabsPane, tabName, ggfsName, snapshot))
    }

    /**
     * Docks given tab into main Visor frame.
     *
     * @param tab Tab to dock.
     */
    def dock(tab: VisorTabbed) {
        val idx = tabsPane.getTabCount

        tabsPane.addTab(tab.name, tab.asInstanceOf[Component])
        tabsPane.setTabComponentAt(idx, tab.label)
        tabsPane.setToolTipTextAt(idx, xmlElementToString(tab.tooltip))

        if (!restoringTabsGuard)
            tabsPane.setSelectedComponent(tab.asInstanceOf[Component]) // Select new tab.

        toFront
    }

    /**
     * Adds tab to the frame.
     *
     * @param tab Tab to add.
     */
    private[this] def addTab(tab: VisorDockableTab) {
        dock(tab)

        tabs += tab // Append to sequence of opened tabs.

        if (tab.historyName.isDefined) // Save opened tabs to history if needed.
            saveOpenedTabs()
    }

    /**
     * Removes tab from the frame.
     *
     * @param tab Tab to remove.
     */
    def removeTab(tab: VisorDockableTab) {
        tabs -= tab

        if (tab.historyName.isDefined) // Save opened tabs to history if needed.
            saveOpenedTabs()
    }

    /**
     * Cascades all undocked windows.
     */
    private[this] def cascade() {
        var i = 1

        val loc = getLocationOnScreen

        tabs.filterNot(_.docked).foreach(tab => {
            tab.position(loc.x + i * 20, loc.y + i * 20)
            tab.bringToFront()

            i += 1
        })
    }

    /**
     * Closes current tab.
     */
    private[this] def closeCurTab() {
        tabsPane.getSelectedComponent match {
            case tab: VisorDockableTab => tab.closeTab()

            case _ => // No-op.
        }
    }

    /**
     * Closes all tabs.
     */
    private[this] def closeAllTabs() {
        tabs.toArray.foreach(tab => tab.closeTab())
    }

    /**
     * Creates and adds new group tab.
     *
     * @param name Name of the new tab.
     * @param nids Group node IDs.
     */
    def addGroupTab(name: String, nids: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        val tab = new VisorGroupTab(tabsPane, name, nids)

        grpTabs += tab

        openTab(tab)
    }

    /**
     * Opens thread dump tabs for nodes with given ids. For each node id, one new thread dump tab will be opened.
     *
     * @param nids Node IDs to take thread dump from.
     */
    def openThreadDumpTabs(nids: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        val ts = System.currentTimeMillis

        nids.foreach(nid => {
            val newTab = new VisorNodesThreadDumpTab(
                tabsPane,
                "Thread Dump [%s]: %d".format(nid.toString.take(8).toUpperCase, VisorNodesThreadDumpTab.nextTabNumber),
                Some(nid),
                ts
            )

            openTab(newTab)
        })
    }

    /**
     * Loads saved thread dump from file and opens thread dump tab.
     */
    def openThreadDumpTab() {
        assert(EventQueue.isDispatchThread)

        VisorNodesThreadDumpTab.load(tabsPane)
    }

    /**
     * Finds threads tabs with dumps from given file.
     *
     * @param f Thread dump file.
     * @return Tabs with thread dumps received from given file.
     */
    def findThreadDumpTabsForFile(f: File): Seq[VisorNodesThreadDumpTab] = {
        val path = f.getAbsolutePath

        tabs.collect {
            case tab: VisorNodesThreadDumpTab if tab.getDumpFileName.exists(_ == path) => tab
        }
    }

    /**
     * @param cl Tab class.
     * @param tabName Tab name.
     */
    def findTab(cl: Class[_], tabName: String) =
        tabs.find(tab => tab.name == tabName && tab.getClass == cl)

    /**
     * Open logs tab.
     *
     * @param nid ID of node to request logs.
     * @param charset Charset to use.
     * @param files Log file paths and sizes.
     * @param regex Regex pattern to highlight.
     */
    def openLogTab(nid: UUID, charset: String, files: Seq[(String, Long, Long)], regex: Option[String] = None) {
        tabs.find(tab =>
            tab.isInstanceOf[VisorLogViewTab] &&
            tab.asInstanceOf[VisorLogViewTab].nid == nid &&
            tab.asInstanceOf[VisorLogViewTab].files.size == files.size &&
            tab.asInstanceOf[VisorLogViewTab].files.map(_._1).toSet == files.map(_._1).toSet
        ) match {
            case Some(tab) =>
                assert(EventQueue.isDispatchThread)

                tab.bringToFront()

            case None =>
                val tab = if (regex.isDefined && files.size > 1) {
                    val tabNum = VisorGuiFrame.logTabOpened.max + 1

                    val tabName = "Logs From Node: " + nid.toString.substring(0, 8).toUpperCase + (if (tabNum > 0) " (" + tabNum + ")" else "")

                    VisorGuiFrame.logTabOpened += tabNum

                    new VisorLogViewTab(tabsPane, tabName, nid, charset, files, Some(tabNum), regex)
                }
                else {
                    val tabName = "Log: %s Node: %s".format(shorten(files.head._1, 20), nid.toString.substring(0, 8).toUpperCase)

                    new VisorLogViewTab(tabsPane, tabName, nid, charset, files)
                }

                openTab(tab)
        }
    }

    /**
     * Open and bring to front corresponding tab.
     *
     * @param fm File manager.
     * @param cachedFile File to show.
     */
    def openTxtFileTab(fm: VisorFileManager, cachedFile: VisorFileCached) {
        val tabName = shorten(cachedFile.path, 60)

        openTab(findTab(classOf[VisorFileViewTab], tabName) getOrElse new VisorFileViewTab(tabsPane, tabName, fm, cachedFile))
    }

    /**
     * Open and bring to front corresponding tab.
     *
     * @param fm File manager.
     * @param cachedFile File to show.
     */
    def openHexViewTab(fm: VisorFileManager, cachedFile: VisorFileCached) {
        val tabName = shorten(cachedFile.path, 60)

        openTab(findTab(classOf[VisorHexViewTab], tabName) getOrElse new VisorHexViewTab(tabsPane, tabName, fm, cachedFile))
    }

    /**
     * Show grid log files search tab.
     *
     * @param nids Node IDs to search log files on.
     * @param data Full path and last modification date from each node.
     * @param searchStr Given search string used to find logs.
     * @param folder Given folder where logs are located on remote hosts.
     * @param displayPtrn Given file name mask used to display log files.
     * @param searchPtrn `Grep`-like pattern used in search.
     */
    def openLogSearchTab(nids: Seq[UUID], data: Seq[VisorLogSearchResult],
        searchStr: String, folder: String, displayPtrn: String, searchPtrn: String) {
        val tab = findTab(classOf[VisorLogSearchTab], LOG_SEARCH_TAB_NAME) getOrElse
            new VisorLogSearchTab(tabsPane, LOG_SEARCH_TAB_NAME, nids)

        tab.asInstanceOf[VisorLogSearchTab].update(nids, data, searchStr, folder, displayPtrn, searchPtrn)

        openTab(tab)
    }

    /**
     * Open host tab.
     *
     * @param host Host bean.
     */
    def openHostTab(host: VisorHost) {
        val tabName = "Host: " + host.ipCanonical

        openTab(findTab(classOf[VisorHostTab], tabName) getOrElse new VisorHostTab(tabsPane, tabName, host))
    }

    /**
     * Gets number of undocked tabs.
     */
    def undockedCount(): Int = {
        tabs.count(!_.docked)
    }

    /**
     * Populates menu bar for Visor frame.
     *
     * @return Menu bar.
     */
    private def menuBar(): JMenuBar = {
        val viewMenu = makeViewMenu()
        val windowMenu = makeWindowMenu()

        val mb = populateMenuBar(new JMenuBar(), Seq(makeFileMenu(), viewMenu, windowMenu, makeHelpMenu()))

        viewMenu.addMenuListener(new MenuListener {
            /** @inheritdoc */
            def menuSelected(e: MenuEvent) {
                clearMenus()

                threadsMenu add openThreadDumpAct

                val fileViewerTabs = ArrayBuffer.empty[VisorDockableTab]
                val fileMgrTabs = ArrayBuffer.empty[VisorDockableTab]

                if (ggfsAct.isEnabled)
                    fssMenu add openFileSysMgrAct

                tabs.find(p => p.isInstanceOf[VisorLogSearchTab]).foreach(t => {
                    val tab = t.asInstanceOf[VisorLogSearchTab]

                    val name = LOG_SEARCH_TAB_NAME + ": '%s' in '%s'".format(shortenFirst(tab.searchStr, 20), shorten(tab.folder, 20))

                    logsMenu add VisorAction(name, tab.tooltip, tab.label.icon) (a => openTab(tab))

                    if (tabs.exists(p => p.isInstanceOf[VisorLogViewTab]))
                        logsMenu.addSeparator()
                })

                def menuItem(tab: VisorDockableTab): VisorAction = {
                    val name = tab.name

                    VisorAction(name, tab.tooltip, tab.label.icon) (a => openTab(tab))
                }

                tabs.foreach(tab => {
                    tab match {
                        case _: VisorGroupTab => groupsMenu add menuItem(tab)

                        case _: VisorNodesThreadDumpTab =>
                            if (threadsMenu.getMenuComponentCount == 1)
                                threadsMenu.addSeparator()

                            threadsMenu add menuItem(tab)

                        case _: VisorHostTab => hostsMenu add menuItem(tab)

                        case _: VisorNodeTab => nodesMenu add menuItem(tab)

                        case _: VisorCacheTab => cachesMenu add menuItem(tab)

                        case _: VisorLogViewTab => logsMenu add menuItem(tab)

                        case _: VisorFsManagerTab => fileMgrTabs += tab

                        case _: VisorFileViewTab => fileViewerTabs += tab

                        case _: VisorGgfsProfilerTab => profilerMenu add menuItem(tab)

                        case _ => /* No-op. */
                    }
                })

                def appendFssMenuGroup(tabsToAdd: Seq[VisorDockableTab]) {
                    if (tabsToAdd.size > 0) {
                        if (fssMenu.getMenuComponentCount > 0)
                            fssMenu.addSeparator()

                        tabsToAdd.foreach(tab =>
                            fssMenu.add(menuItem(tab))
                        )
                    }
                }

                appendFssMenuGroup(fileMgrTabs)
                appendFssMenuGroup(fileViewerTabs)

                groupsMenu.enabledNonEmpty()
                threadsMenu.enabledNonEmpty()
                hostsMenu.enabledNonEmpty()
                nodesMenu.enabledNonEmpty()
                cachesMenu.enabledNonEmpty()
                logsMenu.enabledNonEmpty()
                fssMenu.enabledNonEmpty()
                profilerMenu.enabledNonEmpty()
            }

            /** @inheritdoc */
            def menuDeselected(e: MenuEvent) {
                clearMenus()
            }

            /** @inheritdoc */
            def menuCanceled(e: MenuEvent) {
                clearMenus()
            }

            /**
             * Clears all menus.
             */
            private def clearMenus() {
                groupsMenu.removeAll()
                threadsMenu.removeAll()
                hostsMenu.removeAll()
                nodesMenu.removeAll()
                cachesMenu.removeAll()
                logsMenu.removeAll()
                fssMenu.removeAll()
                profilerMenu.removeAll()
            }
        })

        windowMenu.addMenuListener(new MenuListener {
            /** @inheritdoc */
            def menuSelected(e: MenuEvent) {
                cascadeAct.setEnabled(undockedCount() > 0)

                closeCurTabAct.setEnabled(tabsPane.getSelectedComponent.isInstanceOf[VisorDockableTab])
                closeAllTabsAct.setEnabled(tabs.size > 0)
            }

            /** @inheritdoc */
            def menuDeselected(e: MenuEvent) {
                // No-op.
            }

            /** @inheritdoc */
            def menuCanceled(e: MenuEvent) {
                // No-op.
            }
        })

        mb
    }

    /**
     * Creates `File` menu.
     *
     * @return `File` menu.
     */
    private def makeFileMenu(): JMenu = {
        val menu = new VisorMenu("&File")

        val lst =
            if (isMacOs)
                List(connectAct, disconnectAct, None, exitAct)
            else
                List(connectAct, disconnectAct, None, prefAct, None, exitAct)

        populateMenu(menu, lst)
    }

    /**
     * Creates `View` menu.
     *
     * @return `View` menu.
     */
    private[this] def makeViewMenu(): JMenu = {
        val menu = new VisorMenu("&View")

        val lst = List(
            dashboardAct,
            dataGridAct,
            drMenu,
            computeAct,
            sqlViewerAct,
            telemetryAct,
            ggfsAct,
            streamAct,
            None,
            groupsMenu,
            threadsMenu,
            hostsMenu,
            nodesMenu,
            cachesMenu,
            logsMenu,
            fssMenu,
            profilerMenu
        )

        populateMenu(menu, lst)
    }

    /**
     * Creates `Window` menu.
     *
     * @return `Window` menu.
     */
    private[this] def makeWindowMenu(): VisorMenu = {
        populateMenu(new VisorMenu("&Window"), Seq(cascadeAct, closeCurTabAct, closeAllTabsAct))
    }

    /**
     * Creates `Help` menu.
     *
     * @return `Help` menu.
     */
    private def makeHelpMenu(): JMenu = {
        val menu = new VisorMenu("&Help")

        val lst =
            if (isMacOs)
                List(ggDocAct, visorDocAct)
            else
                List(ggDocAct, visorDocAct, None, aboutAct)

        populateMenu(menu, lst)
    }

    /** @inheritdoc */
    override def windowClosing(evt: WindowEvent) {
        super.windowClosing(evt)

        exitFrame()
    }

    /**
     * Centers and shows main Visor window.
     */
    def centerShow() {
        pack()

        val curDim = getMainFrameSize

        val displayMode = getGraphicsConfiguration.getDevice.getDisplayMode

        if (displayMode.getHeight < curDim.height)
            curDim.height = displayMode.getHeight

        if (displayMode.getWidth < curDim.width)
            curDim.width = displayMode.getWidth

        setMinimumSize(DEFAULT_MIN_SIZE)
        setPreferredSize(curDim)
        setSize(curDim)

        getMainFrameLocation match {
            case Some(location) =>
                val sd = GraphicsEnvironment.getLocalGraphicsEnvironment.getScreenDevices

                sd.find(d => {
                    val b = d.getDefaultConfiguration.getBounds

                    location.x >= b.x && location.x < b.x + b.width &&
                        (location.y >= b.y && location.y < b.y + b.height)
                }).foreach(gd => {
                    val b = gd.getDefaultConfiguration.getBounds

                    if (location.x + curDim.width > b.x + b.width)
                        location.x = b.x + b.width - curDim.width

                    if (location.y + curDim.height > b.y + b.height)
                        location.y = b.y + b.height - curDim.height

                    setLocation(location)
                })

            case None => setLocationRelativeTo(null)
        }

        getMainFrameState match {
            case Some(st) if st != Frame.NORMAL => setExtendedState(st)

            case _ => // No-op.
        }

        setVisible(true)
    }

    private[this] var restoringTabsGuard = false

    /**
     * Saves current state of opened tabs.
     */
    private[this] def saveOpenedTabs() {
        if (!restoringTabsGuard) {
            val tabsToSave = tabs.flatMap(t => t.historyName).toSeq

            // Preserve visual order.
            val orderedTabs = (0 until tabsPane.getTabCount).
                flatMap(ix => tabsPane.getTabComponentAt(ix).asInstanceOf[VisorTabComponent].tab.historyName).
                filter(tab => tabsToSave.contains(tab) || tab == "Dashboard")

            VisorUserHistory.setLastOpenedTabs(orderedTabs)
        }
    }

    private[this] var tabsRestored = false

    /**
     * Restore current state of opened tabs.
     */
    def restoreOpenedTabs() {
        eventQueue {
            if (!tabsRestored) {
                restoringTabsGuard = true

                try {
                    val lastOpenedTabs = VisorUserHistory.getLastOpenedTabs

                    if (lastOpenedTabs.nonEmpty) {
                        lastOpenedTabs.foreach {
                            case "Compute" if cindy.licensed("hpc") => openComputeTab()
                            case "Telemetry" if cindy.licensed("hpc") => openTelemetryTab()

                            case "Data Grid" if cindy.licensed("datagrid") => openDataGridTab()
                            case "Data Replication - Sender" if cindy.licensed("datagrid") => openDrSendTab()
                            case "Data Replication - Receiver" if cindy.licensed("datagrid") => openDrReceiveTab()
                            case "SQL Viewer" if cindy.licensed("datagrid") => openSqlViewerTab()

                            case "GGFS" if cindy.licensed("hadoop") => openGgfsTab()
                            case "FileManager" if cindy.licensed("hadoop") => openFileManagerTab()

                            case "Streamer" if cindy.licensed("streaming") => openStreamerTab()

                            case _ => // No-op.
                        }

                        val dashIdx = lastOpenedTabs.indexOf("Dashboard")

                        if (dashIdx > 0)
                            tabsPane.moveTabToPosition(0, dashIdx + 1)
                    }
                    else {
                        if (cindy.licensed("hpc"))
                            openComputeTab()

                        if (cindy.licensed("datagrid")) {
                            openDataGridTab()
                            openDrSendTab()
                            openDrReceiveTab()
                            openSqlViewerTab()
                        }

                        if (cindy.licensed("hadoop")) {
                            openGgfsTab()
                            openFileManagerTab()
                        }

                        if (cindy.licensed("streaming"))
                            openStreamerTab()

                        if (cindy.licensed("hpc"))
                            openTelemetryTab()
                    }

                    tabsRestored = true

                    checkLicense()
                }
                finally {
                    restoringTabsGuard = false

                    dashTab.focusDefaultActiveControl()
                }
            }
        }
    }

    /**
     * Exit from Visor.
     */
    private def exitFrame() {
        if (DEBUG)
            sys.exit(0)

        val msg =
                <html>
                    <b>Are you sure you want to exit Visor?</b><br/>
                    You can always open Visor again via ggvisorui.{{bat|sh}} script.
                </html>

        if (VisorMessageBox.ask(VisorGuiFrame.this, message = msg)) {
            setVisible(false)

            if (cindy.isConnected)
                cindy.disconnect()

            dispose() // Dispose all resources.

            sys.exit(0)
        }
    }

    /**
     * Disconnect from grid ask before proceed if needed.
     */
    private[this] def disconnect() {
        if (VisorMessageBox.ask(VisorGuiFrame.this, message = "Are you sure you want to disconnect from current grid?")) {
            val kind = cindy.connectionKind
            val connectedTo = cindy.connectedTo

            cindy.disconnect()

            kind match {
                case INTERNAL =>
                    val text = "Visor disconnected from grid with configuration: {" + escapeShortenPath(connectedTo, 60) + ":b}. Click {here:u} to connect."

                    val links = Map("here" -> connectInternalAct)

                    val html = "Visor Disconnected From Grid With Configuration: <b>" + shorten(connectedTo, 150) + "</b>."

                    VisorLogger.fyi(text, hyperlinks = links, tip = html)

                case EXTERNAL =>
                    val text = "Visor disconnected from grid with address: {" + escapeStyledText(connectedTo) + ":b}. Click {here:u} to connect."

                    val links = Map("here" -> connectExternalAct)

                    val html = "Visor Disconnected From Grid With Address: <b>" + connectedTo + "</b>."

                    VisorLogger.fyi(text, hyperlinks = links, tip = html)
            }
        }
    }

    /**
     * Callback on connect.
     */
    def onConnected() {
        eventQueue {
            disconnectAct.setEnabled(true)
        }
    }

    /**
     * Callback on disconnect.
     */
    def onDisconnected() {
        eventQueue {
            disconnectAct.setEnabled(false)
        }
    }

    /**
     * Check advanced modules licenses and enable / disable appropriate actions in menu.
     */
    def checkLicense() {
        val notLicensed = <span>Not Licensed</span>

        val hpc = cindy.licensed("hpc")
        val dg = cindy.licensed("datagrid")
        val hadoop = cindy.licensed("hadoop")
        val streaming = cindy.licensed("streaming")

        eventQueue {
            computeAct.setEnabledAndTip(hpc, VisorComputeTab.TOOLTIP, notLicensed)
            telemetryAct.setEnabledAndTip(hpc, VisorTelemetryTab.TOOLTIP, notLicensed)

            dataGridAct.setEnabledAndTip(dg, VisorDataGridTab.TOOLTIP, notLicensed)

            drMenu.setEnabledAndTip(dg, null, notLicensed)
            drSndAct.setEnabledAndTip(dg, VisorDrSenderTab.TOOLTIP, notLicensed)
            drRcvAct.setEnabledAndTip(dg, VisorDrReceiverTab.TOOLTIP, notLicensed)

            sqlViewerAct.setEnabledAndTip(dg, VisorSqlViewerTab.TOOLTIP, notLicensed)

            ggfsAct.setEnabledAndTip(hadoop, VisorGgfsTab.TOOLTIP, notLicensed)
            openFileSysMgrAct.setEnabledAndTip(hadoop, <html>Open New File Manager</html>, notLicensed)

            streamAct.setEnabledAndTip(streaming, VisorStreamersTab.TOOLTIP, notLicensed)
        }
    }

    /**
     * Refreshes all file manager tabs for given protocol.
     *
     * @param proto FS protocol.
     */
    def refreshFileManagerTabs(proto: VisorFileProtocol.VisorFileProtocol) {
        tabs.foreach {
            case fmTab: VisorFsManagerTab => fmTab.refreshByProtocol(proto)

            case _ => // No-op.
        }
    }

    def closeDisconnectedFileSystems() {
        tabs.foreach {
            case fmTab: VisorFsManagerTab =>
                fmTab.refreshByProtocol(VisorFileProtocol.GGFS, ggfsClose = true)
                fmTab.refreshByProtocol(VisorFileProtocol.HDFS, ggfsClose = true)

            case _ => // No-op.
        }
    }

    if (isMacOs)
        VisorMacOSXSpecifics.enableFullScreenMode(this)

    // Save last focused component.
    // ==========================
    private[this] var focusedComp: Component = null

    /**
     * @return Saved focused component.
     */
    def preservedFocusedComponent(): Component = focusedComp

    getRootPane.addFocusListener(new FocusAdapter {
        override def focusGained(e: FocusEvent) {
            focusedComp = e.getOppositeComponent
        }
    })
}

/**
 * Companion object for the main Visor frame.
 */
object VisorGuiFrame extends Serializable {
    def apply = new VisorGuiFrame

    /**
     * Unique numeric added to file manager tab.
     */
    private var fmTabCnt = 0

    /** Tab opened index. */
    private var logTabOpened = ArrayBuffer(-1)

    /**
     * Releases `Log Tab` number.
     *
     * @param num Tab number to release.
     */
    def releaseLogTabNumber(num: Int) {
        logTabOpened -= num
    }
}
