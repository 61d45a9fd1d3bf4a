package org.renvano.visor.gui.tabs.fsmanager

import org.apache.hadoop.security.AccessControlException
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs._
import org.renvano.visor.fs.hadoop.{VisorGgfsFileSystem, VisorHadoopFileSystem}
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui.VisorGuiUtils._
import java.awt.event._
import org.renvano.visor.gui.common.VisorDirection._
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorCheckBox, VisorOverlayBusyMessage, VisorPanel,
    VisorStyledLabel, VisorValueComboBox, VisorValueLabel}
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import java.io.{File, IOException}
import java.util.concurrent.{ExecutorService, Executors}
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import javax.swing._
import com.jidesoft.swing.JideScrollPane
import net.miginfocom.layout.{BoundSize, ComponentWrapper, LayoutCallback, UnitValue}
import org.renvano.visor.fs.search.{VisorSearchResult, VisorSearchResultState}
import scala.annotation.tailrec
import java.util.regex.Pattern

/**
 * Folder panel.
 *
 * @param owner Parent Visor FS manager tab.
 * @param initFolder Initial folder to show in the folder panel.
 * @param initFilesToSelect Files of the initial folder to select.
 * @param pnlName Panel name.
 */
class VisorFsFolderPanel(
    owner: VisorFsManagerTab,
    initFolder: VisorFileCached,
    initFilesToSelect: Seq[VisorFileCached],
    pnlName: String
    ) extends VisorPanel with FocusListener {
    assert(initFolder != null)

    setName(pnlName)

    /** Initial folder. */
    private[this] val initialFolder = initFolder.file

    val mdl = new VisorFsFolderTableModel(initialFolder, false)

    private[this] val fssAct = VisorAction(
        name = initialFolder.fs.fullName,
        tooltip = <html>Popups <b>List Of Available File Systems</b></html>.toString, body = { _ =>
        popupFssList()
    })

    private[this] val goToRootAct = VisorAction(name = "Go to Root Folder", body = { _ =>
        setCurrentFolder(currentFs.root.file, navigation = false, locations = false)
    })

    private[this] val calculateSizeAct = VisorAction(name = "Calculate size", body = { _ =>
        calculateSize()
    })

    /** Pool for directory size calculations. */
    var cachedThreadPool: ExecutorService = Executors.newCachedThreadPool()

    /** Navigation history. */
    class VisorNavigationHistory {
        private[this] var hist = Seq(initialFolder)

        /** History index. */
        private[this] var histIdx = 0

        /**
         * Adds folder to history unless it is the same as the current one.
         *
         * @param folder File added to history.
         */
        def add(folder: VisorFile) {
            assert(folder != null)

            val changed = hist.lift(histIdx) match {
                case Some(last) => last.fullName != folder.fullName
                case None => true
            }

            if (changed) {
                histIdx += 1

                hist = hist.take(histIdx) ++ Seq(folder)
            }
        }

        /**
         * Go forward or back.
         *
         * @param direction Direction to go.
         */
        def go(direction: VisorDirection) {
            if (!locked && canGo(direction)) {
                direction match {
                    case BACK => histIdx -= 1
                    case FORWARD => histIdx += 1
                }

                setCurrentFolder(hist(histIdx), navigation = false, locations = true)
            }
        }

        /**
         * Check if it is possible to navigate in history in specified direction.
         *
         * @param direction Direction to check.
         * @return `true` if navigation in given direction is possible.
         */
        def canGo(direction: VisorDirection): Boolean =
            hist.isEmpty match {
                case true => false
                case false =>
                    direction match {
                        case BACK => histIdx > 0
                        case FORWARD => histIdx < hist.size - 1
                    }
            }

        /**
         * Prunes the navigation history of folders whose file systems are no longer available.
         */
        def prune() {
            val fss = availableFss()

            val newHist = hist.filter(f => fss.contains(f.fs))

            val sz = newHist.size

            if (hist.size > sz) {
                hist = newHist

                if (histIdx >= sz)
                    histIdx = sz - 1
            }
        }
    }

    val navHist = new VisorNavigationHistory

    /**
     * This class extends default combo box model to make combobox act as history list.
     */
    private class VisorLocationHistoryCircular(cap: Int) extends DefaultComboBoxModel[VisorFile] {
        assert(cap > 0)

        /** Whether selection is based on user input or update from history. */
        private var externalUpdate = true

        // Add initial file to history.
        addElement(initialFolder)

        /**
         * Adds the file to this history.
         *
         * @param item File to add. Note that duplicates are ignored.
         */
        override def addElement(item: VisorFile) {
            if (getIndexOf(item) < 0) {
                super.addElement(item)

                if (getSize > cap)
                    removeElementAt(0)
            }
        }

        /**
         * This is an entry point for this history model change from GUI.
         *
         * @param item File to go to.
         */
        override def setSelectedItem(item: Any) {
            super.setSelectedItem(item)

            if (!externalUpdate && !locked)
                setCurrentFolder(item.asInstanceOf[VisorFile], navigation = true, locations = false)
        }

        /**
         * Add and select file in history. This call will NOT cause updates on
         * folder.
         *
         * @param item File to select.
         */
        def addSelectedItemIndirect(item: VisorFile) {
            addElement(item)

            externalUpdate = true

            try
                setSelectedItem(item)
            finally
                externalUpdate = false
        }

        /**
         * Prunes the location history.
         */
        def prune() {
            externalUpdate = true

            try {
                val fss = availableFss()

                val goodLocations = (0 until locHist.getSize).map(ix => locHist.getElementAt(ix)).filter(f => fss.contains(f.fs))

                if (locHist.getSize > goodLocations.size) {
                    removeAllElements()

                    if (goodLocations.nonEmpty) {
                        goodLocations.zipWithIndex.foreach(f => insertElementAt(f._1, f._2))

                        setSelectedItem(goodLocations.last)
                    }
                    else
                        addElement(VisorLocalFileSystem.home.file)
                }
            }
            finally {
                externalUpdate = false
            }
        }
    }

    /** History of locations. */
    private[this] val locHist = new VisorLocationHistoryCircular(15)

    /**
     * Folder table whose selected rows never exceed the model rows.
     * Has to be defined before `ovrBusyMsg`.
     */
    val tbl = new VisorTable(mdl) {
        /**
         * @return Array which contains index of selected items after filtering,
         *         NOTE: we need to ensure that elements number in parent get selected rows will less than elements number in Model,
         */
        override def getSelectedRows = super.getSelectedRows.filter(_ < VisorFsFolderPanel.this.mdl.rows.length)
    }

    tbl.doubleClickOrEnter = () => {
        enterFolderOrViewFile()
    }

    private[this] val ovrBusyMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Files", "File system has no files.")

    mdl.setOverlay(ovrBusyMsg)

    /** File systems button. */
    private[this] val fssBtn = VisorButton(fssAct, 3)

    /** File system space labels. */
    private[this] val totalLb = VisorValueLabel("Total:", "File System <b>Total Capacity</b> => %s")
    private[this] val usedLb = VisorValueLabel("Used:", "File System <b>Used Space</b> => %s")
    private[this] val usedPrLb = VisorValueLabel("", "File System <b>Used Space, %%</b> => %s")
    private[this] val freeLb = VisorValueLabel("Free:", "File System <b>Free Space</b> => %s")
    private[this] val freePrLb = VisorValueLabel("", "File System <b>Free Space, %%</b> => %s")
    private[this] val activeLb = VisorStyledLabel("{Active:b}", "<html><b>Active Panel</b> Mark</html>").
        highlight(FOLDER_PANEL_ACTIVE_LABEL_BORDER_COLOR, FOLDER_PANEL_ACTIVE_LABEL_BACKGROUND_COLOR).
        foreground(FOLDER_PANEL_ACTIVE_LABEL_FOREGROUND_COLOR)

    /** Status bar components. */
    private[this] val selFilesCnt = new VisorStyledLabel(Some("<b>Number</b> Of Selected Items</html> => %s"))
    private[this] val selFilesSz = new VisorStyledLabel(Some("<b>Total Size</b> Of Selected Files => %s"))
    private[this] val hiddenFilesCh = new VisorCheckBox("Hidden Files",
        "<html>Show Or Hide <b>Hidden</b> Files (That Start With '.' Symbol)</html>", false)

    /** Filter files. */
    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        "<html>Dynamically <b>Filter</b> Table By File Name</html>")

    // Reload current folder when hidden files option changes.
    hiddenFilesCh.addItemListener(new ItemListener {
        @impl def itemStateChanged(e: ItemEvent) {
            setCurrentFolder(mdl.getCurrentFolder, navigation = false, locations = false)
        }
    })

    /** Current selected path. */
    private[this] val locationCb = new VisorValueComboBox[VisorFile](
        "Path:", "<html>Current Selected <b>Path</b></html>", locHist
    )

    // Focusing any of these components makes this panel active.
    fssBtn.addFocusListener(this)
    locationCb.addFocusListener(this)
    filterTf.addFocusListener(this)
    hiddenFilesCh.addFocusListener(this)
    tbl.addFocusListener(this)
    tbl.getTableHeader.addMouseListener(new MouseAdapter {
        override def mouseClicked(e: MouseEvent) {
            owner.setActivePnl(VisorFsFolderPanel.this)
        }
    })

    // Handle selection events on table.
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(e: ListSelectionEvent) {
            owner.updateActions()

            updateStatusBar()
        }
    })

    /** Folder location panel. */
    private[this] val locationPnl = new JPanel()

    // Set custom key bindings.
    clearKeyBinding(tbl, getKeyStroke(KeyEvent.VK_BACK_SLASH, InputEvent.CTRL_DOWN_MASK))
    bind(getKeyStroke(KeyEvent.VK_BACK_SLASH, InputEvent.CTRL_DOWN_MASK), goToRootAct, this,
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    bind(getKeyStroke(KeyEvent.VK_SPACE), calculateSizeAct, tbl, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    bind(getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK),
        VisorAction(body = { _ => hiddenFilesCh.doClick() }), this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    // Initialize folder panel.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][][fill,grow][]").
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[][]20[][][]20[][][]push[]").
                add(totalLb.nameLabel).add(totalLb).
                add(usedLb.nameLabel).add(usedLb).add(usedPrLb).
                add(freeLb.nameLabel).add(freeLb).add(freePrLb).
                add(activeLb).
                container
        ).
        add(
            VisorMigLayoutHelper(locationPnl, "ins 0", "[]10[]5[fill,grow]").
                add(fssBtn, "w (pref + 10)!").
                add(locationCb.nameLabel).
                add(locationCb).
                addLayoutCallback(new LayoutCallback {
                    override def getSize(cmp: ComponentWrapper): Array[BoundSize] = {
                        // Set maximum for combo-box.
                        if (cmp.getComponent.isInstanceOf[VisorValueComboBox[_]]) {
                            val c = locationCb

                            val p = c.getParent

                            val maxW = p.getWidth - fssBtn.getWidth - c.nameLabel.getWidth - 15

                            Array[BoundSize](
                                new BoundSize(new UnitValue(50), new UnitValue(100), new UnitValue(maxW), ""),
                                null)
                        }
                        else
                            null
                    }
                }).container
        ).
        add(ovrBusyMsg.layered).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]20[]20[]20[][fill,grow]").
                add(selFilesCnt).add(selFilesSz).add(hiddenFilesCh).
                add(filterTf.nameLabel).add(filterTf).
                container
        )

    /** Time of the last space metrics update. */
    @volatile private[this] var lastUpdateTimestamp = System.currentTimeMillis()

    /** Duration of the last space metrics update. */
    @volatile private[this] var totalUpdateTime = 0L

    /**
     * Updates file system space labels in background.
     */
    private[fsmanager] def updateLabels() {
        if (!locked && mdl.lock()) {
            val shouldUpdate = totalUpdateTime < VisorPreferences.getRefreshFreq ||
                System.currentTimeMillis() - lastUpdateTimestamp > 10 * 1000

            if (shouldUpdate) {
                spawn(() => {
                    val fs = currentFs

                    edtInvokeLater(ovrBusyMsg.showIcon())

                    val t1 = System.currentTimeMillis()

                    def unlock() {
                        edtInvokeAndWait(ovrBusyMsg.showMessage(mdl.getRowCount == 0))

                        mdl.unlock()
                    }

                    def failed(e: Exception) {
                        VisorLogger.omg("Failed to get metrics for: " + fs.fullName, e)

                        eventQueue {
                            totalLb.setString("n/a")
                            usedLb.setString("n/a")
                            usedPrLb.setString("n/a")
                            freeLb.setString("n/a")
                            freePrLb.setString("n/a")
                        }

                        unlock()

                        setCurrentFolder(VisorLocalFileSystem.home.file, navigation = true, locations = true)
                    }

                    try {
                        val (total, used, free) = fs.spaceMetrics

                        val percent = total > 0 && used >= 0 && free >= 0

                        unlock()

                        eventQueue {
                            totalLb.setMemory(total)
                            usedLb.setMemory(used)
                            usedPrLb.setPercentPositive(if (percent) used * 100.0 / total else -1)
                            freeLb.setMemory(free)
                            freePrLb.setPercentPositive(if (percent) free * 100.0 / total else -1)
                        }
                    }
                    catch {
                        case e: AccessControlException => failed(e)

                        case e: IOException =>
                            fs.protocol match {
                                case VisorFileProtocol.HDFS =>
                                    VisorHadoopFileSystem.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                                case VisorFileProtocol.GGFS =>
                                    VisorGgfsFileSystem.disconnect(fs.asInstanceOf[VisorGgfsFileSystem])

                                case _ => // No-op.
                            }

                            failed(e)

                        case e: Exception => failed(e)
                    }
                    finally {
                        val t2 = System.currentTimeMillis()

                        totalUpdateTime = t2 - t1
                        lastUpdateTimestamp = t2
                    }
                })
            }
            else
                mdl.unlock()
        }
    }

    /**
     * Gets current folder being displayed by this panel.
     *
     * @return Current folder being displayed by this panel.
     */
    def currentFolder: VisorFileCached = mdl.getCurrentFolder.cached

    /**
     * Returns file system for current folder.
     */
    def currentFs: VisorFileSystem = mdl.getCurrentFolder.fs

    /**
     * Changes current folder of this panel.
     *
     * @param folder Folder to set as current.
     * @param navigation Whether to add the new folder to navigation history.
     * @param locations Whether to add the new folder to location history.
     * @param filesToSelect Optional sequence of folder's children to select.
     * @param onComplete Code block to call when folder is switched.
     * @param suppress Whether or not to suppress errors.
     */
    def setCurrentFolder(
        folder: VisorFile,
        navigation: Boolean,
        locations: Boolean,
        filesToSelect: Seq[VisorFile] = Seq.empty,
        onComplete: => Unit = {},
        suppress: Boolean = false
    ) {
        // Stop any previous calculate size of dir.
        cachedThreadPool.shutdownNow()

        // Create new pool.
        cachedThreadPool = Executors.newCachedThreadPool()

        // Refresh other panel if it shows the same FS.
        if (this == owner.activePnl) {
            val otherPnl = owner.inactivePnl

            if (otherPnl.currentFs == folder.fs)
                otherPnl.refresh()
        }

        mdl.setCurrentFolder(folder, hiddenFilesCh.isSelected, suppress, (newFolder: VisorFile) => {
            if (navigation)
                navHist.add(newFolder)

            if (locations)
                locHist.addSelectedItemIndirect(newFolder)

            navHist.prune()
            locHist.prune()

            val selMdl = tbl.getSelectionModel

            selMdl.setValueIsAdjusting(true)

            try {
                selMdl.clearSelection()

                for (file <- filesToSelect) {
                    val row = mdl.rowFor(file)

                    if (row >= 0)
                        selMdl.addSelectionInterval(row, row)
                }
            }
            finally {
                selMdl.setValueIsAdjusting(false)
            }

            owner.updateActions()

            updateLocationPnl(newFolder)

            updateStatusBar()

            onComplete
        })
    }

    /**
     * Navigates to given folder and selects given files in it.
     *
     * @param folder Folder to show.
     * @param filesToSelect Files to select.
     */
    def setCurrentFolder(folder: VisorFile, filesToSelect: Seq[VisorFile]) {
        setCurrentFolder(folder, navigation = true, locations = true, filesToSelect)
    }

    /**
     * Navigates to given folder and selects given files in it.
     *
     * @param folder Folder to show.
     * @param filesToSelect Files to select.
     */
    def setCurrentFolderCached(folder: VisorFileCached, filesToSelect: Seq[VisorFileCached]) {
        setCurrentFolder(folder.file, filesToSelect.map(_.file))
    }

    /**
     * Refreshes current folder keeping current users selection.
     *
     * @param suppress Whether or not to suppress errors.
     */
    def refresh(suppress: Boolean = false): Unit = {
        if (!locked)
            setCurrentFolder(mdl.getCurrentFolder, navigation = false, locations = false,
                getSelectedFiles.map(_.file), suppress = suppress)
    }

    /**
     * Refreshes current folder if it is in the file system of given protocol.
     *
     * @param proto File system protocol.
     * @param suppress Whether or not to suppress errors.
     */
    def refreshByProtocol(proto: VisorFileProtocol.VisorFileProtocol, suppress: Boolean = false) {
        if (currentFs.protocol == proto)
            refresh(suppress)
    }

    /**
     * Gets selected files.
     *
     * @param includeRoot If root should be included.
     * @return Selected files.
     */
    def getSelectedFiles(includeRoot: Boolean): Seq[VisorFileCached] = {
        val folder = mdl.getCurrentFolder

        tbl.getSelectedRows.map(mdl.getFileAt)
            .filterNot(cached => !includeRoot && cached.file == folder).toSeq
    }

    /**
     * Gets selected files excluding root folder.
     *
     * @return Selected files excluding root folder.
     */
    def getSelectedFiles: Seq[VisorFileCached] = getSelectedFiles(includeRoot = false)

    /**
     * Updates selection info in status bar.
     */
    private[this] def updateStatusBar() {
        val selRows = tbl.getSelectedRows

        selFilesCnt.setNumberTitled("Selected items:", selRows.size)
        selFilesSz.setMemoryTitled("Selected files size:", selRows.map(row => mdl.getFileAt(row).length).sum)

        if (mdl.getCurrentFolder.isInstanceOf[VisorSearchResult]) {
            hiddenFilesCh.setSelected(mdl.getCurrentFolder.asInstanceOf[VisorSearchResult].includeHidden)
            hiddenFilesCh.setEnabled(false)
        }
        else
            hiddenFilesCh.setEnabled(true)
    }

    @tailrec private[this] def levelUp(folder: VisorFile) {
        folder.parent match {
            case None => setCurrentFolder(folder, navigation = true, locations = true)

            case Some(prn) =>
                if (prn.exists)
                    setCurrentFolder(prn, navigation = true, locations = true, Seq(folder))
                else
                    levelUp(prn)
        }
    }

    /**
     * Go one level up on currentFolder
     */
    def levelUp() {
        levelUp(mdl.getCurrentFolder)
    }

    /**
     * Go user home folder on currentFolder.
     */
    def goHome() {
        setCurrentFolder(VisorLocalFileSystem.home.file, navigation = true, locations = true)
    }

    /** Navigate back action. */
    val backAct = VisorAction(name = "Back", icon = "nav_left_blue", body = _ => navHist.go(BACK))

    /** Navigate forward action. */
    val forwardAct = VisorAction(name = "Forward", icon = "nav_right_blue", body = _ => navHist.go(FORWARD))

    /** Level up action. */
    val levelUpAct = VisorAction(name = "Level Up", icon = "nav_up_blue", body = _ => if (!locked) levelUp())

    /** Go home action. */
    val goHomeAct = VisorAction(name = "Home", icon = "home", body = _ => if (!locked) goHome())

    /**
     * Updates navigation actions state.
     */
    def updateActions() {
        backAct.setEnabled(navHist.canGo(BACK))
        forwardAct.setEnabled(navHist.canGo(FORWARD))
        levelUpAct.setEnabled(mdl.getCurrentFolder.parent.isDefined)
    }

    /**
     * Enters selected folder or opens selected file in a viewer tab.
     */
    def enterFolderOrViewFile() {
        if (!locked) {
            val row = tbl.getSelectedRow

            if (row >= 0) {
                val cached = mdl.getFileAt(row)
                val folder = cached.file

                val currentFolder = mdl.getCurrentFolder

                if (folder == currentFolder)
                    // When user clicked on dot.
                    levelUp()
                else if (cached.isDirectory)
                    // When user clicked on folder.
                    setCurrentFolder(folder, navigation = true, locations = true, Seq(folder))
                else
                    // When user clicked on file.
                    VisorGuiManager.frame.openFileTab(owner, cached)
            }
        }
    }

    /**
     * Searches files down from current folder and shows the found ones as a folder of search result.
     *
     * @param ptrn Pattern that file names match.
     * @param searchFor Search expression as entered.
     * @param folders Whether or not folders are searched too.
     * @param hidden Whether or not hidden files are searched too.
     */
    def search(ptrn: Pattern, searchFor: String, folders: Boolean, hidden: Boolean) {
        val res = new VisorSearchResult(mdl.getCurrentFolder, ptrn, searchFor, hidden)

        spawn(() => {
            def walk(dir: VisorFile) {
                if (res.state == VisorSearchResultState.SEARCHING && !Thread.currentThread().isInterrupted) {
                    val files = dir.listCached(true).filter(f => hidden || !f.name.startsWith("."))

                    val found = files.filter(f => (folders || f.isFile) && ptrn.matcher(f.name).matches)

                    // Appended under the result's lock, which its listing holds while it prunes the list.
                    res.synchronized(res.foundFiles ++= found)
                    res.foldersProcessed += 1

                    files.filter(f => f.isDirectory && !f.isSymbolicLink).foreach(f => walk(f.file))
                }
            }

            try {
                walk(res.src)

                if (res.state == VisorSearchResultState.SEARCHING)
                    res.state = VisorSearchResultState.COMPLETE
            }
            catch {
                case e: Exception =>
                    res.state = VisorSearchResultState.FAILED

                    VisorLogger.omg("Failed to search files in: " + res.src.fullName, e)
            }

            // Show the found files once the listing of the search started is done.
            while (mdl.locked)
                Thread.sleep(50)

            edtInvokeLater(setCurrentFolder(res, navigation = false, locations = false))
        })

        setCurrentFolder(res, navigation = true, locations = false)
    }

    /**
     * Updates location panel, e.g. combo box and action button.
     *
     * @param folder Current folder.
     */
    private[fsmanager] def updateLocationPnl(folder: VisorFile) {
        fssAct.setName(folder.fs.fullName)

        locHist.addSelectedItemIndirect(folder)

        owner.updateActions()

        edtInvokeLater(locationPnl.invalidate())
    }

    /**
     * Unregister table from users and updaters.
     */
    def cleanup() {
        mdl.cleanup()

        // Stop all threads that found folder size.
        cachedThreadPool.shutdownNow()
    }

    /**
     * Mark panel active.
     */
    def markActive(active: Boolean) {
        activeLb.setVisible(active)

        mdl.active = active

        tbl.repaint()
    }

    /**
     * Returns list of available file systems.
     *
     * @return File systems available.
     */
    private[this] def availableFss(): Seq[VisorFileSystem] = VisorGuiModel.cindy.availableFss

    /**
     * Pops up list of available file systems.
     */
    private[this] def popupFssList() {
        if (locked)
            return

        val newFss = availableFss()

        val menu = new JPopupMenu()

        /**
         * Adds items of given protocol to popup menu.
         *
         * @param protocol File system protocol.
         */
        def addItems(protocol: VisorFileProtocol.Value) {
            val items = newFss.filter(fs => fs.protocol == protocol).sortBy(_.name)

            if (items.nonEmpty) {
                if (menu.getComponentCount > 0)
                    menu.addSeparator()

                items foreach { fs => menu.add(selectFileSystemAction(fs)) }
            }
        }

        addItems(VisorFileProtocol.GGFS)
        addItems(VisorFileProtocol.HDFS)
        addItems(VisorFileProtocol.FILE)

        menu.show(fssBtn, 0, fssBtn.getHeight + 2)
    }

    /**
     * Action to select file system from pop up list.
     *
     * @param fs File system associated with this action.
     */
    private def selectFileSystemAction(fs: VisorFileSystem) = VisorAction(name = fs.fullName, tooltip = fs.fullName,
        body = _ => {
            fssAct.setName(fs.fullName)

            setCurrentFolder(fs.root.file, navigation = true, locations = true)
        })

    /**
     * On focus gained listener.
     *
     * @param e Focus event.
     */
    @impl def focusGained(e: FocusEvent) {
        owner.setActivePnl(this)
    }

    /**
     * On focus lost listener.
     *
     * @param e Focus event.
     */
    @impl def focusLost(e: FocusEvent) {
        // No-op.
    }

    /**
     * Check if folder is locked and cannot be changed.
     *
     * @return `true` if folder is locked.
     */
    def locked: Boolean = owner.locked || mdl.locked

    // Show initial folder with given files selected.
    setCurrentFolder(initialFolder, navigation = false, locations = false, initFilesToSelect.map(_.file))

    /**
     * Calculates total size of selected directories in background.
     */
    def calculateSize() {
        if (locked)
            return

        val files = getSelectedFiles(includeRoot = true)

        files.filter(_.isDirectory) foreach { dir =>
            dir.dirSizeCalculated = false

            val pool = cachedThreadPool

            pool.submit(new Runnable {
                override def run() {
                    var size = 0L

                    /** Shows the size counted so far in the row of the directory. */
                    def publish() {
                        dir.totalSize = Some(size)

                        edtInvokeLater {
                            val updatedRow = mdl.rowFor(dir.file)

                            if (updatedRow >= 0)
                                mdl.fireTableRowsUpdated(updatedRow, updatedRow)
                        }
                    }

                    // Adds sizes of files folder by folder, publishing the running total after each folder.
                    def traverse(d: VisorFile) {
                        if (!Thread.currentThread().isInterrupted) {
                            val children = d.listCached(true)

                            size += children.filter(!_.isDirectory).map(_.length).sum

                            publish()

                            children.filter(f => f.isDirectory && !f.isSymbolicLink).foreach(f => traverse(f.file))
                        }
                    }

                    try {
                        traverse(dir.file)

                        if (!Thread.currentThread().isInterrupted) {
                            dir.dirSizeCalculated = true

                            publish()
                        }
                    }
                    catch {
                        case e: Exception => VisorLogger.omg("Failed to calculate size of: " + dir.fullName, e)
                    }
                }
            })
        }
    }
}
