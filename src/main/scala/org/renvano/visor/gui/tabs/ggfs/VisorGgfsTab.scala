package org.renvano.visor.gui.tabs.ggfs

import javax.swing.{JPanel, JTabbedPane}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorHeaderLabel, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.tabs.VisorDockableTab
import org.renvano.visor.gui.common.VisorRelatedPanelListener
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorNode, VisorUpdateSource}
import org.renvano.visor.gui.tabs.VisorTabComponent
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel

/**
 * GGFS tab.
 */
class VisorGgfsTab(@impl val owner: JTabbedPane) extends VisorDockableTab with VisorRelatedPanelListener[String] {
    /** Tab name. */
    @impl val name = VisorGgfsTab.NAME

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, VisorGgfsTab.NAME, VisorGgfsTab.ICON)

    /** Tab tooltip. */
    @impl val tooltip: String = VisorGgfsTab.TOOLTIP

    /** Tab history name. */
    override def historyName = Some(VisorGgfsTab.NAME)

    /** Preferences name. */
    @impl val prefName = "tabs.ggfs"

    /** File systems count label. */
    private[this] val fsCntLb = VisorHeaderLabel("File Systems:", xmlElementToString(<html><b>Count</b> Of GGFS Instances  => %s</html>))

    /** Total file systems capacity label. */
    private[this] val fsTotalSpaceLb = VisorHeaderLabel("Total Capacity:", xmlElementToString(<html><b>Total Used Space</b> For All GGFS Instances => %s</html>))

    /** Used space label. */
    private[this] val fsUsedSpaceLb = VisorHeaderLabel("Used Space:", xmlElementToString(<html><b>Total Used Space</b> For All GGFS Instances => %s</html>))

    /** Used space percentage label. */
    private[this] val fsUsedSpacePrLb = VisorHeaderLabel("Used Space, %:", xmlElementToString(<html><b>Total Used Space</b> For All GGFS Instances => %s</html>))

    /** Remaining free space label. */
    private[this] val fsFreeSpaceLb = VisorHeaderLabel("Free Space:", xmlElementToString(<html><b>Total Free Space</b> For All GGFS Instances => %s</html>))

    /** Remaining free space percentage label. */
    private[this] val fsFreeSpacePrLb = VisorHeaderLabel("Free Space, %:", xmlElementToString(<html><b>Total Free Space</b> For All GGFS Instances => %s</html>))

    /** GGFS directories count label. */
    private[this] val fsTotalFoldersLb = VisorHeaderLabel("Folders:", xmlElementToString(<html><b>Total Number Of Folders</b> For All GGFS Instances => %s</html>))

    /** GGFS files count label. */
    private[this] val fsTotalFilesLb = VisorHeaderLabel("Files:", xmlElementToString(<html><b>Total Number Of Files</b> For All GGFS Instances => %s</html>))

    /** GGFS panel. */
    private[this] val ggfsPnl = new VisorGgfsPanel()

    /** Last selected GGFS names. */
    private[this] var lastSelGgfs = Seq.empty[String]

    /**
     * Node filter: accepts nodes hosting any of the selected GGFS.
     */
    private[this] def nodeFilter(node: VisorNode): Boolean = {
        lastSelGgfs.exists(name => VisorGuiModel.cindy.ggfsNodes(name).exists(_ == node.id))
    }

    /** GGFS nodes panel. */
    private[this] val nodesPnl = new VisorNodesPanel(
        "GGFS Nodes:",
        VisorTableSelectionMode.MULTIPLE,
        Seq("No Nodes With GGFS ", "Make sure you connected to the right grid."),
        nodeFilter
    )

    /** Charts panel. */
    private[this] val chartsPnl = new VisorGgfsChartsPanel(ggfsPnl, prefName, owner)

    // Wire up tables.
    nodesPnl.addRelated(ggfsPnl)
    ggfsPnl.addRelated(this)

    /**
     * Listener for GGFS selection change.
     *
     * @param related Selected GGFS names.
     */
    @impl def onRelatedChanged(related: Seq[String]) {
        lastSelGgfs = related

        nodesPnl.forceUpdate()
    }

    /**
     * Updates tab content.
     */
    @impl protected def updateTab() {
        chartsPnl.updateChartsAsync()

        ggfsPnl.updatePanel()

        var totalSpace = 0L
        var usedSpace = 0L

        var totalFolders = 0L
        var totalFiles = 0L

        val allGgfs = VisorGuiModel.cindy.allGgfs.map(_._1)

        allGgfs.foreach(ggfs => {
            val m = ggfs.metrics

            totalSpace += m.totalSpaceSize
            usedSpace += m.usedSpaceSize

            totalFolders += m.foldersCount
            totalFiles += m.filesCount
        })

        val usedSpacePr = if (totalSpace > 0) usedSpace * 100.0d / totalSpace else -1.0d

        eventQueue {
            if (allGgfs.nonEmpty) {
                fsCntLb.setNumber(allGgfs.size)
                
                fsTotalSpaceLb.setMemory(totalSpace)
                fsUsedSpaceLb.setMemory(usedSpace)
                fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)
                fsFreeSpaceLb.setMemory(totalSpace - usedSpace)
                fsFreeSpacePrLb.setPercentPositive(if (usedSpacePr < 0) -1 else 100 - usedSpacePr, 2)

                fsTotalFoldersLb.setNumber(totalFolders)
                fsTotalFilesLb.setNumber(totalFiles)

                label.setEnabled(true)
            }
            else {
                fsCntLb.setString("n/a")

                fsTotalSpaceLb.setString("n/a")
                fsUsedSpaceLb.setString("n/a")
                fsUsedSpacePrLb.setString("n/a")
                fsFreeSpaceLb.setString("n/a")
                fsFreeSpacePrLb.setString("n/a")

                fsTotalFoldersLb.setString("n/a")
                fsTotalFilesLb.setString("n/a")

                label.setEnabled(false)

                chartsPnl.clear()
            }

            chartsPnl.headersActive(allGgfs.nonEmpty)
        }
    }

    /**
     * Called when tab is closed.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        // Unwire tables.
        ggfsPnl.removeRelated(this)
        
        nodesPnl.removeRelated(ggfsPnl)
        
        // Stop refreshing charts.
        chartsPnl.cleanup()
        
        ggfsPnl.cleanup()
        nodesPnl.cleanup()
    }

    /**
     * Focuses default active control of the tab.
     */
    override protected def internalFocusDefaultActiveControl() {
        ggfsPnl.focusDefaultActiveComponent()
    }

    /*
    * Tab initialization.
    */
    {
        // Tab header.
        val header = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][][]15[][]push", "[]2[top]").
            add(VisorStyledLabel(VisorImages.icon48(VisorGgfsTab.ICON)), "spany 2, top").
            add(fsCntLb.nameLabel).add(fsCntLb).
            add(fsUsedSpaceLb.nameLabel).add(fsUsedSpaceLb).add(fsUsedSpacePrLb).
            add(fsTotalFoldersLb.nameLabel).add(fsTotalFoldersLb).
            add(fsTotalSpaceLb.nameLabel).add(fsTotalSpaceLb).
            add(fsFreeSpaceLb.nameLabel).add(fsFreeSpaceLb).add(fsFreeSpacePrLb).
            add(fsTotalFilesLb.nameLabel).add(fsTotalFilesLb).
            add(tabActionsButtons, "east").
            container

        // Tab body.
        val body =
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]", "[140:140:140]10[fill,grow]").
                add(ggfsPnl).
                add(nodesPnl).
                container

        // Add components to form layout.
        VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[30%,fill,grow]10[70%,fill,grow]").
            add(header).
            add(chartsPnl).
            add(body)

        // Pre-load data.
        ggfsPnl.updated()
        
        updateTabAsync()
        
        // Register this panel for update when cluster topology changed.
        VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync())
    }
}

/**
 * Companion object that hold several constants.
 */
object VisorGgfsTab extends Serializable {
    /** Tab name. */
    final val NAME = "GGFS"

    /** Tab icon name. */
    final val ICON = "environment"

    /** Tab tooltip. */
    final val TOOLTIP = <html><b>RenvaNo File Systems</b> Dashboard</html>
}
