package org.renvano.visor.gui.tabs.profiler

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorStyledLabel, VisorHeaderLabel}
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.VisorGuiUtils._
import javax.swing._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.images.VisorImages

/**
 * GGFS profiler tab.
 */
class VisorGgfsProfilerTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    ggfsName: String,
    snapshot: Option[VisorGgfsProfilerSnapshot]) extends VisorDockableTab {
    assert(owner != null)
    assert(name != null)

    /** Is snapshot or real-time mode */
    private[this] val isSnapshot = snapshot.isDefined

    /** */
    @impl val label = new VisorTabComponent(this, dockTitle, "control_panel", true)

    /** */
    @impl val tooltip: String = {
        <html><b>GGFS Profiler{if (isSnapshot) "Snapshot" else ""}</b></html>
    }

    /** */
    @impl val prefName = "tabs.ggfsProfiler"

    /** GGFS control panel header labels. */
    private[this] val ggfsNameLb = VisorHeaderLabel("GGFS:",
        <html>GGFS Instance <b>Name</b> => %s</html>)

    ggfsNameLb.setString(ggfsName)

    private[this] val timeLb = {
        if (isSnapshot)
            VisorHeaderLabel("Taken:", <html>Snapshot <b>Taken At</b> => %s</html>)
        else
            VisorHeaderLabel("Started:", <html>Profiling <b>Started At</b> => %s</html>)
    }

    private[this] val fsNodesCntLb = VisorHeaderLabel("Nodes:",
        <html>GGFS Nodes <b>Count</b> => %s</html>)

    private[this] val fsTotalCapLb = VisorHeaderLabel("Total Capacity:",
        <html>GGFS <b>Total Capacity</b> => %s</html>)

    private[this] val fsUsedSpaceLb = VisorHeaderLabel("Used Space:",
        <html>GGFS <b>Used Space</b> => %s</html>)

    private[this] val fsUsedSpacePrLb = VisorHeaderLabel("",
        <html>GGFS <b>Used Space</b> => %s</html>)

    private[this] val fsFreeSpacedLb = VisorHeaderLabel("Free Space:",
        <html>GGFS <b>Free Space</b> => %s</html>)

    private[this] val fsFreeSpacedPrLb = VisorHeaderLabel("",
        <html>GGFS <b>Free Space</b> => %s</html>)

    private[this] val foldersCntLb = VisorHeaderLabel("Folders:",
        <html>GGFS <b>Number Of Folders</b> => %s</html>)

    private[this] val filesCntLb = VisorHeaderLabel("Files:",
        <html>GGFS <b>Number Of Files</b> => %s</html>)

    private[this] val filesOpenedForReadLb = VisorHeaderLabel("Files For Read:",
        <html>GGFS <b>Number Of Files</b> Opened For Read => %s</html>)

    private[this] val filesOpenedForWriteLb = VisorHeaderLabel("Files For Write:",
        <html>GGFS <b>Number Of Files</b> Opened For Write => %s</html>)

    /** */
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

    /** */
    private[this] val profilerPnl = new VisorGgfsProfilerPanel(name, snapshot)

    // Header panel, charts panel in real-time mode and profiler panel.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", if (isSnapshot) "[]5[fill,grow]" else "[]5[30%,fill,grow]10[70%,fill,grow]")
        .add(new VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]15[][][]15[][]15[][]15[][]push", "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48("control_panel")), "spany 2, top, pad -8 0 0 0")
            .add(ggfsNameLb.nameLabel).add(ggfsNameLb)
            .add(fsNodesCntLb.nameLabel).add(fsNodesCntLb)
            .add(fsUsedSpaceLb.nameLabel).add(fsUsedSpaceLb)
            .add(fsUsedSpacePrLb)
            .add(foldersCntLb.nameLabel).add(foldersCntLb)
            .add(filesOpenedForReadLb.nameLabel).add(filesOpenedForReadLb)
            .add(timeLb.nameLabel).add(timeLb)
            .add(fsTotalCapLb.nameLabel).add(fsTotalCapLb)
            .add(fsFreeSpacedLb.nameLabel).add(fsFreeSpacedLb)
            .add(fsFreeSpacedPrLb)
            .add(filesCntLb.nameLabel).add(filesCntLb)
            .add(filesOpenedForWriteLb.nameLabel).add(filesOpenedForWriteLb)
            .add(tabActionsButtons, "east")
            .container
        )
        .addIf(!isSnapshot, chartsPnl)
        .add(profilerPnl)

    snapshot match {
        case Some(snap) =>
            val m = snap.metrics
            val usedSpacePr = if (m.totalSpaceSize > 0) m.usedSpaceSize * 100d / m.totalSpaceSize else -1d

            timeLb.setMDHMS(snap.takenAt)
            fsNodesCntLb.setBigNumber(snap.nodesCnt)
            fsTotalCapLb.setMemory(m.totalSpaceSize)
            fsUsedSpaceLb.setMemory(m.usedSpaceSize)
            fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)
            fsFreeSpacedLb.setMemory(m.freeSpaceSize)
            fsFreeSpacedPrLb.setPercentPositive(if (usedSpacePr < 0) -1 else 100 - usedSpacePr, 2)
            foldersCntLb.setBigNumber(m.foldersCount)
            filesCntLb.setBigNumber(m.filesCount)
            filesOpenedForReadLb.setBigNumber(m.filesOpenedForRead)
            filesOpenedForWriteLb.setBigNumber(m.filesOpenedForWrite)
            profilerPnl.refreshFilter()

        case None ⇒
            timeLb.setMDHMS(System.currentTimeMillis)

            headers.foreach(_.setString("n/a"))
    }

    // Listen for topology updates in real-time mode.
    if (!isSnapshot) {
        updateTabAsync()

        VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY,
            _ => updateTabAsync())
    }

    /** Charts panel with charts. */
    private[this] lazy val chartsPnl = new VisorGgfsProfilerChartsPanel(name, prefName, owner)

    /** Tab dock title. */
    override def dockTitle = {
        snapshot match {
            case Some(snap) ⇒ snap.name
            case None ⇒ "Profiler: %s".format(name)
        }
    }

    /**
     * Tab close callback.
     */
    @impl def onClosed() {
        if (!isSnapshot) {
            VisorGuiModel.cindy.unregister(this)

            chartsPnl.cleanup()
        }

        profilerPnl.cleanup()
    }

    /**
     * Refreshes this dock with data from the model.
     */
    @impl protected def updateTab() {
        val ggfss = VisorGuiModel.cindy.allGgfs.filter(t ⇒ t._1.name == ggfsName)

        if (ggfss.nonEmpty) {
            chartsPnl.updateChartsAsync()

            val (ggfs, nodes) = ggfss.head

            val nodesCnt = nodes.size

            val m = ggfs.metrics

            val usedSpacePr = if (m.totalSpaceSize > 0) m.usedSpaceSize * 100d / m.totalSpaceSize else -1d

            eventQueue {
                profilerPnl.refresh()

                label.setEnabled(true)

                fsNodesCntLb.setBigNumber(nodesCnt)
                fsTotalCapLb.setMemory(m.totalSpaceSize)
                fsUsedSpaceLb.setMemory(m.usedSpaceSize)
                fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)
                fsFreeSpacedLb.setMemory(m.totalSpaceSize - m.usedSpaceSize)
                fsFreeSpacedPrLb.setPercentPositive(if (usedSpacePr < 0) -1 else 100 - usedSpacePr, 2)
                foldersCntLb.setBigNumber(m.foldersCount)
                filesCntLb.setBigNumber(m.filesCount)
                filesOpenedForReadLb.setBigNumber(m.filesOpenedForRead)
                filesOpenedForWriteLb.setBigNumber(m.filesOpenedForWrite)
            }
        }
        else
            eventQueue {
                if (label.isEnabled) {
                    label.setEnabled(false)

                    headers.foreach(_.na())

                    chartsPnl.clear()
                    profilerPnl.refresh()
                }
            }
    }

    /**
     * Puts focus on the profiler panel.
     */
    override protected def internalFocusDefaultActiveControl() {
        profilerPnl.focusDefaultActiveComponent()
    }
}
