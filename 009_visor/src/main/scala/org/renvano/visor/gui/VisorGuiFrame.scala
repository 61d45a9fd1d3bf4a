package org.renvano.visor.gui

import org.renvano.grid.util.GridUtils._
import model.VisorGuiModel._
import tabs.cache.VisorCacheTab
import tabs.compute.VisorTasksTab
import tabs.data.VisorCachesTab
import tabs.dash.VisorDashboardTab
import tabs.fsmanager.{VisorFileTransfer, VisorFsManagerTab}
import tabs.ggfs.VisorGgfsTab
import tabs.ggfs.profiler.{VisorGgfsProfilerSnapshot, VisorGgfsProfilerTab}
import tabs.group.VisorGroupTab
import tabs.log.{VisorLogSearchTab, VisorLogViewTab}
import tabs.node.VisorNodeTab
import tabs.host.VisorHostTab
import tabs.sql.VisorSqlViewerTab
import tabs.streamer.VisorStreamersTab
import tabs.telemetry.VisorTelemetryTab
import org.renvano.visor.visor
import visor._
import org.renvano.visor.gui.common.VisorWindowAdapter
import images.VisorImages._
import dialogs.about.VisorAboutDialog
import dialogs.connect.VisorConnectDialog
import msgbox.VisorMessageBox
import statusbar.VisorStatusBar
import pref.{VisorPreferencesDialog, VisorPreferences}

import javax.swing._
import javax.swing.event.{MenuEvent, MenuListener}

import java.awt._
import java.awt.event._
import java.util.UUID

import org.renvano.grid._
import org.renvano.visor.fs.VisorFile
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui.apple.VisorMacOSXSpecifics
import org.renvano.visor.gui.common.{VisorMenu, VisorAction}
import org.renvano.visor.gui.model.{VisorLogSearchResult, VisorHost}
import org.renvano.visor.gui.tabs._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.{VisorDebug, VisorGuiDebuggable}

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._
import scala.xml.Elem

/** Singleton companion object. */
object VisorGuiFrame {
    /** Prefix used for group tabs. */
    val groupTabNamePrefix = "Group: "

    /**
     * Creates new GUI instance.
     */
    def apply = new VisorGuiFrame()

    /** Counter for file manager tabs. */
    private var fmTabCnt = 0
}

/**
 * Main visor GUI frame.
 */
class VisorGuiFrame extends JFrame with VisorWindowAdapter with VisorGuiDebuggable {
    /** Collection of registered tabs. */
    private[this] var tabs = ArrayBuffer.empty[VisorTabbed]

    /** Collection of group tabs. */
    var groupTabs = ArrayBuffer.empty[VisorGroupTab]

    /** Log search tab name. */
    private[this] val LOG_SEARCH_TAB_NAME = "Log Search"

    /** Files buffer for transfer between file managers. */
    @volatile var fileBuf: Option[VisorFileTransfer] = None

    /** 'Exit' action. */
    private val exitAct = VisorAction(name = "E&xit", tooltip = "Exit Visor", body = _ => exitFrame())

    /** 'About' action. */
    private val aboutAct = VisorAction(name = "&About", tooltip = "About Visor", body = _ => VisorAboutDialog.open())

    /** Connect action. */
    val connectAct = VisorAction(name = "&Connect...", tooltip = "Connect To Grid", icon = "plug", body = _ => {
        VisorConnectDialog.open()
    })

    /** Disconnect action. */
    val disconnectAct = VisorAction(name = "&Disconnect", tooltip = "Disconnect From Current Grid", icon = "plug_delete", body = _ => {
        disconnect()
    })

    /** Preferences action. */
    private val prefAct = VisorAction(
        name = "Preferences...",
        tooltip = "Open Preferences Dialog",
        icon = "preferences",
        accl = KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK, false),
        body = _ => {
            new VisorPreferencesDialog().centerShow()
        })

    /** Tab pane. */
    private val tabsPane = new VisorTabbedPane()

    /** Dashboard tab. */
    private val dashTab = new VisorDashboardTab(tabsPane)

    /** Cache tab. */
    private val cacheTab = new VisorCachesTab(tabsPane)

    /** Tasks tab. */
    private val taskTab = new VisorTasksTab(tabsPane)

    /** SQL viewer tab. */
    private val sqlTab = new VisorSqlViewerTab(tabsPane)

    /** Telemetry tab. */
    private val tmyTab = new VisorTelemetryTab(tabsPane)

    /** GGFS tab. */
    private val ggfsTab = new VisorGgfsTab(tabsPane)

    /** Streamer tab. */
    private val streamTab = new VisorStreamersTab(tabsPane)

    /** Dashboard view action. */
    private val dashboardAct =
        VisorAction(name = "&Dashboard", tooltip = dashTab.tooltip, icon = dashTab.label.icon, body = _ => {
            openDashboardTab()
        })

    /** Data view action. */
    private val cacheAct =
        VisorAction(name = "D&atabase", tooltip = cacheTab.tooltip, icon = cacheTab.label.icon, body = _ => {
            openCachesTab()
        })

    /** Task view action. */
    private val taskAct =
        VisorAction(name = "&Compute", tooltip = taskTab.tooltip, icon = taskTab.label.icon, body = _ => {
            openTaskTab()
        })

    /** Object view action. */
    private val sqlAct =
        VisorAction(name = "&SQL Viewer", tooltip = sqlTab.tooltip, icon = sqlTab.label.icon, body = _ => {
            openObjectsTab()
        })

    /** Telemetry view action. */
    private val tmyAct =
        VisorAction(name = "&Telemetry", tooltip = tmyTab.tooltip, icon = tmyTab.label.icon, body = _ => {
            openTelemetryTab()
        })

    /** GGFS view action. */
    private val ggfsAct =
        VisorAction(name = "GG&FS", tooltip = ggfsTab.tooltip, icon = ggfsTab.label.icon, body = _ => {
            openGgfsTab()
        })

    /** Streamer view action. */
    private val streamAct =
        VisorAction(name = "&Streamer", tooltip = streamTab.tooltip, icon = streamTab.label.icon, body = _ => {
            openStreamerTab()
        })

    /** Cascade windows action. */
    private val cascadeAct = VisorAction(
        name = "Cascade &Windows",
        tooltip = "All Windows Title Bars Will Appear On Screen At One Time In Progressive Order",
        icon = "windows_cascade",
        body = _ => {
            cascade()
        })

    /** Grid event listener. */
    private val gridLsnr = new GridFactoryListener() {
        def onStateChange(name: String, state: GridFactoryState) {
            state match {
                case GridFactoryState.STARTED =>
                    onConnected()

                // Disconnect if grid stopped.
                case GridFactoryState.STOPPED =>
                    onDisconnected()

                // Disconnect if grid stopped.
                case GridFactoryState.STOPPED_ON_SEGMENTATION =>
                    onDisconnected()
            }
        }
    }

    /** Define frame contents. */
    locally {
        setTitle("Visor - RenvaNo Admin Console")

        setIconImages(scala.List[Image](
            imageDxD("ggcube", 64),
            imageDxD("ggcube", 48),
            image32("ggcube"),
            image24("ggcube"),
            image16("ggcube")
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

        setLocationRelativeTo(null)
    }

    /** 'Groups' menu. */
    private[this] val groupsMenu = VisorMenu("Grou&ps:", "link", enabled = false)

    /** 'Hosts' menu. */
    private[this] val hostsMenu = VisorMenu("&Hosts:", "server", enabled = false)

    /** 'Nodes' menu. */
    private[this] val nodesMenu = VisorMenu("&Nodes:", "node", enabled = false)

    /** 'Caches' menu. */
    private[this] val cachesMenu = VisorMenu("C&aches:", "data", enabled = false)

    /** 'Logs' menu. */
    private[this] val logsMenu = VisorMenu("&Logs:", "text", enabled = false)

    /** 'File System' menu. */
    private[this] val fssMenu = VisorMenu("File &Managers:", "folder", enabled = false)

    /** 'Profiler' menu. */
    private[this] val profilerMenu = VisorMenu("Profiler:", "control_panel", enabled = false)

    locally {
        disconnectAct.setEnabled(isConnected)

        setJMenuBar(menuBar())

        setLayout(new BorderLayout())

        tabsPane.add(dashTab)
        tabsPane.setTabComponentAt(0, dashTab.label)
        tabsPane.setToolTipTextAt(0, dashTab.tooltip)

        registerTab(dashTab)

        tabsPane.add(cacheTab)
        tabsPane.setTabComponentAt(1, cacheTab.label)
        tabsPane.setToolTipTextAt(1, cacheTab.tooltip)

        registerTab(cacheTab)

        tabsPane.add(taskTab)
        tabsPane.setTabComponentAt(2, taskTab.label)
        tabsPane.setToolTipTextAt(2, taskTab.tooltip)

        registerTab(taskTab)

        tabsPane.add(sqlTab)
        tabsPane.setTabComponentAt(3, sqlTab.label)
        tabsPane.setToolTipTextAt(3, sqlTab.tooltip)

        registerTab(sqlTab)

        tabsPane.add(tmyTab)
        tabsPane.setTabComponentAt(4, tmyTab.label)
        tabsPane.setToolTipTextAt(4, tmyTab.tooltip)

        registerTab(tmyTab)

        tabsPane.add(ggfsTab)
        tabsPane.setTabComponentAt(5, ggfsTab.label)
        tabsPane.setToolTipTextAt(5, ggfsTab.tooltip)

        registerTab(ggfsTab)

        tabsPane.add(streamTab)
        tabsPane.setTabComponentAt(6, streamTab.label)
        tabsPane.setToolTipTextAt(6, streamTab.tooltip)

        registerTab(streamTab)

        tabsPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT)
        tabsPane.setBorder(BorderFactory.createEmptyBorder(3, 5, 0, 5))

        add(tabsPane, BorderLayout.CENTER)
        add(VisorStatusBar.ui, BorderLayout.SOUTH)

        // Setup application event listeners for MacOSX.
        if (isMacOs) {
            VisorMacOSXSpecifics.setupAboutHandler()
        }

        GridFactory.addListener(gridLsnr)

        addCloseCallback(() => onDisconnected())

        addShutdownCallback(() => {
            visor.removeCloseCallbacks()

            GridFactory.removeListener(gridLsnr)

            cindy.stop()
        })

        openFileManagerTab(VisorLocalFileSystem.home, VisorLocalFileSystem.home)
    }

    /**
     * Checks whether tab with given name is registered.
     *
     * @param name Tab name to look-up.
     */
    def hasTab(name: String): Boolean = tabs.exists(_.name == name)

    /**
     * Open dashboard tab.
     */
    def openDashboardTab() {
        assert(EventQueue.isDispatchThread)

        tabsPane.setSelectedComponent(dashTab)
    }

    /**
     * Open caches tab.
     */
    def openCachesTab() {
        openCachesTab(Array.empty[UUID])
    }

    /**
     * Open caches tab with selected nodes.
     *
     * @param nids Node ids to select in Data tab.
     */
    def openCachesTab(nids: Seq[UUID]) {
        openTab(cacheTab)

        cacheTab.select(nids)
    }

    /**
     * Open objects view.
     */
    def openObjectsTab() {
        openTab(sqlTab)
    }

    /**
     * Open telemetry view.
     */
    def openTelemetryTab() {
        openTab(tmyTab)
    }

    /**
     * Open SQL viewer tab with preselected node and cache.
     *
     * @param nids Node IDs to select.
     * @param cache Name of the cache to select.
     */
    def openSqlViewerTab(nids: Seq[UUID], cache: String) {
        openTab(sqlTab)

        sqlTab.select(nids, cache)
    }

    /**
     * Open tasks view.
     */
    def openTaskTab() {
        openTaskTab(Array.empty[UUID])
    }

    /**
     * Open tasks view.
     */
    def openTaskTab(nids: Seq[UUID]) {
        openTab(taskTab)

        taskTab.select(nids)
    }

    /**
     * Open Ggfs view.
     */
    def openGgfsTab() {
        openTab(ggfsTab)
    }

    /**
     * Open streamer view.
     */
    def openStreamerTab() {
        assert(EventQueue.isDispatchThread)

        if (!streamTab.bringToFront())
            tabsPane.setSelectedComponent(streamTab)
    }

    /**
     * Open Ggfs profiler view with preselected node and cache.
     *
     * @param snapshot New profiler snapshot.
     * @param ggfsName Name of the cache to select.
     */
    def openGgfsProfilerTab(ggfsName: String, snapshot: Option[VisorGgfsProfilerSnapshot]) {
        assert(ggfsName != null)

        val tabName = snapshot match {
            case Some(s) ⇒ s.name
            case None ⇒ ggfsName
        }

        if (!selectExistingTab(tabName)) {
            val newTab = new VisorGgfsProfilerTab(tabsPane, tabName, ggfsName, snapshot)

            addTab(newTab)
            registerTab(newTab)

            toFront()

            cindy.refreshNow()
        }
    }

    /**
     * Open tab.
     *
     * @param tab Tab to open.
     */
    def openTab(tab: VisorDockableTab) {
        assert(EventQueue.isDispatchThread)

        assert(tab != null)

        if (!tab.bringToFront())
            tabsPane.setSelectedComponent(tab)
    }

    /**
     * Note: mutator.
     *
     * @param leftInitialFolder File to initially show in left folder of file manager tab.
     * @param rightInitialFolder File to initially show in right folder of file manager tab.
     * @param leftFilesToSelect Files to preselect in left folder.
     * @param rightFilesToSelect Files to preselect in right folder.
     */
    def openFileManagerTab(
            leftInitialFolder: VisorFile,
            rightInitialFolder: VisorFile,
            leftFilesToSelect: Seq[VisorFile] = Seq.empty,
            rightFilesToSelect: Seq[VisorFile] = Seq.empty) {
        assert(EventQueue.isDispatchThread)

        assert(leftInitialFolder != null)
        assert(rightInitialFolder != null)

        VisorGuiFrame.fmTabCnt += 1

        val tabName = "File Manager: " + VisorGuiFrame.fmTabCnt

        if (!selectExistingTab(tabName)) {
            val newTab = new VisorFsManagerTab(tabsPane, tabName, leftInitialFolder, rightInitialFolder, leftFilesToSelect, rightFilesToSelect)

            addTab(newTab)
            registerTab(newTab)

            toFront()

            cindy.refreshNow()
        }
    }

    /**
     * @param tab Tab to register.
     */
    def registerTab(tab: VisorTabbed) {
        tabs += tab
    }

    /**
     * @param tab Tab to unregister.
     */
    def unregisterTab(tab: VisorTabbed) {
        tabs -= tab
    }

    /**
     * Add tab.
     */
    def addTab(tab: VisorTabbed) {
        tabsPane.addTab(tab.name, tab.asInstanceOf[java.awt.Component])

        val idx = tabsPane.getTabCount - 1

        tabsPane.setTabComponentAt(idx, tab.label)
        tabsPane.setToolTipTextAt(idx, tab.tooltip)

        tabsPane.setSelectedIndex(idx)
    }

    /**
     * Cascade all undocked windows.
     */
    private[this] def cascade() {
        var i = 1

        val loc = getLocationOnScreen

        tabs foreach {
            case tab: VisorDockableTab =>
                if (!tab.docked) {
                    tab.position(loc.x + i * 20, loc.y + i * 20)

                    tab.bringToFront()

                    i += 1
                }

            case _ => ()
        }
    }

    /**
     * Open group tab.
     *
     * @param name Short name of the group.
     * @param nids Subgrid.
     */
    def addGroupTab(name: String, nids: Seq[UUID]): VisorGroupTab = {
        assert(EventQueue.isDispatchThread)

        val tabName = VisorGuiFrame.groupTabNamePrefix + name

        val tab = new VisorGroupTab(tabsPane, tabName, name, nids)

        addTab(tab)
        registerTab(tab)

        groupTabs += tab

        toFront()

        cindy.refreshNow()

        tab
    }

    /**
     * Check whether tab was alredy added.
     *
     * @param tab Tab to check.
     */
    def containsTab(tab: VisorTabbed) = tabs.contains(tab)

    /**
     * Open node tab.
     *
     * @param name Text description.
     * @param nid Node ID.
     */
    def openNodeTab(name: String, nid: UUID) {
        assert(EventQueue.isDispatchThread)

        if (!selectExistingTab(name)) {
            val newTab = new VisorNodeTab(tabsPane, name, nid)

            addTab(newTab)
            registerTab(newTab)

            toFront()

            cindy.refreshNow()
        }
    }

    /**
     * Open cache scan tab.
     *
     * @param name Cache text description.
     */
    def openCacheTab(name: String) {
        assert(EventQueue.isDispatchThread)

        if (!selectExistingTab(name)) {
            val newTab = new VisorCacheTab(tabsPane, name)

            addTab(newTab)
            registerTab(newTab)

            toFront()

            cindy.refreshNow()
        }
    }

    /**
     * Selects existing tab.
     *
     * @param name Tab name to look-up.
     * @return `true` if tab with given name was found and selected.
     */
    def selectExistingTab(name: String): Boolean = {
        for (tab <- tabs) {
            if (tab.name == name) {
                if (!tab.asInstanceOf[VisorDockableTab].bringToFront())
                    tabsPane.setSelectedComponent(tab.asInstanceOf[VisorDockableTab])

                return true
            }
        }

        false
    }

    /**
     * Gets exiting tab by its name.
     *
     * @param name Name of the tab to get.
     * @return Either existing instance of the tab by given name or `null`.
     */
    private def getExistingTab(name: String): VisorDockableTab = {
        for (tab <- tabs) {
            if (tab.name == name)
                return tab.asInstanceOf[VisorDockableTab]
        }

        null
    }

    /**
     * Open log viewer tab for particular file.
     *
     * @param name Node ID8 or hostname.
     * @param nid Node ID.
     * @param folder Folder grid log path.
     * @param relativePath Relative path to file from log folder.
     * @param isRegex Regex flag passed to log view tab.
     * @param charset Charset to use to read log file content.
     * @param fileSize Log file size.
     */
    def openLogTab(
        name: String,
        nid: UUID,
        folder: String,
        relativePath: String,
        isRegex: Boolean,
        charset: String,
        fileSize: Long) {
        assert(EventQueue.isDispatchThread)

        val tabName = name + " - " + relativePath

        if (!selectExistingTab(tabName)) {
            val newTab = new VisorLogViewTab(tabsPane, tabName, nid, folder, relativePath, isRegex, charset, fileSize)

            addTab(newTab)
            registerTab(newTab)

            toFront()

            cindy.refreshNow()
        }
    }

    /**
     * Open log viewer tab for particular file.
     *
     * @param nids Node IDs.
     * @param data Log search data.
     * @param searchStr String that was searched.
     * @param folder Log files folder.
     */
    def openLogSearchTab(nids: Seq[UUID], data: Seq[VisorLogSearchResult], searchStr: String, folder: String) {
        assert(EventQueue.isDispatchThread)

        if (!selectExistingTab(LOG_SEARCH_TAB_NAME)) {
            val newTab = new VisorLogSearchTab(tabsPane, LOG_SEARCH_TAB_NAME, nids)

            newTab.update(nids, data, searchStr, folder)

            addTab(newTab)
            registerTab(newTab)

            toFront()

            cindy.refreshNow()
        }
        else
            getExistingTab(LOG_SEARCH_TAB_NAME).asInstanceOf[VisorLogSearchTab].update(nids, data, searchStr, folder)
    }

    /**
     * Host view.
     *
     * @param host Host.
     */
    def openHostTab(host: VisorHost) {
        assert(EventQueue.isDispatchThread)

        val name = "Host: " + host.ipCanonical

        if (!selectExistingTab(name)) {
            val newTab = new VisorHostTab(tabsPane, name, host)

            addTab(newTab)
            registerTab(newTab)

            toFront()

            cindy.refreshNow()
        }
    }

    /**
     * @return Number of undocked tabs.
     */
    def undockedCount: Int = {
        var cnt = 0

        tabs foreach {
            case tab: VisorDockableTab =>
                if (!tab.docked)
                    cnt += 1

            case _ => ()
        }

        cnt
    }

    /**
     * Creates menu bar.
     */
    private def menuBar(): JMenuBar = {
        val viewMenu = makeViewMenu()

        viewMenu.addMenuListener(new MenuListener() {
            private def clearMenus() {
                groupsMenu.removeAll()
                hostsMenu.removeAll()
                nodesMenu.removeAll()
                cachesMenu.removeAll()
                logsMenu.removeAll()
                fssMenu.removeAll()
                profilerMenu.removeAll()
            }

            def menuSelected(e: MenuEvent) {
                clearMenus()

                var undockedCnt = 0

                tabs foreach {
                    case tab: VisorDockableTab =>
                        if (!tab.docked)
                            undockedCnt += 1

                        val actBody = (e: java.awt.event.ActionEvent) => {
                            if (!tab.bringToFront())
                                tabsPane.setSelectedComponent(tab)
                        }

                        tab match {
                            case _: VisorGroupTab =>
                                groupsMenu.add(VisorAction(name = tab.name, tooltip = tab.tooltip, icon = "link", body = actBody))

                            case _: VisorHostTab =>
                                hostsMenu.add(VisorAction(name = tab.name, tooltip = tab.tooltip, icon = "server", body = actBody))

                            case _: VisorNodeTab =>
                                nodesMenu.add(VisorAction(name = tab.name, tooltip = tab.tooltip, icon = "node", body = actBody))

                            case _: VisorCacheTab =>
                                cachesMenu.add(VisorAction(name = tab.name, tooltip = tab.tooltip, icon = "data", body = actBody))

                            case _: VisorLogViewTab =>
                                logsMenu.add(VisorAction(name = tab.name, tooltip = tab.tooltip, icon = "text", body = actBody))

                            case _: VisorFsManagerTab =>
                                fssMenu.add(VisorAction(name = tab.name, tooltip = tab.tooltip, icon = "folder", body = actBody))

                            case _: VisorGgfsProfilerTab =>
                                profilerMenu.add(VisorAction(name = tab.dockTitle, tooltip = tab.tooltip, icon = "control_panel", body = actBody))

                            case _ => () // No-op.
                        }

                    case _ => ()
                }

                groupsMenu.setEnabled(groupsMenu.getMenuComponentCount > 0)
                hostsMenu.setEnabled(hostsMenu.getMenuComponentCount > 0)
                nodesMenu.setEnabled(nodesMenu.getMenuComponentCount > 0)
                cachesMenu.setEnabled(cachesMenu.getMenuComponentCount > 0)
                logsMenu.setEnabled(logsMenu.getMenuComponentCount > 0)
                fssMenu.setEnabled(fssMenu.getMenuComponentCount > 0)
                profilerMenu.setEnabled(profilerMenu.getMenuComponentCount > 0)

                cascadeAct.setEnabled(undockedCnt > 0)
            }

            def menuDeselected(e: MenuEvent) {
                clearMenus()
            }

            def menuCanceled(e: MenuEvent) {
                clearMenus()
            }
        })

        val bar = new JMenuBar()

        VisorGuiUtils.populateMenuBar(
            bar,
            makeFileMenu() :: viewMenu :: Nil
        )
    }

    /**
     * Creates 'File' menu.
     */
    private def makeFileMenu(): JMenu = {
        val m = new VisorMenu("&File")

        VisorGuiUtils.populateMenu(m, connectAct :: disconnectAct :: None :: prefAct :: None :: aboutAct :: exitAct :: Nil)
    }

    /**
     * Creates 'Show' sub-menu.
     */
    private def makeViewMenu(): JMenu = {
        val m = new VisorMenu("&View")

        VisorGuiUtils.populateMenu(
            m,
            dashboardAct :: cacheAct :: taskAct :: sqlAct :: tmyAct :: ggfsAct :: streamAct ::
            None ::
            groupsMenu :: hostsMenu :: nodesMenu :: cachesMenu :: logsMenu :: fssMenu :: profilerMenu ::
            None ::
            cascadeAct :: Nil)
    }

    /**
     * Exits frame on window closing.
     */
    override def windowClosing(evt: WindowEvent) {
        super.windowClosing(evt)

        exitFrame()
    }

    /**
     * Pack, center frame on the screen and show it.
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

    /**
     * Exit frame and stop Visor.
     */
    private def exitFrame() {
        if (VisorDebug.DEBUG) {
            sys.exit(0)
        }

        val msg: Elem =
            if (cindy.isVisorBased)
                <span><b>Are you sure you want to exit Visor?</b><br/>
                You can always open Visor again via 'visor dash' command<br/>
                or via ggvisorui.{{bat|sh}} script.</span>
            else
                <span>Are you sure you want to exit Visor?</span>

        if (VisorMessageBox.ask(
            null,
            question = msg
        )) {
            setVisible(false)

            if (System.getProperty("VISOR_REPL") == null) {
                if (isConnected)
                    visor.close()

                VisorGuiUtils.shutdown()

                // Dispose frame.
                dispose()

                sys.exit(0)
            }
        }
    }

    /**
     * Disconnect from the grid.
     */
    private def disconnect() {
        if (isConnected) {
            val path = configPath

            if (VisorMessageBox.ask(null, question = "Are you sure you want to disconnect from current grid?")) {
                visor.close()

                VisorPreferences.setConnectPath("")

                val title = "Visor disconnected from grid with configuration: " +
                    VisorGuiUtils.escapePath(path) + "." +
                    " Click {here:u} to connect."

                val links = Map("here" -> connectAct)

                val text = "Visor Disconnected From Grid With Configuration: <b>" + path + "</b>."

                VisorLogger.fyi(title, hyperlinks = links, tip = text)
            }
        }
    }

    /**
     * On connect callback.
     */
    def onConnected() {
        VisorGuiUtils.eventQueue(disconnectAct.setEnabled(true))
    }

    /**
     * On disconnect callback.
     */
    def onDisconnected() {
        if (cindy.isConnected) {
            cindy.init()

            VisorGuiUtils.eventQueue(disconnectAct.setEnabled(false))
        }
    }
}
