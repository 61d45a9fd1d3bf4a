package org.renvano.visor.gui.tabs.profiler

import javax.swing._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.images.VisorImages

/**
 * Visor GGFS profiler tab.
 */
class VisorGgfsProfilerTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    ggfsName: String,
    snapshot: Option[VisorGgfsProfilerSnapshot]
) extends VisorDockableTab {
    assert(owner != null)
    assert(name != null)

    /** Tab is snapshot, i.e. not a live tab. */
    private[this] val isSnapshot = snapshot.isDefined

    /** How tab should be named. */
    override def dockTitle: String = {
        snapshot match {
            case Some(snap) ⇒ snap.name

            case _ ⇒ "Profiler: %s".format(name)
        }
    }

    /** Label for tabs */
    @impl val label = new VisorTabComponent(this, dockTitle, "control_panel", true)

    /** Tooltip for this tab */
    @impl val tooltip = xmlElementToString(
        <html><b>GGFS Profiler{if (isSnapshot) "Snapshot" else ""}</b></html>
    )

    /** Preferences node for this dock. */
    @impl val prefName = "tabs.ggfsProfiler"

    /** Header labels */
    private[this] val ggfsNameLb = VisorHeaderLabel("GGFS:",
        xmlElementToString(<html>GGFS Instance <b>Name</b> => %s</html>))

    ggfsNameLb.setString(ggfsName)

    private[this] val timeLb = if (isSnapshot)
        VisorHeaderLabel("Taken:",
            xmlElementToString(<html>Snapshot <b>Taken At</b> => %s</html>))
    else
        VisorHeaderLabel("Started:",
            xmlElementToString(<html>Profiling <b>Started At</b> => %s</html>))

    private[this] val fsNodesCntLb = VisorHeaderLabel("Nodes:",
        xmlElementToString(<html>GGFS Nodes <b>Count</b> => %s</html>))

    private[this] val fsTotalCapacityLb = VisorHeaderLabel("Total Capacity:",
        xmlElementToString(<html>GGFS <b>Total Capacity</b> => %s</html>))

    private[this] val fsUsedSpaceLb = VisorHeaderLabel("Used Space:",
        xmlElementToString(<html>GGFS <b>Used Space</b> => %s</html>))

    private[this] val fsUsedSpacePrLb = VisorHeaderLabel("",
        xmlElementToString(<html>GGFS <b>Used Space</b> => %s</html>))

    private[this] val fsFreeSpacedLb = VisorHeaderLabel("Free Space:",
        xmlElementToString(<html>GGFS <b>Free Space</b> => %s</html>))

    private[this] val fsFreeSpacedPrLb = VisorHeaderLabel("",
        xmlElementToString(<html>GGFS <b>Free Space</b> => %s</html>))

    private[this] val directoriesCountLb = VisorHeaderLabel("Directories:",
        xmlElementToString(<html>GGFS <b>Number Of Directories</b> => %s</html>))

    private[this] val filesCountLb = VisorHeaderLabel("Files:",
        xmlElementToString(<html>GGFS <b>Number Of Files</b> => %s</html>))

    private[this] val filesOpenedForReadLb = VisorHeaderLabel("Files For Read:",
        xmlElementToString(<html>GGFS <b>Number Of Files</b> Opened For Read => %s</html>))

    private[this] val filesOpenedForWriteLb = VisorHeaderLabel("Files For Write:",
        xmlElementToString(<html>GGFS <b>Number Of Files</b> Opened For Write => %s</html>))

    private[this] val headers = Seq(
        fsNodesCntLb,
        fsTotalCapacityLb,
        fsUsedSpaceLb,
        fsUsedSpacePrLb,
        fsFreeSpacedLb,
        fsFreeSpacedPrLb,
        directoriesCountLb,
        filesCountLb,
        filesOpenedForReadLb,
        filesOpenedForWriteLb
    )

    // Chart panels.
    private[this] lazy val chartsPnl = new VisorGgfsProfilerChartsPanel(name, prefName)

    // Metrics table.
    private[this] val profilerPnl = new VisorGgfsProfilerPanel(name, snapshot)

    // Add controls.
    VisorMigLayoutHelper(this, "ins 5, gap 0, wrap", "[fill,grow]")
        .add(new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap",
            "[]15[][]15[][][]15[][]15[][]15[][]push",
            "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48("control_panel")), "spany 2, top, pad -8 0 0 0")
            .add(ggfsNameLb.nameLabel, "cell 1 0")
            .add(ggfsNameLb, "cell 2 0")
            .add(timeLb.nameLabel, "cell 1 1")
            .add(timeLb, "cell 2 1")
            .add(fsNodesCntLb.nameLabel, "cell 3 0")
            .add(fsNodesCntLb, "cell 4 0")
            .add(fsTotalCapacityLb.nameLabel, "cell 3 1")
            .add(fsTotalCapacityLb, "cell 4 1")
            .add(fsUsedSpaceLb.nameLabel, "cell 5 0")
            .add(fsUsedSpaceLb, "cell 6 0")
            .add(fsUsedSpacePrLb, "cell 7 0")
            .add(fsFreeSpacedLb.nameLabel, "cell 5 1")
            .add(fsFreeSpacedLb, "cell 6 1")
            .add(fsFreeSpacedPrLb, "cell 7 1")
            .add(directoriesCountLb.nameLabel, "cell 8 0")
            .add(directoriesCountLb, "cell 9 0")
            .add(filesCountLb.nameLabel, "cell 8 1")
            .add(filesCountLb, "cell 9 1")
            .add(filesOpenedForReadLb.nameLabel, "cell 10 0")
            .add(filesOpenedForReadLb, "cell 11 0")
            .add(filesOpenedForWriteLb.nameLabel, "cell 10 1")
            .add(filesOpenedForWriteLb, "cell 11 1")
            .add(tabActionsButtons(), "east")
            .container, "gapbottom 5")
        .addIf(!isSnapshot, () ⇒ chartsPnl, "h 250!, gapbottom 10")
        .add(profilerPnl, "pushy, growy")

    // Set data or reset to defaults.
    snapshot match {
        case Some(snap) ⇒
            val m = snap.metrics

            val usedSpacePr = if (m.totalSpaceSize > 0) m.usedSpaceSize * 100.0 / m.totalSpaceSize else -1d

            timeLb.setMDHMS(snap.takenAt)

            fsNodesCntLb.setBigNumber(snap.nodesCnt)
            fsTotalCapacityLb.setMemory(m.totalSpaceSize)
            fsUsedSpaceLb.setMemory(m.usedSpaceSize)
            fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)
            fsFreeSpacedLb.setMemory(m.freeSpaceSize)
            fsFreeSpacedPrLb.setPercentPositive(if (usedSpacePr < 0) -1d else 100 - usedSpacePr, 2)
            directoriesCountLb.setBigNumber(m.directoriesCount)
            filesCountLb.setBigNumber(m.filesCount)
            filesOpenedForReadLb.setBigNumber(m.filesOpenedForRead)
            filesOpenedForWriteLb.setBigNumber(m.filesOpenedForWrite)

            profilerPnl.refreshFilter()

        case _ ⇒
            timeLb.setMDHMS(System.currentTimeMillis)

            headers foreach(_.setString("n/a"))
    }

    // Register listener only for non-snapshot tabs.
    if (!isSnapshot) {
        updateTabAsync()

        VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) ⇒ updateTabAsync())
    }

    /**
     * Tab closed event handler.
     */
    @impl def onClosed() {
        // Unregister listener.
        if (!isSnapshot) {
            VisorGuiModel.cindy.unregister(this)

            chartsPnl.cleanup()
        }

        profilerPnl.cleanup()
    }

    /**
     * Updates individual tab.
     */
    @impl protected def updateTab() {
        val ggfss = VisorGuiModel.cindy.allGgfs().filter(_._1.name() == ggfsName)

        if (ggfss.nonEmpty) {
            chartsPnl.updateChartsAsync()

            val (ggfs, nodes) = ggfss.head
            val nodesCnt = nodes.size
            val m = ggfs.metrics()
            val usedSpacePr = if (m.totalSpaceSize() > 0) m.usedSpaceSize() * 100d / m.totalSpaceSize() else -1d

            profilerPnl.refresh()

            eventQueue {
                label.setEnabled(true)

                fsNodesCntLb.setBigNumber(nodesCnt)
                fsTotalCapacityLb.setMemory(m.totalSpaceSize())
                fsUsedSpaceLb.setMemory(m.usedSpaceSize())
                fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)
                fsFreeSpacedLb.setMemory(m.totalSpaceSize() - m.usedSpaceSize())
                fsFreeSpacedPrLb.setPercentPositive(if (usedSpacePr < 0) -1d else 100 - usedSpacePr, 2)
                directoriesCountLb.setBigNumber(m.directoriesCount())
                filesCountLb.setBigNumber(m.filesCount())
                filesOpenedForReadLb.setBigNumber(m.filesOpenedForRead())
                filesOpenedForWriteLb.setBigNumber(m.filesOpenedForWrite())
            }
        }
        else
            eventQueue {
                if (label.isEnabled) {
                    label.setEnabled(false)

                    headers foreach(_.setString("n/a"))

                    chartsPnl.clear()

                    profilerPnl.refresh()
                }
            }
    }
}
