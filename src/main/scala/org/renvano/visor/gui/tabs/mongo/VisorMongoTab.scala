package org.renvano.visor.gui.tabs.mongo

import java.awt.event.ActionEvent
import javax.swing.{JTabbedPane, JPanel}
import VisorMongoTab._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorDriverSelector
import org.renvano.visor.gui.common.VisorHeaderLabel
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.data.{VisorMongoDatabaseMetrics, VisorUpdateSource}
import org.renvano.visor.gui.nodes.VisorNodesSelectionEvent
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorDockableTab}
import org.renvano.visor.gui.VisorGuiUtils.{eventQueue, xmlElementToString}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * MongoDB tab implementation.
 */
class VisorMongoTab(
    @impl val owner: JTabbedPane
) extends VisorDockableTab with VisorDriverSelector {
    /** Tab name. */
    @impl val name = NAME

    /** Tab label component. */
    @impl val label = new VisorTabComponent(this, NAME, ICON, true)

    /** Tab tooltip. */
    @impl val tooltip = xmlElementToString(TOOLTIP)

    /** History name */
    override def historyName = Some(NAME)

    /** Preferences prefix for this tab. */
    @impl val prefName = "tabs.mongodb"

    /** Labels. */
    private[this] val databasesLb = VisorHeaderLabel("DBs:", xmlElementToString(
        <html><b>Count</b> Of Mongo Databases => %s</html>)
    )

    private[this] val collectionsLb = VisorHeaderLabel("Collections:", xmlElementToString(
        <html>Total Number Of <b>Collections</b> => %s</html>)
    )

    private[this] val activeLb = VisorHeaderLabel("Active:", xmlElementToString(
        <html>Total Number Of <b>Active</b> Commands => %s</html>)
    )

    private[this] val idleLb = VisorHeaderLabel("Idle:", xmlElementToString(
        <html>Total Number Of <b>Waiting</b> Commands => %s</html>)
    )

    private[this] val executedLb = VisorHeaderLabel("Executed:", xmlElementToString(
        <html>Total Number Of <b>Executed</b> Commands => %s</html>)
    )

    private[this] val failuresLb = VisorHeaderLabel("Failures:", xmlElementToString(
        <html>Total Number Of <b>Failed</b> Commands => %s</html>)
    )

    private[this] val indexesLb = VisorHeaderLabel("Indexes:", xmlElementToString(
        <html>Total Number Of <b>Indexes</b> For All Collections => %s</html>)
    )

    private[this] val queriesLb = VisorHeaderLabel("Queries:", xmlElementToString(
        <html>Number <b>Of Queries</b> Per Second => %s</html>)
    )

    private[this] val bannerLabels = Seq(databasesLb, collectionsLb,
        activeLb, idleLb, executedLb, failuresLb, indexesLb, queriesLb
    )

    private[this] val databasesPnl = new VisorMongoDbPanel

    private[this] val collectionsPnl = new VisorMongoCollectionsPanel

    private[this] val nodesPnl = new VisorMongoNodesPanel

    private[this] val chartsPnl = new VisorMongoChartsPanel(collectionsPnl, nodesPnl, owner, prefName)

    databasesPnl.addMongoDatabasesListener(collectionsPnl)
    databasesPnl.addMongoDatabasesListener(nodesPnl)
    nodesPnl.addNodesSelectionListener(databasesPnl)
    databasesPnl.addMetricsColumnsListener(databasesPnl)
    databasesPnl.addMetricsColumnsListener(collectionsPnl)

    configureDriver(databasesPnl, nodesPnl)

    /** Switcher action. */
    private[this] val switchAct = VisorAction("Switch", xmlElementToString(
        <html><b>Swaps</b> Nodes And Tasks Panels</html>),
        "sort_up_down",
        body = (ae: ActionEvent) => switch())

    private[this] val switchBtn = VisorButton(switchAct)

    private[this] val tablesPnl = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]",
        "[fill,grow]10[fill,grow]10[]10[fill,grow]")
        .add(databasesPnl)
        .add(collectionsPnl)
        .add(switchBtn, "w pref!")
        .add(nodesPnl, "h 150!")
        .container

    // Add labels to banner panel.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[180,fill,grow]10[fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48(ICON)), "spany 2, top")
            .add(databasesLb.nameLabel)
            .add(databasesLb)
            .add(activeLb.nameLabel)
            .add(activeLb)
            .add(executedLb.nameLabel)
            .add(executedLb)
            .add(indexesLb.nameLabel)
            .add(indexesLb)
            .add(collectionsLb.nameLabel)
            .add(collectionsLb)
            .add(idleLb.nameLabel)
            .add(idleLb)
            .add(failuresLb.nameLabel)
            .add(failuresLb)
            .add(queriesLb.nameLabel)
            .add(queriesLb)
            .add(tabActionsButtons, "east")
            .container)
        .add(chartsPnl)
        .add(tablesPnl)

    /** Total number of queries at the previous update. */
    private var prevQueries: Long = -1L

    updateTabAsync()

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_: VisorUpdateSource.Value) => updateTabAsync())

    /**
     * Called when this tab is closed.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        databasesPnl.removeMongoDatabasesListener(collectionsPnl)
        databasesPnl.removeMongoDatabasesListener(nodesPnl)
        nodesPnl.removeNodesSelectionListener(databasesPnl)

        chartsPnl.cleanup()
        nodesPnl.cleanup()
    }

    /**
     * Updates tab content.
     */
    @impl protected def updateTab() {
        // Update various panels.
        chartsPnl.updateChartsAsync()

        databasesPnl.updatePanelAsync()

        // Update labels.
        val mongos = VisorGuiModel.cindy.mongos.values
        val enabled = mongos.nonEmpty

        val mongoMetrics = mongos.map(_.metrics())
        val databaseMetrics = mongos.flatMap(_.metrics().databaseMetrics())
        val collectionMetrics = databaseMetrics.flatMap(_.collectionMetrics()).groupBy(_.fullName())

        val databases = databaseMetrics.groupBy(_.name).size

        val collections = collectionMetrics.size

        val active = mongoMetrics.map(m => if (m.active > 0) m.active else 0).sum

        val idle = mongoMetrics.map(m => if (m.idle > 0) m.idle else 0).sum

        val executed = databaseMetrics.map((m: VisorMongoDatabaseMetrics) => {
            val em = m.execMetrics

            em.queries + em.updates + em.inserts + em.removes
        }).sum

        val failures = databaseMetrics.map(_.execMetrics().failures).sum

        val indexes = databaseMetrics.groupBy(_.name).values.map(_.head.indexes).sum

        val queries = databaseMetrics.map(_.execMetrics.queries).sum

        eventQueue(() => {
            label.setEnabled(enabled)

            if (enabled) {
                databasesLb.setNumber(databases)

                collectionsLb.setBigNumber(collections)

                activeLb.setNumberPositive(active)

                idleLb.setNumberPositive(idle)

                executedLb.setBigNumber(executed)

                failuresLb.setBigNumber(failures)

                indexesLb.setBigNumber(indexes)

                queriesLb.setBigNumber(if (prevQueries >= 0 && queries >= prevQueries)
                    (queries - prevQueries) * 1000 / VisorPreferences.getRefreshFreq else 0L)

                prevQueries = queries
            }
            else {
                bannerLabels.foreach(_.setString("n/a"))

                prevQueries = -1L

                chartsPnl.clear()
            }
        })
    }

    /**
     * Swaps databases and nodes panels.
     */
    private[this] def switch() {
        databasesPnl.clearSelection()
        collectionsPnl.clearSelection()
        nodesPnl.clearSelection()

        val driver = toggleDriver()

        tablesPnl.removeAll()

        if (driver == databasesPnl) {
            VisorMigLayoutHelper(tablesPnl, "ins 0, wrap", "[fill,grow]", "[fill,grow]10[fill,grow]10[]10[150,fill,grow]")
                .add(databasesPnl)
                .add(collectionsPnl)
                .add(switchBtn, "w pref!")
                .add(nodesPnl)

            databasesPnl.fireMongoDatabasesSelectionChanged()
        }
        else {
            VisorMigLayoutHelper(tablesPnl, "ins 0, wrap", "[fill,grow]", "[150,fill,grow]10[]10[fill,grow]10[fill,grow]")
                .add(nodesPnl)
                .add(switchBtn, "w pref!")
                .add(databasesPnl)
                .add(collectionsPnl)

            databasesPnl.onNodesSelectionChange(new VisorNodesSelectionEvent {
                val source = nodesPnl
                val nodeIds = nodesPnl.selectedNids()
            })
        }

        revalidate()
    }
}

/**
 * Companion object for `VisorMongoTab`.
 */
object VisorMongoTab {
    final val NAME = "MongoDB"

    final val ICON = "mongodb"

    final val TOOLTIP =
        <html>
            <b>MongoDB Accelerator</b>
        </html>
}
