package org.renvano.visor.gui.tabs.igfs

import javax.swing.JTabbedPane

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.{VisorRelatedPanelListener, VisorHeaderLabel, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorDockableTab}

/**
 * 'IGFS' dashboard.
 */
class VisorIgfsTab(@impl val owner: JTabbedPane) extends VisorDockableTab with VisorRelatedPanelListener[String] {
    /** Tab name. */
    @impl val name = "IGFS"

    /** Tab UI label. */
    @impl val label = VisorTabComponent(this, "IGFS", VisorIgfsTab.ICON)

    @impl val tooltip = VisorIgfsTab.TOOLTIP

    override def historyName = Some("IGFS")

    @impl val prefName = "tabs.igfs"

    @impl def onClosed() {
        VisorGuiModel.cindy.removeListener(this)

        igfsPnl.removeRelated(this)
        nodesPnl.removeRelated(igfsPnl)

        chartsPnl.cleanup()
        igfsPnl.cleanup()
        nodesPnl.cleanup()
    }

    private[this] val totalSpaceTip =
        <html><b>Total Available Space</b> For All IGFS Instances => %s</html>

    private[this] val totalUnlimitedSpaceTip =
        <html>
            <b>Total Available Space</b> For All IGFS Instances => %s<br/>
            Total IGFS Space Is Unlimited Because Of Some Or All IGFS Instances Have Unlimited Space
        </html>

    /** File systems count. */
    private[this] val fsCntLb = VisorHeaderLabel("File Systems:",
        <html><b>Count</b> Of IGFS Instances  => %s</html>
    )

    /** Total file systems space. */
    private[this] val fsTotalSpaceLb = VisorHeaderLabel("Total Capacity:", totalSpaceTip)

    /** Sum of all file systems used space. */
    private[this] val fsUsedSpaceLb = VisorHeaderLabel("Used Space:",
        <html><b>Total Used Space</b> For All IGFS Instances => %s</html>
    )

    /** Percent of used space of all file systems. */
    private[this] val fsUsedSpacePrLb = VisorHeaderLabel("Used Space, %:",
        <html><b>Total Used Space</b> For All IGFS Instances, %% => %s</html>
    )

    /** Sum of all file systems free space. */
    private[this] val fsFreeSpaceLb = VisorHeaderLabel("Free Space:",
        <html><b>Total Free Space</b> For All IGFS Instances => %s</html>
    )

    /** Percent of free space of all file systems. */
    private[this] val fsFreeSpacePrLb = VisorHeaderLabel("Free Space, %:",
        <html><b>Total Free Space</b> For All IGFS Instances, %% => %s</html>
    )

    /** Total folders. */
    private[this] val fsTotalFoldersLb = VisorHeaderLabel("Folders:",
        <html><b>Total Number Of Folders</b> For All IGFS Instances => %s</html>
    )

    /** Total files. */
    private[this] val fsTotalFilesLb = VisorHeaderLabel("Files:",
        <html><b>Total Number Of Files</b> For All IGFS Instances => %s</html>
    )

    /** Igfs panel. */
    private[this] val igfsPnl = new VisorIgfsPanel()

    /** Last selected IGFS names. */
    private[this] var lastSelIgfs = Seq.empty[String]

    /** Node filter. */
    private[this] def nodeFilter(node: VisorNode) =
        lastSelIgfs.exists(name => VisorGuiModel.cindy.igfsNodes(name).contains(node.id))

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorNodesPanel("IGFS Nodes:", "IgfsTab", Seq(
        "No Nodes With IGFS ", "Make sure you connected to the right grid."), nodeFilter)

    /** Charts panel. */
    private[this] val chartsPnl = new VisorIgfsChartsPanel(igfsPnl, nodesPnl, prefName, owner)

    /** Related panels. */
    nodesPnl.addRelated(igfsPnl)
    igfsPnl.addRelated(this)

    /**
     * Updates nodes panel when related IGFS(s) changed.
     *
     * @param related - Selected IGFS(s).
     */
    @impl def onRelatedChanged(related: Seq[String]) {
        lastSelIgfs = related

        nodesPnl.forceUpdate()
    }

    /**
     * Update IGFS tab.
     */
    @impl protected def updateTab() {
        chartsPnl.updateChartsAsync()

        igfsPnl.updatePanel()

        var totalUnlimited = false
        var totalSpace = 0L
        var usedSpace = 0L
        var totalFolders = 0L
        var totalFiles = 0L

        val igfss = VisorGuiModel.cindy.igfss.values

        igfss.foreach(igfs => {
            val m = igfs.getMetrics

            totalUnlimited = totalUnlimited || m.getTotalSpaceSize == 0L
            totalSpace += m.getTotalSpaceSize
            usedSpace += m.getUsedSpaceSize
            totalFolders += m.getFoldersCount
            totalFiles += m.getFilesCount
        })

        val usedSpacePr = if (totalSpace > 0) usedSpace * 100.0 / totalSpace else -1.0

        eventQueue(() => {
            if (igfss.nonEmpty) {
                fsCntLb.setNumber(igfss.size)

                if (totalUnlimited) {
                    fsTotalSpaceLb.setToolTipTemplate(totalUnlimitedSpaceTip)
                    fsTotalSpaceLb.setString("UNLIMITED")

                    fsUsedSpacePrLb.na()

                    fsFreeSpaceLb.setString("UNLIMITED")
                    fsFreeSpacePrLb.na()
                }
                else {
                    fsTotalSpaceLb.setToolTipTemplate(totalSpaceTip)
                    fsTotalSpaceLb.setMemory(totalSpace)

                    fsUsedSpacePrLb.setPercentPositive(usedSpacePr, 2)

                    fsFreeSpaceLb.setMemory(totalSpace - usedSpace)
                    fsFreeSpacePrLb.setPercentPositive(if (usedSpacePr < 0) -1 else 100 - usedSpacePr, 2)
                }

                fsTotalFoldersLb.setNumber(totalFolders)
                fsTotalFilesLb.setNumber(totalFiles)
                fsUsedSpaceLb.setMemory(usedSpace)
            }
            else {
                fsCntLb.na()
                fsTotalSpaceLb.na()

                fsUsedSpaceLb.na()
                fsUsedSpacePrLb.na()

                fsFreeSpaceLb.na()
                fsFreeSpacePrLb.na()

                fsTotalFoldersLb.na()
                fsTotalFilesLb.na()

                chartsPnl.clear()
            }

            label.setEnabled(VisorGuiModel.cindy.isConnected)
            chartsPnl.headersActive(igfss.nonEmpty)
        })
    }

    /**
     * Focuses on default component.
     */
    override protected def internalFocusDefaultActiveControl() {
        igfsPnl.focusDefaultActiveComponent()
    }

    // Create tab content.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[30%,fill,grow]10[70%,fill,grow]")
        .add(
            VisorMigLayoutHelper("ins 0, wrap", "[]\u2194[][]\u2194[][][]\u2194[][]push", "[]2[top]")
                .add(VisorStyledLabel(VisorImages.icon48("environment")), "spany 2, top")
                .addNamed(fsCntLb)
                .addNamed(fsUsedSpaceLb)
                .add(fsUsedSpacePrLb)
                .addNamed(fsTotalFoldersLb)
                .addNamed(fsTotalSpaceLb)
                .addNamed(fsFreeSpaceLb)
                .add(fsFreeSpacePrLb)
                .addNamed(fsTotalFilesLb)
                .add(tabActionsButtons(), "east")
                .container
        )
        .add(chartsPnl)
        .add(VisorMigLayoutHelper("ins 0, wrap", "[fill,grow]", "[140:140:140]10[fill,grow]")
            .add(igfsPnl)
            .add(nodesPnl)
            .container)

    // Initialize.
    igfsPnl.updated()

    updateTabAsync()

    VisorGuiModel.cindy.addListener(this, updateTabAsync)
}

object VisorIgfsTab extends Serializable {
    /** Tab name. */
    final val NAME = "IGFS"

    /** Tab icon. */
    final val ICON = "environment"

    /** Tab tooltip. */
    final val TOOLTIP =
        <html><b>Ignite File Systems</b> Dashboard</html>
}
