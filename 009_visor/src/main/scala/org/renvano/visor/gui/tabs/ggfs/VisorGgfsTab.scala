package org.renvano.visor.gui.tabs.ggfs

import org.renvano.visor.gui._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images._
import org.renvano.visor.gui.miglayout._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.nodes.panels._
import org.renvano.visor.gui.tabs._
import javax.swing._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._

/**
 * GGFS dashboard.
 */
class VisorGgfsTab(@impl val owner: JTabbedPane) extends VisorDockableTab with VisorGgfsSelectionListener {
    /** Tab name. */
    @impl val name = "GGFS"

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, "GGFS", "environment", false)

    /** Tab tooltip. */
    @impl val tooltip: String = <html><b>RenvaNo File Systems</b> Dashboard</html>

    /** GGFS count label. */
    private[this] val fsCountLb = VisorHeaderLabel("File Systems:", <html><b>Count</b> Of GGFS Instances  => %s</html>)

    /** Total space label. */
    private[this] val fsTotalSpaceLb = VisorHeaderLabel("Total Capacity:", <html><b>Total Used Space</b> For All GGFS Instances => %s</html>)

    /** Used space label. */
    private[this] val fsUsedSpaceLb = VisorHeaderLabel ("Used Space:", <html><b>Total Used Space</b> For All GGFS Instances => %s</html>)

    /** Used space percentage label. */
    private[this] val fsUsedSpacePrLb = VisorHeaderLabel("Used Space, %:", <html><b>Total Used Space</b> For All GGFS Instances => %s</html>)

    /** Free space label. */
    private[this] val fsFreeSpaceLb = VisorHeaderLabel("Free Space:", <html><b>Total Free Space</b> For All GGFS Instances => %s</html>)

    /** Free space percentage label. */
    private[this] val fsFreeSpacePrLb = VisorHeaderLabel("Free Space, %:", <html><b>Total Free Space</b> For All GGFS Instances => %s</html>)

    /** Directories in GGFS label. */
    private[this] val fsTotalFoldersLb = VisorHeaderLabel("Folders:", <html><b>Total Number Of Folders</b> For All GGFS Instances => %s</html>)

    /** Files in GGFS label. */
    private[this] val fsTotalFilesLb = VisorHeaderLabel("Files:", <html><b>Total Number Of Files</b> For All GGFS Instances => %s</html>)

    /** GGFS table. */
    private[this] val ggfsPnl = new VisorGgfsPanel()

    /** GGFS Charts panel */
    private[this] val chartsPnl = new VisorGgfsChartsPanel(ggfsPnl)

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorNodesPanel("GGFS Nodes", MULTIPLE, Seq(
        "No Nodes With GGFS ",
        "Make sure you connected to the grid."
    ), nodeFilter)

    nodesPnl.addListener(ggfsPnl)

    /** Last selected GGFS names. */
    private[this] var lastSelGgfs: Seq[String] = Seq.empty

    ggfsPnl.addListener(this)

    /**
      * Node filter by last selected GGFS names.
      *
      * @param node Node.
      */
    private[this] def nodeFilter(node: VisorNode): Boolean =
        lastSelGgfs.map(VisorGuiModel.cindy.ggfsNodes(_).find(_ == node.id).isDefined).filter(b => b).nonEmpty

    /**
     * GGFS selection listener.
     *
     * @param e GGFS event.
     */
    @impl def onChange(e: VisorGgfsSelectionEvent) {
        lastSelGgfs = e.fss

        nodesPnl.forceUpdate()
    }

    /** Layout tab. */
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[250,fill,grow]10[]10[fill,grow]").
      add(
          VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][][]15[][]push", "[]2[top]").
              add(new JLabel(VisorImages.icon48("environment")), "spany 2, top").
              add(fsCountLb.nameLabel).add(fsCountLb).
              add(fsUsedSpaceLb.nameLabel).add(fsUsedSpaceLb).add(fsUsedSpacePrLb).
              add(fsTotalFoldersLb.nameLabel).add(fsTotalFoldersLb).
              add(fsTotalSpaceLb.nameLabel).add(fsTotalSpaceLb).
              add(fsFreeSpaceLb.nameLabel).add(fsFreeSpaceLb).add(fsFreeSpacePrLb).
              add(fsTotalFilesLb.nameLabel).add(fsTotalFilesLb).
              add(
                  VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]").
                      add(VisorButton(dockingAction)).
                      add(VisorButton(refreshAction)).
                      container,
                  "east"
              ).
              container
      ).
      add(chartsPnl).
      add(ggfsPnl).
      add(nodesPnl)

    ggfsPnl.updated(true)

    /**
     * Refreshes tab content.
     */
    private[this] def updateTab() {
        var totalSpace = 0L
        var usedSpace = 0L
        var totalFolders = 0L
        var totalFiles = 0L

        val allGgfs = VisorGuiModel.cindy.allGgfs map(_._1)

        allGgfs foreach(ggfs => {
            val m = ggfs.metrics

            totalSpace += m.totalSpaceSize
            usedSpace += m.usedSpaceSize

            totalFolders += m.directoriesCount
            totalFiles += m.filesCount
        })

        val usedSpacePr = if (totalSpace > 0) usedSpace * 100.0 / totalSpace else -1.0d

        ggfsPnl.refresh()

        VisorGuiUtils.eventQueue {
            label.setEnabled(allGgfs.nonEmpty)

            if (VisorGuiModel.cindy.isConnected) {
                fsCountLb.setNumber(allGgfs.size)
                fsTotalSpaceLb.setMemory(totalSpace)
                fsUsedSpaceLb.setMemory(usedSpace)
                fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)
                fsFreeSpaceLb.setMemory(totalSpace - usedSpace)
                fsFreeSpacePrLb.setPercentPositive(if (usedSpacePr < 0) -1 else 100 - usedSpacePr, 2)
                fsTotalFoldersLb.setNumber(totalFolders)
                fsTotalFilesLb.setNumber(totalFiles)
            }
            else {
                fsCountLb.setString("n/a")
                fsTotalSpaceLb.setString("n/a")
                fsUsedSpaceLb.setString("n/a")
                fsUsedSpacePrLb.setString("n/a")
                fsFreeSpaceLb.setString("n/a")
                fsFreeSpacePrLb.setString("n/a")
                fsTotalFoldersLb.setString("n/a")
                fsTotalFilesLb.setString("n/a")
            }
        }
    }

    // Register visor tab in model as data listener.
    VisorGuiModel.cindy.register(this, TOP, (_) => updateTab())

    updateTab()

    @impl def onClosed() {
        cleanup()
    }

    /** Unregisters tab and its panels from their listeners. */
    private[this] def cleanup() {
        VisorGuiModel.cindy.unregister(this)

        ggfsPnl.removeListener(VisorGgfsTab.this)
        chartsPnl.cleanup()
        nodesPnl.removeListener(ggfsPnl)
    }
}
