package org.renvano.visor.gui.tabs.node

import java.util.UUID
import java.awt.EventQueue
import javax.swing.{AbstractListModel, ComboBoxModel, ImageIcon, JTable, SwingUtilities}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils.{eventQueue, xmlElementToString}
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorNode, VisorNodeConfig, VisorUpdateSource}
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.images.VisorImages
import scala.collection.mutable
import scala.xml.Utility.escape

/**
 * Visor node configuration panel model.
 */
class VisorNodeConfigPanelModel(nid: UUID) extends AbstractTableModel with VisorTableModel {
    import VisorNodeConfigPanelModel._

    /** Configs where key is config group and value is generated config model. */
    private[this] var cfgs = mutable.LinkedHashMap.empty[String, VisorNodeConfigModel]

    /** Set of configurations titles. */
    private[node] var cfgTitles = IndexedSeq.empty[(String, ImageIcon)]

    /** Current configuration to show in table. */
    private[this] var selCfg: Option[(String, ImageIcon)] = None

    /**
     * Node configuration list model for combobox.
     */
    class NodeConfigurationListModel extends AbstractListModel[(String, ImageIcon)] with ComboBoxModel[(String, ImageIcon)] {
        /** Get selected item of combobox. */
        @impl def getSelectedItem(): Object = VisorNodeConfigPanelModel.this.selCfg match {
            case None => ""
            case Some(x) => x
        }

        /** Set selected item of combobox. */
        @impl def setSelectedItem(anItem: scala.Any) {
            VisorNodeConfigPanelModel.this.selectConfig(anItem.asInstanceOf[(String, ImageIcon)])
        }

        @impl def getSize(): Int = cfgTitles.size

        @impl def getElementAt(idx: Int): (String, ImageIcon) = cfgTitles(idx)

        /** Proxy to allow calling by outer configurations update. */
        override def fireContentsChanged(src: scala.Any, idxFrom: Int, idxTo: Int) {
            super.fireContentsChanged(src, idxFrom, idxTo)
        }
    }

    /** Combobox list model with configuration. */
    private[this] val cbMdl: NodeConfigurationListModel = new NodeConfigurationListModel

    /**
     * Returns `true` if cell at `col` is draggable.
     *
     * @param col Column index in model.
     */
    override def isColumnDraggable(col: Int) = false

    /**
     * Returns `true` if cell at `col` is sortable.
     *
     * @param col Column index in model.
     */
    override def isColumnSortable(col: Int) = col != 1

    /**
     * Returns the number of columns in this data table model.
     */
    @impl def getColumnCount() = 2

    /**
     * Returns the number of rows in this data table model.
     */
    @impl def getRowCount() = selCfg match {
        case None => 0
        case Some(t) => cfgs(t._1).data.size
    }

    /**
     * Returns value for given row and column.
     *
     * @param row Row index in model.
     * @param column Column index in model.
     */
    @impl def valueAt(row: Int, column: Int): Any = {
        val cfg = cfgs(selCfg.get._1).data(row)

        column match {
            case 0 => cfg.name
            case 1 => cfg.value
            case _ =>
                assert(false)

                "n/a"
        }
    }

    @impl def getToolTipText(idx: Int): String = {
        if (selCfg.isEmpty) {
            idx match {
                case 0 => "Name"
                case 1 => "Value"
                case _ =>
                    assert(false)

                    "n/a"
            }
        }
        else {
            val cfg = cfgs(selCfg.get._1)

            idx match {
                case 0 => cfg.col1Name
                case 1 => cfg.col2Name
                case _ =>
                    assert(false)

                    "n/a"
            }
        }
    }

    /**
     * Returns column name at given index.
     *
     * @param idx Column index in model.
     */
    override def getColumnName(idx: Int): String = {
        if (selCfg.isEmpty)
            idx match {
                case 0 => "Name"
                case 1 => "Value"
                case _ =>
                    assert(false)

                    "n/a"
            }
        else {
            val cfg = cfgs(selCfg.get._1)

            idx match {
                case 0 => cfg.col1Name
                case 1 => cfg.col2Name
                case _ =>
                    assert(false)

                    "n/a"
            }
        }
    }

    /**
     * Gets renderer for cell specified by `col`.
     *
     * @param col Column index in model.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        new TableCellRenderer {
            @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int) =
                cellRenderer(row, col).getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
        }
    }

    /**
     * Gets renderer for cell specified by `row` and `col`.
     *
     * @param row Row index in model.
     * @param col Column index in model.
     */
    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        val record = cfgs(selCfg.get._1).data(actualRowAt(row))

        col match {
            case 0 => TEXT_RENDERER
            case 1 => if (record.renderer != null) record.renderer else TEXT_RENDERER
            case _ =>
                assert(false)

                null
        }
    }

    /**
     * Gets configurations list model.
     */
    def comboModel(): ComboBoxModel[(String, ImageIcon)] = cbMdl

    /**
     * Unregisters model listeners.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * Gets config for given `name`.
     *
     * @param name Name of config.
     */
    def config(name: String): VisorNodeConfigModel = {
        assert(EventQueue.isDispatchThread)

        cfgs(name)
    }

    /**
     * Updates current configuration.
     *
     * @param name Configuration name.
     */
    def selectConfig(name: (String, ImageIcon)) {
        if (!SwingUtilities.isEventDispatchThread)
            VisorGuiUtils.eventQueue(selectConfig(name))
        else {
            if (cfgs.contains(name._1)) {
                selCfg = Some(name)

                notifyTableDataChanged()
            }
        }
    }

    /**
     * Updates configuration tree model.
     *
     * @param cfg Nodes configuration.
     */
    def updateConfig(cfg: VisorNodeConfigModel) {
        if (!SwingUtilities.isEventDispatchThread)
            VisorGuiUtils.eventQueue(updateConfig(cfg))
        else {
            if (cfgs.contains(cfg.title)) {
                val old = cfgs(cfg.title)

                cfgs += cfg.title -> cfg

                if (selCfg.nonEmpty && selCfg.get._1 == cfg.title) {
                    if (old.data.size == cfg.data.size)
                        fireTableRowsUpdated(0, cfg.data.size - 1)
                    else
                        notifyTableDataChanged()
                }
            }
        }
    }

    /**
     * Refresh node configuration.
     *
     * @param completeCallback Callback to notify on complete.
     */
    def refreshConfiguration(completeCallback: () => Unit) {
        VisorGuiModel.cindy.nodeConfigAsync(nid)
            .listen(
            (conf: VisorNodeConfig) => eventQueue {
                update(Some(conf))

                completeCallback()
            },
            (x: Exception) => {
                update(None)

                completeCallback()
            }
        )
    }

    /**
     * Refreshes node metrics configuration.
     */
    private def refreshMetrics() {
        createMetricsConfigurationRecord(VisorGuiModel.cindy.nodesById.get(nid)) match {
            case None => onNodeLeft()
            case Some(m) => updateConfig(m)
        }
    }

    /**
     * Shows empty configuration when node is not available.
     */
    private def onNodeLeft() {
        VisorGuiModel.cindy.unregister(this)

        val empty = new VisorNodeConfigModel(
            "No Configuration",
            xmlElementToString(<html><b>Node</b> configuration is <b>not available</b></html>))

        empty.emptyMsg = Seq(
            "No Configuration",
            "Node configuration is unavailable.")

        updateConfigs(singletonMap(empty))
    }

    /**
     * Update last collected configuration.
     */
    private def update(cfgOpt: Option[VisorNodeConfig]) {
        cfgOpt match {
            case None => onNodeLeft()
            case Some(conf) =>
                val ret = mutable.LinkedHashMap.empty[String, VisorNodeConfigModel]

                createMetricsConfigurationRecord(VisorGuiModel.cindy.nodesById.get(nid)) match {
                    case None => onNodeLeft()
                    case Some(metrics) =>
                        ret += metrics.title -> metrics

                        createConfigurationRecords(conf, ret)

                        // Update model in EDT.
                        updateConfigs(ret)

                        // Register listener for update of this panel.
                        VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) => {
                            refreshMetrics()
                        })
                }
        }
    }

    /**
     * Updates configuration tree model.
     *
     * @param cfgs Nodes configuration.
     */
    def updateConfigs(cfgs: mutable.LinkedHashMap[String, VisorNodeConfigModel]) {
        if (!SwingUtilities.isEventDispatchThread)
            VisorGuiUtils.eventQueue(updateConfigs(cfgs))
        else {
            this.cfgs = cfgs
            cfgTitles = cfgs.values.map(m => (m.title, m.icon)).toIndexedSeq

            if (selCfg.isEmpty || !cfgs.contains(selCfg.get._1))
                selCfg = cfgs.values.headOption match {
                    case Some(tup) => Some((tup.title, tup.icon))
                    case None => None
                }

            // Model was changed - notify listeners.
            notifyTableDataChanged()

            // Fire event to notify combobox with new configs that its content changed.
            cbMdl.fireContentsChanged(cbMdl, 0, cfgTitles.size)
        }
    }

    /**
     * Create different configuration for displaying in tree.
     *
     * @param cfg Configuration data.
     */
    private def createConfigurationRecords(cfg: VisorNodeConfig, ret: mutable.LinkedHashMap[String, VisorNodeConfigModel]) {
        val common = new VisorNodeConfigModel(
            "Common Attributes",
            xmlElementToString(<html><b>Common</b> Attributes And Settings</html>))

        var lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += VisorNodeConfigRecord("RenvaNo Home", cfg.ggHome)
        lst += VisorNodeConfigRecord("Localhost", cfg.localHost)
        lst += VisorNodeConfigRecord("Marshaller", cfg.marshaller)
        lst += VisorNodeConfigRecord("Daemon", cfg.daemon)
        lst += VisorNodeConfigRecord("Remote JMX", cfg.jmxRemoteEnabled)
        lst += VisorNodeConfigRecord("Restart", cfg.restartEnabled)
        lst += VisorNodeConfigRecord("Network Timeout", cfg.networkTimeout, TIME_RANGE_RENDERER)
        lst += VisorNodeConfigRecord("License URL", cfg.licenseUrl)
        lst += VisorNodeConfigRecord("Grid Logger", cfg.logger)
        lst += VisorNodeConfigRecord("Discovery Startup Delay", VisorFormat.hmssSpan(cfg.discoveryStartupDelay))
        lst += VisorNodeConfigRecord("MBean Server", cfg.mBeanServer)
        lst += VisorNodeConfigRecord("ASCII Logo Disabled", cfg.noAscii)
        lst += VisorNodeConfigRecord("Discovery Order Not Required", cfg.noDiscoveryOrder)
        lst += VisorNodeConfigRecord("Shutdown Hook Disabled", cfg.noShutdownHook)
        lst += VisorNodeConfigRecord("Program Name", cfg.programName)
        lst += VisorNodeConfigRecord("Quiet Mode", cfg.quiet)
        lst += VisorNodeConfigRecord("Success Filename", cfg.successFile)
        lst += VisorNodeConfigRecord("Update Notification", cfg.updateNotifier)
        lst += VisorNodeConfigRecord("Include Properties", join(cfg.includeProperties))

        val metricsCfg = cfg.metricsConfiguration

        if (metricsCfg.expireTime == java.lang.Long.MAX_VALUE)
            lst += VisorNodeConfigRecord("Metrics Expire Time", "Never")
        else
            lst += VisorNodeConfigRecord("Metrics Expire Time", metricsCfg.expireTime, TIME_RANGE_RENDERER)

        lst += VisorNodeConfigRecord("Metrics History Size", metricsCfg.historySize)
        lst += VisorNodeConfigRecord("Metrics Log Frequency", metricsCfg.logFrequency, TIME_RANGE_RENDERER)

        common.data = lst.toIndexedSeq

        ret += common.title -> common

        VisorGuiModel.cindy.nodesById.get(nid) match {
            case None => // No-op.
            case Some(node) =>
                val jvm = new VisorNodeConfigModel(
                    "JVM Parameters",
                    xmlElementToString(<html><b>Parameters</b> Passed To The JVM</html>))

                jvm.data = node.attributes.
                    getOrElse("org.renvano.jvm.args", "").toString.split("@@@").filter(_.nonEmpty).map(arg => {
                        val ix = arg.indexOf('=')

                        if (ix > 0)
                            VisorNodeConfigRecord(arg.take(ix), arg.drop(ix + 1))
                        else
                            VisorNodeConfigRecord(arg, "")
                }).toIndexedSeq

                ret += jvm.title -> jvm
        }

        val spiCfg = cfg.spisConfiguration

        addSpiConfigurationRecord(spiCfg.discoverySpi, "Discovery SPI", ret)
        addSpiConfigurationRecord(spiCfg.communicationSpi, "Communication SPI", ret)
        addSpiConfigurationRecord(spiCfg.collisionSpi, "Collision SPI", ret)
        addSpiConfigurationRecord(spiCfg.deploymentSpi, "Deployment SPI", ret)
        addSpiConfigurationRecord(spiCfg.eventStorageSpi, "Event Storage SPI", ret)
        addSpiConfigurationRecord(spiCfg.authenticationSpi, "Authentication SPI", ret)
        addSpiConfigurationRecord(spiCfg.secureSessionSpi, "Secure Session SPI", ret)
        addSpiConfigurationRecord(spiCfg.swapSpaceSpi, "Swap Space SPI", ret)
        spiCfg.checkpointSpi.foreach(addSpiConfigurationRecord(_, "Checkpoint SPI", ret))
        spiCfg.failoverSpi.foreach(addSpiConfigurationRecord(_, "Failover SPI", ret))
        spiCfg.topologySpi.foreach(addSpiConfigurationRecord(_, "Topology SPI", ret))
        spiCfg.loadBalancingSpi.foreach(addSpiConfigurationRecord(_, "Load Balancing SPI", ret))
        spiCfg.indexingSpi.foreach(addSpiConfigurationRecord(_, "Indexing SPI", ret))

        val p2p = new VisorNodeConfigModel(
            "Peer-to-Peer Configuration",
            xmlElementToString(<html><b>Peer-to-Peer</b> Class Loading Settings</html>))

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        val p2pCfg = cfg.p2p

        lst += VisorNodeConfigRecord("Peer Class Loading Enabled", p2pCfg.peerClassLoadingEnabled)
        lst += VisorNodeConfigRecord("Missed Resources Cache Size", p2pCfg.peerMissedResourcesCacheSize)
        lst += VisorNodeConfigRecord("Peer-to-Peer Loaded Packages", join(p2pCfg.peerLocalClassPathExclude))

        p2p.data = lst.toIndexedSeq

        val email = new VisorNodeConfigModel(
            "Email Configuration",
            xmlElementToString(<html><b>Mail Server</b> Configuration</html>))

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        val emailCfg = cfg.email

        lst += VisorNodeConfigRecord("SMTP Host", emailCfg.smtpHost)
        lst += VisorNodeConfigRecord("SMTP Port", emailCfg.smtpPort.toString)
        lst += VisorNodeConfigRecord("SMTP Username", emailCfg.smtpUsername)
        lst += VisorNodeConfigRecord("Admin Emails", join(emailCfg.adminEmails))
        lst += VisorNodeConfigRecord("From Email", emailCfg.smtpFromEmail)
        lst += VisorNodeConfigRecord("SMTP SSL Enabled", emailCfg.smtpSsl)
        lst += VisorNodeConfigRecord("SMTP STARTTLS Enabled", emailCfg.smtpStartTls)

        email.data = lst.toIndexedSeq

        val lifecycle = new VisorNodeConfigModel(
            "Lifecycle Beans",
            xmlElementToString(<html>List Of <b>Lifecycle Beans</b> Configured On Node</html>))

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += VisorNodeConfigRecord("Beans", join(cfg.lifecycle.lifecycleBeans))
        lst += VisorNodeConfigRecord("Notifications", cfg.lifecycle.lifecycleEmailNotification)

        lifecycle.data = lst.toIndexedSeq

        val execSvc = new VisorNodeConfigModel(
            "Executor Services",
            xmlElementToString(<html>List And Configuration Of <b>Executor Services</b></html>))

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        val execCfg = cfg.executorService

        lst += VisorNodeConfigRecord("Executor Service", execCfg.executorService)
        lst += VisorNodeConfigRecord("Executor Service Shutdown", execCfg.execServiceShutdown)
        lst += VisorNodeConfigRecord("System Executor Service", execCfg.systemExecutorService)
        lst += VisorNodeConfigRecord("System Executor Service Shutdown", execCfg.systemExecutorServiceShutdown)
        lst += VisorNodeConfigRecord("Peer-to-Peer Executor Service", execCfg.p2pExecutorService)
        lst += VisorNodeConfigRecord("Peer-to-Peer Executor Service Shutdown", execCfg.p2pExecutorServiceShutdown)

        execSvc.data = lst.toIndexedSeq

        val segmentation = new VisorNodeConfigModel(
            "Segmentation Configuration",
            xmlElementToString(<html>Segmentation <b>Resolvers</b> And Segmentation <b>Policy</b></html>))

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += VisorNodeConfigRecord("Segmentation Policy", cfg.segmentation.policy)
        lst += VisorNodeConfigRecord("Segmentation Resolvers", join(cfg.segmentation.resolvers))
        lst += VisorNodeConfigRecord("Segmentation Check Frequency", cfg.segmentation.checkFrequency, TIME_RANGE_RENDERER)
        lst += VisorNodeConfigRecord("Wait For Segmentation On Start", cfg.segmentation.waitOnStart)
        lst += VisorNodeConfigRecord("All Resolvers Pass Required", cfg.segmentation.allResolversPassRequired)

        segmentation.data = lst.toIndexedSeq

        val events = new VisorNodeConfigModel(
            "Events Configuration",
            xmlElementToString(<html>List Of <b>Excluded</b> And <b>Included</b> Event Types</html>))

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += VisorNodeConfigRecord("Included Event Types", join(cfg.includeEventTypes, "n/a"))
        lst += VisorNodeConfigRecord("Excluded Event Types", join(cfg.excludeEventTypes, "n/a"))

        events.data = lst.toIndexedSeq

        val rest = new VisorNodeConfigModel(
            "REST Configuration",
            xmlElementToString(<html><b>REST</b> Configuration</html>))

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += VisorNodeConfigRecord("REST Enabled", cfg.rest.restEnabled)
        lst += VisorNodeConfigRecord("Jetty Path", cfg.rest.jettyPath)
        lst += VisorNodeConfigRecord("Jetty Host", cfg.rest.jettyHost)
        lst += VisorNodeConfigRecord("TCP Host", cfg.rest.tcpHost)
        lst += VisorNodeConfigRecord("TCP Port", cfg.rest.tcpPort.toString)
        lst += VisorNodeConfigRecord("TCP SSL Enabled", cfg.rest.tcpSslEnabled)

        rest.data = lst.toIndexedSeq

        val userAttrs = new VisorNodeConfigModel(
            "User-Defined Node Attributes",
            xmlElementToString(<html><b>User-Defined</b> Node Attributes</html>))

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        if (cfg.userAttributes.isEmpty) {
            userAttrs.emptyMsg = Seq(
                "No User Attributes",
                "User attributes defined in node configuration.")
        }
        else {
            cfg.userAttributes.filter(t => t != null).foreach({
                case (k, v) => lst += VisorNodeConfigRecord(k, v)
            })
        }

        userAttrs.data = lst.toIndexedSeq

        val envVars = new VisorNodeConfigModel(
            "Environment Variables",
            xmlElementToString(<html>Environment Variables</html>))

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        if (cfg.environmentVariables.isEmpty) {
            envVars.emptyMsg = Seq(
                "No Environment Variables",
                "Environment variables set is empty.")
        }
        else {
            cfg.environmentVariables.filter(t => t != null).foreach {
                case (k, v) => lst += VisorNodeConfigRecord(k, replaceWhitespaces(v))
            }
        }

        envVars.data = lst.toIndexedSeq

        val sysProps = new VisorNodeConfigModel(
            "System Properties",
            xmlElementToString(<html>System Properties</html>))

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        if (cfg.systemProperties.isEmpty) {
            sysProps.emptyMsg = Seq(
                "No System Properties",
                "Node JVM does not have system properties.")
        }
        else {
            cfg.systemProperties.filter(t => t != null).foreach {
                case (k, v) => lst += VisorNodeConfigRecord(k, replaceWhitespaces(v))
            }
        }

        sysProps.data = lst.toIndexedSeq

        ret += p2p.title -> p2p
        ret += email.title -> email
        ret += lifecycle.title -> lifecycle
        ret += execSvc.title -> execSvc
        ret += segmentation.title -> segmentation
        ret += events.title -> events
        ret += rest.title -> rest

        for (cacheCfg <- cfg.caches) {
            val cacheModel = new VisorNodeConfigModel(
                "Cache Configuration (" + cacheCfg.name + ")",

                xmlElementToString(<html>Cache Settings For Cache: <b>{escape(cacheCfg.name)}</b></html>),

                icon = CACHE_ICON
            )

            cacheModel.data = IndexedSeq(
                VisorNodeConfigRecord("Mode", cacheCfg.mode),
                VisorNodeConfigRecord("Atomic Sequence Reserve Size", cacheCfg.atomicSequenceReserveSize),
                VisorNodeConfigRecord("Time To Live", cacheCfg.ttl, TIME_RANGE_RENDERER),
                VisorNodeConfigRecord("Refresh Ahead Ratio", cacheCfg.refreshAheadRatio),
                VisorNodeConfigRecord("Synchronous Commit", cacheCfg.syncCommit),
                VisorNodeConfigRecord("Synchronous Rollback", cacheCfg.syncRollback),
                VisorNodeConfigRecord("Swap Enabled", cacheCfg.swapEnabled),
                VisorNodeConfigRecord("Invalidate", cacheCfg.invalidate),
                VisorNodeConfigRecord("Start Size", cacheCfg.startSize),
                VisorNodeConfigRecord("Cloner", cacheCfg.cloner),
                VisorNodeConfigRecord("Batch Update", cacheCfg.txBatchUpdate),
                VisorNodeConfigRecord("Transaction Manager Lookup", cacheCfg.txManagerLookup),
                VisorNodeConfigRecord("Transaction Serializable", cacheCfg.txSerializableEnabled),
                VisorNodeConfigRecord("Affinity", cacheCfg.affinity),
                VisorNodeConfigRecord("Affinity Mapper", cacheCfg.affinityMapper),
                VisorNodeConfigRecord("Preload Mode", cacheCfg.preloadMode),
                VisorNodeConfigRecord("Preload Batch Size", cacheCfg.preloadBatchSize, MEMORY_RENDERER),
                VisorNodeConfigRecord("Preload Thread Pool size", cacheCfg.preloadPoolSize),
                VisorNodeConfigRecord("Preload Timeout", cacheCfg.preloadTimeout, TIME_RANGE_RENDERER),
                VisorNodeConfigRecord("Preloading Delay", cacheCfg.preloadPartitionedDelay, TIME_RANGE_RENDERER),
                VisorNodeConfigRecord("Time Between Preload Messages", cacheCfg.preloadThrottle, TIME_RANGE_RENDERER),
                VisorNodeConfigRecord("Eviction Policy Enabled", cacheCfg.evictionEnabled),
                VisorNodeConfigRecord("Eviction Policy", cacheCfg.evictionPolicy),
                VisorNodeConfigRecord("Eviction Filter", cacheCfg.evictionFilter),
                VisorNodeConfigRecord("Eviction Key Buffer Size", cacheCfg.evictionKeyBufferSize, MEMORY_RENDERER),
                VisorNodeConfigRecord("Eviction Synchronized", cacheCfg.evictionSynchronized),
                VisorNodeConfigRecord("Eviction Near Synchronized", cacheCfg.evictionNearSynchronized),
                VisorNodeConfigRecord("Eviction Overflow Ratio", cacheCfg.evictionMaxOverflowRatio),
                VisorNodeConfigRecord("Near Enabled", cacheCfg.nearEnabled),
                VisorNodeConfigRecord("Near Only" , cacheCfg.nearOnly),
                VisorNodeConfigRecord("Near Cache Disabled On All Nodes", cacheCfg.nearGlobalDisabled),
                VisorNodeConfigRecord("Near Start Size", cacheCfg.nearStartSize),
                VisorNodeConfigRecord("Near Eviction Policy", cacheCfg.nearEvictionPolicy),
                VisorNodeConfigRecord("Near Eviction Enabled", cacheCfg.nearEvictionEnabled),
                VisorNodeConfigRecord("Default Isolation", cacheCfg.defaultTxIsolation),
                VisorNodeConfigRecord("Default Concurrency", cacheCfg.defaultTxConcurrency),
                VisorNodeConfigRecord("Default Transaction Timeout", cacheCfg.defaultTxTimeout, TIME_RANGE_RENDERER),
                VisorNodeConfigRecord("Default Lock Timeout", cacheCfg.defaultLockTimeout, TIME_RANGE_RENDERER),
                VisorNodeConfigRecord("Default Query Timeout", cacheCfg.queryDefaultTimeout, TIME_RANGE_RENDERER),
                VisorNodeConfigRecord("Query Indexing Enabled", cacheCfg.queryIndexEnabled),
                VisorNodeConfigRecord("Query Iterators Number", cacheCfg.queryMaximumIteratorCount),
                VisorNodeConfigRecord("Query Continuous Queue Size", cacheCfg.queryContinuousQueueSize),
                VisorNodeConfigRecord("Indexing SPI Name", cacheCfg.indexingSpiName),
                VisorNodeConfigRecord("DGC Frequency", cacheCfg.dgcFrequency, TIME_RANGE_RENDERER),
                VisorNodeConfigRecord("DGC Remove Locks Flag", cacheCfg.dgcRemoveLocks),
                VisorNodeConfigRecord("DGC Suspect Lock Timeout", cacheCfg.dgcSuspectLockTimeout, TIME_RANGE_RENDERER),
                VisorNodeConfigRecord("Store Enabled", cacheCfg.storeEnabled),
                VisorNodeConfigRecord("Store", cacheCfg.store),
                VisorNodeConfigRecord("Store Values In Bytes", cacheCfg.storeValueBytes),
                VisorNodeConfigRecord("Off-Heap Size", cacheCfg.offHeapMaxMemory, OFF_HEAP_MEMORY_RENDERER),
                VisorNodeConfigRecord("Off-Heap Values Only", cacheCfg.offHeapValuesOnly),
                VisorNodeConfigRecord("Write-Behind Enabled", cacheCfg.writeBehindEnabled),
                VisorNodeConfigRecord("Write-Behind On Primary Nodes  Enabled", cacheCfg.writeBehindPreferPrimary),
                VisorNodeConfigRecord("Write-Behind Flush Size", cacheCfg.writeBehindFlushSize),
                VisorNodeConfigRecord("Write-Behind Frequency", cacheCfg.writeBehindFlushFrequency, TIME_RANGE_RENDERER),
                VisorNodeConfigRecord("Write-Behind Flush Threads Count", cacheCfg.writeBehindFlushThreadCount),
                VisorNodeConfigRecord("Write-Behind Batch Size", cacheCfg.writeBehindBatchSize)
            )

            ret += cacheModel.title -> cacheModel
        }

        ret += userAttrs.title -> userAttrs
        ret += envVars.title -> envVars
        ret += sysProps.title -> sysProps
    }

    /**
     * Creates Visor SPI configuration record.
     *
     * @param cfg SPI configuration,
     * @param spiType String displaying SPI type.
     * @return Visor SPI configuration record.
     */
    private def addSpiConfigurationRecord(cfg: (String, IndexedSeq[(String, Any)]), spiType: String,
        ret: mutable.LinkedHashMap[String, VisorNodeConfigModel]) {
        val spiRec = new VisorNodeConfigModel(
            spiType + ": " + cfg._1,
            xmlElementToString(<html><b>{spiType}</b> Configuration For {cfg._1}</html>)
        )

        val lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

        cfg._2.foreach(p => lst += VisorNodeConfigRecord(p._1, p._2))

        spiRec.data = lst.toIndexedSeq

        ret += spiRec.title -> spiRec
    }

    /**
     * Creates metrics configuration records.
     *
     * @param nodeOpt Node to create metrics records from.
     * @return Metrics related configuration records.
     */
    def createMetricsConfigurationRecord(nodeOpt: Option[VisorNode]): Option[VisorNodeConfigModel] = {
        val res = new VisorNodeConfigModel("Node Metrics", xmlElementToString(<html>Node <b>Metrics</b></html>))

        nodeOpt match {
            case None => None
            case Some(node) =>
                val m = node.metrics

                var lst = mutable.ArrayBuffer.empty[VisorNodeConfigRecord]

                lst += VisorNodeConfigRecord("Maximum Active Jobs", m.maxActiveJobs)
                lst += VisorNodeConfigRecord("Current Active Jobs", m.curActiveJobs)
                lst += VisorNodeConfigRecord("Average Active Jobs", m.avgActiveJobs)
                lst += VisorNodeConfigRecord("Maximum Awaiting Jobs", m.maxWaitingJobs)
                lst += VisorNodeConfigRecord("Current Awaiting Jobs", m.curWaitingJobs)
                lst += VisorNodeConfigRecord("Average Awaiting Jobs", m.avgWaitingJobs)
                lst += VisorNodeConfigRecord("Maximum Rejected Jobs", m.maxRejectedJobs)
                lst += VisorNodeConfigRecord("Current Rejected Jobs", m.curRejectedJobs)
                lst += VisorNodeConfigRecord("Average Rejected Jobs", m.avgRejectedJobs)
                lst += VisorNodeConfigRecord("Maximum Cancelled Jobs", m.maxCancelledJobs)
                lst += VisorNodeConfigRecord("Current Cancelled Jobs", m.curCancelledJobs)
                lst += VisorNodeConfigRecord("Average Cancelled Jobs", m.avgCancelledJobs)
                lst += VisorNodeConfigRecord("Total Rejected Jobs", m.totalRejectedJobs)
                lst += VisorNodeConfigRecord("Total Executed Jobs", m.totalExecutedJobs)
                lst += VisorNodeConfigRecord("Total Executed Tasks", m.totalExecutedTasks)
                lst += VisorNodeConfigRecord("Total Cancelled Jobs", m.totalCancelledJobs)
                lst += VisorNodeConfigRecord("Maximum Job Wait Time", m.maxJobWaitTime, TIME_RANGE_RENDERER)
                lst += VisorNodeConfigRecord("Current Job Wait Time", m.curJobWaitTime, TIME_RANGE_RENDERER)
                lst += VisorNodeConfigRecord("Average Job Wait Time", m.avgJobWaitTime.toLong, TIME_RANGE_RENDERER)
                lst += VisorNodeConfigRecord("Maximum Job Execute Time", m.maxJobExecuteTime, TIME_RANGE_RENDERER)
                lst += VisorNodeConfigRecord("Current Job Execute Time", m.curJobExecuteTime, TIME_RANGE_RENDERER)
                lst += VisorNodeConfigRecord("Average Job Execute Time", m.avgJobExecuteTime.toLong, TIME_RANGE_RENDERER)
                lst += VisorNodeConfigRecord("Current CPU Load %", m.curCpuLoad * 100, CPU_RENDERER)
                lst += VisorNodeConfigRecord("Average CPU Load %", m.avgCpuLoad * 100, CPU_RENDERER)
                lst += VisorNodeConfigRecord("Current GC Load %", m.curGcCpuLoad * 100, CPU_RENDERER)
                lst += VisorNodeConfigRecord("Heap Memory Initialized", m.heapMemoryInitialized, MEMORY_RENDERER)
                lst += VisorNodeConfigRecord("Heap Memory Used", m.heapMemoryUsed, MEMORY_RENDERER)
                lst += VisorNodeConfigRecord("Heap Memory Committed", m.heapMemoryCommitted, MEMORY_RENDERER)
                lst += VisorNodeConfigRecord("Heap Memory Maximum", m.heapMemoryMaximum, MEMORY_RENDERER)
                lst += VisorNodeConfigRecord("Non-Heap Memory Initialized", m.nonHeapMemoryInitialized, MEMORY_RENDERER)
                lst += VisorNodeConfigRecord("Non-Heap Memory Used", m.nonHeapMemoryUsed, MEMORY_RENDERER)
                lst += VisorNodeConfigRecord("Non-Heap Memory Committed", m.nonHeapMemoryCommitted, MEMORY_RENDERER)
                lst += VisorNodeConfigRecord("Non-Heap Memory Maximum", m.nonHeapMemoryMaximum, MEMORY_RENDERER)
                lst += VisorNodeConfigRecord("Current Thread Count", m.curThreadCount)
                lst += VisorNodeConfigRecord("Maximum Thread Count", m.maxThreadCount)
                lst += VisorNodeConfigRecord("Total Started Thread Count", m.totalStartedThreadCount)
                lst += VisorNodeConfigRecord("Current Daemon Thread Count", m.curDaemonThreadCount)
                lst += VisorNodeConfigRecord("File System Free Space", m.fileSystemFreeSpace, MEMORY_RENDERER)
                lst += VisorNodeConfigRecord("File System Total Space", m.fileSystemTotalSpace, MEMORY_RENDERER)
                lst += VisorNodeConfigRecord("File System Usable Space", m.fileSystemUsableSpace, MEMORY_RENDERER)

                res.data = lst.toIndexedSeq

                Some(res)
        }
    }

    /**
     * Gets singleton map that maps given configuration model by its title.
     *
     * @param cfg Configuration model to add to singleton map.
     */
    def singletonMap(cfg: VisorNodeConfigModel): mutable.LinkedHashMap[String, VisorNodeConfigModel] = {
        val res = mutable.LinkedHashMap.empty[String, VisorNodeConfigModel]

        res += cfg.title -> cfg

        res
    }

    /**
     * Concatenates passed in collection with commas.
     *
     * @param lines Collection to join.
     * @param dflt Value returned for `null` or empty collection.
     */
    private def join(lines: Iterable[Any], dflt: String = "") = {
        if (lines != null && lines.nonEmpty)
            "[" + lines.tail.foldLeft(lines.head)(_ + ", " + _) + "]"
        else
            dflt
    }

    /**
     * Replaces new line, carriage return and tab characters with visible markers.
     *
     * @param value String to process.
     */
    def replaceWhitespaces(value: String): String = {
        value.replaceAll("\n", "<NL>").replaceAll("\r", "<CR>").replaceAll("\t", "<TAB>")
    }

    /**
     * Gets record name for given row.
     *
     * @param actualRow Actual row index.
     */
    @impl def selectionKeyAt(actualRow: Int) = cfgs(selCfg.get._1).data(actualRow).name
}

/**
 * Companion object
 */
object VisorNodeConfigPanelModel {
    /** Icon for cache configurations. */
    private final val CACHE_ICON = VisorImages.icon16("data_small")

    /** Renderer for plain values. */
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer()

    /** Renderer for timestamps. */
    private final val DATE_RENDERER = new VisorTimeStampCellRenderer(align = 2)

    /** Renderer for time ranges. */
    private final val TIME_RANGE_RENDERER = new VisorTimeRangeCellRenderer(align = 2)

    /** Renderer for memory sizes. */
    private final val MEMORY_RENDERER = new VisorMemoryCellRenderer

    /** Renderer for off-heap memory sizes. */
    private final val OFF_HEAP_MEMORY_RENDERER = new VisorMemoryCellRenderer(notAvailableTip = "Off-Heap Storage Disabled",
        unlimited = true)

    /** Renderer for CPU load percents. */
    private final val CPU_RENDERER =
        new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cpu.load"), showBar = true)
}
