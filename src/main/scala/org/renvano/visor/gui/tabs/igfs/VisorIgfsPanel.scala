package org.renvano.visor.gui.tabs.igfs

import java.awt.EventQueue
import java.util.UUID

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.VisorNodesActions
import org.renvano.visor.gui.{VisorCollectionUtils, VisorGuiManager, VisorGuiUtils}

import javax.swing.event.ListSelectionEvent

import org.apache.ignite.internal.visor.igfs.VisorIgfs

import VisorGuiUtils._
import VisorCollectionUtils._

/**
 * IGFS panel.
 */
class VisorIgfsPanel extends VisorPanel with VisorRelatedPanelObserver[String] with VisorRelatedPanelListener[UUID] with VisorCompoundUpdateListener {
    /** Last known nodes. */
    private var lastNodes: Seq[UUID] = Seq.empty[UUID]

    /** Last selected nodes. */
    private var lastSelNodes: Seq[UUID] = Seq.empty[UUID]

    /** Last selected igfss. */
    private var lastSelIgfs: Seq[String] = Seq(null)

    /**
      * @param related Related IDs.
      */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        lastSelNodes = related
    }

    /**
      * Formats message.
      *
      * @param action Action message part.
      * @param cnt IGFS instances count.
      */
    private def format(action: String, cnt: Int) = {
        <html>
            Are you sure you want to {action} for <b>{cnt}</b> IGFS {plural(cnt, "instance?", "instances?")}
        </html>
    }

    /** IGFS model. */
    private[this] val mdl = new VisorIgfsTableModel

    /** Configuration action. */
    private[this] val cfgAct = VisorAction("Config", icon = "environment_information") { _ =>
        selectedFileSystems.headOption.foreach(g => VisorIgfsConfigurationDialog.openFor(g.getName, lastSelNodes.headOption, win))
    }

    /** Whether connecting to IGFS is in progress. */
    @volatile private[this] var connectingToIgfs = false

    /** Group action. */
    private[this] val grpAct = VisorAction("Group", icon = "link") { _ =>
        selectedFileSystems.foreach(g => VisorNodesActions.createNodesGroup(VisorGuiModel.cindy.igfsNodes(g.getName),
            win, "Nodes of " + g.getName))
    }

    /** Reset metrics action. */
    private[this] val resetAct = VisorAction("Reset",
        <html>
            Reset <b>Metrics</b>
            For Selected IGFS Instances
        </html>
    , icon = "clock_history") { _ =>
        if (VisorMessageBox.ask(this, "Reset IGFS Metrics", format("reset metrics", lastSelIgfs.size)))
            VisorIgfsResetMetricsDialog.openFor(selectedFileSystems, win)
    }

    /** Open profiler action. */
    private[this] val profilerAct = VisorAction("Profiler",
        <html>
            Open <b>IGFS Profiler Tab</b>
            For Selected File Systems
        </html>
    , icon ="control_panel") { _ =>
        selectedFileSystems.foreach(igfs => VisorGuiManager.frame.openIgfsProfilerTab(igfs.getName, None))
    }

    /** Total count label. */
    private[this] val totalLb = VisorNumberLabel("File Systems:",
        <html>
            <b>Total Number</b>
            Of File Systems Showing => %s
        </html>,
        VisorGuiModel.cindy.igfss.size
    )

    /** Selected count label. */
    private[this] val selLb = VisorSelectedNumberLabel(
        <html>
            <b>Number Of Selected</b>
            File Systems => %s
        </html>
    )

    /** Table of igfs. */
    private[this] val tbl = VisorTable(mdl, "IgfsTab", totalLb, selLb)

    /** On change function. */
    private[this] def onChange() {
        VisorGuiUtils.eventQueue {
            val hasRows = mdl.getRowCount > 0

            val selIgfs = selectedFileSystems

            // Enable of disable controls.
            profilerAct.setEnabled(hasRows)
            resetAct.setEnabled(hasRows && selIgfs.nonEmpty)

            val single = selIgfs.size == 1

            grpAct.setEnabledAndTip(single,
                <span>
                    Open <b>Group Tab</b> With Nodes For Selected IGFS Instance
                </span>,

                <span>
                    Select <b>Single</b> IGFS Instance To Open Group Tab With Nodes For
                    Selected IGFS Instance
                </span>
            )

            cfgAct.setEnabledAndTip(single,
                <span>
                    Open <b>Config Dialog</b>
                    For Selected IGFS Instance
                </span>,

                <span>
                    Select <b>Single</b> IGFS Instance To Show Its Configuration
                </span>
            )

            val newNodes = VisorGuiModel.cindy.nodeIds
            val nodesChanged = different(lastNodes, VisorGuiModel.cindy.nodeIds)

            // Selections changed?
            val newSelIgfs = selIgfs.map(_.getName)
            val selIgfsChanged = different(lastSelIgfs, newSelIgfs)

            if (nodesChanged || selIgfsChanged) {
                if (nodesChanged)
                    lastNodes = newNodes

                if (selIgfsChanged)
                    lastSelIgfs = newSelIgfs

                fireFiltered(lastSelIgfs)
            }
        }
    }

    /**
      * Returns selected file systems. Must be called on AWT event thread.
      */
    private[this] def selectedFileSystems(): Seq[VisorIgfs] = {
        assert(EventQueue.isDispatchThread)

        mdl.selectedIgfss
    }

    /** Overlay message over table. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No IGFS Found"
    )

    mdl.addCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    /** IGFS table filter. */
    private[this] val filterTf = VisorTableFilterTextField(mdl,
        "Filter:",
        <html>
            Dynamically <b>Filter</b>
            IGFS Instances By Name
        </html>)

    {
        VisorMigLayoutHelper(this, "ins 0, wrap", "[fill, grow]", "[]5[fill,grow]")
            .add(
                VisorMigLayoutHelper("ins 0", "[]15[]15[][]15[]push[]15[]15[]15[]15[]5[]15[]5[]", "[center]")
                    .add(totalLb)
                    .add(selLb)
                    .addNamed(filterTf)
                    .add(new VisorLink(<html><u>IGFS Modes</u></html>,
                        <html>
                            Click To See <b>IGFS Modes Color Codes</b>
                        </html>,
                        _ => VisorIgfsModesColorsDialog.openFor(win)))
                    .addButton(cfgAct)
                    .addButton(profilerAct)
                    .addButton(grpAct)
                    .addButton(resetAct)
                    .addButton(tbl.selectAllAction)
                    .addButton(tbl.selectNoneAction)
                    .addButton(tbl.copyRowsAction)
                    .addButton(tbl.exportAction)
                    .container
            )
            .add(ovrMsg.layered)
    }

    {
        tbl.addSelectionListener((e: ListSelectionEvent) => {
            if (!e.getValueIsAdjusting && !isCompoundUpdate)
                onChange()
        })

        tbl.addPopup(Seq(
            cfgAct,
            profilerAct,
            grpAct,
            resetAct,
            null
        ) ++ tbl.popupActions)
    }

    /**
      * Updates data in data model. Must be called on AWT event thread.
      */
    def updatePanel() {
        // Skip refresh while connecting to IGFS.
        if (!connectingToIgfs)
            mdl.updateModel()
    }

    /**
      * Cleans up the model.
      */
    def cleanup() {
        mdl.cleanup()
    }

    /** Default focus component. */
    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }

    /** On visor compound update notifier. */
    @impl def updated() {
        onChange()
    }
}
