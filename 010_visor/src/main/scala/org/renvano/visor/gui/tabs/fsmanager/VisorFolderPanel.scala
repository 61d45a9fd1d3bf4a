package org.renvano.visor.gui.tabs.fsmanager

import java.awt.event._
import java.io.{File, IOException}

import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}

import com.jidesoft.swing.JideScrollPane
import net.miginfocom.layout.{BoundSize, ComponentWrapper, LayoutCallback, UnitValue}
import org.apache.hadoop.security.AccessControlException
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs._
import org.renvano.visor.fs.ggfs.VisorGgfsFileSystem
import org.renvano.visor.fs.hadoop.{VisorHadoopFileSystem, hadoop}
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorCheckBox, VisorDirection, VisorOverlayBusyMessage, VisorStyledLabel, VisorValueComboBox, VisorValueLabel}
import org.renvano.visor.gui.common.VisorDirection.VisorDirection
import org.renvano.visor.gui.common.table.{VisorSortableTableModel, VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme
import java.util.concurrent.Executors

/**
 * File system folder panel.
 *
 * @param owner Owner file manager.
 * @param initialFolder Initial folder to show.
 */
class VisorFolderPanel(
    owner: VisorFsManagerTab,
    initialFolder: VisorFile) extends JPanel with FocusListener {
    assert(initialFolder != null)

    /** Table model. */
    val mdl = new VisorFolderTableModel(initialFolder, false)

    /** Files systems combobox action. */
    private[this] val fssAct = VisorAction(name = initialFolder.fs.fullName,
        tooltip = <html>Popups <b>List Of Available File Systems</b></html>.toString,
        act = _ => popupFssList())

    /** "Go to root folder" action. */
    private[this] val goToRootAct = VisorAction(name = "Go to Root Folder",
        act = _ => setCurrentFolder(currentFs.root, navigation = false, locations = false))

    /** "Calculate size" action. */
    private[this] val calculateSizeAct = VisorAction(name = "Calculate size", act = _ => calculateSize())

    /** Pool implementation */
    private[this] var cachedThreadPool = Executors.newCachedThreadPool()

    /**
     * Location history by definition is an ordered list of elements that have
     * been visited along with currently visited and allowed 'back' and 'forward'
     * navigation within those elements.
     */
    class VisorNavigationHistory {
        /** History of locations. */
        private[this] var hist = Seq(initialFolder)

        /** Current position in history of locations. */
        private[this] var histIdx = 0

        /**
         * Add specified file as last element in this history.
         *
         * @param folder Folder to add.
         */
        def add(folder: VisorFile) {
            assert(folder != null)

            // Add only if history is empty or this is new folder.
            val isNew = hist.lift(histIdx) match {
                case Some(last) => last.fullName != folder.fullName
                case None => true
            }

            if (isNew) {
                histIdx += 1

                hist = hist.take(histIdx) ++ Seq(folder)
            }
        }

        /**
         * Move back or forward in this history by one element.
         *
         * @param direction Direction to move, either back or forward.
         */
        def go(direction: VisorDirection) {
            if (!locked && canGo(direction)) {
                direction match {
                    case VisorDirection.BACK => histIdx -= 1
                    case VisorDirection.FORWARD => histIdx += 1
                }

                setCurrentFolder(hist(histIdx), navigation = false, locations = true)
            }
        }

        /**
         * @param direction Direction to check.
         * @return `True` if navigation in given direction is possible.
         */
        def canGo(direction: VisorDirection): Boolean = {
            if (hist.isEmpty)
                false
            else direction match {
                case VisorDirection.BACK => histIdx > 0
                case VisorDirection.FORWARD => histIdx < hist.size - 1
            }
        }

        /**
         * Prunes history by removing locations that no longer in existence.
         */
        def prune() {
            val fss = availableFss()

            // New history does not contain file systems that no longer exist.
            val newHistory = hist filter (file => fss contains file.fs)

            val sz = newHistory.size

            if (hist.size > sz) {
                hist = newHistory

                if (histIdx >= sz)
                    histIdx = sz - 1
            }
        }
    }

    /** Holder for navigation history. */
    val navigationHistory = new VisorNavigationHistory

    /**
     * Holder for location history. Unlike navigation history location history does not
     * track currently visited folder and navigation within this history.
     */
    private class VisorLocationHistoryCircular(cap: Int) extends DefaultComboBoxModel {
        /** Flag indicating whether selection happened internally or not. */
        private var externalUpdate = true

        assert(cap > 0)

        addElement(initialFolder)

        /**
         * Override parent action to implement circular behavior and eliminate duplicates.
         *
         * @param item Item to add.
         */
        override def addElement(item: Any) {
            // Add only new items.
            if (getIndexOf(item) < 0) {
                super.addElement(item)

                // Ensure history capacity - remove oldest item.
                if (getSize > cap)
                    removeElementAt(0)
            }
        }

        /**
         * @param item Selected item.
         */
        override def setSelectedItem(item: Any) {
            super.setSelectedItem(item)

            if (!externalUpdate && !locked) {
                // Change folder if selection happened externally.
                setCurrentFolder(item.asInstanceOf[VisorFile], navigation = true, locations = false)
            }
        }

        /**
         * Add and select given item.
         *
         * @param item Item to add and select.
         */
        def addSelectedItemIndirect(item: Any) {
            addElement(item)

            externalUpdate = true

            try {
                setSelectedItem(item)
            }
            finally {
                externalUpdate = false
            }
        }

        /**
         * Prune history by removing locations that no longer in existence.
         */
        def prune() {
            externalUpdate = true

            try {
                val fss = availableFss()

                val goodLocations = (for (ix <- 0 until locationsHistory.getSize)
                    yield locationsHistory.getElementAt(ix).asInstanceOf[VisorFile]) filter (file => fss contains file.fs)

                if (locationsHistory.getSize > goodLocations.size) {
                    removeAllElements()

                    if (goodLocations.nonEmpty) {
                        goodLocations.zipWithIndex foreach {
                            case (f, i) => insertElementAt(f, i)
                        }

                        setSelectedItem(goodLocations.last)
                    }
                    else
                        addElement(VisorLocalFileSystem.home)
                }
            }
            finally {
                externalUpdate = false
            }
        }
    }

    /** Locations history. */
    private[this] val locationsHistory = new VisorLocationHistoryCircular(15)

    /**
     * @return Available file system.
     */
    private[this] def availableFss(): Seq[VisorFileSystem] = {
        val ggfss = VisorGuiModel.cindy.allGgfs().map(p => new VisorGgfsFileSystem(p.name()))
        val hdfss = hadoop.allHdfs
        val locals = File.listRoots.filter(_.exists()).map(f => new VisorLocalFileSystem(f))

        ggfss ++ hdfss ++ locals
    }

    /**
     * Files systems list action.
     */
    private[this] def popupFssList() {
        if (!locked) {
            val fss = availableFss()

            val popup = new JPopupMenu()

            /**
             * Add full file system names as items.
             *
             * @param protocol Protocol to add items for.
             */
            def addItems(protocol: VisorFileProtocol.VisorFileProtocol) {
                val items = fss.filter(_.protocol == protocol).sortBy(_.name)

                if (items.nonEmpty) {
                    if (popup.getComponentCount > 0)
                        popup.addSeparator()

                    items.foreach(fs => popup.add(new SelectFileSystemAction(fs)))
                }
            }

            addItems(VisorFileProtocol.GGFS)
            addItems(VisorFileProtocol.HDFS)
            addItems(VisorFileProtocol.FILE)

            popup.show(fssBtn, 0, fssBtn.getHeight + 2)
        }
    }

    /**
     * Action for concrete file systems.
     *
     * @param fs File system.
     */
    private class SelectFileSystemAction(fs: VisorFileSystem) extends AbstractAction with VisorAction {
        private val fsName = fs.fullName

        set(fsName, fsName)

        @impl protected def act(evt: ActionEvent) {
            fssAct.setName(fsName)

            setCurrentFolder(fs.root, navigation = true, locations = true)
        }
    }

    /**
     * @return Current folder.
     */
    def currentFolder = mdl.getCurrentFolder

    /**
     * @return Current file system.
     */
    def currentFs = mdl.getCurrentFolder.fs

    /**
     * Sets current folder.
     *
     * @param folder Expanding folder.
     * @param navigation Whether or not to update navigation history.
     * @param locations Whether or not to update folder history.
     * @param filesToSelect Optional collection of files to select after current folder is set.
     */
    def setCurrentFolder(
        folder: VisorFile,
        navigation: Boolean,
        locations: Boolean,
        filesToSelect: Seq[VisorFile] = Seq.empty) {
        // Discard all already submitted calculation tasks:
        cachedThreadPool.shutdownNow()
        cachedThreadPool = Executors.newCachedThreadPool()

        if (this == owner.activePnl) {
            val otherPnl = owner.inactivePnl

            // If file systems are equal in both panels - force refresh on opposite panel.
            if (otherPnl.currentFs == folder.fs)
                otherPnl.refresh()
        }

        mdl.setCurrentFolder(folder, hiddenFilesCh.isSelected, newFolder => {
            if (navigation)
                navigationHistory.add(newFolder)

            if (locations)
                locationsHistory.addSelectedItemIndirect(newFolder)

            navigationHistory.prune()
            locationsHistory.prune()

            val selMdl = tbl.getSelectionModel

            selMdl.setValueIsAdjusting(true)

            try {
                selMdl.clearSelection()

                filesToSelect.foreach(file => {
                    val row = mdl.rowFor(file)

                    if (row >= 0)
                        selMdl.addSelectionInterval(row, row)
                })
            }
            finally {
                selMdl.setValueIsAdjusting(false)
            }

            owner.updateActions()
            updateLocationPnl(newFolder)
            updateStatusBar()
       })
    }

    /**
     * Refresh files.
     *
     * @param filesToSelect Optional collection of files to select after current folder is set.
     */
    def refresh(filesToSelect: Seq[VisorFile] = Seq.empty) {
        setCurrentFolder(
            currentFolder,
            navigation = false,
            locations = false,
            if (filesToSelect.nonEmpty) filesToSelect else getSelectedFiles.map(_.file)
        )
    }

    /**
     * Returns information about selected files or empty array if no item is chosen.
     *
     * @return Information about currently selected files.
     */
    def getSelectedFiles: Seq[VisorFileCached] = getSelectedFiles(includeRoot = false)

    /**
      * Returns information about selected files or empty array if no item is chosen.
      *
      * @param includeRoot Whether to marker root folder movement from parent folder.
      * @return Information about currently selected files.
      */
     def getSelectedFiles(includeRoot: Boolean): Seq[VisorFileCached] = {
         val folder = currentFolder

         tbl.getSelectedRows.map(mdl.getFileAt).filterNot(f => !includeRoot && f.file == folder).toSeq
     }

    /**
     * Calculate size of the directory.
     */
    def calculateSize() {
        if (!locked) {
            getSelectedFiles(includeRoot = true)
                .filter(d => d.isDirectory)
                .foreach(dir => {
                    dir.directorySizeCalculated = false

                    VisorGuiUtils.doInBackground((publish: Long => Boolean) => {
                        var size = 0L

                        def traverse(d: VisorFileCached) {
                            assert(d.isDirectory)

                            if (!Thread.currentThread().isInterrupted) {
                                size += d.file.list()
                                    .filter(f => !f.isDirectory)
                                    .map(_.length)
                                    .sum

                                if (!publish(size))
                                    d.file.list().filter(_.isDirectory).map(_.cached).foreach(traverse)
                            }
                        }

                        traverse(dir)

                        size
                    },
                    (result: Either[Long, Long]) => {
                        result match {
                            // Background operation completed with success.
                            case Right(b) => dir.totalSize = Some(b)

                            // Background operation still in progress.
                            case Left(a) =>
                                dir.totalSize = Some(a)
                                dir.directorySizeCalculated = true
                        }

                        val updatedRow = mdl.rowFor(dir.file)

                        if (updatedRow >= 0)
                            mdl.fireTableRowsUpdated(updatedRow, updatedRow)
                    }
                    , cachedThreadPool)
                })
        }
    }

    /** Folder table. */
    val tbl = new VisorTable(mdl)

    tbl.doubleClickOrEnter = () => enterFolder()

    /** Overlay for folder table. */
    private[this] val ovrBusyMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Files", "File system has no files.")

    mdl.asInstanceOf[VisorSortableTableModel].sortableTable = tbl
    mdl.overlay = Some(ovrBusyMsg)

    /** File systems button. */
    private[this] val fssBtn = VisorButton(fssAct, 3)

    /** Total label. */
    private[this] val totalLb = VisorValueLabel("Total:", "File System <b>Total Capacity</b> => %s")

    /** Used label. */
    private[this] val usedLb = VisorValueLabel("Used:", "File System <b>Used Space</b> => %s")

    /** Used percent label. */
    private[this] val usedPrLb = VisorValueLabel("", "File System <b>Used Space, %%</b> => %s")

    /** Free label. */
    private[this] val freeLb = VisorValueLabel("Free:", "File System <b>Free Space</b> => %s")

    /** Free percent label. */
    private[this] val freePrLb = VisorValueLabel("", "File System <b>Free Space, %%</b> => %s")

    /** Label showing whether this panel is active. */
    private[this] val activeLb = VisorStyledLabel("{Active:b}", "<html><b>Active Panel</b> Mark</html>").
        highlight(VisorTheme.FOLDER_PANEL_ACTIVE_LABEL_BORDER_COLOR, VisorTheme.FOLDER_PANEL_ACTIVE_LABEL_BACKGROUND_COLOR).
        foreground(VisorTheme.FOLDER_PANEL_ACTIVE_LABEL_FOREGROUND_COLOR)

    /** Selected files count label. */
    private[this] val selFilesCnt = new VisorStyledLabel(Some("<b>Number</b> Of Selected Items</html> => %s"))

    /** Selected files size label. */
    private[this] val selFilesSz = new VisorStyledLabel(Some("<b>Total Size</b> Of Selected Files => %s"))

    /** Hidden files checkbox. */
    private[this] val hiddenFilesCh = new VisorCheckBox("Hidden Files",
        "<html>Show Or Hide <b>Hidden</b> Files (That Start With '.' Symbol)</html>", false)

    /** Table filter field. */
    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        "<html>Dynamically <b>Filter</b> Table By File Name</html>")

    hiddenFilesCh.addItemListener(new ItemListener() {
        @impl def itemStateChanged(e: ItemEvent) {
            setCurrentFolder(currentFolder, navigation = false, locations = false)
        }
    })

    /** Location combobox. */
    private[this] val locationCb = new VisorValueComboBox("Path:",
        "<html>Current Selected <b>Path</b></html>", locationsHistory)

    fssBtn.addFocusListener(this)
    locationCb.addFocusListener(this)
    filterTf.addFocusListener(this)
    hiddenFilesCh.addFocusListener(this)
    tbl.addFocusListener(this)
    tbl.getTableHeader.addMouseListener(new MouseAdapter {
        override def mouseClicked(e: MouseEvent) {
            owner.setActivePnl(VisorFolderPanel.this)
        }
    })

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            owner.updateActions()
            updateStatusBar()
        }
    })

    /**
     * Up folder action.
     */
    def levelUp() {
        val curFolder = mdl.getCurrentFolder

        curFolder.parent match {
            case Some(parent) => setCurrentFolder(parent, navigation = true, locations = true, Seq(curFolder))
            case None =>
        }
    }

    /**
     * Go to home path.
     */
    def goHome() {
        setCurrentFolder(VisorLocalFileSystem.home, navigation = true, locations = true)
    }

    /**
     * Enter selected folder.
     */
    private[this] def enterFolder() {
        if (!locked) {
            val row = tbl.getSelectedRow

            if (row >= 0) {
                val folder = mdl.getFileAt(row).file
                val currentFolder = mdl.getCurrentFolder

                if (folder == currentFolder)
                    levelUp()
                else
                    setCurrentFolder(folder, navigation = true, locations = true, Seq(folder))
            }
        }
    }

    /** Location panel. */
    private[this] val locationPnl = new JPanel()

    VisorGuiUtils.clearKeyBinding(tbl, VisorGuiUtils.getKeyStroke(KeyEvent.VK_BACK_SLASH, InputEvent.CTRL_DOWN_MASK))

    VisorGuiUtils.bind(VisorGuiUtils.getKeyStroke(KeyEvent.VK_BACK_SLASH, InputEvent.CTRL_DOWN_MASK), goToRootAct, this,
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    VisorGuiUtils.bind(VisorGuiUtils.getKeyStroke(KeyEvent.VK_SPACE), calculateSizeAct, tbl,
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    VisorGuiUtils.bind(VisorGuiUtils.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK),
        VisorAction(act = e => hiddenFilesCh.doClick()), this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    /*
     * +-----------------------------------------------+
     * | Space info                                    |
     * +-----------------------------------------------+
     * | FSS | LocationField                           |
     * +-----------------------------------------------+
     * |                                               |
     * | File panel                                    |
     * |                                               |
     * +-----------------------------------------------+
     * | Status bar                                    |
     * +-----------------------------------------------+
     */
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][][fill,grow][]").
        // Space info.
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[][]20[][][]20[][][]push[]").
            add(totalLb.nameLabel).
            add(totalLb).
            add(usedLb.nameLabel).
            add(usedLb).
            add(usedPrLb).
            add(freeLb.nameLabel).
            add(freeLb).
            add(freePrLb).
            add(activeLb).
        container).
        // Location panel.
        add(VisorMigLayoutHelper(locationPnl, "ins 0", "[]10[]5[fill,grow]").
            add(fssBtn, "w (pref + 10)!").
            add(locationCb.nameLabel).
            add(locationCb).
        addLayoutCallback(new LayoutCallback {
            override def getSize(comp: ComponentWrapper) = {
                if (comp.getComponent().isInstanceOf[VisorValueComboBox]) {
                    val c = locationCb

                    val p = c.getParent

                    val maxW = p.getWidth - fssBtn.getWidth - c.nameLabel.getWidth - 15

                    Array(new BoundSize(new UnitValue(50), new UnitValue(100), new UnitValue(maxW), ""), null)
                }
                else
                    null
            }
        }).container).
        // Table with folder files.
        add(ovrBusyMsg.layered()).
        // Status bar.
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]20[]20[]20[][fill,grow]").
            add(selFilesCnt).
            add(selFilesSz).
            add(hiddenFilesCh).
            add(filterTf.nameLabel).
            add(filterTf).
        container)

    /**
     * @param active {@code true} to show that panel is active.
     */
    def markActive(active: Boolean) {
        activeLb.setVisible(active)
    }

    /**
     * Update labels routine.
     */
    private[fsmanager] def updateLabels() {
        val fs = currentFs

        if (mdl.lock()) {
            VisorGuiUtils.spawn({
                VisorGuiUtils.edtInvokeLater {
                    ovrBusyMsg.showIcon()
                }

                def unlock() {
                    VisorGuiUtils.edtInvokeAndWait {
                        ovrBusyMsg.showMessage(mdl.getRowCount == 0)
                    }

                    mdl.unlock()
                }

                def failed(e: Exception) {
                    VisorLogger.omg("Failed to get metrics for: " + fs.fullName, e)

                    // Clear.
                    VisorGuiUtils.eventQueue {
                        totalLb.setString("n/a")
                        usedLb.setString("n/a")
                        usedPrLb.setString("n/a")
                        freeLb.setString("n/a")
                        freePrLb.setString("n/a")
                    }

                    unlock()

                    setCurrentFolder(VisorLocalFileSystem.home, navigation = true, locations = true)
                }

                try {
                    val total = fs.spaceTotal
                    val used = fs.spaceUsed
                    val free = fs.spaceFree

                    val percent = total > 0 && used >= 0 && free >= 0

                    unlock()

                    // Update labels on the GUI thread.
                    VisorGuiUtils.eventQueue {
                        totalLb.setMemory(total)
                        usedLb.setMemory(used)
                        usedPrLb.setPercentPositive(if (percent) used * 100.0 / total else -1.0)
                        freeLb.setMemory(free)
                        freePrLb.setPercentPositive(if (percent) free * 100.0 / total else -1.0)
                    }
                }
                catch {
                    case e: AccessControlException =>
                        failed(e)

                    case e: IOException =>
                        // Disconnect HDFS or refresh GGFS list on I/O failure.
                        fs.protocol match {
                            case VisorFileProtocol.HDFS =>
                                hadoop.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                            case VisorFileProtocol.GGFS =>
                                VisorGuiModel.cindy.refreshNow()

                            case _ =>
                        }

                        failed(e)

                    case e: Exception =>
                        failed(e)
                }
            })
        }
    }

    /**
     * Update location panel.
     *
     * @param folder Selected folder to update panel for.
     */
    private[fsmanager] def updateLocationPnl(folder: VisorFile) {
        fssAct.setName(folder.fs.fullName)

        locationsHistory.addSelectedItemIndirect(folder)

        owner.updateActions()

        VisorGuiUtils.edtInvokeLater { locationPnl.invalidate() }
    }

    /**
     * Update status bar.
     */
    private[this] def updateStatusBar() {
        val rows = tbl.getSelectedRows

        selFilesCnt.setNumberTitled("Selected items:", rows.size)
        selFilesSz.setMemoryTitled("Selected files size:", rows.map(mdl.getFileAt(_).length).sum)
    }

    /**
     * Cleanup panel.
     */
    def cleanup() {
        mdl.cleanup()

        cachedThreadPool.shutdownNow()
    }

    /**
     * Invoked when a component gains the keyboard focus.
     *
     * @param e FocusEvent to handle.
     */
    @impl def focusGained(e: FocusEvent) {
        owner.setActivePnl(this)
    }

    /**
     * Invoked when a component loses the keyboard focus.
     *
     * @param e FocusEvent to handle.
     */
    @impl def focusLost(e: FocusEvent) {}

    /**
     * @return Whether or not this panel is locked.
     */
    def locked = owner.locked || mdl.locked
}
