package org.renvano.visor.gui.dialogs.threaddump

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.utils.VisorGuiDebuggable
import org.jetbrains.annotations.Nullable
import sun.management.ThreadInfoCompositeData
import java.awt.{Dimension, Window}
import java.awt.event.{ItemEvent, ItemListener, WindowEvent}
import java.io.{File, FileInputStream, FileNotFoundException, FileOutputStream, InvalidClassException, ObjectInputStream,
    ObjectOutputStream, ObjectStreamClass}
import java.lang.management.ThreadInfo
import java.text.SimpleDateFormat
import java.util.{Date, UUID}
import javax.management.openmbean.CompositeData
import javax.swing.{JFileChooser, JPanel, JSplitPane, SwingConstants}
import javax.swing.event._

import scala.collection.mutable.ArrayBuffer

/**
 * Thread dump dialog.
 *
 * @param nid Node ID this thread dump was taken for.
 * @param infos Thread dump to show.
 * @param deadlockedIds Array of deadlocked thread IDs - can be `null`.
 * @param win Parent window.
 */
final class VisorThreadDumpDialog(
    private[this] var nid: UUID,
    infos: Array[ThreadInfo], @Nullable deadlockedIds: Array[Long], win: Window)
    extends VisorDialog(win)
    with VisorGuiDebuggable
    with VisorDynamicTableModelListener {
    /** Own dialog's width. */
    private[this] val WIDTH = 1150
    
    /** Data snapshot's timestamp. */
    private[this] var timestamp = System.currentTimeMillis

    /** Non open MBean classes that may appear in a snapshot file. */
    private[this] val SNAPSHOT_CLASSES = Set(
        "java.lang.String",
        "java.lang.Number",
        "java.lang.Boolean",
        "java.lang.Character",
        "java.lang.Byte",
        "java.lang.Short",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Float",
        "java.lang.Double",
        "java.lang.Void",
        "java.math.BigDecimal",
        "java.math.BigInteger",
        "java.util.Date",
        "java.util.TreeMap",
        "java.util.UUID",
        "javax.management.ObjectName"
    )

    /**
     * Checks whether class with given name may appear in a snapshot file.
     *
     * @param name Class name.
     */
    private[this] def isSnapshotClass(name: String): Boolean = {
        val elem =
            if (name.startsWith("[")) {
                val e = name.dropWhile(_ == '[')

                if (e.startsWith("L") && e.endsWith(";")) e.substring(1, e.length - 1) else null
            }
            else
                name

        elem == null || elem.startsWith("javax.management.openmbean.") || SNAPSHOT_CLASSES.contains(elem)
    }

    /**
     * Selection and data change listener.
     */
    private[this] def onTableSelectionOrDataChange() {
        var selRows = tbl.getSelectedRows
        
        selLb.setStyledText(VisorFormat.styledSelected(selRows.length))
        
        txtAreaHili.removeAllHighlights()
        
        val filterLen = mdl.filterLen
        
        if (selRows.length == 0) {
            val buf = new ArrayBuffer[Int](mdl.getRowCount)
            
            for (i <- 0 until mdl.getRowCount) {
                buf += i
            }
            
            selRows = buf.toArray
        }
        
        if (selRows.length > 0) {
            val sb = new StringBuilder(512 * selRows.length)
            
            var offset: Int = 0
            
            val hiliPositions = ArrayBuffer.empty[Int]
            
            selRows.foreach(row => {
                val s = mdl.stackTrace(row)
                
                if (filterLen > 0)
                    hiliPositions += s.toLowerCase.indexOf(mdl.filterText) + offset
                
                sb.append(s)
                
                offset += s.length
            })
            
            txtArea.setText(sb.toString())
            
            hiliPositions.foreach(
                pos => txtAreaHili.addHighlight(pos, pos + filterLen, txtAreaHiLiPainter)
            )
                
            // Enable actions.
            copyAct.setEnabled(true)
        }
        else {
            // Clear and disable.
            txtArea.setText("")
            
            // Disable actions.
            copyAct.setEnabled(false)
        }
        
        // Position caret at the beginning and scroll to it.
        txtArea.setCaretPosition(0)        
    }

    /**
     * Loads thread dump snapshot from file.
     */
    private[this] def load() {
        val fc = VisorGuiUtils.fileChooser("Choose File To Load Snapshot", JFileChooser.OPEN_DIALOG,
            Some(new File(GridUtils.getRenvaNoHome)), VisorGuiUtils.DUMP_FILES_FILTER)

        if (fc.showDialog(this, "Load") == JFileChooser.APPROVE_OPTION) {
            val f = fc.getSelectedFile.getAbsolutePath

            try {
                val fis = new FileInputStream(f)

                try {
                    val in = new ObjectInputStream(fis) {
                        override protected def resolveClass(desc: ObjectStreamClass): Class[_] = {
                            if (!isSnapshotClass(desc.getName))
                                throw new InvalidClassException(desc.getName, "Unexpected class in snapshot file")

                            super.resolveClass(desc)
                        }
                    }

                    val infos = in.readObject().asInstanceOf[Array[CompositeData]].map(ThreadInfo.from)

                    val deadIds: Array[Long] = in.readObject().asInstanceOf[Array[Long]]

                    val ts = in.readObject().asInstanceOf[Long]

                    val nodeId = in.readObject().asInstanceOf[UUID]

                    timestamp = ts
                    nid = nodeId

                    mdl.update(infos, deadIds)
                }
                finally {
                    fis.close()
                }

                warnLbl.setText(if (mdl.deadlockedIds == null) "No deadlocks detected" else "Deadlocks are detected!")
                warnLbl.setIcon(if (mdl.deadlockedIds == null) null else VisorImages.icon16("sign_warning"))
                banner.updateLine1(makeNode(nid))
                banner.updateLine2(makeStyledIdleCnt(mdl.nonIncludedIdleCnt, timestamp))
            }
            catch {
                case e: FileNotFoundException =>
                    VisorMessageBox.omg(this, <span>Snapshot file "{f}" not found.</span>)

                case e: Exception =>
                    VisorMessageBox.omg(this, "Error loading snapshot file.", e)
            }
        }
    }

    /**
     * Save snapshot to file.
     */
    private[this] def save() {
        val fc = VisorGuiUtils.fileChooser("Choose File To Save Snapshot", JFileChooser.SAVE_DIALOG,
            filter = VisorGuiUtils.DUMP_FILES_FILTER)

        fc.setSelectedFile(
            new File(
                GridUtils.getRenvaNoHome,
                nid.toString.take(8).toUpperCase + "-" +
                    new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(timestamp)) + ".dump"
            )
        )

        if (fc.showDialog(this, "Save") == JFileChooser.APPROVE_OPTION) {
            var f = fc.getSelectedFile.getAbsolutePath

            if (!f.endsWith(".dump"))
                f += ".dump"

            val out = new ObjectOutputStream(new FileOutputStream(f))

            try {
                out.writeObject(mdl.data.map(ThreadInfoCompositeData.toCompositeData))

                out.writeObject(mdl.deadlockedIds)

                out.writeObject(timestamp)

                out.writeObject(nid)
            }
            catch {
                case e: Throwable => VisorMessageBox.omg(this, "Error saving snapshot file.", e)
            }
            finally {
                out.close()
            }
        }
    }

    /**
     * Creates formatted title.
     *
     * @param cnt Threads count to show.
     */
    private[this] def makeStyledTitle(cnt: Int): String =
        "Threads: {" + cnt + (":b}")

    /**
     *  Formats banner.
     *
     * @param cnt Count of idle threads.
     * @param time Date of thread dump.
     */
    private[this] def makeStyledIdleCnt(cnt: Int, time: Long) =
        "Taken on: {" + VisorFormat.ymdhms(timestamp).replace(":", "\\:") + ":b}" + "    Idle pool threads not included: {" +
            cnt + ":b}"

    /**
     * @param nid Node ID.
     */
    private[this] def makeNode(nid: UUID) =
        "Thread Dump For Node\\::b} " + nid.toString.toUpperCase + "{"

    // Models.
    private[this] val mdl = new VisorThreadsTableModel(WIDTH)

    private[this] val tbl = new VisorTable(mdl)

    mdl.dynamicListener = this

    private[this] val cb = new VisorCheckBox(
        "Show Idle Pool Threads",
        "Show Threads In Idle State",
        false
    )

    cb.setBorderPaintedFlat(true)
    cb.setSelected(false)
    cb.setFocusable(false)
    cb.setHorizontalTextPosition(SwingConstants.LEFT)

    cb.addItemListener(new ItemListener {
        @impl def itemStateChanged(e: ItemEvent) {
            mdl.setShowIdlePoolThreads(e.getStateChange == ItemEvent.SELECTED)

            banner.updateLine2(makeStyledIdleCnt(mdl.nonIncludedIdleCnt, timestamp))

            onTableSelectionOrDataChange()
        }
    })

    // Custom 'Load' action.
    private[this] val loadAction = VisorAction(
        "Load Snapshot",
        VisorGuiUtils.xmlElementToString(<html><b>Load</b> Snapshot</html>),
        "clock",
        act = _ => load()
    )

    // Custom 'Save' action.
    private[this] val saveAction = VisorAction(
        "Save Snapshot",
        VisorGuiUtils.xmlElementToString(<html><b>Save</b> Snapshot</html>),
        "clock",
        act = _ => save()
    )

    tbl.addPopup(
        // Include standard table actions.
        Option(Seq(
            saveAction,
            loadAction,
            null
        ) ++ tbl.popupActions)
    )

    private[this] val selLb = VisorStyledLabel(VisorFormat.styledSelected(0))

    private[this] val txtArea = new VisorTextArea()

    private[this] val txtAreaHili = new javax.swing.text.DefaultHighlighter

    private[this] val txtAreaHiLiPainter = new VisorBorderHighlightPainter(
        VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR,
        Some(VisorTheme.FILTER_HIGHLIGHT_BG_COLOR)
    )

    txtAreaHili.setDrawsLayeredHighlights(false)

    txtArea.setHighlighter(txtAreaHili)
    txtArea.setEditable(false)

    private[this] val copyAct = VisorAction(
        "Copy",
        VisorGuiUtils.xmlElementToString(<html><b>Copy</b> Thread Dump To Clipboard</html>),
        "clipboard_add",
        act = _ => VisorGuiUtils.copyToClipboard(txtArea.getText)
    )

    mdl.update(infos, deadlockedIds)

    // Warning label.
    private[this] val warnLbl = {
        val lbl = VisorStyledLabel(
            if (mdl.deadlockedIds == null) "No deadlocks detected"
            else "Deadlocks are detected!",
            if (mdl.deadlockedIds == null) null else VisorImages.icon16("sign_warning"))
        
        lbl
    }

    private[this] val titleLb = VisorStyledLabel(makeStyledTitle(mdl.getRowCount))

    mdl.addTableModelListener(new TableModelListener() {
        def tableChanged(e: TableModelEvent) {
            titleLb.setStyledText(makeStyledTitle(mdl.getRowCount))
        }
    })

    /** Select listener. */
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting)
                onTableSelectionOrDataChange()
        }
    })

    private[this] val txtAreaScroll = new JideScrollPane(txtArea)

    txtAreaScroll.setBorder(VisorTheme.TEXT_AREA_BORDER_NO_TOP)

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        VisorGuiUtils.xmlElementToString(<html>Dynamically <b>Filter</b> Table By Thread Name Or Stack Trace</html>)
    )

    private[this] val split = new VisorSplitPane(
        new JideScrollPane(tbl),
        txtAreaScroll,
        JSplitPane.VERTICAL_SPLIT)

    split.setDividerSize(8)

    /** Banner with dialog description. */
    private[this] val banner = new VisorDialogBanner(
        "thread",
        makeNode(nid),
        makeStyledIdleCnt(mdl.nonIncludedIdleCnt, timestamp)
    )

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]", "[][fill,grow][]10[]")
        .add(banner, "north")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]15[]15[]5[]push[]5[]15[]5[]15[]5[]")
        .add(titleLb)
        .add(selLb)
        .add(cb)
        .add(filterTf.nameLabel())
        .add(filterTf)
        .add(VisorButton(saveAction))
        .add(VisorButton(loadAction))
        .add(VisorButton(tbl.selectAllAction))
        .add(VisorButton(tbl.selectNoneAction))
        .add(VisorButton(tbl.copyRowsAction))
        .add(VisorButton(tbl.exportAction)).container)
        .add(split)
        .add(warnLbl, "left")
        .add(
            VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]")
                .add(VisorButton(copyAct))
                .add(VisorButton(closeAct))
            .container, "w pref!, center")

    /** Data updated listener. */
    override def updated(changed: Boolean) {
        super.updated(changed)

        if (changed) {
            VisorGuiUtils.eventQueue(onTableSelectionOrDataChange())
        }
    }

    setDefaultAction(copyAct)
    setEscAction(closeAct)
    setPreferredSize(new Dimension(WIDTH, 728))
    setMinimumSize(new Dimension(1050, 420))
}

/**
 * Thread dump waiting dialog.
 * 
 * @param nid Node ID thread dump is taken for.
 * @param win Parent window.
 */
class VisorThreadDumpProgressDialog(nid: UUID, win: Window)
    extends VisorDialog(win, false)
    with VisorGuiDebuggable {
    /** Nothing we want to react right now. */
    override def windowClosing(e: WindowEvent) {}

    assert(nid != null)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[center]", "[]10[]")
        .add(VisorStyledLabel("Getting thread dump from node: {" + nid.toString.toUpperCase + ":b}"))
        .add(VisorStyledLabel(VisorImages.icon24("loader.gif")))

    setResizable(false)
}
