package org.renvano.visor.gui

import org.renvano.visor._
import org.renvano.visor.fs._
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui.tabs._
import org.renvano.visor.gui.tabs.dash._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.dialogs.about._
import org.renvano.visor.gui.images._
import org.renvano.visor.gui.tabs.compute._
import org.renvano.visor.gui.dialogs.connect._
import org.renvano.visor.gui.log._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.apple._
import org.renvano.visor.gui.tabs.data._
import org.renvano.visor.gui.tabs.fsmanager._
import java.awt.event.{ActionEvent, ComponentAdapter, ComponentEvent, InputEvent, KeyEvent, WindowEvent}
import java.awt.{BorderLayout, Component, Dialog, EventQueue}
import javax.swing.event.{MenuEvent, MenuListener}
import org.renvano.grid._
import util.{GridUtils => U}
import org.renvano.visor.gui.tabs.host.VisorHostTab
import org.renvano.visor.gui.tabs.node.VisorNodeTab
import org.renvano.visor.gui.tabs.cache.VisorCacheTab
import org.renvano.visor.gui.tabs.sql.VisorSqlViewerTab
import org.renvano.visor.gui.tabs.group.VisorGroupTab
import org.renvano.visor.gui.tabs.log.{VisorLogSearchTab, VisorLogViewTab}
import org.renvano.visor.gui.tabs.threaddump.VisorNodesThreadDumpTab
import xml.Elem
import javax.swing._
import java.util.UUID
import scala.collection.mutable.ArrayBuffer
import org.renvano.visor.utils.{VisorDebug, VisorGuiDebuggable}
import org.renvano.visor.gui.statusbar.VisorStatusBar
import collection.JavaConversions._
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsTab
import org.renvano.visor.gui.pref.{VisorUserHistory, VisorPreferencesDialog, VisorPreferences}
import org.renvano.visor.gui.tabs.streamer.VisorStreamersTab
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.tabs.mongo.VisorMongoTab
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.tabs.telemetry.VisorTelemetryTab
import org.renvano.visor.gui.tabs.profiler.{VisorGgfsProfilerSnapshot, VisorGgfsProfilerTab}
import VisorGuiUtils._

/**
 * Visor GUI main frame.
 */
class VisorGuiFrame extends JFrame with VisorWindowAdapter with VisorGuiDebuggable {
    /** Array of opened tabs. */
    private[this] var tabs = ArrayBuffer.empty[VisorDockableTab]

    /** Array of opened group tabs. */
    var groupTabs = ArrayBuffer.empty[VisorGroupTab]

    private[this] val LOG_SEARCH_TAB_NAME = "Log Search"

    /** File transfer buffer between FMs. */
    @volatile var fileClipboardBuffer: Option[VisorFileTransfer] = None

    /** Tabbed pane. */
    private val tabsPane = new VisorTabbedPane {
        override protected def afterTabMoved() {
            saveOpenedTabs()
        }
    }

    tabsPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT)
    tabsPane.setBorder(VisorTheme.MAIN_FRAME_TABS_BORDER)

    /** Dashboard tab. */
    private val dashTab = new VisorDashboardTab(tabsPane)

    /** Exit action. */
    private val exitAct = VisorAction("E&xit", "Exit Visor", body = _ => {
        exitFrame()
    })

    /** About window action. */
    private val aboutAct = VisorAction("&About", "About Visor", body = _ => {
        VisorAboutDialog.open()
    })

    /** Connect window action. */
    val connectAct = VisorAction("&Connect...", "Connect To Grid", "plug", body = _ => {
        VisorConnectDialog.open()
    })

    /** Disconnect window action. */
    val disconnectAct = VisorAction("&Disconnect", "Disconnect From Current Grid", "plug_delete", body = _ => {
        disconnect()
    })

    /** Preferences window action. */
    private val prefAct = VisorAction("Preferences...", "Open Preferences Dialog", "preferences",
        KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK, false), body = _ => {
        new VisorPreferencesDialog().centerShow()
    })

    /** Open dashboard tab action. */
    private val dashboardAct = VisorAction("&Dashboard", dashTab.tooltip, dashTab.label.icon, body = _ => {
        openDashboardTab()
    })

    /** Open database tab action. */
    private val databaseAct = VisorAction("D&atabase", xmlElementToString(VisorCachesTab.TOOLTIP), "data_copy",
        body = _ => {
        openDatabaseTab()
    })

    /** Open compute tab action. */
    private val computeAct = VisorAction("C&ompute", xmlElementToString(VisorTasksTab.TOOLTIP), "robot",
        body = _ => {
        openComputeTab()
    })

    /** Open SQL viewer tab action. */
    private val sqlViewerAct = VisorAction("&SQL Viewer", xmlElementToString(VisorSqlViewerTab.TOOLTIP), "data_find",
        body = _ => {
        openSqlViewerTab()
    })

    /** Open Telemetry tab action. */
    private val telemetryAct = VisorAction("&Telemetry", xmlElementToString(VisorTelemetryTab.TOOLTIP),
        "surveillance_camera", body = _ => {
        openTelemetryTab()
    })

    /** Open GGFS tab action. */
    private val ggfsAct = VisorAction("&GGFS", xmlElementToString(VisorGgfsTab.TOOLTIP), "environment",
        body = _ => {
        openGgfsTab()
    })

    /** Open Streamer tab action. */
    private val streamAct = VisorAction("Str&eamer", xmlElementToString(VisorStreamersTab.TOOLTIP), "rocket",
        body = _ => {
        openStreamerTab()
    })

    /** Open MongoDB tab action. */
    private val mongoAct = VisorAction("&MongoDB", xmlElementToString(VisorMongoTab.TOOLTIP), "mongodb",
        body = _ => {
        openMongoTab()
    })

    /** Cascade windows action. */
    private val cascadeAct = VisorAction("Cascade &Windows",
        "All Windows Title Bars Will Appear On Screen At One Time In Progressive Order",
        "windows_cascade", body = _ => {
        cascade()
    })

    /** Close current tab action. */
    private val closeCurTabAct = VisorAction("&Close Current Tab", "Close Current Tab", body = _ => {
        closeCurTab()
    })

    /** Close all tabs action. */
    private val closeAllTabsAct = VisorAction("Close &All Tabs", "Close All Tabs", body = _ => {
        closeAllTabs()
    })

    /** RenvaNo grid listener. */
    private val gridLsnr = new GridFactoryListener {
        override def onStateChange(name: String, state: GridFactoryState) {
            state match {
                case GridFactoryState.STARTED => onConnected()

                case GridFactoryState.STOPPED => onDisconnected()

                case GridFactoryState.STOPPED_ON_SEGMENTATION => onDisconnected()
            }
        }
    }

    setTitle("Visor - RenvaNo Admin Console")

    setIconImages(seqAsJavaList(List(
        VisorImages.imageDxD("ggcube", 64),
        VisorImages.imageDxD("ggcube", 48),
        VisorImages.image32("ggcube"),
        VisorImages.image24("ggcube"),
        VisorImages.image16("ggcube"))
    ))

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
    setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE)
    addWindowListener(this)
    addWindowFocusListener(this)
    addWindowStateListener(this)

    addComponentListener(new ComponentAdapter {
        override def componentResized(e: ComponentEvent) {
            VisorPreferences.setMainFrameSize(e.getSource.asInstanceOf[Component].getSize)
        }
    })

    // Center on screen.
    setLocationRelativeTo(null)

    /** Groups menu. */
    private[this] val groupsMenu = VisorMenu("Grou&ps:", "link", display = false)

    /** Thread dumps menu. */
    private[this] val threadsMenu = VisorMenu("&Thdead Dumps:", "thread", display = false)

    /** Hosts menu. */
    private[this] val hostsMenu = VisorMenu("&Hosts:", "server", display = false)

    /** Nodes menu. */
    private[this] val nodesMenu = VisorMenu("&Nodes:", "node", display = false)

    /** Cache menu. */
    private[this] val cachesMenu = VisorMenu("&Caches:", "data", display = false)

    /** Logs menu. */
    private[this] val logsMenu = VisorMenu("&Logs:", "text", display = false)

    /** File systems menu. */
    private[this] val fssMenu = VisorMenu("&File Managers:", "folder", display = false)

    /** GGFS profiler menu. */
    private[this] val profilerMenu = VisorMenu("P&rofiler:", "control_panel", display = false)

    disconnectAct.setEnabled(visor.isConnected)

    // Set menu bar.
    setJMenuBar(menuBar())

    setLayout(new BorderLayout())

    // Dock dashboard.
    dock(dashTab)
    add(tabsPane, BorderLayout.CENTER)
    add(VisorStatusBar.ui, BorderLayout.SOUTH)

    if (U.isMacOs)
        VisorMacOSXSpecifics.setupAboutHandler()

    GridFactory.addListener(gridLsnr)

    visor.addCloseCallback(() => onDisconnected())

    visor.addShutdownCallback(() => {
        visor.removeCloseCallbacks()

        GridFactory.removeListener(gridLsnr)

        VisorGuiModel.cindy.disconnect()
    })

    tabsPane.setSelectedIndex(0)

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => checkLicense())

    if (U.isMacOs)
        VisorMacOSXSpecifics.enableFullScreenMode(this)

    /**
     * Tests whether or not tab with given name is opened.
     */
    def hasTab(name: String) = tabs.exists(_.name == name)

    /**
     * Opens tab.
     *
     * @param tab Tab to open.
     */
    def openTab(tab: VisorDockableTab): VisorDockableTab = {
        assert(EventQueue.isDispatchThread)
        assert(tab != null)

        // Open new tab only if there is no tab opened yet.
        if (tabs.contains(tab) == false)
            addTab(tab)

        tab.bringToFront()

        tab
    }

    /**
     * Open and show dashboard tab.
     */
    def openDashboardTab() {
        assert(EventQueue.isDispatchThread)

        tabsPane.setSelectedComponent(dashTab)
    }

    /**
     * Open and show database tab.
     */
    def openDatabaseTab() {
        openTab(findTab("Database").getOrElse(new VisorCachesTab(tabsPane)))
    }

    /**
     * Open and show compute tab.
     */
    def openComputeTab() {
        openTab(findTab("Compute").getOrElse(new VisorTasksTab(tabsPane)))
    }

    /**
     * Open SQL table viewer with default settings.
     */
    def openSqlViewerTab() = {
        openTab(findTab("SQL Viewer").getOrElse(new VisorSqlViewerTab(tabsPane))).asInstanceOf[VisorSqlViewerTab]
    }

    /**
     * Open SQL table viewer.
     *
     * @param nids Node IDs.
     * @param cache Cache name.
     */
    def openSqlViewerTab(nids: Seq[UUID], cache: String) {
        val tab = openSqlViewerTab()

        tab.select(nids, cache)
    }

    /**
     * Open and show Telemetry tab.
     */
    def openTelemetryTab() {
        openTab(findTab("Telemetry").getOrElse(new VisorTelemetryTab(tabsPane)))
    }

    /**
     * Open and show GGFS tab.
     */
    def openGgfsTab() {
        openTab(findTab("GGFS").getOrElse(new VisorGgfsTab(tabsPane)))
    }

    /**
      * Open and show streamer tab.
      */
    def openStreamerTab() {
        openTab(findTab("Streamer").getOrElse(new VisorStreamersTab(tabsPane)))
    }

    /**
      * Open and show MongoDB tab.
      */
    def openMongoTab() {
        openTab(findTab("MongoDB").getOrElse(new VisorMongoTab(tabsPane)))
    }

    /**
     * Opens node tab or bring it to front if tab is already opened.
     *
     * @param tabName Name of tab.
      * @param nid Node ID.
     */
    def openNodeTab(tabName: String, nid: UUID) {
        openTab(findTab(tabName).getOrElse(new VisorNodeTab(tabsPane, tabName, nid)))
    }

    /**
     * Opens cache tab or bring it to front if tab is already opened.
     *
     * @param tabName Name of tab.
     */
    def openCacheTab(tabName: String) {
        openTab(findTab(tabName).getOrElse(new VisorCacheTab(tabsPane, tabName)))
    }

    /**
     * Opens file manager tab or bring it to front if tab is already opened.
     *
     * @param leftInitialFolder File to open in left FM view.
     * @param rightInitialFolder File to open in right FM view.
     * @param leftFilesToSelect Files to select in left FM view.
     * @param rightFilesToSelect Files to select in right FM view.
     */
    def openFileManagerTab(
        leftInitialFolder: VisorFile,
        rightInitialFolder: VisorFile,
        leftFilesToSelect: Seq[VisorFile] = Seq.empty,
        rightFilesToSelect: Seq[VisorFile] = Seq.empty
    ) {
        assert(leftInitialFolder != null)
        assert(rightInitialFolder != null)

        VisorGuiFrame.fmTabCnt = VisorGuiFrame.fmTabCnt + 1

        val tabName = "File Manager: " + VisorGuiFrame.fmTabCnt

        openTab(findTab(tabName).getOrElse(
            new VisorFsManagerTab(
                tabsPane, tabName, leftInitialFolder, rightInitialFolder, leftFilesToSelect, rightFilesToSelect)
        ))
    }

    /**
     * Opens GGFS profiler tab.
     *
     * @param ggfsName GGFS name.
     * @param snapshot GGFS snapshot.
     */
    def openGgfsProfilerTab(ggfsName: String, snapshot: Option[VisorGgfsProfilerSnapshot]) {
        assert(ggfsName != null)

        val tabName = snapshot match {
            case Some(s) => s.name
            case None => ggfsName
        }

        openTab(findTab(tabName).getOrElse(
            new VisorGgfsProfilerTab(tabsPane, tabName, ggfsName, snapshot)))
    }

    /**
     * Docks the given component into the main window.
     *
     * @param tab Tab to dock.
     */
    def dock(tab: VisorTabbed) {
        val idx = tabsPane.getTabCount

        tabsPane.addTab(tab.name, tab.asInstanceOf[Component])

        tabsPane.setTabComponentAt(idx, tab.label)
        tabsPane.setToolTipTextAt(idx, tab.tooltip)
        tabsPane.setSelectedIndex(idx)

        this.toFront()
    }

    /**
     * Adds tab and docks it.
     *
     * @param tab Dockable tab.
     */
    def addTab(tab: VisorDockableTab) {
        dock(tab)

        tabs += tab

        if (tab.historyName.isDefined)
            saveOpenedTabs()
    }

    /**
     * Removes tab.
     *
     * @param tab Dockable tab.
     */
    def removeTab(tab: VisorDockableTab) {
        tabs -= tab

        if (tab.historyName.isDefined)
            saveOpenedTabs()
    }

    /**
     * Cascades windows.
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

    private[this] def closeCurTab() {
        val selTab = tabsPane.getSelectedComponent

        if (selTab.isInstanceOf[VisorDockableTab]) {
            val tab = selTab.asInstanceOf[VisorDockableTab]

            tab.closeTab()
        }
    }

    private[this] def closeAllTabs() {
        tabs.toArray.foreach(_.closeTab())
    }

    /**
     * Creates new group tab with given name.
     *
     * @param name Name of group tab.
     * @param nids Group node ids.
     */
    def addGroupTab(name: String, nids: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        // Add group tab and make it active.
        val tab = new VisorGroupTab(tabsPane, name, nids)

        groupTabs += tab

        addTab(tab)
    }

    /**
     * Creates new tabs with node thread dumps.
     *
     * @param nids Nodes id.
     */
    def openThreadDumpTabs(nids: Seq[UUID]) {
        assert(EventQueue.isDispatchThread)

        val timestamp = System.currentTimeMillis()

        nids.foreach(nid => {
            VisorGuiFrame.tdTabCnt = VisorGuiFrame.tdTabCnt + 1

            val newTab = new VisorNodesThreadDumpTab(
                tabsPane,
                "Thread Dump [%s]: %d".format(nid.toString.take(8).toUpperCase, VisorGuiFrame.tdTabCnt),
                nid,
                timestamp)

            addTab(newTab)
        })
    }

    /**
     * Returns `Some` with dockable tab for specified tab name or `None` if nothing found.
     *
     * @param tabName Tab name to look up.
     */
    def findTab(tabName: String): Option[VisorDockableTab] = {
        tabs.find(tab => tab.name == tabName) match {
            case Some(tab) => Some(tab)
            case None => None
        }
    }

    /**
     * Open new log tab.
     *
     * @param name Name of file displayed in tab.
     * @param nid Selected node ID
     * @param folder Selected folder.
     * @param relativePath Relative path to the log file from the selected folder.
     * @param isRegex Whether or not [root + path] is a regular expression.
     */
    def openLogTab(name: String, nid: UUID, folder: String, relativePath: String,
        isRegex: Boolean, charset: String, fileSize: Long) {
        val tabName = name + " - " + relativePath

        openTab(findTab(tabName).getOrElse(
            new VisorLogViewTab(tabsPane, tabName, nid, folder, relativePath, isRegex, charset, fileSize)
        ))
    }

    /**
     * Opens search tab.
     *
     * @param nids Selected nodes IDs.
     * @param data Search Results.
     * @param searchStr Search string.
     * @param folder Selected folder.
    */
    def openLogSearchTab(nids: Seq[UUID], data: Seq[VisorLogSearchResult], searchStr: String, folder: String) {
        val tab: VisorDockableTab = findTab(LOG_SEARCH_TAB_NAME).getOrElse(
            new VisorLogSearchTab(tabsPane, LOG_SEARCH_TAB_NAME, nids)
        )

        // Update UI.
        tab.asInstanceOf[VisorLogSearchTab].update(nids, data, searchStr, folder)

        openTab(tab)
    }

    /**
     * Opens host tab.
     *
     * @param host Host.
     */
    def openHostTab(host: VisorHost) {
        val tabName = "Host: " + host.ipCanonical

        openTab(findTab(tabName).getOrElse(
            new VisorHostTab(tabsPane, tabName, host)
        ))
    }

    /**
     * Get count of the undocked tabs.
     */
    def undockedCount(): Int = {
        tabs.count(!_.docked)
    }

    /**
     * Makes menu bar.
     */
    private def menuBar(): JMenuBar = {
        // Menu bar
        val viewMenu: JMenu = makeViewMenu()

        viewMenu.addMenuListener(new MenuListener() {
            def menuSelected(e: MenuEvent) {
                clearMenus()
                
                tabs.foreach(tab => {
                    val actBody: ActionEvent => Unit = _ => openTab(tab)

                    tab match {
                        case t if t.isInstanceOf[VisorGroupTab] =>
                            groupsMenu.add(VisorAction(tab.name, tab.tooltip, "link", body = actBody))

                        case t if t.isInstanceOf[VisorNodesThreadDumpTab] =>
                            threadsMenu.add(VisorAction(tab.name, tab.tooltip, "thread", body = actBody))

                        case t if t.isInstanceOf[VisorHostTab] =>
                            hostsMenu.add(VisorAction(tab.name, tab.tooltip, "server", body = actBody))

                        case t if t.isInstanceOf[VisorNodeTab] =>
                            nodesMenu.add(VisorAction(tab.name, tab.tooltip, "node", body = actBody))

                        case t if t.isInstanceOf[VisorCacheTab] =>
                            cachesMenu.add(VisorAction(tab.name, tab.tooltip, "data", body = actBody))

                        case t if t.isInstanceOf[VisorLogViewTab] =>
                            logsMenu.add(VisorAction(tab.name, tab.tooltip, "text", body = actBody))

                        case t if t.isInstanceOf[VisorFsManagerTab] =>
                            fssMenu.add(VisorAction(tab.name, tab.tooltip, "folder", body = actBody))

                        case t if t.isInstanceOf[VisorGgfsProfilerTab] =>
                            profilerMenu.add(VisorAction(tab.dockTitle, tab.tooltip, "control_panel", body = actBody))

                        case _ => ()
                    }
                })

                // Insert log search tab.
                tabs.find(t => t.isInstanceOf[VisorLogSearchTab]) match {
                    case Some(t) =>
                        if (logsMenu.getMenuComponentCount > 0)
                            logsMenu.insertSeparator(0)

                        val tab = t.asInstanceOf[VisorLogSearchTab]

                        val name = LOG_SEARCH_TAB_NAME + ": " +
                            "'" + shortenFirst(tab.searchStr, 20) + "' " +
                            "in '" + shorten(tab.folder, 20) + "'"

                        logsMenu.insert(VisorAction(name, tab.tooltip, "text_find", body = _ => openTab(tab)), 0)
                    case _ => ()
                }

                groupsMenu.enabledNonEmpty()
                threadsMenu.enabledNonEmpty()
                hostsMenu.enabledNonEmpty()
                nodesMenu.enabledNonEmpty()
                cachesMenu.enabledNonEmpty()
                logsMenu.enabledNonEmpty()
                fssMenu.enabledNonEmpty()
                profilerMenu.enabledNonEmpty()
            }

            def menuDeselected(e: MenuEvent) {
                clearMenus()
            }

            def menuCanceled(e: MenuEvent) {
                clearMenus()
            }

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

        val windowMenu: JMenu = makeWindowMenu()

        windowMenu.addMenuListener(new MenuListener() {
            def menuSelected(e: MenuEvent) {
                cascadeAct.setEnabled(undockedCount() > 0)
                closeCurTabAct.setEnabled(tabsPane.getSelectedComponent.isInstanceOf[VisorDockableTab])
                closeAllTabsAct.setEnabled(tabs.size > 0)
            }

            def menuDeselected(e: MenuEvent) {}

            def menuCanceled(e: MenuEvent) {}
        })

        VisorGuiUtils.populateMenuBar(new JMenuBar(), Seq[JMenu](makeFileMenu(), viewMenu, windowMenu))
    }

    /**
     * Makes file menu.
     */
    private def makeFileMenu(): JMenu = {
        val menu = new VisorMenu("&File")

        val items =
            if (U.isMacOs)
                List(connectAct, disconnectAct, None, exitAct)
            else
                List(connectAct, disconnectAct, None, prefAct, None, aboutAct, None, exitAct)

        VisorGuiUtils.populateMenu(menu, items)
    }

    /**
     * Makes view menu.
     */
    private[this] def makeViewMenu(): JMenu = {
        VisorGuiUtils.populateMenu(
            new VisorMenu("&View"),
            List(dashboardAct,
                databaseAct,
                computeAct,
                sqlViewerAct,
                telemetryAct,
                ggfsAct,
                streamAct,
                mongoAct,
                None,
                groupsMenu,
                threadsMenu,
                hostsMenu,
                nodesMenu,
                cachesMenu,
                logsMenu,
                fssMenu,
                profilerMenu))
    }

    /**
     * Makes window menu.
     */
    private[this] def makeWindowMenu(): JMenu = {
        VisorGuiUtils.populateMenu(new VisorMenu("&Window"), Seq(cascadeAct, closeCurTabAct, closeAllTabsAct))
    }

    /**
     * "Windows Closing" event handler.
     *
     * @param evt Window event.
     */
    override def windowClosing(evt: WindowEvent) {
        super.windowClosing(evt)

        exitFrame()
    }

    /**
     * Centers and shows window.
     */
    def centerShow() {
        pack()

        val curDim = VisorPreferences.getMainFrameSize

        setPreferredSize(curDim)
        setMinimumSize(VisorPreferences.DEFAULT_MIN_SIZE)
        setSize(curDim)
        setLocationRelativeTo(null)

        setVisible(true)
    }

    /** Restoring tabs guard */
    private[this] var restoringTabsGuard = false

    /**
     * Saves current tabs as ordered list.
     */
    private[this] def saveOpenedTabs() {
        if (!restoringTabsGuard) {
            val tabsToSave = tabs.flatMap(_.historyName).toSeq

            // Save in tab pane order, dashboard included.
            val orderedTabs =
                (0 until tabsPane.getTabCount).
                    flatMap(ix => tabsPane.getTabComponentAt(ix).asInstanceOf[VisorTabComponent].tab.historyName).
                    filter(tab => tabsToSave.contains(tab) || tab == "Dashboard")

            VisorUserHistory.setLastOpenedTabs(orderedTabs)
        }
    }

    /** Tabs already restored flag. */
    private[this] var tabsRestored = false

    /**
      * Restore last opened tabs.
      */
    def restoreOpenedTabs() {
        if (tabsRestored)
            return

        restoringTabsGuard = true

        try {
            val lastOpenedTabs = VisorUserHistory.getLastOpenedTabs

            lastOpenedTabs.nonEmpty match {
                case true =>
                    lastOpenedTabs.foreach {
                        case "Compute" => openComputeTab()
                        case "Database" => openDatabaseTab()
                        case "SQL Viewer" => openSqlViewerTab()
                        case "Telemetry" => openTelemetryTab()
                        case "GGFS" => openGgfsTab()
                        case "Streamer" => openStreamerTab()
                        case "MongoDB" => openMongoTab()
                        case "FileManager" => openFileManagerTab(VisorLocalFileSystem.home, VisorLocalFileSystem.home)
                        case _ => ()
                    }

                case false =>
                    openComputeTab()

                    if (VisorGuiModel.cindy.licensed("database")) {
                        openDatabaseTab()
                        openSqlViewerTab()
                    }

                    if (VisorGuiModel.cindy.licensed("hadoop")) {
                        openGgfsTab()
                        openFileManagerTab(VisorLocalFileSystem.home, VisorLocalFileSystem.home)
                    }

                    if (VisorGuiModel.cindy.licensed("mongo")) {
                        openMongoTab()
                    }

                    if (VisorGuiModel.cindy.licensed("streaming")) {
                        openStreamerTab()
                    }

                    openTelemetryTab()
            }

            tabsRestored = true

            // Update licensed tabs.
            checkLicense()

            tabsPane.setSelectedIndex(0)
        }
        finally {
            restoringTabsGuard = false
        }
    }

    /**
     * Asks for confirmation and exits Visor.
     */
    private def exitFrame() {
        if (VisorDebug.DEBUG)
            sys.exit(0)

        val msg: Elem =
            <span><b>Are you sure you want to exit Visor?</b><br/>
                    You can always open Visor again via 'visor dash' command<br/>
                    or via ggvisorui.{{bat|sh}} script.</span>

        if (VisorMessageBox.ask(null, msg = msg)) {
            setVisible(false)
            
            // If running from REPL - don't leave it.
            if (System.getProperty("VISOR_REPL") == null) {
                if (visor.isConnected)
                    visor.close()

                dispose()

                sys.exit(0)
            }
        }
    }

    /**
     * Disconnects from grid.
     */
    private def disconnect() {
        if (visor.isConnected) {
            val path = visor.configPath

            if (VisorMessageBox.ask(null, msg = "Are you sure you want to disconnect from current grid?")) {
                VisorGuiModel.cindy.disconnect()

                visor.close()

                VisorPreferences.setConnectPath("")

                val txt = "Visor disconnected from grid with configuration: " +
                    escapeShortenPath(path, 60) +
                    ". Click {here:u} to connect."

                val links = Map(
                    "here" -> connectAct
                )

                val html = "Visor Disconnected From Grid With Configuration: <b>" + shorten(path, 150) + "</b>."

                VisorLogger.fyi(txt, links = links, html = html)
            }
        }
    }

    /**
     * Connected event handler.
     */
    def onConnected() {
        VisorGuiUtils.eventQueue {
            disconnectAct.setEnabled(true)
        }
    }

    /**
     * Disconnected event handler.
     */
    def onDisconnected() {
        if (!VisorGuiModel.cindy.isConnected) {
            VisorGuiUtils.eventQueue {
                disconnectAct.setEnabled(false)
            }
        }
    }

    /**
     * Enables or disables actions of licensed features.
     */
    def checkLicense() {
        val notLicensed = <span>Not Licensed</span>

        val database = VisorGuiModel.cindy.licensed("database")

        databaseAct.setEnabledAndTip(database, VisorCachesTab.TOOLTIP, notLicensed)
        sqlViewerAct.setEnabledAndTip(database, VisorSqlViewerTab.TOOLTIP, notLicensed)

        val hadoop = VisorGuiModel.cindy.licensed("hadoop")

        ggfsAct.setEnabledAndTip(hadoop, VisorGgfsTab.TOOLTIP, notLicensed)

        val mongo = VisorGuiModel.cindy.licensed("mongo")

        mongoAct.setEnabledAndTip(mongo, VisorMongoTab.TOOLTIP, notLicensed)

        val streaming = VisorGuiModel.cindy.licensed("streaming")

        streamAct.setEnabledAndTip(streaming, VisorStreamersTab.TOOLTIP, notLicensed)
    }
}

/**
 * Companion object of the Visor GUI main frame.
 */
object VisorGuiFrame {
    /**
     * Creates main frame.
     */
    def apply = {
        new VisorGuiFrame()
    }

    /** Static seed used to generate file manager titles. */
    private var fmTabCnt = 0

    /** Static seed used to generate node thread dumps titles. */
    private var tdTabCnt = 0
}
