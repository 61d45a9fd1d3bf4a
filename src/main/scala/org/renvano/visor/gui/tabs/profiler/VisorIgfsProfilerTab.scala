package org.renvano.visor.gui.tabs.profiler

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorHeaderLabel, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferencesTabType
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorCollectionUtils._

import java.util.UUID
import javax.swing.JTabbedPane

/**
 * IGFS profiler tab.
 *
 * @param owner Tabbed container.
 * @param name Tab name.
 * @param igfsName IGFS name to show stats for.
 * @param snapshot Profiler snapshot (if empty then profiler tab otherwise snapshot tab).
 */
class VisorIgfsProfilerTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    igfsName: String,
    snapshot: Option[VisorIgfsProfilerSnapshot]
) extends VisorDockableTab {
    assert(owner != null)
    assert(name != null)

    /** Is profiler or snapshot. */
    private[this] val isProfiler = snapshot.isEmpty

    /** Dock title. */
    override def dockTitle: String =
        if (snapshot.isDefined) snapshot.get.name else "Profiler: " + name

    /** Tab UI label. */
    @impl val label = VisorTabComponent(this, dockTitle, VisorIgfsProfilerTab.ICON)

    /** Tab tooltip. */
    @impl val tooltip = {
        <html><b>IGFS Profiler{if (isProfiler) "" else "Snapshot"}</b></html>
    }

    /** Preferences name. */
    @impl val prefName = "tabs.igfsProfiler"

    /** Preferences type. */
    override val prefType = VisorPreferencesTabType.IGFS_PROFILER

    @impl def onClosed() {
        if (isProfiler) {
            VisorGuiModel.cindy.removeListener(this)

            // Cleanup content.
            chartsPnl.cleanup()
        }

        profilerPnl.cleanup()
    }

    /** Head of panel with IGFS name. */
    private[this] val igfsNameLb = VisorHeaderLabel("IGFS:", <html>IGFS Instance <b>Name</b> => %s</html>)

    igfsNameLb.setString(igfsName)

    /** Head of panel with liveness info. */
    private[this] val timeLb =
        if (isProfiler)
            VisorHeaderLabel("Started:", <html>Profiling <b>Started At</b> => %s</html>)
        else
            VisorHeaderLabel("Taken:", <html>Snapshot <b>Taken At</b> => %s</html>)

    /** Head of panel with nodes count. */
    private[this] val fsNodesCntLb = VisorHeaderLabel("Nodes:", <html>IGFS Nodes <b>Count</b> => %s</html>)

    /** Head of panel with total capacity. */
    private[this] val fsTotalCapLb = VisorHeaderLabel("Total Capacity:", <html>IGFS <b>Total Capacity</b> => %s</html>)

    /** Head of panel with used space on IGFS. */
    private[this] val fsUsedSpaceLb = VisorHeaderLabel("Used Space:", <html>IGFS <b>Used Space</b> => %s</html>)

    /** Head of panel with used space on IGFS in percents. */
    private[this] val fsUsedSpacePrLb = VisorHeaderLabel("", <html>IGFS <b>Used Space</b>, %% => %s</html>)

    /** Head of panel with free space on IGFS. */
    private[this] val fsFreeSpacedLb = VisorHeaderLabel("Free Space:", <html>IGFS <b>Free Space</b> => %s</html>)

    /** Head of panel with free space on IGFS in percents. */
    private[this] val fsFreeSpacedPrLb = VisorHeaderLabel("", <html>IGFS <b>Free Space</b>, %% => %s</html>)

    /** Head of panel with number of folders. */
    private[this] val foldersCntLb = VisorHeaderLabel("Folders:", <html>IGFS <b>Number Of Folders</b> => %s</html>)

    /** Head of panel with used files count. */
    private[this] val filesCntLb = VisorHeaderLabel("Files:", <html>IGFS <b>Number Of Files</b> => %s</html>)

    /** Head of panel with open for read files count. */
    private[this] val filesOpenedForReadLb = VisorHeaderLabel("Files For Read:", <html>IGFS <b>Number Of Files</b> Opened For Read => %s</html>)

    /** Head of panel with open for write files count. */
    private[this] val filesOpenedForWriteLb = VisorHeaderLabel("Files For Write:", <html>IGFS <b>Number Of Files</b> Opened For Write => %s</html>)

    /** Headers. */
    private[this] val headers = Seq(
        fsNodesCntLb,
        fsTotalCapLb,
        fsUsedSpaceLb,
        fsUsedSpacePrLb,
        fsFreeSpacedLb,
        fsFreeSpacedPrLb,
        foldersCntLb,
        filesCntLb,
        filesOpenedForReadLb,
        filesOpenedForWriteLb
    )

    /** Charts panels with refresh rate. */
    private[this] lazy val chartsPnl = new  VisorIgfsProfilerChartsPanel(name, prefName, owner)

    /** Profiler panel. */
    private[this] val profilerPnl = new VisorIgfsProfilerPanel(name, snapshot)

    /** Nodes IDs. */
    @volatile private[this] var nodesIds = Seq[UUID](null) // Never empty fake value.

    {
        // Create basic layout.
        val mainLayout = VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]",
            if (isProfiler) "[]5[30%,fill,grow]10[70%,fill,grow]" else "[]5[fill,grow]")

        // Directly add content to tab.
        val topLayout = VisorMigLayoutHelper("ins 0, wrap", "[]↔[][]↔[][]↔[][][]↔[][]↔[][]push", "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48(VisorIgfsProfilerTab.ICON)), "spany 2, top, pad -8 0 0 0")
            .addNamed(igfsNameLb)
            .addNamed(fsNodesCntLb)
            .addNamed(fsUsedSpaceLb)

        val middleLayout = topLayout
            .add(fsUsedSpacePrLb)
            .addNamed(foldersCntLb)
            .addNamed(filesOpenedForReadLb)
            .addNamed(timeLb)
            .addNamed(fsTotalCapLb)
            .addNamed(fsFreeSpacedLb)

        val bottomLayout = middleLayout
            .add(fsFreeSpacedPrLb)
            .addNamed(filesCntLb)
            .addNamed(filesOpenedForWriteLb)
            .add(tabActionsButtons, "east")
            .container

        mainLayout
            .add(bottomLayout)
            .addIf(isProfiler, chartsPnl)
            .add(profilerPnl)

        if (snapshot.isEmpty) {
            timeLb.setMDHMS(System.currentTimeMillis())

            headers.foreach(_.na())
        }
        else {
            val snap = snapshot.get

            val m = snap.metrics

            val usedSpacePr =
                if (m.getTotalSpaceSize > 0)
                    m.getUsedSpaceSize * 100.0 / m.getTotalSpaceSize
                else
                    -1.0

            timeLb.setMDHMS(snap.takenAt)
            fsNodesCntLb.setBigNumber(snap.nodesCnt)
            fsTotalCapLb.setMemory(m.getTotalSpaceSize)
            fsUsedSpaceLb.setMemory(m.getUsedSpaceSize)
            fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)
            fsFreeSpacedLb.setMemory(m.getFreeSpaceSize)
            fsFreeSpacedPrLb.setPercentPositive(if (usedSpacePr < 0) -1 else 100 - usedSpacePr, 2)
            foldersCntLb.setBigNumber(m.getFoldersCount)
            filesCntLb.setBigNumber(m.getFilesCount)
            filesOpenedForReadLb.setBigNumber(m.getFilesOpenedForRead)
            filesOpenedForWriteLb.setBigNumber(m.getFilesOpenedForWrite)

            profilerPnl.refreshFilter()
        }
    }

    /**
     * Refreshes IGFS metrics, charts and profiler data.
     */
    @impl protected def updateTab() {
        // Update metrics.
        val igfss = VisorGuiModel.cindy.igfss.filterKeys((key) => key == igfsName)

        if (igfss.nonEmpty) {
            val (instanceName, igfs) = igfss.head

            val newNodesIds = VisorGuiModel.cindy.igfsNodes(instanceName)

            if (different(nodesIds, newNodesIds)) {
                nodesIds = newNodesIds

                chartsPnl.fireNodesChanged(nodesIds)
            }
            else
                chartsPnl.updateChartsAsync()

            val nodesCnt = newNodesIds.size

            val m = igfs.getMetrics

            val usedSpacePr =
                if (m.getTotalSpaceSize > 0)
                    m.getUsedSpaceSize * 100.0 / m.getTotalSpaceSize
                else
                    -1.0

            eventQueue {
                profilerPnl.refresh()

                label.setEnabled(true)
                fsNodesCntLb.setBigNumber(nodesCnt)
                fsTotalCapLb.setMemory(m.getTotalSpaceSize)
                fsUsedSpaceLb.setMemory(m.getUsedSpaceSize)
                fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)
                fsFreeSpacedLb.setMemory(m.getTotalSpaceSize - m.getUsedSpaceSize)
                fsFreeSpacedPrLb.setPercentPositive(if (usedSpacePr < 0) -1 else 100 - usedSpacePr, 2)
                foldersCntLb.setBigNumber(m.getFoldersCount)
                filesCntLb.setBigNumber(m.getFilesCount)
                filesOpenedForReadLb.setBigNumber(m.getFilesOpenedForRead)
                filesOpenedForWriteLb.setBigNumber(m.getFilesOpenedForWrite)
            }
        }
        else {
            eventQueue {
                if (label.isEnabled) {
                    label.setEnabled(false)

                    headers.foreach(_.na())

                    nodesIds = Seq[UUID](null)

                    chartsPnl.clear()
                    profilerPnl.refresh()
                }
            }
        }

        eventQueue {
            chartsPnl.headersActive(igfss.nonEmpty)
        }
    }

    /**
     * Focuses default control of profiler panel.
     */
    override protected def internalFocusDefaultActiveControl() {
        profilerPnl.focusDefaultActiveComponent()
    }

    if (isProfiler) {
        updateTabAsync()

        VisorGuiModel.cindy.addListener(this, updateTabAsync)
    }
    else
        hideRefreshButton()
}

object VisorIgfsProfilerTab {
    /** Tab icon. */
    final val ICON = "control_panel"
}
