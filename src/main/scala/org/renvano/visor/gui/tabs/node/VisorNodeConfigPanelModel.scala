package org.renvano.visor.gui.tabs.node

import java.awt.{Component, EventQueue}
import java.util.{Comparator, UUID}

import javax.swing.table.{TableCellRenderer, AbstractTableModel}
import javax.swing.{AbstractListModel, ComboBoxModel, ImageIcon, JTable}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer._
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.data.VisorNodeConfig
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat.hmssSpan

import scala.collection.mutable.{ArrayBuffer, LinkedHashMap}
import scala.xml.Utility._

/**
 * Visor node configuration panel data model.
 */
class VisorNodeConfigPanelModel(nid: UUID) extends AbstractTableModel with VisorTableModel {
    /** Node configurations. */
    private[this] var cfgs = LinkedHashMap.empty[String, VisorNodeConfigModel]

    /**
     * Configuration titles and icons for combo box.
     */
    private[node] var cfgTitles = IndexedSeq.empty[(String, ImageIcon)]

    /**
     * Selected node configuration.
     */
    private[this] var selCfg: Option[(String, ImageIcon)] = None

    /** Combo box model with node configurations */
    private[this] val cbMdl = new NodeConfigurationListModel

    /**
     * Model for node configurations combo box.
     */
    class NodeConfigurationListModel extends
        AbstractListModel[(String, ImageIcon)] with ComboBoxModel[(String, ImageIcon)] {
        /** Number of configurations. */
        @impl def getSize(): Int =
            cfgTitles.size

        /** Combo box value at given index. */
        @impl def getElementAt(idx: Int): (String, ImageIcon) =
            cfgTitles(idx)

        /** Select by user or by code. */
        @impl def setSelectedItem(anItem: Any) {
            selectConfig(anItem.asInstanceOf[(String, ImageIcon)])
        }

        /** Selected item. */
        @impl def getSelectedItem(): AnyRef = {
            selCfg match {
                case None => null
                case Some(rec) => rec
            }
        }

        override def fireContentsChanged(src: Any, idxFrom: Int, idxTo: Int) {
            super.fireContentsChanged(src, idxFrom, idxTo)
        }
    }

    /**
     * Gets is column draggable by index.
     *
     * @param col Column index.
     */
    override def isColumnDraggable(col: Int): Boolean =
        false

    /**
     * Gets is column sortable by index.
     *
     * @param col Column index.
     */
    override def isColumnSortable(col: Int): Boolean = {
        col != 1
    }

    /** Number of columns. */
    @impl def getColumnCount(): Int =
        2

    /** Number of rows or `0` if node configuration wasn't selected. */
    @impl def getRowCount(): Int = {
        selCfg match {
            case None => 0
            case Some(r) => cfgs(r._1).data.size
        }
    }

    /**
     * Value for cell at `(rowIdx, colIdx)`.
     *
     * @param row Actual row.
     * @param col Actual column.
     */
    @impl def valueAt(row: Int, col: Int): Any = {
        val cfg = cfgs(selCfg.get._1).data(row)

        col match {
            case 0 => cfg.name
            case 1 => cfg.value
            case _ => assert(false); "n/a"
        }
    }

    /**
     * @param idx Column index.
     * @return Column tooltip.
     */
    @impl def getToolTipText(idx: Int): String = {
        if (selCfg.isEmpty)
            idx match {
                case 0 => xmlElementToString(<html><b>Name</b>{SORT_TOOLTIP_HTML}</html>)
                case 1 => xmlElementToString(<html><b>Value</b></html>)
                case _ => assert(false); xmlElementToString(<html><b>n/a</b></html>)
            }
        else {
            val cfg = cfgs(selCfg.get._1)

            idx match {
                case 0 => xmlElementToString(<html><b>{cfg.col1Name}</b>{SORT_TOOLTIP_HTML}</html>)
                case 1 => xmlElementToString(<html><b>{cfg.col2Name}</b></html>)
                case _ => assert(false); xmlElementToString(<html><b>n/a</b></html>)
            }
        }
    }

    /**
     * Gets column name by index.
     *
     * @param idx Column index.
     */
    override def getColumnName(idx: Int): String = {
        if (selCfg.isEmpty)
            idx match {
                case 0 => "Name"
                case 1 => "Value"
                case _ => assert(false); "n/a"
            }
        else {
            val cfg = cfgs(selCfg.get._1)

            idx match {
                case 0 => cfg.col1Name
                case 1 => cfg.col2Name
                case _ => assert(false); "n/a"
            }
        }
    }

    /** Renderer for column that delegates to per-cell renderer. */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        new TableCellRenderer {
            @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
                                                    row: Int, col: Int): Component = {
                cellRenderer(row, col).getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
            }
        }
    }

    /**
     * Renderer for given cell.
     *
     * @param row Row in model.
     * @param col Column in model.
     */
    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        val record = cfgs(selCfg.get._1).data(actualRowAt(row))

        col match {
            case 0 => VisorNodeConfigPanelModel.TEXT_RENDERER
            case 1 =>
                if (record.renderer == null)
                    VisorNodeConfigPanelModel.TEXT_RENDERER
                else
                    record.renderer

            case _ => assert(false); null
        }
    }

    /**
     * Combo box model for configuration selection.
     */
    def comboModel(): ComboBoxModel[(String, ImageIcon)] =
        cbMdl

    /**
     * Config with specified name.
     *
     * @param name Configuration name.
     */
    def config(name: String): VisorNodeConfigModel = {
        assert(EventQueue.isDispatchThread)

        cfgs(name)
    }

    /**
     * Selects configuration.
     *
     * @param name Selected configuration name.
     */
    def selectConfig(name: (String, ImageIcon)) {
        eventQueue {
            if (cfgs.contains(name._1)) {
                selCfg = Some(name)

                // Update table.
                notifyTableDataChanged()
            }
        }
    }

    /**
     * Update configuration.
     *
     * @param cfg Configuration to updated.
     */
    def updateConfig(cfg: VisorNodeConfigModel) {
        eventQueue {
            if (cfgs.contains(cfg.title)) {
                val old = cfgs(cfg.title)

                cfgs += (cfg.title -> cfg)

                preserveSelection {
                    if (selCfg.nonEmpty && selCfg.get._1 == cfg.title)
                        if (old.data.size == cfg.data.size)
                            fireTableRowsUpdated(0, cfg.data.size - 1)
                        else
                            notifyTableDataChanged()
                }
            }
        }
    }

    /**
     * @param onComplete On complete callback.
     */
    def refreshConfigurationAsync(onComplete: () => Unit) {
        if (VisorGuiModel.cindy.isConnected)
            VisorGuiModel.cindy.nodeConfigAsync(nid).listen(
                (conf: VisorNodeConfig) => updateInEventQueue(Some(conf)),
                (x: Exception) => updateInEventQueue(None)
            )
        else
            updateInEventQueue(None)

        /**
         * Update model with given configuration from EDT.
         *
         * @param conf Configuration to update with.
         */
        def updateInEventQueue(conf: Option[VisorNodeConfig]) {
            eventQueue {
                update(conf)

                onComplete()
            }
        }
    }

    /**
     * Called when node configuration is not available.
     */
    private[this] def onNodeLeft(): Unit = {
        val empty = new VisorNodeConfigModel("No Configuration",
            xmlElementToString(<html><b>Node</b> configuration is <b>not available</b></html>))

        empty.emptyMsg = Seq("No Configuration", "Node configuration is unavailable.")

        updateConfigs(singletonMap(empty))
    }

    /**
     * Update node configuration.
     *
     * @param cfgOpt Grid node configuration.
     */
    private[this] def update(cfgOpt: Option[VisorNodeConfig]) {
        cfgOpt match {
            case None =>
                onNodeLeft()

            case Some(cfg) =>
                val ret = LinkedHashMap.empty[String, VisorNodeConfigModel]

                createMetricsConfigurationRecord(VisorGuiModel.cindy.nodesById.get(nid)) match {
                    case None =>
                        onNodeLeft()

                    case Some(metrics) =>
                        ret += (metrics.title -> metrics)

                        createConfigurationRecords(cfg, ret)

                        updateConfigs(ret)
                }
        }
    }

    /**
     * Update node configuration.
     *
     * @param newCfgs Node configurations to update from.
     */
    def updateConfigs(newCfgs: LinkedHashMap[String, VisorNodeConfigModel]) {
        // Sorted list of configuration names and icons for combo box.
        val newCfgTitles = newCfgs.values.map(m => (m.title, m.icon)).toIndexedSeq.sortBy(_._1)

        eventQueue {
            preserveSelection {
                cfgs = newCfgs
                cfgTitles = newCfgTitles

                if (selCfg.isEmpty || !cfgs.contains(selCfg.get._1))
                    selCfg = cfgs.values.headOption match {
                        case None => None
                        case Some(m) => Some(m.title, m.icon)
                    }

                // Update table:
                notifyTableDataChanged()

                // Update combo:
                cbMdl.fireContentsChanged(cbMdl, 0, cfgTitles.size)
            }
        }
    }

    /**
     * Parse node configuration for various configuration categories.
     *
     * @param cfg Node configuration.
     * @param ret Map to put created models into.
     */
    private[this] def createConfigurationRecords(cfg: VisorNodeConfig, ret: LinkedHashMap[String, VisorNodeConfigModel]) {
        val common = new VisorNodeConfigModel("Common Attributes",
            xmlElementToString(<html><b>Common</b> Attributes And Settings</html>))

        var lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += (VisorNodeConfigRecord("RenvaNo Home", cfg.ggHome))
        lst += (VisorNodeConfigRecord("Localhost", cfg.localHost))
        lst += (VisorNodeConfigRecord("Marshaller", cfg.marshaller))
        lst += (VisorNodeConfigRecord("Daemon", cfg.daemon))
        lst += (VisorNodeConfigRecord("Remote JMX", cfg.jmxRemoteEnabled))
        lst += (VisorNodeConfigRecord("Restart", cfg.restartEnabled))
        lst += (VisorNodeConfigRecord("Network Timeout", cfg.networkTimeout,
            VisorNodeConfigPanelModel.TIME_RANGE_RENDERER))
        lst += (VisorNodeConfigRecord("License URL", cfg.licenseUrl))
        lst += (VisorNodeConfigRecord("Grid Logger", cfg.logger))
        lst += (VisorNodeConfigRecord("Discovery Startup Delay", hmssSpan(cfg.discoveryStartupDelay)))
        lst += (VisorNodeConfigRecord("MBean Server", cfg.mBeanServer))
        lst += (VisorNodeConfigRecord("ASCII Logo Disabled", cfg.noAscii))
        lst += (VisorNodeConfigRecord("Discovery Order Not Required", cfg.noDiscoveryOrder))
        lst += (VisorNodeConfigRecord("Shutdown Hook Disabled", cfg.noShutdownHook))
        lst += (VisorNodeConfigRecord("Program Name", cfg.programName))
        lst += (VisorNodeConfigRecord("Quiet Mode", cfg.quiet))
        lst += (VisorNodeConfigRecord("Success Filename", cfg.successFile))
        lst += (VisorNodeConfigRecord("Update Notification", cfg.updateNotifier))
        lst += (VisorNodeConfigRecord("Include Properties", join(cfg.includeProperties)))

        val metricsCfg = cfg.metricsConfiguration

        if (metricsCfg.expireTime == Long.MaxValue)
            lst += (VisorNodeConfigRecord("Metrics Expire Time", "Never"))
        else
            lst += (VisorNodeConfigRecord("Metrics Expire Time", metricsCfg.expireTime,
                VisorNodeConfigPanelModel.TIME_RANGE_RENDERER))

        lst += (VisorNodeConfigRecord("Metrics History Size", metricsCfg.historySize))
        lst += (VisorNodeConfigRecord("Metrics Log Frequency", metricsCfg.logFrequency,
            VisorNodeConfigPanelModel.TIME_RANGE_RENDERER))

        common.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        ret += (common.title -> common)

        // Additional JVM arguments.
        VisorGuiModel.cindy.nodesById.get(nid) match {
            case Some(node) =>
                val jvm = new VisorNodeConfigModel("JVM Parameters",
                    xmlElementToString(<html><b>Parameters</b> Passed To The JVM</html>))

                jvm.data =
                    node.attributes.getOrElse("org.renvano.jvm.args", "").toString.split("@@@").filter(a => !a.isEmpty).map(arg => {
                        val ix = arg.indexOf('=')

                        if (ix > 0)
                            VisorNodeConfigRecord(arg.take(ix), arg.drop(ix + 1))
                        else
                            VisorNodeConfigRecord(arg, "")
                    }).sortBy(_.name.toLowerCase).toIndexedSeq

                ret += (jvm.title -> jvm)

            case None => // Do nothing.
        }

        // SPI's.
        val spiCfg = cfg.spisConfiguration

        addSpiConfigurationRecord(spiCfg.discoverySpi, "Discovery SPI", ret)
        addSpiConfigurationRecord(spiCfg.communicationSpi, "Communication SPI", ret)
        addSpiConfigurationRecord(spiCfg.collisionSpi, "Collision SPI", ret)
        addSpiConfigurationRecord(spiCfg.deploymentSpi, "Deployment SPI", ret)
        addSpiConfigurationRecord(spiCfg.eventStorageSpi, "Event Storage SPI", ret)
        addSpiConfigurationRecord(spiCfg.authenticationSpi, "Authentication SPI", ret)
        addSpiConfigurationRecord(spiCfg.secureSessionSpi, "Secure Session SPI", ret)
        addSpiConfigurationRecord(spiCfg.swapSpaceSpi, "Swap Space SPI", ret)

        spiCfg.checkpointSpi.foreach((cfg) => addSpiConfigurationRecord(cfg, "Checkpoint SPI", ret))
        spiCfg.failoverSpi.foreach((cfg) => addSpiConfigurationRecord(cfg, "Failover SPI", ret))
        spiCfg.loadBalancingSpi.foreach((cfg) => addSpiConfigurationRecord(cfg, "Load Balancing SPI", ret))
        spiCfg.indexingSpi.foreach((cfg) => addSpiConfigurationRecord(cfg, "Indexing SPI", ret))

        // Peer-to-Peer.
        val p2p = new VisorNodeConfigModel("Peer-to-Peer Configuration",
            xmlElementToString(<html><b>Peer-to-Peer</b> Class Loading Settings</html>))

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        val p2pCfg = cfg.p2p

        lst += (VisorNodeConfigRecord("Peer Class Loading Enabled", p2pCfg.peerClassLoadingEnabled))
        lst += (VisorNodeConfigRecord("Missed Resources Cache Size", p2pCfg.peerMissedResourcesCacheSize))
        lst += (VisorNodeConfigRecord("Peer-to-Peer Loaded Packages", join(p2pCfg.peerLocalClassPathExclude)))

        p2p.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        // Email notification parameters.
        val email = new VisorNodeConfigModel("Email Configuration",
            xmlElementToString(<html><b>Mail Server</b> Configuration</html>))

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        val emailCfg = cfg.email

        lst += (VisorNodeConfigRecord("SMTP Host", emailCfg.smtpHost))
        lst += (VisorNodeConfigRecord("SMTP Port", emailCfg.smtpPort.toString))
        lst += (VisorNodeConfigRecord("SMTP Username", emailCfg.smtpUsername))
        lst += (VisorNodeConfigRecord("Admin Emails", join(emailCfg.adminEmails)))
        lst += (VisorNodeConfigRecord("From Email", emailCfg.smtpFromEmail))
        lst += (VisorNodeConfigRecord("SMTP SSL Enabled", emailCfg.smtpSsl))
        lst += (VisorNodeConfigRecord("SMTP STARTTLS Enabled", emailCfg.smtpStartTls))

        email.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        // Lifecycle beans.
        val lifecycle = new VisorNodeConfigModel("Lifecycle Beans",
            xmlElementToString(<html>List Of <b>Lifecycle Beans</b> Configured On Node</html>))

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += (VisorNodeConfigRecord("Beans", join(cfg.lifecycle.lifecycleBeans)))
        lst += (VisorNodeConfigRecord("Notifications", cfg.lifecycle.lifecycleEmailNotification))

        lifecycle.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        // Executors service configuration.
        val execSvc = new VisorNodeConfigModel("Executor Services",
            xmlElementToString(<html>List And Configuration Of <b>Executor Services</b></html>))

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        val execCfg = cfg.executorService

        lst += (VisorNodeConfigRecord("Executor Service", execCfg.executorService))
        lst += (VisorNodeConfigRecord("Executor Service Shutdown", execCfg.execServiceShutdown))
        lst += (VisorNodeConfigRecord("System Executor Service", execCfg.systemExecutorService))
        lst += (VisorNodeConfigRecord("System Executor Service Shutdown", execCfg.systemExecutorServiceShutdown))
        lst += (VisorNodeConfigRecord("Peer-to-Peer Executor Service", execCfg.p2pExecutorService))
        lst += (VisorNodeConfigRecord("Peer-to-Peer Executor Service Shutdown", execCfg.p2pExecutorServiceShutdown))

        execSvc.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        // Segmentation model.
        val segmentation = new VisorNodeConfigModel("Segmentation Configuration",
            xmlElementToString(<html>Segmentation <b>Resolvers</b> And Segmentation <b>Policy</b></html>))

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += (VisorNodeConfigRecord("Segmentation Policy", cfg.segmentation.policy))
        lst += (VisorNodeConfigRecord("Segmentation Resolvers", join(cfg.segmentation.resolvers)))
        lst += (VisorNodeConfigRecord("Segmentation Check Frequency", cfg.segmentation.checkFrequency,
            VisorNodeConfigPanelModel.TIME_RANGE_RENDERER))
        lst += (VisorNodeConfigRecord("Wait For Segmentation On Start", cfg.segmentation.waitOnStart))
        lst += (VisorNodeConfigRecord("All Resolvers Pass Required", cfg.segmentation.allResolversPassRequired))

        segmentation.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        // Events model.
        val evts = new VisorNodeConfigModel("Events Configuration",
            xmlElementToString(<html>List Of <b>Excluded</b> And <b>Included</b> Event Types</html>))

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += (VisorNodeConfigRecord("Included Event Types", join(cfg.includeEventTypes, "n/a")))

        evts.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        // REST model.
        val rest = new VisorNodeConfigModel("REST Configuration",
            xmlElementToString(<html><b>REST</b> Configuration</html>))

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += (VisorNodeConfigRecord("REST Enabled", cfg.rest.restEnabled))
        lst += (VisorNodeConfigRecord("Jetty Path", cfg.rest.jettyPath))
        lst += (VisorNodeConfigRecord("Jetty Host", cfg.rest.jettyHost))
        lst += (VisorNodeConfigRecord("TCP Host", cfg.rest.tcpHost))
        lst += (VisorNodeConfigRecord("TCP Port", String.valueOf(cfg.rest.tcpPort)))
        lst += (VisorNodeConfigRecord("TCP SSL Enabled", cfg.rest.tcpSslEnabled))

        rest.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        ret += (p2p.title -> p2p)
        ret += (email.title -> email)
        ret += (lifecycle.title -> lifecycle)
        ret += (execSvc.title -> execSvc)
        ret += (segmentation.title -> segmentation)
        ret += (evts.title -> evts)
        ret += (rest.title -> rest)

        // Caches.
        cfg.caches.foreach {
            cacheCfg =>
                val name = escape(cacheCfg.name)

                val cacheMdl = new VisorNodeConfigModel("Cache Configuration (" + cacheCfg.name + ")",
                    xmlElementToString(<html>Cache Settings For Cache: <b>{name}</b></html>),
                    icon = VisorNodeConfigPanelModel.CACHE_ICON)

                cacheMdl.data = IndexedSeq(
                    VisorNodeConfigRecord("Mode", cacheCfg.mode),
                    VisorNodeConfigRecord("Atomic Sequence Reserve Size", cacheCfg.atomicSequenceReserveSize),
                    VisorNodeConfigRecord("Time To Live", cacheCfg.ttl,
                        VisorNodeConfigPanelModel.TIME_RANGE_RENDERER),
                    VisorNodeConfigRecord("Refresh Ahead Ratio", cacheCfg.refreshAheadRatio),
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
                    VisorNodeConfigRecord("Preload Batch Size", cacheCfg.preloadBatchSize,
                        VisorNodeConfigPanelModel.MEMORY_RENDERER),
                    VisorNodeConfigRecord("Preload Thread Pool size", cacheCfg.preloadPoolSize),
                    VisorNodeConfigRecord("Preload Timeout", cacheCfg.preloadTimeout,
                        VisorNodeConfigPanelModel.TIME_RANGE_RENDERER),
                    VisorNodeConfigRecord("Preloading Delay", cacheCfg.preloadPartitionedDelay,
                        VisorNodeConfigPanelModel.TIME_RANGE_RENDERER),
                    VisorNodeConfigRecord("Time Between Preload Messages", cacheCfg.preloadThrottle,
                        VisorNodeConfigPanelModel.TIME_RANGE_RENDERER),
                    VisorNodeConfigRecord("Eviction Policy Enabled", cacheCfg.evictionEnabled),
                    VisorNodeConfigRecord("Eviction Policy", cacheCfg.evictionPolicy),
                    VisorNodeConfigRecord("Eviction Filter", cacheCfg.evictionFilter),
                    VisorNodeConfigRecord("Eviction Key Buffer Size", cacheCfg.evictionKeyBufferSize,
                        VisorNodeConfigPanelModel.MEMORY_RENDERER),
                    VisorNodeConfigRecord("Eviction Synchronized", cacheCfg.evictionSynchronized),
                    VisorNodeConfigRecord("Eviction Near Synchronized", cacheCfg.evictionNearSynchronized),
                    VisorNodeConfigRecord("Eviction Overflow Ratio", cacheCfg.evictionMaxOverflowRatio),
                    VisorNodeConfigRecord("Near Start Size", cacheCfg.nearStartSize),
                    VisorNodeConfigRecord("Near Eviction Policy", cacheCfg.nearEvictionPolicy),
                    VisorNodeConfigRecord("Near Eviction Enabled", cacheCfg.nearEvictionEnabled),
                    VisorNodeConfigRecord("Default Isolation", cacheCfg.defaultTxIsolation),
                    VisorNodeConfigRecord("Default Concurrency", cacheCfg.defaultTxConcurrency),
                    VisorNodeConfigRecord("Default Transaction Timeout", cacheCfg.defaultTxTimeout,
                        VisorNodeConfigPanelModel.TIME_RANGE_RENDERER),
                    VisorNodeConfigRecord("Default Lock Timeout", cacheCfg.defaultLockTimeout,
                        VisorNodeConfigPanelModel.TIME_RANGE_RENDERER),
                    VisorNodeConfigRecord("Default Query Timeout", cacheCfg.queryDefaultTimeout,
                        VisorNodeConfigPanelModel.TIME_RANGE_RENDERER),
                    VisorNodeConfigRecord("Query Indexing Enabled", cacheCfg.queryIndexEnabled),
                    VisorNodeConfigRecord("Query Iterators Number", cacheCfg.queryMaximumIteratorCount),
                    VisorNodeConfigRecord("Indexing SPI Name", cacheCfg.indexingSpiName),
                    VisorNodeConfigRecord("DGC Frequency", cacheCfg.dgcFrequency,
                        VisorNodeConfigPanelModel.TIME_RANGE_RENDERER),
                    VisorNodeConfigRecord("DGC Remove Locks Flag", cacheCfg.dgcRemoveLocks),
                    VisorNodeConfigRecord("DGC Suspect Lock Timeout", cacheCfg.dgcSuspectLockTimeout,
                        VisorNodeConfigPanelModel.TIME_RANGE_RENDERER),
                    VisorNodeConfigRecord("Store Enabled", cacheCfg.storeEnabled),
                    VisorNodeConfigRecord("Store", cacheCfg.store),
                    VisorNodeConfigRecord("Store Values In Bytes", cacheCfg.storeValueBytes),
                    VisorNodeConfigRecord("Off-Heap Size", cacheCfg.offHeapMaxMemory,
                        VisorNodeConfigPanelModel.OFF_HEAP_MEMORY_RENDERER),
                    VisorNodeConfigRecord("Write-Behind Enabled", cacheCfg.writeBehindEnabled),
                    VisorNodeConfigRecord("Write-Behind Flush Size", cacheCfg.writeBehindFlushSize),
                    VisorNodeConfigRecord("Write-Behind Frequency", cacheCfg.writeBehindFlushFrequency,
                        VisorNodeConfigPanelModel.TIME_RANGE_RENDERER),
                    VisorNodeConfigRecord("Write-Behind Flush Threads Count", cacheCfg.writeBehindFlushThreadCount),
                    VisorNodeConfigRecord("Write-Behind Batch Size", cacheCfg.writeBehindBatchSize)
                ).sortBy(_.name.toLowerCase)

                ret += (cacheMdl.title -> cacheMdl)
        }

        val userAttrs = new VisorNodeConfigModel("User-Defined Node Attributes",
            xmlElementToString(<html><b>User-Defined</b> Node Attributes</html>))

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        if (cfg.userAttributes.isEmpty)
            userAttrs.emptyMsg = Seq("No User Attributes", "User attributes defined in node configuration.")
        else
            for ((k, v) <- cfg.userAttributes)
                lst += VisorNodeConfigRecord(k, v)

        userAttrs.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        val envVars = new VisorNodeConfigModel("Environment Variables",
            xmlElementToString(<html>Environment Variables</html>))

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        if (cfg.environmentVariables.isEmpty)
            envVars.emptyMsg = Seq("No Environment Variables", "Environment variables set is empty.")
        else
            for ((k, v) <- cfg.environmentVariables if VisorNodeConfigPanelModel.UNDOCUMENTED_WIN_VARIABLE.findFirstIn(k).isEmpty)
                lst += VisorNodeConfigRecord(k, replaceWhitespaces(v))

        envVars.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        val sysProps = new VisorNodeConfigModel("System Properties",
            xmlElementToString(<html>System Properties</html>))

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        if (cfg.systemProperties.isEmpty)
            sysProps.emptyMsg = Seq("No System Properties", "Node JVM does not have system properties.")
        else
            for ((k, v) <- cfg.systemProperties) lst += VisorNodeConfigRecord(k, replaceWhitespaces(v))

        sysProps.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        ret += (userAttrs.title -> userAttrs)
        ret += (envVars.title -> envVars)
        ret += (sysProps.title -> sysProps)
    }

    /**
     * Create SPI configuration record.
     *
     * @param cfg SPI configuration.
     * @param spiType SPI name.
     * @param ret Map to put created model into.
     */
    private[this] def addSpiConfigurationRecord(cfg: (String, IndexedSeq[(String, Any)]), spiType: String,
        ret: LinkedHashMap[String, VisorNodeConfigModel]) {
        val spiRec = new VisorNodeConfigModel(spiType + ": " + cfg._1,
            xmlElementToString(<html><b>{spiType}</b> Configuration For {cfg._1}</html>))

        val lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        cfg._2.foreach(par => lst += VisorNodeConfigRecord(par._1, par._2))

        spiRec.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

        ret += (spiRec.title -> spiRec)
    }

    /**
     * Create metrics configuration record for given node.
     *
     * @param nodeOpt Node with metrics to add to model.
     */
    def createMetricsConfigurationRecord(nodeOpt: Option[VisorNode]): Option[VisorNodeConfigModel] = {
        val res = new VisorNodeConfigModel("Node Metrics",
            xmlElementToString(<html>Node <b>Metrics</b></html>))

        nodeOpt match {
            case None => None

            case Some(node) =>
                val m = node.metrics

                val lst = ArrayBuffer.empty[VisorNodeConfigRecord]

                lst += (VisorNodeConfigRecord("Maximum Active Jobs", m.maxActiveJobs))
                lst += (VisorNodeConfigRecord("Current Active Jobs", m.curActiveJobs))
                lst += (VisorNodeConfigRecord("Average Active Jobs", m.avgActiveJobs))
                lst += (VisorNodeConfigRecord("Maximum Awaiting Jobs", m.maxWaitingJobs))
                lst += (VisorNodeConfigRecord("Current Awaiting Jobs", m.curWaitingJobs))
                lst += (VisorNodeConfigRecord("Average Awaiting Jobs", m.avgWaitingJobs))
                lst += (VisorNodeConfigRecord("Maximum Rejected Jobs", m.maxRejectedJobs))
                lst += (VisorNodeConfigRecord("Current Rejected Jobs", m.curRejectedJobs))
                lst += (VisorNodeConfigRecord("Average Rejected Jobs", m.avgRejectedJobs))
                lst += (VisorNodeConfigRecord("Maximum Cancelled Jobs", m.maxCancelledJobs))
                lst += (VisorNodeConfigRecord("Current Cancelled Jobs", m.curCancelledJobs))
                lst += (VisorNodeConfigRecord("Average Cancelled Jobs", m.avgCancelledJobs))
                lst += (VisorNodeConfigRecord("Total Rejected Jobs", m.totalRejectedJobs))
                lst += (VisorNodeConfigRecord("Total Executed Jobs", m.totalExecutedJobs))
                lst += (VisorNodeConfigRecord("Total Executed Tasks", m.totalExecutedTasks))
                lst += (VisorNodeConfigRecord("Total Cancelled Jobs", m.totalCancelledJobs))
                lst += (VisorNodeConfigRecord("Maximum Job Wait Time", m.maxJobWaitTime,
                    VisorNodeConfigPanelModel.TIME_RANGE_RENDERER))
                lst += (VisorNodeConfigRecord("Current Job Wait Time", m.curJobWaitTime,
                    VisorNodeConfigPanelModel.TIME_RANGE_RENDERER))
                lst += (VisorNodeConfigRecord("Average Job Wait Time", m.avgJobWaitTime.toLong,
                    VisorNodeConfigPanelModel.TIME_RANGE_RENDERER))
                lst += (VisorNodeConfigRecord("Maximum Job Execute Time", m.maxJobExecuteTime,
                    VisorNodeConfigPanelModel.TIME_RANGE_RENDERER))
                lst += (VisorNodeConfigRecord("Current Job Execute Time", m.curJobExecuteTime,
                    VisorNodeConfigPanelModel.TIME_RANGE_RENDERER))
                lst += (VisorNodeConfigRecord("Average Job Execute Time", m.avgJobExecuteTime.toLong,
                    VisorNodeConfigPanelModel.TIME_RANGE_RENDERER))
                lst += (VisorNodeConfigRecord("Current CPU Load %", m.curCpuLoad * 100,
                    VisorNodeConfigPanelModel.CPU_RENDERER))
                lst += (VisorNodeConfigRecord("Average CPU Load %", m.avgCpuLoad * 100,
                    VisorNodeConfigPanelModel.CPU_RENDERER))
                lst += (VisorNodeConfigRecord("Current GC Load %", m.curGcCpuLoad * 100,
                    VisorNodeConfigPanelModel.CPU_RENDERER))
                lst += (VisorNodeConfigRecord("Heap Memory Initialized", m.heapMemoryInitialized,
                    VisorNodeConfigPanelModel.MEMORY_RENDERER))
                lst += (VisorNodeConfigRecord("Heap Memory Used", m.heapMemoryUsed,
                    VisorNodeConfigPanelModel.MEMORY_RENDERER))
                lst += (VisorNodeConfigRecord("Heap Memory Committed", m.heapMemoryCommitted,
                    VisorNodeConfigPanelModel.MEMORY_RENDERER))
                lst += (VisorNodeConfigRecord("Heap Memory Maximum", m.heapMemoryMaximum,
                    VisorNodeConfigPanelModel.MEMORY_RENDERER))
                lst += (VisorNodeConfigRecord("Non-Heap Memory Initialized", m.nonHeapMemoryInitialized,
                    VisorNodeConfigPanelModel.MEMORY_RENDERER))
                lst += (VisorNodeConfigRecord("Non-Heap Memory Used", m.nonHeapMemoryUsed,
                    VisorNodeConfigPanelModel.MEMORY_RENDERER))
                lst += (VisorNodeConfigRecord("Non-Heap Memory Committed", m.nonHeapMemoryCommitted,
                    VisorNodeConfigPanelModel.MEMORY_RENDERER))
                lst += (VisorNodeConfigRecord("Non-Heap Memory Maximum", m.nonHeapMemoryMaximum,
                    VisorNodeConfigPanelModel.MEMORY_RENDERER))
                lst += (VisorNodeConfigRecord("Current Thread Count", m.curThreadCount))
                lst += (VisorNodeConfigRecord("Maximum Thread Count", m.maxThreadCount))
                lst += (VisorNodeConfigRecord("Total Started Thread Count", m.totalStartedThreadCount))
                lst += (VisorNodeConfigRecord("Current Daemon Thread Count", m.curDaemonThreadCount))

                res.data = lst.sortBy(_.name.toLowerCase).toIndexedSeq

                Some(res)
        }
    }

    /**
     * Gets configuration as singleton map. Key is a name
     * of configuration category, value is a data model with sequence of attribute/value pairs.
     *
     * @param cfg Data model with sequence of attribute/value pairs.
     */
    def singletonMap(cfg: VisorNodeConfigModel): LinkedHashMap[String, VisorNodeConfigModel] = {
        val res = LinkedHashMap.empty[String, VisorNodeConfigModel]

        res += (cfg.title -> cfg)

        res
    }

    /**
     * Join values with ', '.
     *
     * @param lines Values to join.
     * @param dflt Value to return in case of `null` or empty collection.
     */
    private[this] def join(lines: Iterable[Any], dflt: String = ""): String = {
        if (lines != null && !lines.isEmpty)
            "[" + lines.tail.foldLeft(lines.head)(_ + ", " + _) + "]"
        else
            dflt
    }

    /**
     * Replace tabs, new line characters and carriage return with escaped characters.
     *
     * @param value Value to process.
     */
    def replaceWhitespaces(value: String): String =
        value
            .replaceAll("\n", "<NL>")
            .replaceAll("\r", "<CR>")
            .replaceAll("\t", "<TAB>")

    /** Selection key is the record name. */
    @impl def selectionKeyAt(actualRow: Int): String =
        cfgs(selCfg.get._1).data(actualRow).name

    /** Comparator for given column. */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            // These columns require non-standard comparator.
            case 0 => IGNORE_CASE_STR_COMP

            case _ => None
        }
    }
}

/**
 * Singleton companion object.
 */
object VisorNodeConfigPanelModel {
    /** Cache icon. */
    private final val CACHE_ICON: ImageIcon = VisorImages.icon16("data_small")

    /** Default text renderer. */
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer

    /** Renderer for time stamp. */
    private final val DATE_RENDERER = new VisorTimeStampCellRenderer(align = 2)

    /** Renderer for time span. */
    private final val TIME_RANGE_RENDERER = new VisorTimeRangeCellRenderer(align = 2)

    /** Renderer for memory. */
    private final val MEMORY_RENDERER = new VisorMemoryCellRenderer

    /** Renderer for off-heap memory. */
    private final val OFF_HEAP_MEMORY_RENDERER = new VisorMemoryCellRenderer()

    /** Renderer for CPU load: heat map defined in preferences, value shown in heat cell. */
    private final val CPU_RENDERER = new VisorHeatMapPercentCellRenderer(
        VisorPreferences.getHeatMap("renderers.cpu.load"))

    /** Matcher for find undocumented environment variables on windows. */
    private final val UNDOCUMENTED_WIN_VARIABLE = "=.*:".r
}
