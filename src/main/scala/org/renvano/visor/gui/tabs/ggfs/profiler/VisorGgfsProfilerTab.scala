package org.renvano.visor.gui.tabs.ggfs.profiler

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import javax.swing.{JPanel, JTabbedPane}

class VisorGgfsProfilerTab(
    @impl val owner: JTabbedPane,
    @impl val name: String,
    ggfsName: String,
    snapshot: Option[VisorGgfsProfilerSnapshot]) extends VisorDockableTab {
    // Assertions.
    assert(owner != null)
    assert(name != null)
    
    /** Snapshot flag. */
    private[this] val isSnapshot = snapshot.isDefined
    
    /**
     * Title of the dockable tab.
     */
    override def dockTitle = snapshot match {
        case Some(s) => s.name
        case None => "Profiler: %s".format(name)
    }
    
    /**
     * Label with component name.
     */
    @impl val label = new VisorTabComponent(this, dockTitle, "control_panel", true)
    
    /**
     * Label with component tooltip.
     */
    @impl val tooltip = xmlElementToString(
        <html>
            <b>GGFS Profiler{if (isSnapshot) "Snapshot" else ""}</b>
        </html>)
    
    /**
     * Close this tab.
     */
    @impl def onClosed() {
        // Remove listener on tab close.
        cleanup()
    }

    /** GGFS name. */
    private[this] val ggfsNameLb = VisorHeaderLabel(
        "GGFS:",
        xmlElementToString(<html>GGFS Instance <b>Name</b> => %s</html>)
    )

    /** GGFS started lable. */
    private[this] val timeLb =
        if (isSnapshot)
            VisorHeaderLabel(
                "Taken:",
                xmlElementToString(<html>Snapshot <b>Taken At</b> => %s</html>)
            )
        else
            VisorHeaderLabel(
                "Started:",
                xmlElementToString(<html>Profiling <b>Started At</b> => %s</html>)
            )

    /** GGFS nodes count lable. */
    private[this] val fsNodesCntLb = VisorHeaderLabel(
        "Nodes:",
        xmlElementToString(<html>GGFS Nodes <b>Count</b> => %s</html>)
    )

    /** GGFS total capacity label. */
    private[this] val fsTotalCapacityLb = VisorHeaderLabel(
        "Total Capacity:",
        xmlElementToString(<html>GGFS <b>Total Capacity</b> => %s</html>)
    )

    /** GGFS used space label. */
    private[this] val fsUsedSpaceLb = VisorHeaderLabel(
        "Used Space:",
        xmlElementToString(<html>GGFS <b>Used Space</b> => %s</html>)
    )

    /** GGFS used space in % label. */
    private[this] val fsUsedSpacePrLb = VisorHeaderLabel(
        "",
        xmlElementToString(<html>GGFS <b>Used Space</b> => %s</html>)
    )

    /** GGFS free space label. */
    private[this] val fsFreeSpacedLb = VisorHeaderLabel(
        "Free Space:",
        xmlElementToString(<html>GGFS <b>Free Space</b> => %s</html>)
    )

    /** GGFS free space in % label. */
    private[this] val fsFreeSpacedPrLb = VisorHeaderLabel(
        "",
        xmlElementToString(<html>GGFS <b>Free Space</b> => %s</html>)
    )

    /** GGFS directories count label. */
    private[this] val directoriesCountLb = VisorHeaderLabel(
        "Directories:",
        xmlElementToString(<html>GGFS <b>Number Of Directories</b> => %s</html>)
    )

    /** GGFS files label. */
    private[this] val filesCountLb = VisorHeaderLabel(
        "Files:",
        xmlElementToString(<html>GGFS <b>Number Of Files</b> => %s</html>)
    )

    /** GGFS files opened for read label. */
    private[this] val filesOpenedForReadLb = VisorHeaderLabel(
        "Files for read:",
        xmlElementToString(<html>GGFS <b>Number Of Files</b> Opened For Read => %s</html>)
    )

    /** GGFS files opened for write label. */
    private[this] val filesOpenedForWriteLb = VisorHeaderLabel(
        "Files for write:",
        xmlElementToString(<html>GGFS <b>Number Of Files</b> Opened For Write => %s</html>)
    )

    /** All header labels. */
    private[this] val headers = Seq(
        fsNodesCntLb,
        fsTotalCapacityLb, fsUsedSpaceLb, fsUsedSpacePrLb, fsFreeSpacedLb, fsFreeSpacedPrLb,
        directoriesCountLb, filesCountLb,
        filesOpenedForReadLb, filesOpenedForWriteLb
    )

    ggfsNameLb.setString(ggfsName)
    
    snapshot match {
        case Some(snap) =>
            val m = snap.metrics
    
            val usedSpacePr = if (m.totalSpaceSize > 0) m.usedSpaceSize * 100.0 / m.totalSpaceSize else -1

            timeLb.setMDHMS(snap.takenAt)
    
            fsNodesCntLb.setBigNumber(snap.nodesCnt)
    
            fsTotalCapacityLb.setMemory(m.totalSpaceSize)
            fsUsedSpaceLb.setMemory(m.usedSpaceSize)
            fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)
            fsFreeSpacedLb.setMemory(m.freeSpaceSize)
            fsFreeSpacedPrLb.setPercentPositive(if (usedSpacePr < 0) -1.0 else 100.0 - usedSpacePr, 2)
    
            directoriesCountLb.setBigNumber(m.directoriesCount)
            filesCountLb.setBigNumber(m.filesCount)
            filesOpenedForReadLb.setBigNumber(m.filesOpenedForRead)
            filesOpenedForWriteLb.setBigNumber(m.filesOpenedForWrite)
        case None =>
            timeLb.setMDHMS(System.currentTimeMillis)
    
            headers.foreach(_.setString("n/a"))
    }
    
    /** Charts panel. */
    private[this] lazy val chartsPnl = new VisorGgfsProfilerChartsPanel(name)
    
    /** Profiler panel. */
    private[this] val profilerPnl = new VisorGgfsProfilerPanel(name, snapshot)
    
    // Add tab UI.
    VisorMigLayoutHelper(this, "ins 5, gap 0, wrap", "[fill,grow]").add(
        new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][][]15[][]15[][]15[][]push", "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48("control_panel")),
                "spany 2, top, pad -8 0 0 0")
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
            .add(
                VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]")
                    .add(VisorButton(dockingAction))
                    .addIf(snapshot.isEmpty, VisorButton(refreshAction))
                    .add(VisorButton(closeAction))
                    .container,
                "east")
            .container,
        "gapbottom 5")
    .addIf(!isSnapshot, chartsPnl, "h 250!, gapbottom 10")
    .add(profilerPnl, "pushy, growy")
    
    if (!isSnapshot) {
        // Register listener.
        VisorGuiModel.cindy.register(this, TOP, _ => updateTab())
    }
    
    /**
     * Updates this tab with actual information about current GGFS state.
     */
    private[this] def updateTab() {
        val ggfss = VisorGuiModel.cindy.allGgfs.filter(_._1.name == ggfsName)

        if (ggfss.nonEmpty) {
            val (ggfs, nodes) = ggfss.head
            val nodesCnt = nodes.size

            val m = ggfs.metrics

            val usedSpacePr = if (m.totalSpaceSize > 0) m.usedSpaceSize * 100.0 / m.totalSpaceSize else -1

            profilerPnl.refresh()

            eventQueue {
                label.setEnabled(true)

                fsNodesCntLb.setBigNumber(nodesCnt)

                fsTotalCapacityLb.setMemory(m.totalSpaceSize)
                fsUsedSpaceLb.setMemory(m.usedSpaceSize)
                fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)
                fsFreeSpacedLb.setMemory(m.totalSpaceSize - m.usedSpaceSize)
                fsFreeSpacedPrLb.setPercentPositive(if (usedSpacePr < 0) -1.0 else 100.0 - usedSpacePr, 2)

                directoriesCountLb.setBigNumber(m.directoriesCount)
                filesCountLb.setBigNumber(m.filesCount)
                filesOpenedForReadLb.setBigNumber(m.filesOpenedForRead)
                filesOpenedForWriteLb.setBigNumber(m.filesOpenedForWrite)
            }
        }
        else {
            eventQueue {
                if (label.isEnabled) {
                    label.setEnabled(false)

                    headers.foreach(_.setString("n/a"))

                    chartsPnl.clear()
                    profilerPnl.refresh()
                }
            }
        }
    }
    
    def cleanup() {
        if (!isSnapshot) {
            VisorGuiModel.cindy.unregister(this)
    
            chartsPnl.cleanup()
        }
    }
}
