/*
 * Shows one file-system folder as a sortable, filterable table, with the file system's capacity
 * figures above it and selection statistics below. Navigation goes through setCurrentFolder, which
 * hands the folder and the hidden-files flag to the table model. The model's callback then updates
 * the back/forward history and the location combo history, restores the row selection and
 * refreshes the labels. updateLabels reads space metrics off the Swing thread while holding the
 * model lock. Any focus or header click makes this panel the owner's active panel, and most user
 * actions do nothing while the panel or its owner is locked.
 */
package org.renvano.visor.gui.tabs.fsmanager

import java.awt.event.{ItemEvent, ItemListener, FocusEvent, FocusListener, ActionEvent, MouseAdapter, MouseEvent}
import java.io.File
import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs._
import VisorFileProtocol._
import org.renvano.visor.fs.ggfs._
import org.renvano.visor.fs.hadoop.{hadoop, VisorHadoopFileSystem}
import org.renvano.visor.fs.local._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme
import org.apache.hadoop.security._
import net.miginfocom.layout._
import VisorDirection._
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Visor folder with file system panel.
 */
class VisorFolderPanel(owner: VisorFsManagerTab, initialFolder: VisorFile) extends JPanel with FocusListener {
    // Every history below is seeded with this folder, so it must exist.
    assert(initialFolder != null)

    /**
     * The table model holds the current folder; currentFolder and currentFs read from it, so there
     * is no separate copy to keep in sync.
     */
    val mdl = new VisorFolderTableModel(initialFolder, false)

    /**
     * Its name shows the current file system's full name; updateLocationPnl and
     * SelectFileSystemAction rename it when the file system changes.
     */
    private[this] val fssAct = VisorAction(
        name = initialFolder.fs.fullName,
        tooltip = "<html>Popups <b>List Of Available File Systems</b></html>",
        body = (_: ActionEvent) => popupFssList()
    )

    val navigationHistory = new VisorNavigationHistory()

    /**
     * Capped at 15 distinct folders; this model backs the location combo box, so selecting an
     * entry there navigates.
     */
    private[this] val locationsHistory = new VisorLocationHistoryCircular(15)

    private[fsmanager] val tbl = new VisorTable(mdl)

    // The same handler serves the "go up" row, which enterFolder detects by its file equalling the
    // current folder.
    tbl.doubleClickOrEnter = () => enterFolder()

    /**
     * Wraps the table's scroll pane; updateLabels shows its busy icon while loading and the "No
     * Files" message when the model ends with zero rows.
     */
    private[this] val ovrBusyMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Files",
        "File system has no files."
    )

    // The model needs the table and overlay to drive sorting and the busy or empty display itself.
    mdl.sortableTable = tbl
    mdl.overlay = Some(ovrBusyMsg)

    private[this] val fssBtn = VisorButton(fssAct, wGap = 3)

    /**
     * The five capacity labels are filled by updateLabels, and all of them switch to "n/a" when
     * reading metrics fails.
     */
    private[this] val totalLb = VisorValueLabel("Total:", "File System <b>Total Capacity</b> => %s")

    private[this] val usedLb = VisorValueLabel("Used:", "File System <b>Used Space</b> => %s")

    private[this] val usedPrLb = VisorValueLabel("", "File System <b>Used Space, %%</b> => %s")

    private[this] val freeLb = VisorValueLabel("Free:", "File System <b>Free Space</b> => %s")

    private[this] val freePrLb = VisorValueLabel("", "File System <b>Free Space, %%</b> => %s")

    /**
     * Shown or hidden only through markActive, so exactly the owner's active panel displays the
     * mark.
     */
    private[this] val activeLb = VisorStyledLabel("{Active:b}", "<html><b>Active Panel</b> Mark</html>").
        highlight(VisorTheme.FOLDER_PANEL_ACTIVE_LABEL_BORDER_COLOR, VisorTheme.FOLDER_PANEL_ACTIVE_LABEL_BACKGROUND_COLOR).
        foreground(VisorTheme.FOLDER_PANEL_ACTIVE_LABEL_FOREGROUND_COLOR)

    private[this] val selFilesCnt = new VisorStyledLabel(Some("<b>Number</b> Of Selected Items</html> => %s"))

    private[this] val selFilesSz = new VisorStyledLabel(Some("<b>Total Size</b> Of Selected Files => %s"))

    private[this] val hiddenFilesCh = new VisorCheckBox(
        "Hidden Files",
        "<html>Show Or Hide <b>Hidden</b> Files (That Start With '.' Symbol)</html>",
        selected = false
    )

    private[this]  val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        "<html>Dynamically <b>Filter</b> Table By File Name</html>"
    )

    hiddenFilesCh.addItemListener(new ItemListener {
        // The hidden-files flag is read inside setCurrentFolder, so reloading the same folder is
        // enough to apply it; both histories are left untouched because the folder does not
        // change.
        @impl def itemStateChanged(e: ItemEvent) {
            setCurrentFolder(currentFolder, navigation = false, locations = false) // Force table & location refresh.
        }
    })

    private[this] val locationCb = new VisorValueComboBox(
        "Path:",
        "<html>Current Selected <b>Path</b></html>",
        locationsHistory
    )

    // Focus on any of these controls reaches focusGained, which makes this panel the owner's
    // active one.
    fssBtn.addFocusListener(this)
    locationCb.addFocusListener(this)
    filterTf.addFocusListener(this)
    hiddenFilesCh.addFocusListener(this)
    tbl.addFocusListener(this)

    /**
     * Table header listener that track clicks only to mark folder active.
     */
    tbl.getTableHeader.addMouseListener(new MouseAdapter {
        // Header clicks do not move focus to the table, so they are tracked separately to mark the
        // panel active.
        override def mouseClicked(e: MouseEvent) = owner.setActivePnl(VisorFolderPanel.this)
    })

    /**
     * Table row selection listener.
     */
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener() {
        // Selection changes can enable or disable the owner's file actions and change the selected
        // count and size.
        @impl def valueChanged(evt: ListSelectionEvent) {
            owner.updateActions()
            updateStatusBar()
        }
    })

    private[this] val locationPnl = new JPanel()

    // Four stacked rows: capacity metrics, location bar, the table layer (the only row that grows
    // vertically) and the selection statistics.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][][fill,grow][]").
        add(
            // Capacity metric label.
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[][]20[][][]20[][][]push[]").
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
        add(
            // Location panel.
            VisorMigLayoutHelper(locationPnl, "ins 0", "[]10[]5[fill,grow]").
                add(fssBtn, "w (pref + 10)!").
                add(locationCb.nameLabel).
                add(locationCb).
                addLayoutCallback(new LayoutCallback() {
                    // Returns width bounds only for the location combo box: minimum 50, preferred
                    // 100, maximum the parent width less the button, the label and 15 pixels. For
                    // example, a 600-wide parent with an 80-wide button and a 40-wide label gives
                    // 465. The second entry is null, so the height is left to the normal
                    // constraints.
                    override def getSize(comp: ComponentWrapper) = comp.getComponent match {
                        case _: VisorValueComboBox =>
                            val c = locationCb
                            val p = c.getParent

                            val maxW = p.getWidth -  fssBtn.getWidth - c.nameLabel.getWidth - 15

                            Array[BoundSize](
                                new BoundSize(new UnitValue(50), new UnitValue(100), new UnitValue(maxW), ""),
                                null)
                        // Other components keep their declared constraints.
                        case _ => null
                    }
                }).
                container).
        add(ovrBusyMsg.layered).
        add (
            // File statistics.
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]20[]20[]20[][fill,grow]").
                add(selFilesCnt).
                add(selFilesSz).
                add(hiddenFilesCh).
                add(filterTf.nameLabel).
                add(filterTf).
                container)

    /**
     * @return Current folder.
     */
    def currentFolder: VisorFile = mdl.getCurrentFolder

    /**
     * @return Current file system.
     */
    def currentFs: VisorFileSystem = mdl.getCurrentFolder.fs

    /**
     * @return Available file systems.
     */
    private[this] def availableFss(): Seq[VisorFileSystem] =
        // Combines grid GGFS instances, known HDFS connections and local roots that currently
        // exist. The popup and both prune methods compare history entries against this list.
        VisorGuiModel.cindy.allGgfs.map(g => new VisorGgfsFileSystem(g.name)) ++
        hadoop.allHdfs() ++
        File.listRoots().filter(_.exists()).map(f => new VisorLocalFileSystem(f))

    /**
     * Shows popup menu with available file systems.
     */
    private[this] def popupFssList() {
        // Nothing pops up while a load or owner operation holds the lock.
        if (!locked) {
            val fss = availableFss()

            val popup = new JPopupMenu()

            /**
             * Add file menu items by given protocol.
             *
             * @param protocol File system protocol.
             */
            def addItems(protocol: VisorFileProtocol) {
                // Groups are sorted by name, and a separator is added only when an earlier group
                // produced items, so empty protocols leave no stray separators.
                val items = fss.filter(_.protocol == protocol).sortBy(_.name())

                if (items.nonEmpty) {
                    if (popup.getComponentCount > 0) popup.addSeparator()

                    items.foreach(fs => popup.add(new SelectFileSystemAction(fs)))
                }
            }

            // The popup always lists GGFS first, then HDFS, then local file systems.
            addItems(GGFS)
            addItems(HDFS)
            addItems(FILE)

            // Opens just below the button, offset by 2 pixels.
            popup.show(fssBtn, 0, fssBtn.getHeight + 2)
        }
    }

    /**
     * Change current folder.
     *
     * @param folder Folder to change to.
     * @param navigation Whether to add folder to navigation history.
     * @param locations Whether to add folder to locations history.
     * @param filesToSelect Files to select after change.
     */
    def setCurrentFolder(folder: VisorFile, navigation: Boolean, locations: Boolean,
        filesToSelect: Seq[VisorFile] = Seq.empty) {
        // When the active panel changes folder and the other panel shows the same file system, the
        // other panel is refreshed too. This keeps both views consistent with any change on that
        // file system.
        if (this == owner.activePnl) {
            val otherPnl = owner.inactivePnl

            if (otherPnl.currentFs == folder.fs)
                otherPnl.refresh()
        }

        // The callback receives the folder the model actually loaded and finishes all view updates
        // that depend on it.
        mdl.setCurrentFolder(folder, hiddenFilesCh.isSelected, (newFolder: VisorFile) => {
            if (navigation)
                navigationHistory.add(newFolder)

            if (locations)
                locationsHistory.addSelectedItemIndirect(newFolder)

            // Pruning runs on every change, so entries whose file system has left the available
            // list disappear from both histories.
            navigationHistory.prune()
            locationsHistory.prune()

            val selMdl = tbl.getSelectionModel

            // The selection is rebuilt as one adjusting sequence; the finally block clears the
            // flag even if a row lookup throws.
            selMdl.setValueIsAdjusting(true)

            try {
                selMdl.clearSelection()

                filesToSelect.foreach(file => {
                    // Files no longer present give a negative row and are skipped, so a deleted
                    // file simply drops out of the selection.
                    val row = mdl.rowFor(file)

                    if (row >= 0)
                        selMdl.addSelectionInterval(row, row)
                })
            }
            finally {
                selMdl.setValueIsAdjusting(false)
            }

            owner.updateActions()

            // Also re-adds the folder to the location history, so the combo shows it even when
            // locations was false.
            updateLocationPnl(newFolder)

            updateStatusBar()
        })
    }

    /**
     * Refresh current folder.
     *
     * @param filesToSelect Files to select after refresh.
     */
    def refresh(filesToSelect: Seq[VisorFile] = Seq.empty) =
        // Both history flags are false because the folder is unchanged. Without explicit files,
        // the current selection is re-applied after reload.
        setCurrentFolder(
            currentFolder,
            navigation = false,
            locations = false,
            filesToSelect = if (filesToSelect.nonEmpty) filesToSelect else getSelectedFiles.map(_.file)
        )

    /**
     * @return Currently selected files.
     */
    def getSelectedFiles: Seq[VisorFileCached] = {
        val folder = currentFolder

        // The row whose file is the current folder acts as the "go up" entry and is never returned
        // as a selected file.
        tbl.getSelectedRows.map(mdl.getFileAt).filterNot(_.file == folder).toSeq
    }

    /**
     * Update labels asynchronously.
     */
    private[fsmanager] def updateLabels() {
        val fs = currentFs

        // If the model lock is already held, the call does nothing, so two metric loads never
        // overlap.
        if (mdl.lock()) {
            // Space queries can be slow remote calls, so they run off the event thread.
            VisorGuiUtils.spawn({
                def unlock() {
                    // Waits for the event thread to swap the busy icon for the empty-or-table view
                    // before releasing the model lock.
                    VisorGuiUtils.edtInvokeAndWait(() => ovrBusyMsg.showMessage(mdl.getRowCount == 0))

                    mdl.unlock()
                }

                def failed(e: Exception) {
                    VisorLogger.omg("Failed to get metrics for: " + fs.fullName, e)

                    VisorGuiUtils.eventQueue({
                        totalLb.setString("n/a")
                        usedLb.setString("n/a")
                        usedPrLb.setString("n/a")
                        freeLb.setString("n/a")
                        freePrLb.setString("n/a")
                    })

                    unlock()

                    // After any failure the panel falls back to the local home folder and records
                    // it in both histories.
                    setCurrentFolder(VisorLocalFileSystem.home, navigation = true, locations = true)
                }

                VisorGuiUtils.edtInvokeLater(() => ovrBusyMsg.showIcon())

                try {
                    val total = fs.spaceTotal
                    val used = fs.spaceUsed
                    val free = fs.spaceFree

                    // Percentages are computed only for a positive total and non-negative parts;
                    // otherwise -1 is passed. For example, total 200, used 50 and free 150 give
                    // 25.0 and 75.0.
                    val percent = total > 0 && used >= 0 && free >= 0

                    // The lock is released before the labels are posted, so user input is accepted
                    // again as soon as the metrics are read.
                    unlock()

                    VisorGuiUtils.eventQueue({
                        totalLb.setMemory(total)
                        usedLb.setMemory(used)
                        usedPrLb.setPercentPositive(if (percent) used * 100.0 / total else -1)
                        freeLb.setMemory(free)
                        freePrLb.setPercentPositive(if (percent) free * 100.0 / total else -1)
                    })
                }
                catch {
                    case e: AccessControlException =>
                        failed(e)

                    // For HDFS the connection is dropped, and for GGFS the grid model is
                    // refreshed, so that file system can leave the available list before the
                    // fallback navigation prunes the histories.
                    case e: java.io.IOException =>
                        fs.protocol match {
                            case VisorFileProtocol.HDFS =>
                                hadoop.disconnect(fs.asInstanceOf[VisorHadoopFileSystem])

                            case VisorFileProtocol.GGFS =>
                                VisorGuiModel.cindy.refreshNow()

                            case _ => // No-op
                        }

                        failed(e)

                    case e: Exception =>
                        failed(e)
                }
            })
        }
    }

    /**
     * Updates location panel for the new active folder.
     *
     * @param folder New active folder.
     */
    private[fsmanager] def updateLocationPnl(folder: VisorFile) {
        // The button label follows the folder's file system, including jumps made through history
        // or the combo box.
        fssAct.setName(folder.fs.fullName)

        locationsHistory.addSelectedItemIndirect(folder)

        owner.updateActions()

        // Invalidating later lets the combo's width callback recompute against the new path.
        VisorGuiUtils.edtInvokeLater(() => {
            locationPnl.invalidate()
        })
    }

    /**
     * Updates selected files statistics.
     */
    private[this] def updateStatusBar() {
        // The size sums lengths over every selected row; for example, rows of 10 and 30 bytes show
        // 40.
        val rows = tbl.getSelectedRows

        selFilesCnt.setNumberTitled("Selected items:", rows.size)
        selFilesSz.setMemoryTitled("Selected files size:", rows.map(row => mdl.getFileAt(row).length).sum)
    }

    /**
     * Go up in folder hierarchy.
     */
    def levelUp()  {
        val curFolder = mdl.getCurrentFolder

        // At a root, parent is None and nothing happens.
        curFolder.parent match {
            case Some(parent) =>
                // The folder just left is preselected in the parent, so the user sees where they
                // came from.
                setCurrentFolder(parent, navigation = true, locations = true, filesToSelect = Seq(curFolder))
            case None => // No-op
        }
    }

    /**
     * Go to local home folder.
     */
    def goHome() = setCurrentFolder(VisorLocalFileSystem.home, navigation = true, locations = true)

    /**
     * Enters selected folder or goes up if parent entry is selected.
     */
    private[this] def enterFolder() {
        // Double-click or Enter does nothing while locked or with no row selected.
        if (!locked) {
            val row = tbl.getSelectedRow

            if (row >= 0) {
                val file = mdl.getFileAt(row).file

                if (file == mdl.getCurrentFolder)
                    levelUp()
                else
                    setCurrentFolder(file, navigation = true, locations = true)
            }
        }
    }

    /**
     * Cleanup panel.
     */
    def cleanup() {
        mdl.cleanup()
    }

    /**
     * Mark or unmark this folders panel as active one.
     *
     * @param active Whether to mark or unmark it as active.
     */
    def markActive(active: Boolean) {
        // Called by the owner, which decides which panel is active.
        activeLb.setVisible(active)
    }

    /**
     * @param e Focus event.
     */
    @impl def focusGained(e: FocusEvent) {
        // Focus loss needs no handling because the other panel takes over activity when it gains
        // focus.
        owner.setActivePnl(this)
    }

    /**
     * @param e Focus event.
     */
    @impl def focusLost(e: FocusEvent) {
        // No-op
    }

    /**
     * @return `True` if this panel should not react on user input.
     */
    def locked: Boolean = owner.locked || mdl.locked

    /**
     * History of visited folders with ability to go back and forward.
     */
    class VisorNavigationHistory() {
        /**
         * Starts as a one-element history positioned on the initial folder.
         */
        private[this] var hist = Seq(initialFolder)

        private[this] var histIdx = 0

        /**
         * Adds folder to history if it differs from the current one.
         *
         * @param folder Folder to add.
         */
        def add(folder: VisorFile) {
            assert(folder != null)

            // The folder is compared with the current entry by full name, so adding the same folder
            // twice in a row is ignored.
            val changed = hist.lift(histIdx) match {
                case Some(last) => last.fullName != folder.fullName
                case None => true
            }

            if (changed) {
                // Entries after the current index are discarded. For example, from [A, B, C] at
                // index 1, adding D gives index 2 and [A, B, D].
                histIdx += 1

                hist = hist.take(histIdx) ++ Seq(folder)
            }
        }

        /**
         * Goes back or forward in history.
         *
         * @param direction History navigation direction.
         */
        def go(direction: VisorDirection) {
            // The index is moved before navigating, and navigation=false keeps the move itself out
            // of the history.
            if (!locked && canGo(direction)) {
                direction match {
                    case BACK => histIdx -= 1
                    case FORWARD => histIdx += 1
                }

                setCurrentFolder(hist(histIdx), navigation = false, locations = true)
            }
        }

        /**
         *
         * @param direction History navigation direction.
         * @return `True` if can go into specified direction.
         */
        def canGo(direction: VisorDirection): Boolean = {
            // Back needs an entry before the index, and forward needs one after it.
            if (hist.isEmpty)
                false
            else
                direction match {
                    case BACK => histIdx > 0
                    case FORWARD => histIdx < hist.size - 1
                }
        }

        /**
         * Filters out locations with file systems that currently not available in topology.
         */
        def prune() {
            // Entries whose file system is unavailable are removed and the index is clamped to the
            // new end. For example, [A, B, C] at index 2 losing C becomes [A, B] at index 1.
            val fss = availableFss()

            val newHistory = hist.filter(file => fss.contains(file.fs))

            val sz = newHistory.size

            if (hist.size > sz) {
                hist = newHistory

                if (histIdx >= sz)
                    histIdx = sz - 1
            }
        }
    }

    /**
     * Circular location history.
     *
     * @param cap Maximum locations number.
     */
    private class VisorLocationHistoryCircular(cap: Int) extends DefaultComboBoxModel {
        assert(cap > 0)

        // Suppresses folder change while model is updated programmatically.
        private var externalUpdate = true

        // The model is seeded with the initial folder so the combo never starts empty.
        addElement(initialFolder)

        /**
         * Adds element if absent, dropping the oldest one above capacity.
         *
         * @param item Element to add.
         */
        override def addElement(item: scala.Any) {
            // Duplicates, judged by the model's equality lookup, are ignored. Above capacity the
            // oldest, first element is evicted: adding a 16th folder removes index 0.
            if (getIndexOf(item) < 0) {
                super.addElement(item)

                if (getSize > cap)
                   removeElementAt(0)
            }
        }

        /**
         * Selects item and changes current folder unless updated programmatically.
         *
         * @param item Item to select.
         */
        override def setSelectedItem(item: scala.Any) {
            super.setSelectedItem(item)

            // Only a user selection in the combo navigates; locations=false because the item is
            // already in this model.
            if (!externalUpdate && !locked)
                setCurrentFolder(item.asInstanceOf[VisorFile], navigation = true, locations = false)
        }

        /**
         * Adds and selects item without changing current folder.
         *
         * @param item Item to select.
         */
        def addSelectedItemIndirect(item: Any) {
            // The flag is raised only around the selection and always lowered afterwards, so later
            // combo picks by the user navigate again.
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
         * Filters out locations with file systems that currently not available in topology.
         */
        def prune() {
            // The flag prevents the re-selection below from triggering navigation during the
            // rebuild.
            externalUpdate = true

            try {
                val fss = availableFss()

                val goodLocations = (0 until locationsHistory.getSize).map(
                    ix => locationsHistory.getElementAt(ix).asInstanceOf[VisorFile]).filter(file => fss.contains(file.fs)
                )

                // The model is rebuilt only when something was filtered out. Surviving entries
                // keep their order and the last one is selected; if none survive, the local home
                // folder is added so the combo is not left empty.
                if (locationsHistory.getSize > goodLocations.size) {
                    removeAllElements()

                    if (goodLocations.nonEmpty) {
                        goodLocations.zipWithIndex.foreach(elem =>
                            insertElementAt(elem._1, elem._2)
                        )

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

    /**
     * Action that select file system.
     */
    private class SelectFileSystemAction(fs: VisorFileSystem) extends AbstractAction with VisorAction {
        /**
         * The action's name and tooltip are both the file system's full name.
         */
        private val fsName = fs.fullName

        set(fsName, fsName)

        @impl protected def act(evt: ActionEvent) {
            // Selecting a file system jumps to its root and records the jump in both histories.
            fssAct.setName(fsName)

            setCurrentFolder(fs.root, navigation = true, locations = true)
        }
    }
}
