package org.renvano.visor.gui

import org.renvano.grid.util.scala.impl
import java.awt._
import java.awt.event._
import java.io.File
import java.util.UUID
import javax.swing._
import javax.swing.event._
import org.renvano.grid.util.GridUtils._
import scala.collection.JavaConversions
import scala.collection.mutable.{ArrayBuffer => Buffer}
import org.renvano.visor.gui.apple._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.dialogs.about.VisorAboutDialog
import org.renvano.visor.gui.dialogs.connect.VisorConnectDialog
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.msgbox._
import org.renvano.visor.gui.plaf._
import org.renvano.visor.gui.pref._
import org.renvano.visor.gui.statusbar._
import org.renvano.visor.gui.tabs._
import org.renvano.visor.gui.tabs.dash._
import org.renvano.visor.gui.tabs.node._
import org.renvano.visor.gui.tabs.streamer._
import org.renvano.visor.gui.tabs.sql._
import org.renvano.visor.gui.tabs.cache._
import org.renvano.visor.gui.tabs.compute._
import org.renvano.visor.gui.tabs.data._
import org.renvano.visor.gui.tabs.dr._
import org.renvano.visor.gui.tabs.fsmanager._
import org.renvano.visor.gui.tabs.group._
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsTab
import org.renvano.visor.gui.tabs.host.VisorHostTab
import org.renvano.visor.gui.tabs.log.{VisorLogSearchTab, VisorLogViewTab}
import org.renvano.visor.gui.tabs.profiler.{VisorGgfsProfilerSnapshot, VisorGgfsProfilerTab}
import org.renvano.visor.gui.tabs.telemetry.VisorTelemetryTab
import org.renvano.visor.gui.tabs.threaddump.VisorNodesThreadDumpTab
import org.renvano.visor.gui.tabs.VisorTabbedPane
import org.renvano.visor.fs._
import org.renvano.visor.utils.VisorDebug
import VisorConnectionKind._
import VisorPreferences._
import VisorPreferencesTabType._

/**
 * This class defines main Visor frame.
 */
class VisorGuiFrame extends JFrame with VisorWindowAdapter {
    /** Registered and opened tabs. */
    private[this] var tabs = Buffer.empty[VisorDockableTab]

    var grpTabs = Buffer.empty[VisorGroupTab]

    @volatile var fileClipboardBuf: Option[VisorFileTransfer] = None

    /** Tabbed pane to hold all tabs */
    private val tabsPane: VisorTabbedPane = new VisorTabbedPane {
        override def afterTabMoved(): Unit = saveOpenedTabs()
    }

    /**
      * Adjust tab layout policy depending on available screen real estate.
      */
    private[this] def updateTabLayoutPolicy() {
        // Wrap tabs if frame is at least 780 pixels high, scroll them otherwise.
        if (getLayeredPane.getSize().height >= EDGE_OF_TABBED_PANE_MODES)
            tabsPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT)
        else
            tabsPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT)
    }

    // Initial tab layout policy.
    updateTabLayoutPolicy()

    tabsPane.setBorder(VisorTheme.MAIN_FRAME_TABS_BORDER)

    /** Visor dashboard tab (created here). */
    private val dashTab: VisorDashboardTab = new VisorDashboardTab(tabsPane)

    private val exitAct = VisorAction("E&xit", body = _ => exitFrame(), tooltip = "Exit Visor")

    private val aboutAct = VisorAction("&About", body = _ => { VisorAboutDialog.open() }, tooltip = "About Visor")

    private val ggDocAct = VisorAction("&RenvaNo Documentation",
        body = _ => VisorGuiUtils.openLinkInBrowser(VisorGuiFrame.this, "http://www.vendor.example/documentation/"),
        tooltip = "Open RenvaNo Documentation In Browser"
    )

    private val visorDocAct = VisorAction("&Visor Documentation",
        body = _ => VisorGuiUtils.openLinkInBrowser(VisorGuiFrame.this, "http://wiki.vendor.example/wiki/display/GVMC/Visor+Management+Console#"),
        tooltip = "Open Visor Documentation In Browser"
    )

    /** Connect action */
    val connectAct = VisorAction("&Connect...",
        body = _ => VisorConnectDialog.open(VisorPreferences.getLastConnectionKind, restoreOpenedTabs _),
        tooltip = "Connect To Grid",
        icon = "plug"
    )

    /** Connect internal action */
    val connectInternalAct = VisorAction(body = _ => VisorConnectDialog.open(INTERNAL, restoreOpenedTabs _))

    /** Connect external action */
    val connectExternalAct = VisorAction(body = _ => VisorConnectDialog.open(EXTERNAL, restoreOpenedTabs _))

    /** Disconnect action */
    val disconnectAct = VisorAction("&Disconnect",
        body = _ => disconnect(),
        tooltip = "Disconnect From Current Grid",
        icon = "plug_delete"
    )

    private val prefAct = VisorAction("Preferences...",
        body = _ => VisorPreferencesDialog.open(),
        tooltip = "Open Preferences Dialog",
        icon = "preferences",
        accl = KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK, false)
    )

    def appropriatePreferencesType: VisorPreferencesTabType = {
        tabsPane.getSelectedComponent match {
            case _: VisorCachesTab => CACHE
            case _: VisorCacheTab => CACHE
            case _: VisorFsManagerTab => FILE_MANAGER
            case _: VisorLogViewTab => LOG_VIEWER
            case _: VisorHostTab => CPU_RAM
            case _: VisorGroupTab => CPU_RAM
            case _: VisorGgfsProfilerTab =>VisorPreferencesTabType.GGFS_PROFILER

            case _ => GENERAL
        }
    }

    // Tabs actions.
    private val dashboardAct = VisorAction("&Dashboard", body = _ => openDashboardTab(),
        tooltip = dashTab.tooltip, icon = dashTab.label.icon)
    private val dataGridAct = VisorAction("D&ata Grid", body = _ => openDataGridTab(),
        tooltip = VisorCachesTab.TOOLTIP, icon = "data_copy")
    private val drSndAct = VisorAction("Sender", body = _ => openDrSendTab(),
        tooltip = VisorDrSenderTab.TOOLTIP, icon = "data_cloud")
    private val drRcvAct = VisorAction("Receiver", body = _ => openDrReceiveTab(),
        tooltip = VisorDrReceiverTab.TOOLTIP, icon = "data_cloud")
    private val drMenu = populateMenu(VisorMenu("Data Replication", "data_cloud"), Seq(drSndAct, drRcvAct))
    private val computeAct = VisorAction("C&ompute", body = _ => openComputeTab(),
        tooltip = VisorTasksTab.TOOLTIP, icon = "robot")
    private val sqlViewerAct = VisorAction("&SQL Viewer", body = _ => openSqlViewerTab(),
        tooltip = VisorSqlViewerTab.TOOLTIP, icon = "data_find")
    private val telemetryAct = VisorAction("&Telemetry", body = _ => openTelemetryTab(),
        tooltip = VisorTelemetryTab.TOOLTIP, icon = "surveillance_camera")
    private val ggfsAct = VisorAction("&GGFS", body = _ => openGgfsTab(),
        tooltip = VisorGgfsTab.TOOLTIP, icon = "environment")
    private val streamAct = VisorAction("Str&eamer", body = _ => openStreamerTab(),
        tooltip = VisorStreamersTab.TOOLTIP, icon = "rocket")
    private val openThreadDumpAct = VisorAction("&Open...", body = _ => openThreadDumpTab(),
        tooltip = <html>Open Saved Thread Dump</html>, icon = "thread")
    private val openFileSysMgrAct = VisorAction("Open", body = _ => openFileManagerTab(),
        tooltip = <html>Open New File Manager</html>, icon = "folder")
    private val cascadeAct = VisorAction("Cascade &Windows", body = _ => cascade(),
        tooltip = "All Windows Title Bars Will Appear On Screen At One Time In Progressive Order",
        icon = "windows_cascade")
    private val closeCurTabAct = VisorAction("&Close Current Tab", body = _ => closeCurTab(),
        tooltip = "Close Current Tab")
    private val closeAllTabsAct = VisorAction("Close &All Tabs", body = _ => closeAllTabs(),
        tooltip = "Close All Tabs")

    // View menu.
    private[this] val groupsMenu = VisorMenu("Grou&ps:", icon = "link", enabled = false)
    private[this] val threadsMenu = VisorMenu("&Thread Dumps:", icon = "thread", enabled = false)
    private[this] val hostsMenu = VisorMenu("&Hosts:", icon = "server", enabled = false)
    private[this] val nodesMenu = VisorMenu("&Nodes:", icon = "node", enabled = false)
    private[this] val cachesMenu = VisorMenu("&Caches:", icon = "data", enabled = false)
    private[this] val logsMenu = VisorMenu("&Logs:", icon = "text", enabled = false)
    private[this] val fssMenu = VisorMenu("&File Managers:", icon = "folder", enabled = false)
    private[this] val profilerMenu = VisorMenu("P&rofiler:", icon = "control_panel", enabled = false)

    /**
     * Checks whether or not tab with provided name exists.
     *
     * @param name Name of the tab to check.
     */
    def hasTab(name: String) = tabs.exists(_.name == name)

    /**
     * Open tab.
     *
     * @param tab Tab to open.
     */
    def openTab(tab: VisorDockableTab): VisorDockableTab = {
        assert(EventQueue.isDispatchThread)
        assert(tab != null)

        if (!tabs.contains(tab))
            addTab(tab)

        if (!restoringTabsGuard) {
            edtInvokeLater {
                tab.bringToFront()
                tab.focusDefaultActiveControl()
            }
        }

        tab
    }

    /**
      * Open tab with Visor dashboard.
      */
    def openDashboardTab() {
        assert(EventQueue.isDispatchThread)

        tabsPane.setSelectedComponent(dashTab)
    }

    def openDataGridTab() {
        openTab(findTab("Data Grid").getOrElse(new VisorCachesTab(tabsPane)))
    }

    def openDrSendTab() {
        openTab(findTab("Data Replication - Sender").getOrElse(new VisorDrSenderTab(tabsPane)))
    }

    def openDrReceiveTab() {
        openTab(findTab("Data Replication - Receiver").getOrElse(new VisorDrReceiverTab(tabsPane)))
    }

    def openComputeTab() {
        openTab(findTab("Compute").getOrElse(new VisorTasksTab(tabsPane)))
    }

    def openSqlViewerTab(): VisorSqlViewerTab = {
        openTab(findTab("SQL Viewer").getOrElse(new VisorSqlViewerTab(tabsPane))).asInstanceOf[VisorSqlViewerTab]
    }

    def openSqlViewerTab(nids: Seq[UUID], cache: String) {
        openSqlViewerTab().select(nids, cache)
    }

    def openTelemetryTab() {
        openTab(findTab("Telemetry").getOrElse(new VisorTelemetryTab(tabsPane)))
    }

    def openGgfsTab() {
        openTab(findTab("GGFS").getOrElse(new VisorGgfsTab(tabsPane)))
    }

    def openStreamerTab() {
        openTab(findTab("Streamer").getOrElse(new VisorStreamersTab(tabsPane)))
    }

    def openNodeTab(tabName: String, nid: UUID) {
        openTab(findTab(tabName).getOrElse(new VisorNodeTab(tabsPane, tabName, nid)))
    }

    def openedNodesTabs(): Seq[UUID] = tabs collect { case t: VisorNodeTab => t.nid }

    def openCacheTab(tabName: String) {
        openTab(findTab(tabName).getOrElse(new VisorCacheTab(tabsPane, tabName)))
    }

    def openFileManagerTab(
        leftInitFolder: VisorFileCached = VisorLocalFileSystem.home,
        rightInitFolder: VisorFileCached = VisorLocalFileSystem.home,
        leftFilesToSelect: Seq[VisorFileCached] = Seq.empty,
        rightFilesToSelect: Seq[VisorFileCached] = Seq.empty) {
        assert(leftInitFolder != null)
        assert(rightInitFolder != null)

        VisorGuiFrame.fmTabCnt += 1

        val tabName = "File Manager: " + VisorGuiFrame.fmTabCnt

        openTab(findTab(tabName).getOrElse(
            new VisorFsManagerTab(tabsPane, tabName, leftInitFolder, rightInitFolder, leftFilesToSelect, rightFilesToSelect))
        )
    }

    def openGgfsProfilerTab(ggfsName: String, snapshot: Option[VisorGgfsProfilerSnapshot]) {
        assert(ggfsName != null)

        val tabName =  snapshot match {
            case Some(snap) => snap.name

            case None => ggfsName
        }

        openTab(findTab(tabName).getOrElse(new VisorGgfsProfilerTab(tabsPane, tabName, ggfsName, snapshot)))
    }

    /**
      * Add tab.
      *
      * @param tab Tab to add.
      */
    def dock(tab: VisorTabbed) {
        val idx = tabsPane.getTabCount

        tabsPane.addTab(tab.name, tab)
        tabsPane.setTabComponentAt(idx, tab.label)
        tabsPane.setToolTipTextAt(idx, tab.tooltip)

        if (!restoringTabsGuard)
            tabsPane.setSelectedComponent(tab)

        this.toFront
    }

    /**
      * Add tab.
      *
      * @param tab Tab to add.
      */
    private[this] def addTab(tab: VisorDockableTab) {
        dock(tab)

        tabs += tab

        // Tab was added, save state.
        if (tab.historyName.isDefined)
            saveOpenedTabs()
    }

    /**
      * Removes tab.
      *
      * @param tab Tab to remove.
      */
    def removeTab(tab: VisorDockableTab) {
        tabs -= tab

        // Tab was removed, save state.
        if (tab.historyName.isDefined)
            saveOpenedTabs()
    }

    /**
      * Positions all undocked tabs in cascade and brings them to front.
      */
    private[this] def cascade() {
        var i = 1

        val loc = getLocationOnScreen

        tabs.filterNot(_.docked).foreach(t => {
            t.position(loc.x + (i * 20), loc.y + (i * 20))

            t.bringToFront()

            i += 1
        })
    }

    /**
     * Closes current tab.
     */
    private[this] def closeCurTab() {
        tabsPane.getSelectedComponent match {
            case dockTab: VisorDockableTab => dockTab.closeTab()

            case _ => // No-op.
        }

    }

    /**
     * Closes all tabs.
     */
    private[this] def closeAllTabs() {
        tabs.toArray.foreach(_.closeTab())
    }

    /**
     * Add new group tab.
     *
     * @param name Name of the tab.
     * @param nids Group nodes Ids.
     */
    def addGroupTab(name: String, nids: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        val tab = new VisorGroupTab(tabsPane, name, nids)

        grpTabs += tab

        openTab(tab)
    }

    /**
     * @param nids Nodes IDs.
     */
    def openThreadDumpTabs(nids: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        val ts = System.currentTimeMillis

        nids.foreach(nid => {
            val newTab = new VisorNodesThreadDumpTab(
                tabsPane,
                "Thread Dump [%s]: %d".format(nid.toString.take(8).toUpperCase, VisorNodesThreadDumpTab.nextTabNumber),
                Some(nid), ts)

            openTab(newTab)
        })
    }

    /**
     * Opens saved thread dump.
     */
    def openThreadDumpTab() {
        assert(EventQueue.isDispatchThread)

        VisorNodesThreadDumpTab.load(tabsPane)
    }

    /**
     * Tries to find thread dump tab(s) associated with provided file.
     *
     * @param f Thread dump file.
     * @return Thread dump tabs (possible empty).
     */
    def findThreadDumpTabsForFile(f: File): Seq[VisorNodesThreadDumpTab] = {
        val path = f.getAbsolutePath

        tabs.collect { case tab: VisorNodesThreadDumpTab if tab.getDumpFileName.exists(_ == path) => tab }
    }

    /**
     * Tries to find a tab by given name.
     *
     * @param tabName Tab name path to find.
     * @return Tab found or `None`.
     */
    def findTab(tabName: String): Option[VisorDockableTab] =
        tabs.find(_.name == tabName)

    /**
     * @param nid Node ID to get log for.
     * @param charset Character set.
     * @param files Collection of log files to open.
     * @param regex Log highlighting regex.
     */
    def openLogTab(nid: UUID, charset: String, files: Seq[(String, Long, Long)], regex: Option[String] = None) {
        (tabs find {
            case tab: VisorLogViewTab =>
                tab.nid == nid &&
                tab.files.size == files.size &&
                tab.files.map(_._1).toSet == files.map(_._1).toSet

            case _ => false
        }) match {
            case Some(tab) =>
                assert(EventQueue.isDispatchThread)

                tab.bringToFront()

            case None =>
                val tab =
                    if (regex.isDefined && files.size > 1) {
                        val tabNum = (VisorGuiFrame.logTabOpened.max) + 1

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
     * @param fm File manager.
     * @param cachedFile Remote file descriptor to open tab for.
     */
    def openFileTab(fm: VisorFileManager, cachedFile: VisorFileCached) {
        val tabName = shorten(cachedFile.path, 60)

        openTab(findTab(tabName).getOrElse(new VisorFileViewTab(tabsPane, tabName, fm, cachedFile)))
    }

    private[this] val LOG_SEARCH_TAB_NAME = "Log Search"

    /**
     * @param nids Nodes IDs.
     * @param data Collection of results.
     * @param searchStr Search string.
     * @param folder Log folder.
     * @param displayPtrn Log files display pattern.
     * @param searchPtrn Log files search pattern.
     */
    def openLogSearchTab(nids: Seq[UUID], data: Seq[VisorLogSearchResult], searchStr: String, folder: String,
        displayPtrn: String, searchPtrn: String) {
        val tab = findTab(LOG_SEARCH_TAB_NAME).
            getOrElse(new VisorLogSearchTab(tabsPane, LOG_SEARCH_TAB_NAME, nids)).asInstanceOf[VisorLogSearchTab]

        tab.update(nids, data, searchStr, folder,displayPtrn, searchPtrn)

        openTab(tab)
    }

    /**
     * Opens host tab for specified host.
     *
     * @param host Host data object.
     */
    def openHostTab(host: VisorHost) {

        val tabName = "Host: " + host.ipCanonical

        openTab(findTab(tabName).getOrElse(new VisorHostTab(tabsPane, tabName, host)))
    }

    /**
     * Gets number of currently undocked (floated) tabs.
     */
    def undockedCount() = tabs.count(!_.docked)

    /**
     * Creates menu bar.
     */
    private def menuBar(): JMenuBar = {
        val viewMenu = makeViewMenu()
        val windowMenu = makeWindowMenu()

        val mb = populateMenuBar(new JMenuBar(), Seq(
            makeFileMenu(),
            viewMenu,
            windowMenu,
            makeHelpMenu()))

        viewMenu.addMenuListener(new MenuListener() {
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

            @impl override def menuSelected(e: MenuEvent) {
                clearMenus()

                threadsMenu.add(openThreadDumpAct)

                val fileViewerTab = Buffer.empty[VisorFileViewTab]

                // Check if GGFS tabs should be enabled in Views menu.
                if (ggfsAct.isEnabled)
                    fssMenu.add(openFileSysMgrAct)

                // Log Search tab.
                tabs.find(_.isInstanceOf[VisorLogSearchTab]) foreach (_t => {
                    val tab = _t.asInstanceOf[VisorLogSearchTab]

                    logsMenu.add(VisorAction(
                        LOG_SEARCH_TAB_NAME + ": '%s' in '%s'".format(shortenFirst(tab.searchStr, 20), shorten(tab.folder, 20)),
                        body = _ => openTab(tab), tooltip = tab.tooltip, icon = "text_find"))

                    if (tabs.exists(_.isInstanceOf[VisorLogViewTab]))
                        logsMenu.addSeparator()
                })

                tabs.foreach {
                    case tab: VisorGroupTab =>
                        groupsMenu.add(VisorAction(tab.name,
                            body = _ => openTab(tab), tooltip = tab.tooltip, icon = "link"))

                    case tab: VisorNodesThreadDumpTab =>
                        if (threadsMenu.getMenuComponentCount == 1)
                            threadsMenu.addSeparator()

                        threadsMenu.add(VisorAction(tab.name,
                            body = _ => openTab(tab), tooltip = tab.tooltip, icon = "thread"))

                    case tab: VisorHostTab =>
                        hostsMenu.add(VisorAction(tab.name,
                            body = _ => openTab(tab), tooltip = tab.tooltip, icon = "server"))

                    case tab: VisorNodeTab =>
                        nodesMenu.add(VisorAction(tab.name,
                            body = _ => openTab(tab), tooltip = tab.tooltip, icon = "node"))

                    case tab: VisorCacheTab =>
                        cachesMenu.add(VisorAction(tab.name,
                            body = _ => openTab(tab), tooltip = tab.tooltip, icon = "data"))

                    case tab: VisorLogViewTab =>
                        logsMenu.add(VisorAction(tab.name,
                            body = _ => openTab(tab), tooltip = tab.tooltip, icon = "text"))

                    case tab: VisorFsManagerTab =>
                        if (fssMenu.getMenuComponentCount == 1)
                            fssMenu.addSeparator()

                        fssMenu.add(VisorAction(tab.name,
                            body = _ => openTab(tab), tooltip = tab.tooltip, icon = "folder"))

                    case tab: VisorFileViewTab =>
                        fileViewerTab += tab

                    case tab: VisorGgfsProfilerTab =>
                        profilerMenu.add(VisorAction(tab.dockTitle,
                            body = _ => openTab(tab), tooltip = tab.tooltip, icon = "control_panel"))

                    case _ => // No-op.
                }

                if (fileViewerTab.size > 0) {
                    if (fssMenu.getMenuComponentCount > 0)
                        fssMenu.addSeparator()

                    fileViewerTab.foreach(tab => {
                        fssMenu.add(VisorAction(tab.name,
                            body = _ => openTab(tab), tooltip = tab.tooltip, icon = tab.icon))
                    })
                }

                // Groups.
                groupsMenu.enabledNonEmpty

                // Thread dumps.
                threadsMenu.enabledNonEmpty

                // Hosts.
                hostsMenu.enabledNonEmpty

                // Nodes.
                nodesMenu.enabledNonEmpty

                // Caches.
                cachesMenu.enabledNonEmpty

                // Log files.
                logsMenu.enabledNonEmpty

                // File managers.
                fssMenu.enabledNonEmpty

                // Profiler.
                profilerMenu.enabledNonEmpty
            }

            @impl override def menuDeselected(e: MenuEvent) {
                clearMenus()
            }

            @impl override def menuCanceled(e: MenuEvent) {
                clearMenus()
            }
        })

        windowMenu.addMenuListener(new MenuListener() {
            override def menuSelected(e: MenuEvent) {
                cascadeAct.setEnabled(undockedCount > 0)
                closeCurTabAct.setEnabled(tabsPane.getSelectedComponent.isInstanceOf[VisorDockableTab])
                closeAllTabsAct.setEnabled(tabs.size > 0)
            }

            override def menuDeselected(e: MenuEvent) { /* No-op. */ }

            override def menuCanceled(e: MenuEvent) { /* No-op. */ }
        })

        mb
    }

    /**
     * Creates `File` menu.
     */
    private def makeFileMenu(): JMenu = {
        val menu = new VisorMenu("&File").systemMenu

        populateMenu(menu,
            if (!isMacOs) {
                connectAct ::
                disconnectAct ::
                None ::
                prefAct ::
                None ::
                exitAct ::
                Nil
            }
            else
                connectAct ::
                disconnectAct ::
                None ::
                exitAct ::
                Nil
        )
    }

    /**
     * Creates view menu.
     */
    private def makeViewMenu(): JMenu = {
        val menu = new VisorMenu("&View").systemMenu

        populateMenu(menu,
            dashboardAct ::
            dataGridAct ::
            drMenu ::
            computeAct ::
            sqlViewerAct ::
            telemetryAct ::
            ggfsAct ::
            streamAct ::
            None ::
            groupsMenu ::
            threadsMenu ::
            hostsMenu ::
            nodesMenu ::
            cachesMenu ::
            logsMenu ::
            fssMenu ::
            profilerMenu ::
            Nil
        )
    }

    /**
     * Creates `Window` menu.
     */
    private def makeWindowMenu(): VisorMenu = {
        populateMenu(new VisorMenu("&Window").systemMenu,
            cascadeAct ::
            closeCurTabAct ::
            closeAllTabsAct ::
            Nil
        )
    }

    /**
     * Creates `Help` menu.
     */
    private def makeHelpMenu(): JMenu = {
        val menu = new VisorMenu("&Help").systemMenu

        populateMenu(menu,
            if (!isMacOs)
                ggDocAct ::
                visorDocAct ::
                None ::
                aboutAct ::
                Nil
            else  // About will be moved to Application menu.
                ggDocAct ::
                visorDocAct ::
                Nil
        )
    }

    /**
      * @param evt Window event.
      */
    override def windowClosing(evt: WindowEvent) {
        super.windowClosing(evt)

        exitFrame()
    }

    /**
     * Centers main frame.
     */
    def centerShow() {
        // All interface components are packed and aligned according to their preferred sizes.
        pack()

        // Get the saved frame size.
        val curDim = VisorPreferences.getMainFrameSize

        // Check and set frame height.
        val displayMode = getGraphicsConfiguration.getDevice.getDisplayMode

        if (displayMode.getHeight < curDim.height) {
            // Set frame height equal to current screen height.
            curDim.height = displayMode.getHeight
        }

        // Check and set frame width.
        if (displayMode.getWidth < curDim.width) {
            // Set frame width equal to current screen width.
            curDim.width = displayMode.getWidth
        }

        setMinimumSize(DEFAULT_MIN_SIZE)

        setPreferredSize(curDim)

        // Set frame new size.
        setSize(curDim)

        var loc: Point = VisorPreferences.getMainFrameLocation match {
            case Some(value) => value
            case None => null
        }

        if (loc != null) {
            val sd = GraphicsEnvironment.getLocalGraphicsEnvironment.getScreenDevices

            sd.find(d => {
                val b = d.getDefaultConfiguration.getBounds

                loc.x >= b.x && loc.x < b.x + b.width && loc.y >= b.y && loc.y < b.y + b.height
            }) match {
                case Some(d) => {
                    val b = d.getDefaultConfiguration.getBounds

                    if (loc.x + curDim.width > b.x + b.width)
                        loc.x = b.x + b.width - curDim.width
                    if (loc.y + curDim.height > b.y + b.height)
                        loc.y = b.y + b.height - curDim.height

                    setLocation(loc)
                }

                case _ => // No-op.
            }

        }
        else
            setLocationRelativeTo(null)

        VisorPreferences.getMainFrameState match {
            case Some(st) if st != Frame.NORMAL => setExtendedState(st)

            case _ =>
        }

        setVisible(true)
    }

    /** Flag to suspend saving opened tabs when restoring tabs from user history. */
    private[this] var restoringTabsGuard = false

    /**
      * Save opened tabs in history to restore on next session.
      */
    private[this] def saveOpenedTabs(): Unit = {
        if (!restoringTabsGuard) {
            val tabsToSave = tabs.flatMap(_.historyName).toSeq

            val orderedTabs = (0 until tabsPane.getTabCount).flatMap(ix => {
                val comp = tabsPane.getTabComponentAt(ix).asInstanceOf[VisorTabComponent]

                comp.tab.historyName
            }).filter(tab => tabsToSave.contains(tab) || tab == "Dashboard")

            VisorUserHistory.setLastOpenedTabs(orderedTabs)
        }
    }

    /** Flag to prevent restore tabs more then once per session. */
    private[this] var tabsRestored = false

    /**
      * Restore opened tabs from previous session.
      */
    def restoreOpenedTabs(): Unit = {
        eventQueue {
            if (!tabsRestored) {
                restoringTabsGuard = true

                try {
                    val lastOpenedTabs = VisorUserHistory.getLastOpenedTabs

                    if (lastOpenedTabs.nonEmpty) {
                        lastOpenedTabs.foreach {
                            case "Compute" => if (cindy.licensed("hpc")) openComputeTab()
                            case "Telemetry" => if (cindy.licensed("hpc")) openTelemetryTab()

                            case "Data Grid" => if (cindy.licensed("datagrid")) openDataGridTab()
                            case "Data Replication - Sender" => if (cindy.licensed("datagrid")) openDrSendTab()
                            case "Data Replication - Receiver" => if (cindy.licensed("datagrid")) openDrReceiveTab()
                            case "SQL Viewer" => if (cindy.licensed("datagrid")) openSqlViewerTab()

                            case "GGFS" => if (cindy.licensed("hadoop")) openGgfsTab()
                            case "FileManager" => if (cindy.licensed("hadoop")) openFileManagerTab()

                            case "Streamer" => if (cindy.licensed("streaming")) openStreamerTab()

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

                    // Mark as restored on successful restore.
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
     * Exits frame freeing all allocated resources.
     */
    private def exitFrame() {
        if (VisorDebug.DEBUG) sys.exit(0)

        val msg =
            <html>
                    <b>Are you sure you want to exit Visor?</b><br/>
                    You can always open Visor again via ggvisorui.{{bat|sh}} script.
                </html>

        if (VisorMessageBox.ask(this, question = msg)) {
            setVisible(false)

            if (cindy.isConnected)
                cindy.disconnect()

            dispose()

            sys.exit(0)
        }
    }

    /**
     * Disconnects from the grid.
     */
    private[this] def disconnect() {
        val title = "Are you sure you want to disconnect from current grid?"

        if (VisorMessageBox.ask(this, question = title)) {
            val kind = cindy.connectionKind
            val connectedTo = cindy.connectedTo

            cindy.disconnect()

            kind match {
                case INTERNAL =>
                    VisorLogger.fyi(
                        "Visor disconnected from grid with configuration: {" +
                        escapeShortenPath(connectedTo, 60) + ":b}." + " Click {here:u} to connect.",
                        links = Map("here" -> connectInternalAct),
                        html = "Visor Disconnected From Grid With Configuration: <b>" + shorten(connectedTo, 150) + "</b>."
                    )

                case EXTERNAL =>
                    VisorLogger.fyi(
                        "Visor disconnected from grid with address: {" +
                        escapeStyledText(connectedTo) + ":b}." + " Click {here:u} to connect.",
                        links = Map("here" -> connectExternalAct),
                        html = "Visor Disconnected From Grid With Address: <b>" + connectedTo + "</b>."
                    )
            }
        }
    }

    def onConnected() {
        eventQueue {
            disconnectAct.setEnabled(true)
        }
    }

    def onDisconnected() {
        eventQueue {
            disconnectAct.setEnabled(false)
        }
    }

    def checkLicense() {
        val notLicensed = <span>Not Licensed</span>

        val hpc = cindy.licensed("hpc")
        val dg = cindy.licensed("datagrid")
        val hadoop = cindy.licensed("hadoop")
        val streaming = cindy.licensed("streaming")

        eventQueue {
            computeAct.setEnabledAndTip(hpc, VisorTasksTab.TOOLTIP, notLicensed)
            telemetryAct.setEnabledAndTip(hpc, VisorTelemetryTab.TOOLTIP, notLicensed)

            dataGridAct.setEnabledAndTip(dg, VisorCachesTab.TOOLTIP, notLicensed)
            drMenu.setEnabledAndTip(dg, null, notLicensed)
            drSndAct.setEnabledAndTip(dg, VisorDrSenderTab.TOOLTIP, notLicensed)
            drRcvAct.setEnabledAndTip(dg, VisorDrReceiverTab.TOOLTIP, notLicensed)
            sqlViewerAct.setEnabledAndTip(dg, VisorSqlViewerTab.TOOLTIP, notLicensed)

            ggfsAct.setEnabledAndTip(hadoop, VisorGgfsTab.TOOLTIP, notLicensed)
            openFileSysMgrAct.setEnabledAndTip(hadoop,  <html>Open New File Manager</html>, notLicensed)

            streamAct.setEnabledAndTip(streaming, VisorStreamersTab.TOOLTIP, notLicensed)
        }
    }

    /**
     * Tries to refresh all file manager tabs for specified protocol.
     *
     * @param proto File system protocol.
     */
    def refreshFileManagerTabs(proto: VisorFileProtocol.VisorFileProtocol) {
        tabs.foreach {
            case tab: VisorFsManagerTab => tab.refreshByProtocol(proto)

            case _ => // No-op.
        }
    }

    /**
      * Closes all disconnected File Systems.
      */
    def closeDisconnectedFileSystems() {
        tabs.foreach {
            case tab: VisorFsManagerTab =>
                tab.refreshByProtocol(VisorFileProtocol.GGFS, suppress = true)
                tab.refreshByProtocol(VisorFileProtocol.HDFS, suppress = true)

            case _ => // No-op.
        }
    }

    // System focus owner was native component (such as menu, etc...)
    private[this] var focusedComp: Component = null

    /**
     * Gets focus owner of main frame and its children before native component
     * (such as menu, etc...) become the system focus owner.
     *
     */
    def preservedFocusedComponent(): Component = {
        focusedComp
    }

    setTitle(if (VisorDebug.DEBUG) "Visor [GG_HOME = " + getRenvaNoHome + "]" else "Visor - RenvaNo Admin Console")
    setIconImages(JavaConversions.seqAsJavaList(Seq[Image](VisorImages.imageDxD("ggcube", 64), VisorImages.imageDxD("ggcube", 48),
        VisorImages.image32("ggcube"), VisorImages.image24("ggcube"),
        VisorImages.image16("ggcube"))))
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
    setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE)

    addWindowListener(this)
    addWindowFocusListener(this)
    addWindowStateListener(this)

    addComponentListener(new ComponentAdapter {
        override def componentResized(e: ComponentEvent) {
            if (getExtendedState == Frame.NORMAL) {
                val size = e.getSource.asInstanceOf[Component].getSize

                VisorPreferences.setMainFrameSize(size)
            }

            // Adjust tabs layout if needed.
            updateTabLayoutPolicy()
        }

        override def componentMoved(e: ComponentEvent) {
            if (getExtendedState == Frame.NORMAL)
                VisorPreferences.setMainFrameLocation(getLocation)
        }
    })

    addWindowStateListener(new WindowStateListener {
        override def windowStateChanged(e: WindowEvent) {
            val newState = e.getNewState match {
                case Frame.NORMAL | Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT | Frame.MAXIMIZED_BOTH => e.getNewState
                case _ => Frame.NORMAL
            }

            VisorPreferences.setMainFrameState(newState)
        }
    })

    disconnectAct.setEnabled(cindy.isConnected)

    setJMenuBar(menuBar())

    setLayout(new BorderLayout())

    dock(dashTab)

    add(tabsPane, BorderLayout.CENTER)
    add(VisorStatusBar.ui, BorderLayout.SOUTH)

    /**
     * Listener for OSX "About" menu item.
     */
    if (isMacOs) {
        VisorMacOSXSpecifics.setupAboutHandler()
    }

    cindy.setStateListeners(onConnected, onDisconnected)

    tabsPane.setSelectedIndex(0)

    checkLicense()

    /**
     * Register listener on `Topology` update event to adjust tabs availability
     * based on added/remove node license capabilities.
     */
    cindy.register(
        VisorGuiFrame.this,
        VisorUpdateSource.TOPOLOGY,
        _ => checkLicense()
    )

    if (isMacOs)
        VisorMacOSXSpecifics.enableFullScreenMode(this)

    getRootPane.addFocusListener(new FocusAdapter {
        override def focusGained(e: FocusEvent) {
            focusedComp = e.getOppositeComponent
        }
    })
}

/**
 * Companion object.
 */
object VisorGuiFrame {
    private var fmTabCnt = 0

    private var logTabOpened = Buffer(-1)

    def releaseLogTabNumber(num: Int) { logTabOpened -= num }

    def apply: VisorGuiFrame = {
        new VisorGuiFrame
    }
}
