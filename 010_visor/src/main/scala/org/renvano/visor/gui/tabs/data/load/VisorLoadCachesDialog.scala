package org.renvano.visor.gui.tabs.data.load

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.gbh.VisorGridBagHelper
import java.awt.{Dimension, Window}
import java.util.UUID
import javax.swing.JLabel
import javax.swing.event.{TableModelEvent, TableModelListener}
import com.jidesoft.swing.JideScrollPane

/**
 * Dialog to show data loading progress.
 */
private final class VisorLoadCachesDialog(
    nids: Seq[UUID],
    names: Seq[String],
    win: Window,
    ttl: Long,
    values: Array[Any]
    ) extends VisorDialog(win) {
    /** Label to show number of success loaded caches. */
    private[this] val okLbl = VisorStyledLabel(makeStyledTitle("Succeeded", 0))

    /** Label to show number of failed caches. */
    private[this] val errLbl = VisorStyledLabel(makeStyledTitle("Failed", 0))

    /** Label to show number of pending caches. */
    private[this] val pendingLbl = VisorStyledLabel(makeStyledTitle("Pending", 0))

    /** Table model. */
    val mdl = new VisorLoadCachesTableModel(nids, names)

    // Replaces the zero counts the labels were built with by the model's current counts.
    updateLabels()

    // The listener is registered before mdl.start so that no change fired by the load is missed.
    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            updateLabels()
        }
    })

    // ttl is already in milliseconds here, because openFor converts it from seconds.
    mdl.start(ttl, values)

    val tbl = new VisorTable(mdl, true)

    tbl.setFocusable(false)
    tbl.setVisibleRowCount(5)
    tbl.addPopup()

    VisorGridBagHelper(this).add(List(
        new VisorDialogBanner("data_into.png", "Load Caches",
            makeStyledTitle("Cache Names", names.length) +
            "  " + makeStyledTitle("Nodes", mdl.nids().size)
        ) -> "xy=0:0, ha=nw, gw=5, wx=1.0, wy=0.0, fi=hor",
        okLbl -> "xy=0:1, in=10:10:0:0, an=sw",
        errLbl -> "xy=1:1, in=10:15:0:0, an=sw",
        pendingLbl -> "xy=2:1, in=10:15:0:0, an=sw",
        new JLabel() -> "xy=2:1, ha=se",
        VisorButton(tbl.copyRowsAction) -> "xy=3:1, an=se",
        VisorButton(tbl.exportAction) -> "xy=4:1, in=10:10:0:10, an=se",
        new JideScrollPane(tbl) -> "xy=0:2, in=5:10:0:9, xa=c, gw=5, wx=1.0, wy=1.0, fi=both",
        VisorButton(closeAct) -> "xy=0:3, in=10:10:10:10, gw=5, an=c"
    ))

    setPreferredSize(new Dimension(750, 295))
    setMinimumSize(new Dimension(700, 295))

    setDefaultAction(closeAct)
    setEscAction(closeAct)

    /**
     * Makes styled title.
     *
     * @param title Text of the title.
     * @param cnt Counter.
     */
    private[this] def makeStyledTitle(title: String, cnt: Int) =
        // For example, makeStyledTitle("Failed", 2) gives "Failed: {2:b}".
        title + ": {" + cnt +":b}"

    /**
     * Update labels with progress.
     */
    def updateLabels() {
        okLbl.setStyledText(makeStyledTitle("Succeeded", mdl.okCount))
        errLbl.setStyledText(makeStyledTitle("Failed", mdl.failedCount))
        pendingLbl.setStyledText(makeStyledTitle("Pending", mdl.pendingCount))
    }

    /**
     * Needed to clean up model resources.
     */
    override def close() {
        // Stops the model before the dialog itself is closed.
        mdl.stop()

        super.close()
    }
}

/**
 * Companion object.
 */
object VisorLoadCachesDialog {
    /**
     * Asks for loading parameters and opens progress dialog unless cancelled.
     */
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        // names must be non-empty, since its size sizes the parameters dialog and the banner
        // count.
        assert(names != null)
        assert(!names.isEmpty)

        val (ttl, values) = new VisorLoadCachesParamsDialog(win, names.size).showAndChooseParams()

        // A ttl of -1 means the parameters dialog was cancelled; otherwise seconds become
        // milliseconds, so 30 becomes 30000.
        if (ttl != -1)
            new VisorLoadCachesDialog(nids, names, win, ttl * 1000, values).centerShow()
    }
}
