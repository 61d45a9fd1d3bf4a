/*
 * Shows a titled panel of node action buttons and supplies the same actions as popup menu items
 * for a node selector. The constructor flags decide which buttons and menu entries exist. A
 * selection listener stores the selected node IDs and enables actions based on how many nodes are
 * selected. A model listener keeps `Start` in step with the connection state. Every action runs
 * against whatever `nodeIds` holds when it is clicked. `cleanup` must be called to detach both
 * listeners.
 */
package org.renvano.visor.gui.nodes.panels

import java.awt.{Component, GridLayout}
import java.util.UUID

import javax.swing._
import javax.swing.SwingUtilities._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.nodes.VisorNodesActions._
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener, VisorNodesPopupProducer, VisorNodesSelector}

/**
 * Panel with node action buttons.
 */
class VisorNodesActionsPanel(
    src: VisorNodesSelector,
    align: Int = SwingConstants.CENTER,
    val pingEnabled: Boolean = true,
    val restartEnabled: Boolean = true,
    val startEnabled: Boolean = true,
    val stopEnabled: Boolean = true,
    val vvmEnabled: Boolean = true,
    val licenseEnabled: Boolean = true,
    val gcEnabled: Boolean = true,
    val groupEnabled: Boolean = true,
    val tasksEnabled: Boolean = false,
    val cachesEnabled: Boolean = false,
    val hostEnabled: Boolean = false,
    val logEnabled: Boolean = false,
    val threadDumpEnabled: Boolean = false
) extends JPanel with VisorNodesPopupProducer {
    // The selector is needed both to register the selection listener during construction and to
    // remove it in `cleanup`.
    assert(src != null)

    /**
     * The row count is fixed, so the column count in the layout grows with the number of shown
     * buttons.
     */
    private[this] val ROWS = 2

    /** Currently selected node IDs. */
    @volatile private[this] var nodeIds = Seq.empty[UUID]

    /**
     * The field is volatile because the selection listener writes it and the action callbacks read
     * it.
     */
    private[this] val pingAct = VisorAction("Ping",
        "<html><b>Pings</b> Selected Nodes</html>",
        "hand_point.png") { _ =>
        // Each action passes the IDs selected at click time, and the window that contains this
        // panel as the parent for any dialog.
        pingNodes(nodeIds, windowForComponent(VisorNodesActionsPanel.this))
    }

    private[this] val restartAct = VisorAction("Restart",
        "<html><b>Restarts</b> Nodes</html>",
        "bullet_ball_glass_blue.png") { _ =>
        restartNodes(nodeIds, windowForComponent(VisorNodesActionsPanel.this))
    }

    private[this] val stopAct = VisorAction("Stop",
        "<html><b>Stops</b> Nodes</html>",
        "bullet_square_glass_red.png") { _ =>
        stopNodes(nodeIds, windowForComponent(VisorNodesActionsPanel.this))
    }

    private[this] val startAct = VisorAction("Start",
        "<html><b>Starts</b> New Nodes</html>",
        "bullet_triangle_glass_green.png") { _ =>
        startNodes(nodeIds, windowForComponent(VisorNodesActionsPanel.this))
    }

    private[this] val groupAct = VisorAction("Group",
        "<html><b>Groups</b> Nodes To The New Tab</html>",
        "link.png") { _ =>
        groupNodes(nodeIds, windowForComponent(VisorNodesActionsPanel.this))
    }

    private[this] val vvmAct = VisorAction("VisualVM",
        "<html>Opens <b>VisualVM</b> For Nodes</html>",
        "cup.png") { _ =>
        openVisualVM(nodeIds, windowForComponent(VisorNodesActionsPanel.this))
    }

    private[this] val gcAct = VisorAction("Run GC",
        "<html>Runs <b>GC</b> On Nodes</html>",
        "garbage_make_empty.png") { _ =>
        runGc(nodeIds, windowForComponent(VisorNodesActionsPanel.this))
    }

    private[this] val licAct = VisorAction("License",
        "<html>Open <b>License</b> Tab</html>",
        "id_card.png") { _ =>
        openLicense(nodeIds, windowForComponent(VisorNodesActionsPanel.this))
    }

    private[this] val tasksAct = VisorAction("Tasks",
        "<html>Open <b>Compute Grid</b> Tab</html>",
        "gear.png") { _ =>
        // `Tasks` and `Caches` open tabs on the global frame and take no parent window.
        VisorGuiManager.frame.openTaskTab(nodeIds)
    }

    private[this] val cachesAct = VisorAction("Caches",
        "<html>Open <b>Data Grid</b> Tab</html>",
        "data_copy.png") { _ =>
        VisorGuiManager.frame.openCachesTab(nodeIds)
    }

    private[this] val hostAct = hostAction(nodeIds.head)

    private[this] val logAct = logAction(nodeIds.head, windowForComponent(VisorNodesActionsPanel.this))

    private[this] val threadDumpAct = VisorAction("Threads",
        "<html>Show <b>Thread Dump</b> For Selected Node</html>",
        "thread.png") { _ =>
        // `nodeIds.head` only runs when this action is enabled, and it is enabled only for a
        // single selection (the `case 1` branch of `onChange`), so a node is always present.
        showThreadDump(nodeIds.head, windowForComponent(VisorNodesActionsPanel.this))
    }

    /** Enables actions according to the number of selected nodes. */
    private[this] val selLsnr = new VisorNodesSelectionListener {
        @impl def onChange(e: VisorNodesSelectionEvent) {
            // The IDs are stored before the enabled states change, so an enabled action never sees
            // an older selection.
            nodeIds = e.nodeIds

            nodeIds.size match {
                // With nothing selected, every action except `Start` is disabled (see `allFalse`).
                case 0 =>
                    allFalse()

                // With one node selected, every action follows its constructor flag.
                case 1 =>
                    enable(
                        pingF = pingEnabled,
                        restartF = restartEnabled,
                        stopF = stopEnabled,
                        startF = startEnabled,
                        groupF = groupEnabled,
                        vvmF = vvmEnabled,
                        gcF = gcEnabled,
                        licF = licenseEnabled,
                        tasksF = tasksEnabled,
                        cachesF = cachesEnabled,
                        hostF = hostEnabled,
                        logF = logEnabled,
                        threadDumpF = threadDumpEnabled
                    )

                // With two or more nodes, `License`, `Host`, `Log` and `Thread Dump` stay disabled
                // and the rest follow their flags.
                case _ =>
                    enable(
                        pingF = pingEnabled,
                        restartF = restartEnabled,
                        stopF = stopEnabled,
                        startF = startEnabled,
                        groupF = groupEnabled,
                        vvmF = vvmEnabled,
                        gcF = gcEnabled,
                        licF = false,
                        tasksF = tasksEnabled,
                        cachesF = cachesEnabled,
                        hostF = false,
                        logF = false,
                        threadDumpF = false
                    )
            }
        }
    }

    /** Model listener. */
    private[this] val mdlLsnr: VisorUpdateSource.Value => Unit = (src: VisorUpdateSource.Value) =>
        // The update goes through `VisorGuiUtils.eventQueue`. It only re-evaluates `Start` from
        // the current connection state.
        VisorGuiUtils.eventQueue {
            startAct.setEnabled(VisorGuiModel.cindy.isConnected)
        }

    // The layout uses two rows and half the action count as columns, rounded up, with 9-pixel
    // gaps. With the 8 default actions there are (8+1)/2 = 4 columns; with 7 actions there are
    // also 4 columns, leaving one cell empty.
    setLayout(new GridLayout(ROWS, (countActions + 1) / 2, 9, 9))

    // Buttons are added in this fixed order. GridLayout fills the top row first, then the bottom
    // row.
    if (pingEnabled) add(button(pingAct))
    if (restartEnabled) add(button(restartAct))
    if (stopEnabled) add(button(stopAct))
    if (startEnabled) add(button(startAct))
    if (groupEnabled) add(button(groupAct))
    if (vvmEnabled) add(button(vvmAct))
    if (gcEnabled) add(button(gcAct))
    if (licenseEnabled) add(button(licAct))
    if (tasksEnabled) add(button(tasksAct))
    if (cachesEnabled) add(button(cachesAct))
    if (hostEnabled) add(button(hostAct))
    if (logEnabled) add(button(logAct))
    if (threadDumpEnabled) add(button(threadDumpAct))

    setBorder(VisorGuiUtils.titledBorder("Node Actions"))

    // This runs before any listener is registered, so the panel starts with no selection: only
    // `Start` can be enabled, and only if the connection is up.
    allFalse()

    // Register listener.
    src.addListener(selLsnr)

    // Registered with `this` as the key; `cleanup` unregisters by the same key.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, mdlLsnr)

    /**
     * The menu is built once from the constructor flags. Its entries are the same action objects
     * as the buttons, so enabling an action affects both.
     */
    @impl val menus = buildMenu()

    /**
     * @return `Menu` items for this panel.
     */
    private[this] def buildMenu(): Seq[VisorAction] = {
        // Items are prepended, so the result runs in reverse order of the statements. With every
        // flag on: Restart, Stop, Start, separator, Ping, Group, VisualVM, Run GC, License.
        var res = List.empty[VisorAction]

        if (licenseEnabled) res = licAct :: res
        if (gcEnabled) res = gcAct :: res
        if (vvmEnabled) res = vvmAct :: res
        if (groupEnabled) res = groupAct :: res
        if (pingEnabled) res = pingAct :: res

        // Separator between lifecycle actions and the rest.
        if (!res.isEmpty && (startEnabled || stopEnabled || restartEnabled))
            // A `null` entry marks the separator position in the menu. It is added only when there
            // are actions on both sides of it.
            res = null :: res

        if (startEnabled) res = startAct :: res
        if (stopEnabled) res = stopAct :: res
        if (restartEnabled) res = restartAct :: res
        
        res
    }

    /**
     * Calculate number of actions.
     */
    private[this] def countActions(): Int = {
        // The count must match the buttons added below, or the grid gets too few or too many
        // columns.
        var cnt: Int = 0

        if (pingEnabled) cnt += 1
        if (restartEnabled) cnt += 1
        if (stopEnabled) cnt += 1
        if (startEnabled) cnt += 1
        if (groupEnabled) cnt += 1
        if (vvmEnabled) cnt += 1
        if (gcEnabled) cnt += 1
        if (licenseEnabled) cnt += 1
        if (tasksEnabled) cnt += 1
        if (cachesEnabled) cnt += 1
        if (hostEnabled) cnt += 1
        if (logEnabled) cnt += 1
        if (threadDumpEnabled) cnt += 1

        cnt
    }

    /**
     * Disables all actions except `Start`, which follows the connection state.
     */
    private[this] def allFalse() {
        pingAct.setEnabled(false)
        restartAct.setEnabled(false)
        stopAct.setEnabled(false)
        // `Start` is enabled only when its button exists and the model reports a connection. It
        // does not depend on any selection.
        startAct.setEnabled(startEnabled && VisorGuiModel.cindy.isConnected)

        groupAct.setEnabled(false)
        vvmAct.setEnabled(false)
        gcAct.setEnabled(false)
        licAct.setEnabled(false)
        tasksAct.setEnabled(false)
        cachesAct.setEnabled(false)
        hostAct.setEnabled(false)
        logAct.setEnabled(false)
        threadDumpAct.setEnabled(false)
    }

    /**
     * Sets actions enabled.
     *
     * @param pingF `Ping` action enabled flag.
     * @param restartF `Restart` action enabled flag.
     * @param stopF `Stop` action enabled flag.
     * @param startF `Start` action enabled flag.
     * @param groupF `Group` action enabled flag.
     * @param vvmF `VisualVM` action enabled flag.
     * @param gcF `Run GC` action enabled flag.
     * @param licF `License` action enabled flag.
     * @param tasksF `Tasks` action enabled flag.
     * @param cachesF `Caches` action enabled flag.
     * @param hostF `Host` action enabled flag.
     * @param logF `Log` action enabled flag.
     * @param threadDumpF `Thread Dump` action enabled flag.
     */
    private[this] def enable(
        pingF: Boolean,
        restartF: Boolean,
        stopF: Boolean,
        startF: Boolean,
        groupF: Boolean,
        vvmF: Boolean,
        gcF: Boolean,
        licF: Boolean,
        tasksF: Boolean,
        cachesF: Boolean,
        hostF: Boolean,
        logF: Boolean,
        threadDumpF: Boolean) {
        // The guards leave actions that have no button untouched. Those actions keep the disabled
        // state set by `allFalse`.
        if (pingEnabled) pingAct.setEnabled(pingF)
        if (restartEnabled) restartAct.setEnabled(restartF)
        if (stopEnabled) stopAct.setEnabled(stopF)
        if (startEnabled) startAct.setEnabled(startF)
        if (groupEnabled) groupAct.setEnabled(groupF)
        if (vvmEnabled) vvmAct.setEnabled(vvmF)
        if (gcEnabled) gcAct.setEnabled(gcF)
        if (licenseEnabled) licAct.setEnabled(licF)
        if (tasksEnabled) tasksAct.setEnabled(tasksF)
        if (cachesEnabled) cachesAct.setEnabled(cachesF)
        if (hostEnabled) hostAct.setEnabled(hostF)
        if (logEnabled) logAct.setEnabled(logF)
        if (threadDumpEnabled) threadDumpAct.setEnabled(threadDumpF)
    }

    /**
     * Creates button for given action.
     *
     * @param act Action to create button for.
     * @return Newly created button.
     */
    private[this] def button(act: VisorAction): Component = {
        val b = VisorButton(act)

        // All buttons share the alignment given to the constructor, which defaults to centered.
        b.setHorizontalAlignment(align)

        b
    }

    /**
     * Cleanups this panel. Must be called before this panel can be de-referenced
     * to avoid memory leaks.
     */
    def cleanup() {
        assert(selLsnr != null)

        // Without this removal, the selector keeps a reference to this panel through the listener.
        src.removeListener(selLsnr)

        // Also drops the model listener, so connection changes stop reaching this panel.
        VisorGuiModel.cindy.unregister(this)
    }
}
