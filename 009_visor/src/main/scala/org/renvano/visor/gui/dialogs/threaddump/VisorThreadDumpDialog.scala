/*
 * Shows one node's thread dump in a dialog. A filterable table of threads sits on top, and below
 * it are the stack traces of the selected rows, or of every row when nothing is selected, with the
 * filter match highlighted. The table model is filled from the ThreadInfo array and deadlocked ids
 * at construction, and again whenever a snapshot file is loaded. The idle-thread checkbox, the
 * selection listener and the model's dynamic-listener callback all end in
 * onTableSelectionOrDataChange, which rebuilds the text pane. Snapshots are Java-serialized as
 * four objects in a fixed order, and load reads them back in that same order. A second dialog
 * shows a loader image while a dump is fetched and ignores window-closing requests.
 */
package org.renvano.visor.gui.dialogs.threaddump

import java.awt.{Dimension, Window}
import java.awt.event._
import java.io._
import java.lang.management.ThreadInfo
import java.text.SimpleDateFormat
import java.util.{Date, UUID}
import javax.management.openmbean.CompositeData
import javax.swing._
import javax.swing.event._
import javax.swing.text.DefaultHighlighter

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.GridUtils._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorDynamicTableModelListener, VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.utils.VisorGuiDebuggable
import org.jetbrains.annotations.Nullable
import sun.management.ThreadInfoCompositeData

import scala.collection.mutable.ArrayBuffer

/**
 * Threads dump dialog.
 */
final class VisorThreadDumpDialog(
    private[this] var nid: UUID,
    infos: Array[ThreadInfo],
    @Nullable deadlockedIds: Array[Long],
    win: Window) extends VisorDialog(win: Window) with VisorGuiDebuggable
        with VisorDynamicTableModelListener {
    /** Initial width. */
    private[this] val WIDTH = 1150

    /** Time when last snapshot taken. */
    private[this] var timestamp = System.currentTimeMillis()

    // Model.
    private[this] val mdl = new VisorThreadsTableModel(WIDTH)

    // Table.
    private[this] val tbl = new VisorTable(mdl, debug = true)

    // Registering the dialog as the model's dynamic listener makes model data changes call
    // updated, which redraws the stack-trace pane.
    mdl.dynamicListener = this
    mdl.sortableTable = tbl

    // 'Show idle pool threads' checkbox.
    private[this] val cb = new JCheckBox("Show Idle Pool Threads")

    cb.setBorderPaintedFlat(true)
    cb.setSelected(false)
    cb.setFocusable(false)
    cb.setHorizontalTextPosition(SwingConstants.LEFT)

    // Changing the checkbox changes which rows the model includes, so the banner's hidden-idle
    // count and the text pane are refreshed after the model is told.
    cb.addItemListener(new ItemListener {
        @impl def itemStateChanged(e: ItemEvent) {
            mdl.setShowIdlePoolThreads(e.getStateChange == ItemEvent.SELECTED)

            // banner is declared further down, but this runs only on user events after
            // construction, when the field is already set.
            banner.updateLine2(makeStyledIdleCnt(mdl.nonIncludedIdleCnt, timestamp))

            onTableSelectionOrDataChange()
        }
    })

    private[this] val loadAction = VisorAction(name = "Load Snapshot", icon = "clock",
        tooltip = "<html><b>Load</b> Snapshot</html>", body = _ => load())

    private[this] val saveAction = VisorAction(name = "Save Snapshot", icon = "clock",
        tooltip = "<html><b>Save</b> Snapshot</html>", body = _ => save())

    // The snapshot save and load actions are placed ahead of the table's built-in popup actions.
    tbl.addPopup(Option(Seq[VisorAction](saveAction, loadAction, null) ++ tbl.popupActions))

    private[this] val selLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    private[this] val txtArea  = new VisorTextArea()
    private[this] val txtAreaHili = new DefaultHighlighter
    /**
     * Filter matches in the text pane are drawn with the theme's filter-highlight border and
     * background colours.
     */
    private[this] val txtAreaHiLiPainter =
        new VisorBorderHighlightPainter(VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR, Some(VisorTheme.FILTER_HIGHLIGHT_BG_COLOR))

    // With layered highlights off, each highlight is painted over the whole range of text it
    // covers.
    txtAreaHili.setDrawsLayeredHighlights(false)

    txtArea.setHighlighter(txtAreaHili)
    txtArea.setEditable(false)

    private[this] val copyAct = VisorAction(name = "Copy", tooltip = "<html><b>Copy</b> Thread Dump To Clipboard</html>",
        icon = "clipboard_add", body = _ => VisorGuiUtils.copyToClipboard(txtArea.getText))

    // Initial property update.
    mdl.update(infos, deadlockedIds)

    // Deadlock warning.
    private[this] val warnLbl = new JLabel()

    // A null deadlocked-id array in the model means no deadlock. Any non-null value shows the
    // warning text and icon.
    warnLbl.setText(if (mdl.deadlockedIds == null) "No deadlocks detected" else "Deadlocks are detected!")
    warnLbl.setIcon(if (mdl.deadlockedIds == null) null else VisorImages.icon16("sign_warning"))

    // Dialog label.
    private[this] val titleLb = VisorStyledLabel(makeStyledTitle(mdl.getRowCount))

    mdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            // The title tracks the model's current row count, so it follows filtering and the
            // idle-thread toggle as well as new data.
            titleLb.setStyledText(makeStyledTitle(mdl.getRowCount))
        }
    })

    // Table row selection listener.
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            // Skip intermediate events.
            if (!evt.getValueIsAdjusting)
                // Selection changes reach the text pane only through this listener. updated
                // handles data changes.
                onTableSelectionOrDataChange()
        }
    })

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        "<html>Dynamically <b>Filter</b> Table By Thread Name Or Stack Trace</html>")

    // Split.
    private[this] val split = new JSplitPane(JSplitPane.VERTICAL_SPLIT)

    split.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0))
    split.setDividerSize(8)
    split.setContinuousLayout(true)
    // Resize weight 0.5 splits any extra height evenly between the table and the text pane.
    split.setResizeWeight(.5)

    split.setTopComponent(new JideScrollPane(tbl))
    split.setBottomComponent(new JideScrollPane(txtArea))

    // VisorDialog banner (header).
    private[this] val banner = new VisorDialogBanner(
        "thread",
        makeNode(nid),
        makeStyledIdleCnt(mdl.nonIncludedIdleCnt, timestamp))

    // Layout.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[][fill,grow][]10[]")
        .add(banner, "north")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[]15[]5[]push[]5[]15[]5[]15[]5[]")
                // Row #1.
                .add(titleLb)
                .add(selLb)
                .add(cb)
                .add(filterTf.nameLabel)
                .add(filterTf)
                .add(VisorButton(saveAction))
                .add(VisorButton(loadAction))
                .add(VisorButton(tbl.selectAllAction))
                .add(VisorButton(tbl.selectNoneAction))
                .add(VisorButton(tbl.copyRowsAction))
                .add(VisorButton(tbl.exportAction))
                .container)
        .add(split)
        .add(warnLbl, "left")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
                .add(VisorButton(copyAct))
                .add(VisorButton(closeAct))
                .container,
            "w pref!, center")

    // Copy is the default action and Escape closes the dialog.
    setDefaultAction(copyAct)
    setEscAction(closeAct)

    setPreferredSize(new Dimension(WIDTH, 728))
    setMinimumSize(new Dimension(1050, 420))

    /**
     *
     * @param changed `True` if data changed, `false` only if selection changed.
     */
    override def updated(changed: Boolean) {
        // Only data changes rebuild the text here, because pure selection changes already arrive
        // through the selection listener. The rebuild is queued on the event queue.
        super.updated(changed)

        if (changed)
            VisorGuiUtils.eventQueue {
                onTableSelectionOrDataChange()
            }
    }

    /**
     * Load thread dump.
     */
    private[this] def load() {
        // The chooser starts in the RenvaNo home directory and shows only dump files.
        val fc = VisorGuiUtils.fileChooser(
            "Choose File To Load Snapshot",
            JFileChooser.OPEN_DIALOG,
            Some(new File(getRenvaNoHome)),
            VisorGuiUtils.DUMP_FILES_FILTER
        )

        if (fc.showDialog(this, "Load") == JFileChooser.APPROVE_OPTION) {
            val f = fc.getSelectedFile.getAbsolutePath

            var fis: FileInputStream = null

            try {
                // Reads follow the order save writes: the CompositeData array, the deadlocked ids,
                // the timestamp, then the node id. A wrong cast, a missing object or a rejected
                // class is caught below and reported in an error box.
                fis = new FileInputStream(f)
                val in = snapshotInputStream(fis)

                val infos = in.readObject().asInstanceOf[Array[CompositeData]].map(ThreadInfo.from)
                val deadIds = in.readObject().asInstanceOf[Array[Long]]
                val ts = in.readObject().asInstanceOf[Long]
                nid = in.readObject().asInstanceOf[UUID]

                timestamp = ts

                // All objects are read and converted before any field is touched, so a failed read
                // keeps the previous dump on screen. The model, warning label and both banner
                // lines are then refreshed from the loaded values.
                mdl.update(infos, deadIds)

                warnLbl.setText(
                    if (mdl.deadlockedIds == null) "No deadlocks detected" else "Deadlocks are detected!")
                warnLbl.setIcon(
                    if (mdl.deadlockedIds == null) null else VisorImages.icon16("sign_warning"))

                banner.updateLine1(makeNode(nid))
                banner.updateLine2(makeStyledIdleCnt(mdl.nonIncludedIdleCnt, timestamp))
            }
            catch {
                case e: Throwable =>
                    VisorMessageBox.omg(this, "Error loading snapshot file.", e)
            }
            finally {
                if (fis != null)
                    fis.close()
            }
        }
    }

    /**
     * Creates object stream that reads only classes that make up a snapshot file.
     *
     * @param in Underlying stream.
     */
    private[this] def snapshotInputStream(in: InputStream): ObjectInputStream = new ObjectInputStream(in) {
        // resolveClass strips array brackets and the L...; wrapper to find the package. For
        // example, "[Ljavax.management.openmbean.CompositeData;" gives the package
        // javax.management.openmbean, and "[J" (a long array) counts as a primitive array.
        override protected def resolveClass(desc: ObjectStreamClass): Class[_] = {
            val name = desc.getName
            val elem = name.dropWhile(_ == '[')
            val cls = if (elem.startsWith("L") && elem.endsWith(";")) elem.substring(1, elem.length - 1) else elem
            val dot = cls.lastIndexOf('.')
            val pkg = if (dot > 0) cls.substring(0, dot) else ""

            val primArr = name.startsWith("[") && elem.length == 1

            // Packages must match this set exactly, so a subpackage such as java.util.concurrent,
            // or a class with no package, is rejected unless it is a primitive array.
            if (!primArr && !Set("java.lang", "java.util", "javax.management", "javax.management.openmbean").contains(pkg))
                throw new InvalidClassException(name, "Unexpected class in snapshot file")

            super.resolveClass(desc)
        }
    }

    /**
     * Save thread dump.
     */
    private[this] def save() {
        val fc = VisorGuiUtils.fileChooser(
            "Choose File To Save Snapshot",
            JFileChooser.SAVE_DIALOG,
            filter = VisorGuiUtils.DUMP_FILES_FILTER,
            selMode = JFileChooser.FILES_ONLY
        )

        // The suggested file name is the first eight characters of the node id in upper case, plus
        // the snapshot time formatted as yyyyMMdd-HHmmss, for example 1A2B3C4D-<time>.dump.
        fc.setSelectedFile(new File(getRenvaNoHome,
            nid.toString.take(8).toUpperCase + "-" +
                new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(timestamp)) + ".dump"))

        if (fc.showDialog(this, "Save") == JFileChooser.APPROVE_OPTION) {
            val f = fc.getSelectedFile.getAbsolutePath

            // ".dump" is appended when the chosen name lacks it, so saved files match the filter
            // that load uses.
            val out = new ObjectOutputStream(
                new FileOutputStream(if (f.endsWith(".dump")) f else f + ".dump"))

            try {
                // Each ThreadInfo is stored as CompositeData, which load turns back with
                // ThreadInfo.from. The timestamp is boxed as java.lang.Long and the id is a
                // java.util.UUID, both within the packages load accepts.
                out.writeObject(mdl.data.map(ThreadInfoCompositeData.toCompositeData))
                out.writeObject(mdl.deadlockedIds)
                out.writeObject(timestamp)
                out.writeObject(nid)
            }
            catch {
                case e: Throwable =>
                    VisorMessageBox.omg(this, "Error saving snapshot file.", e)
            }
            finally {
                // The stream is closed whether or not the writes succeed.
                out.close()
            }
        }
    }

    /**
     * Refreshes selection label and shows stack traces of selected (or all) threads.
     */
    private[this] def onTableSelectionOrDataChange() {
        // This is a var because an empty selection is replaced by every row index.
        var selRows = tbl.getSelectedRows

        selLb.setStyledText(VisorFormat.styledSelected(selRows.size))

        // Clear highlights.
        txtAreaHili.removeAllHighlights()

        val filterLen = mdl.filterLen

        // With nothing selected, every row is shown in view order, from 0 to getRowCount - 1.
        if (selRows.size == 0) {
            val buf = new ArrayBuffer[Int](mdl.getRowCount)

            for (i <- 0 until mdl.getRowCount)
                buf += i

            selRows = buf.toArray
        }

        // This can still be empty when the model has no rows. In that case the pane is cleared and
        // Copy is disabled.
        if (selRows.size > 0) {
            val sb = new StringBuilder(512 * selRows.size)

            var offset = 0

            val hiliPositions = ArrayBuffer.empty[Int]

            selRows.foreach(row => {
                val s = mdl.stackTrace(row)

                if (filterLen > 0)
                    // Only the first match in each trace is highlighted. It is found in a
                    // lowercased copy and shifted by the length of the traces before it. For
                    // example, with traces of 120 and 80 characters and a match at 10 in the
                    // second, the highlight starts at 130.
                    hiliPositions += s.toLowerCase.indexOf(mdl.filterText) + offset

                sb.append(s)

                offset += s.size
            })

            // The text is set before highlights are added, because the highlight positions refer
            // to the new content.
            txtArea.setText(sb.toString())

            hiliPositions.foreach(p =>
                txtAreaHili.addHighlight(p, p + filterLen, txtAreaHiLiPainter))

            copyAct.setEnabled(true)
        }
        else {
            txtArea.setText("")

            copyAct.setEnabled(false)
        }

        // Moving the caret to 0 scrolls the pane back to the first trace after each rebuild.
        txtArea.setCaretPosition(0)
    }

    /**
     * Make styled title.
     *
     * @param cnt Threads count.
     */
    private[this] def makeStyledTitle(cnt: Int) = {
        "Threads: {" + cnt + ":b}"
    }

    /**
     * Make styled idle count.
     *
     * @param cnt Idle threads count.
     * @param time Timestamp when was taken.
     */
    private[this] def makeStyledIdleCnt(cnt: Int, time: Long) = {
        "Taken on: {" + VisorFormat.ymdhms(timestamp).replace(":", "\\:") +
            ":b}    Idle pool threads not included: {" + cnt + ":b}"
    }

    /**
     *
     * @param nid Node id.
     */
    private[this] def makeNode(nid: UUID): String = {
        "Thread Dump For Node\\::b} " + nid.toString.toUpperCase + "{"
    }
}

/**
 * Threads dump in progress dialog.
 */
class VisorThreadDumpProgressDialog(
    nid: UUID,
    win: Window) extends VisorDialog(win: Window, false) with VisorGuiDebuggable {
    // A node id is required, because it is printed in the label below.
    assert(nid != null)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[center]", "[]10[]")
        .add(VisorStyledLabel("Getting thread dump from node: {" + nid.toString.toUpperCase + ":b}"))
        .add(VisorStyledLabel(VisorImages.icon24("loader.gif")))

    // The dialog keeps its packed size. Closing the window does nothing, so the dialog can only be
    // removed from code.
    setResizable(false)

    /**
     * @param e Closing event.
     */
    override def windowClosing(e: WindowEvent) {
        // No-op.
    }
}
