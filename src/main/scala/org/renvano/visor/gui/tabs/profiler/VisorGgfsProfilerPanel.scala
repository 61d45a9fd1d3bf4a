package org.renvano.visor.gui.tabs.profiler

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorOverlayBusyMessage, VisorPanel}
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.ggfs.profiler.VisorGgfsProfilerTableModel

/**
 * GGFS profiler panel: table of the profiler entries of one GGFS with its filter and, in real-time mode,
 * the actions that take a snapshot of the table into its own tab and clear the profiler logs.
 *
 * @param ggfsName GGFS name.
 * @param snapshot Snapshot to show or `None` for real-time data.
 */
class VisorGgfsProfilerPanel(ggfsName: String, snapshot: Option[VisorGgfsProfilerSnapshot]) extends VisorPanel {
    /** Profiler table model: the snapshot's one or a live one. */
    private[this] val mdl = snapshot.map(_.mdl).getOrElse(new VisorGgfsProfilerTableModel(ggfsName, false))

    private[this] val tbl = VisorTable(mdl)

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Profiler Data",
        "Was GGFS profiling enabled?")

    mdl.setOverlay(ovrMsg)

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Path Filter:",
        "<html>Dynamically <b>Filter</b> Profiler Table By Path</html>", Some(tbl))

    /** Take snapshot action. */
    private[this] val snapshotAct = VisorAction("Snapshot", "<html>Take <b>Snapshot</b> Of Profiler Data</html>",
        "camera") { _ =>
        VisorGuiModel.cindy.allGgfs.find(_._1.name == ggfsName).foreach { case (ggfs, nodes) =>
            VisorGuiManager.frame.openGgfsProfilerTab(ggfsName,
                Some(new VisorGgfsProfilerSnapshot(ggfsName, mdl.snapshot(), nodes.size, ggfs.metrics)))
        }
    }

    /** Clear profiler logs action. */
    private[this] val clearAct = VisorAction("Clear", "<html><b>Clear</b> Profiler Logs On GGFS Nodes</html>",
        "clock_history") { _ =>
        VisorGgfsProfilerClearDialog.openFor(ggfsName, win)
    }

    VisorMigLayoutHelper(this, "ins 0, wrap", "[][fill,grow][][]", "[]5[fill,grow]")
        .add(filterTf.nameLabel)
        .add(filterTf)
        .addIf(snapshot.isEmpty, VisorButton(snapshotAct))
        .addIf(snapshot.isEmpty, VisorButton(clearAct))
        .add(ovrMsg.layered, "spanx, growx")

    /**
     * Reloads profiler data (real-time mode only).
     */
    def refresh() {
        if (snapshot.isEmpty)
            mdl.refreshAsync(VisorGgfsProfilerPanel.MAX_ROWS)
    }

    /**
     * Shows the rows again through the current filter.
     */
    def refreshFilter() {
        mdl.filter(filterTf.getText)
    }

    /**
     * Frees resources: nothing is registered by this panel.
     */
    def cleanup() {
        // No-op.
    }

    override def focusDefaultActiveComponent() {
        tbl.requestFocusInWindow()
    }
}

/**
 * Companion object.
 */
object VisorGgfsProfilerPanel {
    /** Maximum number of rows to show. */
    final val MAX_ROWS = 1000
}
