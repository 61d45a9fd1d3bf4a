/*
 * Shows one grid node's configuration in a Swing table, split into named sections that the user
 * picks through a combo box. The enclosing model keeps three pieces of state: the section cache
 * `cfgs`, the combo's list `cfgNames`, and the current choice `selCfg`. `selectConfig`,
 * `updateConfig` and `updateConfigs` change that state only on the event dispatch thread, and
 * re-post themselves when called from any other thread. `refreshConfiguration` fetches the config
 * asynchronously. `update` then builds every section in insertion order (Metrics, Common, JVM,
 * SPIs, P2P through REST, caches, user attributes, environment, system properties), installs them,
 * and registers for TOP updates that rebuild only the Metrics section. A missing node or a failed
 * fetch leads to `onNodeLeft`, which stops updates and shows a single placeholder section.
 */
package org.renvano.visor.gui.tabs.node

import org.renvano.grid._
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.nodeconfig.VisorNodeConfig
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui._
import org.renvano.visor.gui.pref.VisorPreferences
import javax.swing._
import javax.swing.table._
import java.util.UUID
import java.awt.EventQueue
import scala.xml.Utility._
import scala.collection.mutable.{ArrayBuffer, LinkedHashMap}

/**
 * Interactive node configuration model.
 */
class VisorNodeConfigPanelModel(nid: UUID) extends AbstractTableModel with VisorTableModel {
    import VisorNodeConfigPanelModel._

    /** Configuration cache. */
    private[this] var cfgs = LinkedHashMap.empty[String, VisorNodeConfigModel]

    /** Loaded configuration names. */
    private[node] var cfgNames = IndexedSeq.empty[(String, ImageIcon)]

    /** Selected configuration name. */
    private[this] var selCfg: Option[(String, ImageIcon)] = None

    /** Combobox model. */
    private[this] val cbMdl = new NodeConfigurationListModel

    /**
     * Combo box model for configurations chooser.
     */
    class NodeConfigurationListModel extends AbstractListModel[(String, ImageIcon)]
        with ComboBoxModel[(String, ImageIcon)]{
        /**
         * The combo's size and items come straight from `cfgNames`. `updateConfigs` replaces that
         * list as a whole and then fires `fireContentsChanged`, so the combo rereads the new
         * entries.
         */
        @impl def getSize(): Int = cfgNames.size
        @impl def getElementAt(idx: Int): (String, ImageIcon) = cfgNames(idx)
        /**
         * The item is cast to a (name, icon) pair, so passing anything else throws
         * ClassCastException. Selection is delegated to `selectConfig`, which ignores names that
         * are not cached and applies the change on the event thread.
         */
        @impl def setSelectedItem(anItem: scala.Any) {
            selectConfig(anItem.asInstanceOf[(String, ImageIcon)])
        }

        /**
         * Returns an empty string rather than null when no section is chosen yet.
         */
        @impl def getSelectedItem(): AnyRef = selCfg match {
            case None => ""
            case Some(x) => x
        }

        /**
         * Re-declared as public so the enclosing model can call it on `cbMdl`. In
         * `AbstractListModel` this method is protected, so outside code could not reach it
         * otherwise.
         */
        override def fireContentsChanged(src: scala.Any, idxFrom: Int, idxTo: Int) {
            super.fireContentsChanged(src, idxFrom, idxTo)
        }
    }

    @impl def isColumnDraggable(idx: Int) = false

    /**
     * Every section is shown as exactly two columns: a name column and a value column.
     */
    @impl def getColumnCount() = 2

    /**
     * Shows zero rows until a section is selected. After that the row count is the size of the
     * selected section's data. The lookup throws if the selected name is not cached, which
     * `updateConfigs` prevents by moving the selection whenever the cache is replaced.
     */
    @impl def getRowCount() =
        selCfg match {
            case None => 0
            case Some(t) => cfgs(t._1).data.size
        }

    /**
     * Calls `selCfg.get`, so this assumes a section is selected. That holds when the table asks
     * for cells, because `getRowCount` returns 0 while nothing is selected.
     */
    @impl def getValueAt(row: Int, column: Int): AnyRef = {
        val cfg = cfgs(selCfg.get._1).data(row)

        column match {
            case 0 => cfg.name

            case 1 => cfg.value

            // Only columns 0 and 1 exist. Any other index fails the assertion, or returns "n/a"
            // when assertions are disabled.
            case _ => assert(false); "n/a"
        }
    }

    /**
     * Header tooltips fall back to "Name"/"Value" before any selection. After that they use the
     * selected section's `col1Name`/`col2Name`, the same choice `getColumnName` makes.
     */
    @impl def getToolTipText(idx: Int): String = {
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

    /**
     * Column titles follow the selected section in the same way, so each section can label its two
     * columns differently.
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

    /**
     * Wraps the per-cell choice below in a single per-column renderer. Each call delegates to
     * `cellRenderer(row, col)`, so different rows in the value column can be drawn by different
     * renderers.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = new TableCellRenderer {
        @impl def getTableCellRendererComponent(tbl: JTable, data: Object, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int) =
            cellRenderer(row, col).getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
    }

    /** Selects renderer for the given cell. */
    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        // Reads the record for this row from the selected section, so like `getValueAt` it needs a
        // selection to exist.
        val record = cfgs(selCfg.get._1).data(row)

        col match {
            case 0 =>
                TEXT_RENDERER

            case 1 =>
                // The value column uses the record's own renderer when one was given, for example
                // `TIME_RANGE_RENDERER` for timeouts or `MEMORY_RENDERER` for sizes. Records built
                // without one fall back to plain text.
                if (record.renderer != null) record.renderer else TEXT_RENDERER

            // Column indexes other than 0 and 1 fail the assertion, or yield a null renderer when
            // assertions are disabled.
            case _ => assert(false); null
        }
    }

    @impl def isColumnSortable(col: Int) = true

    /**
     * Gets node configuration combobox model.
     */
    def comboModel(): ComboBoxModel[(String, ImageIcon)] = cbMdl

    /**
     * Removes the TOP-update registration made in `update`, so `refreshMetrics` is no longer
     * called for this model once its panel is gone.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }

    /**
     * Gets configuration from cache.
     *
     * @param name Name of configuration.
     */
    def config(name: String): VisorNodeConfigModel = {
        // Restricted to the event thread because `cfgs` is replaced there without locking. An
        // unknown name throws NoSuchElementException instead of returning null.
        assert(EventQueue.isDispatchThread)

        cfgs(name)
    }

    /**
     * Selects configuration.
     * Does nothing if configuration is not in cache.
     *
     * @param name Name of configuration.
     * Thread-safe.
     */
    def selectConfig(name: (String, ImageIcon)) {
        // When called off the event thread, the same call is queued and the method returns at
        // once, so the selection changes later.
        if (SwingUtilities.isEventDispatchThread) {
            // Names missing from the cache leave the current selection and the table unchanged.
            if (cfgs.contains(name._1)) {
                selCfg = Some(name)

                // A full data-changed event is needed because the new section usually has a
                // different number of rows than the old one.
                fireTableDataChanged()
            }
        }
        else
            VisorGuiUtils.eventQueue(selectConfig(name))
    }

    /**
     * Update node configuration in cache.
     *
     * @param cfg Node configuration.
     * Thread-safe.
     */
    def updateConfig(cfg: VisorNodeConfigModel) {
        // Only replaces a section that is already cached; a model with a new name is dropped. For
        // example, after `onNodeLeft` has replaced the cache, a late metrics update adds nothing.
        if (SwingUtilities.isEventDispatchThread) {
            if (cfgs.contains(cfg.name)) {
                val old = cfgs(cfg.name)

                cfgs += cfg.name -> cfg

                // Table events fire only when the replaced section is the one on screen. Updating
                // a hidden section just swaps the cached copy.
                if (selCfg.nonEmpty && selCfg.get._1 == cfg.name)
                    // When the row count is unchanged, only the rows are reported as updated,
                    // which keeps the table's current state. Metrics refreshes are the usual case:
                    // that section has 40 records every time, so rows 0 to 39 are refreshed. A
                    // different size needs a full data-changed event.
                    if (old.data.size == cfg.data.size)
                        fireTableRowsUpdated(0, cfg.data.size - 1)
                    else
                        fireTableDataChanged()
            }
        }
        else
            VisorGuiUtils.eventQueue(updateConfig(cfg))
    }

    /**
     * Request node configuration asynchronously.
     *
     * @param completeCallback Callback to invoke when configuration retrieved.
     */
    def refreshConfiguration(completeCallback: () => Unit) {
        // When no future is returned, the placeholder is shown and the callback runs right away on
        // the calling thread. Otherwise the work continues in the listener below.
        VisorGuiModel.cindy.nodeConfigAsync(nid) match {
            case None =>
                update(None)

                completeCallback()

            case Some(fut) =>
                // The listener runs on the future's thread. `eventQueue` moves its body onto the
                // event thread, so `update` and the callback both run there.
                fut.listenAsync((f: GridFuture[VisorNodeConfig]) => eventQueue {
                    try
                        update(Some(f.get))
                    catch {
                        // Any exception from `get`, such as a failed or cancelled request, is
                        // handled like an empty result: the placeholder section is shown.
                        case _: Exception => update(None)
                    }

                    // The callback runs after the model has been rebuilt, whether the fetch
                    // succeeded or failed.
                    completeCallback()
                })
        }
    }

    /**
     * Rebuilds metrics entries of the model from the latest node metrics.
     */
    private def refreshMetrics() {
        // Called on every TOP update after `update` registered it. It rebuilds the Metrics section
        // from the latest node snapshot. If the node is no longer in `nodesById`, the view
        // switches to the node-left placeholder.
        val m = createMetricsConfigurationRecord(VisorGuiModel.cindy.nodesById.get(nid))

        m match {
            case None => onNodeLeft()

            case Some(cfg) => updateConfig(cfg)
        }
    }

    /**
     * Node left topology. Display appropriate message.
     */
    private def onNodeLeft() {
        // The registration is removed first, so no further TOP updates call `refreshMetrics` for a
        // node that is gone.
        VisorGuiModel.cindy.unregister(this)

        val empty = new VisorNodeConfigModel("No Configuration",
            "Node left:",
            "<html><b>Node</b> configuration is <b>not available</b><html>")

        // No records are added to the placeholder; it only carries this two-string `emptyMsg`.
        empty.emptyMsg = Seq("No Configuration", "Node configuration is unavailable.")

        // Replaces the whole cache with this single section. Because any previously selected name
        // is now missing, `updateConfigs` moves an existing selection onto the placeholder.
        updateConfigs(singletonMap(empty))
    }

    /**
     * Creates model for given node configuration.
     *
     * @param cfgOpt Node configuration.
     */
    private def update(cfgOpt: Option[VisorNodeConfig]) {
        // A missing configuration is handled the same way as a departed node.
        cfgOpt match {
            case None =>
                onNodeLeft()

            case Some(cfg) =>
                val ret = new LinkedHashMap[String, VisorNodeConfigModel]()

                // The node is looked up again here. If it has left since the fetch, no sections
                // are built and the placeholder is shown instead.
                val metricsOpt = createMetricsConfigurationRecord(VisorGuiModel.cindy.nodesById.get(nid))

                metricsOpt match {
                    case None => onNodeLeft()
                    case Some(m) =>
                        // `LinkedHashMap` keeps insertion order, so inserting Metrics first makes
                        // it the first combo entry. It is also the entry `updateConfigs` falls
                        // back to when the old selection has disappeared.
                        ret += m.name -> m

                        // Fills `ret` with all the other sections in place, after Metrics.
                        createConfigurationRecords(cfg, ret)

                        // The new map is installed before auto-update is registered, so the first
                        // `refreshMetrics` finds a cached Metrics section to replace.
                        updateConfigs(ret)

                        // Starts auto-update.
                        VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, _ => refreshMetrics())
                }
        }
    }

    /**
     * Update node configurations in cache.
     *
     * @param cfgs Node configurations.
     */
    def updateConfigs(cfgs: LinkedHashMap[String, VisorNodeConfigModel]) {
        if (SwingUtilities.isEventDispatchThread) {
            // `this.` is required because the parameter `cfgs` shadows the field of the same name.
            this.cfgs = cfgs
            // Combo entries are derived from the map values in insertion order, as (name, icon)
            // pairs.
            cfgNames = cfgs.values.map(m => (m.name, m.icon)).toIndexedSeq

            // Choose first configuration if the selected one no longer exists.
            if (selCfg.nonEmpty && !cfgs.contains(selCfg.get._1))
                // With an empty map the selection becomes None. Note that an existing None
                // selection is left as None here, so the first choice has to come through
                // `selectConfig`.
                selCfg = cfgs.values.headOption match {
                    case Some(tup) => Some((tup.name, tup.icon))
                    case None => None
                }

            fireTableDataChanged()

            // Reports the whole range of the new list to the combo, so it rereads every entry
            // after the replacement.
            cbMdl.fireContentsChanged(cbMdl, 0, cfgNames.size)
        }
        else
            // Queues this same call with the same map on the event thread when called from
            // elsewhere.
            VisorGuiUtils.eventQueue(updateConfigs(cfgs))
    }

    /**
     * Creates configuration records for given node configuration.
     *
     * @param cfg Node configuration data.
     * @param ret LinkedHashMap with configuration records.
     */
    private def createConfigurationRecords(cfg: VisorNodeConfig,
        ret: LinkedHashMap[String, VisorNodeConfigModel]) {
        val common = new VisorNodeConfigModel(
            "Common",
            "Common Attributes:",
            "<html><b>Common</b> Attributes And Settings</html>")

        // `lst` is a var that is reassigned a fresh buffer for each section. Each section takes
        // its own `toIndexedSeq` copy, so later appends to a new buffer cannot change a section
        // already built.
        var lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += VisorNodeConfigRecord("RenvaNo Home", cfg.ggHome)
        lst += VisorNodeConfigRecord("Localhost", cfg.localHost)
        lst += VisorNodeConfigRecord("Marshaller", cfg.marshaller)
        lst += VisorNodeConfigRecord("Daemon", cfg.daemon)
        lst += VisorNodeConfigRecord("Remote JMX", cfg.jmxRemoteEnabled)
        lst += VisorNodeConfigRecord("Restart", cfg.restartEnabled)
        lst += VisorNodeConfigRecord("Network Timeout", cfg.networkTimeout, TIME_RANGE_RENDERER)
        lst += VisorNodeConfigRecord("License URL", cfg.licenseUrl)
        lst += VisorNodeConfigRecord("Grid Logger", cfg.logger)
        lst += VisorNodeConfigRecord("Discovery Startup Delay", hmssSpan(cfg.discoveryStartupDelay))
        lst += VisorNodeConfigRecord("MBean Server", cfg.mBeanServer)

        // Boolean flags.
        lst += VisorNodeConfigRecord("ASCII Logo Disabled", cfg.noAscii)
        lst += VisorNodeConfigRecord("Discovery Order Not Required", cfg.noDiscoveryOrder)
        lst += VisorNodeConfigRecord("Shutdown Hook Disabled", cfg.noShutdownHook)
        lst += VisorNodeConfigRecord("Program Name", cfg.programName)
        lst += VisorNodeConfigRecord("Quiet Mode", cfg.quiet)
        lst += VisorNodeConfigRecord("Success Filename", cfg.successFile)
        lst += VisorNodeConfigRecord("Update Notification", cfg.updateNotifier)
        // `join` turns arrays into "[a, b]" form, and turns null or empty arrays into an empty
        // string.
        lst += VisorNodeConfigRecord("Include Properties", join(cfg.includeProperties))

        // Process metrics configuration properties.
        val metricsCfg = cfg.metricsConfiguration

        // `Long.MAX_VALUE` is shown as the text "Never" with no renderer. Any other value goes
        // through the time-range renderer.
        if (metricsCfg.expireTime == java.lang.Long.MAX_VALUE)
            lst += VisorNodeConfigRecord("Metrics Expire Time", "Never")
        else
            lst += VisorNodeConfigRecord("Metrics Expire Time", metricsCfg.expireTime, TIME_RANGE_RENDERER)

        lst += VisorNodeConfigRecord("Metrics History Size", metricsCfg.historySize)
        lst += VisorNodeConfigRecord("Metrics Log Frequency", metricsCfg.logFrequency, TIME_RANGE_RENDERER)

        common.data = lst.toIndexedSeq

        ret += common.name -> common

        // The JVM section is added only while the node is still in `nodesById`; otherwise it is
        // omitted.
        VisorGuiModel.cindy.nodesById.get(nid) match {
            case None => // No-op.
            case Some(node) =>
                val jvm = new VisorNodeConfigModel(
                    "JVM Parameters",
                    "JVM Parameters:",
                    "<html><b>Parameters<b> Passed To The JVM</html>")

                // The JVM arguments attribute is split on "@@@", and empty pieces are dropped. A
                // missing attribute becomes "" and so yields no records. For example,
                // "-Xmx1g@@@-Dfoo=bar" yields ("-Xmx1g", "") and ("-Dfoo", "bar").
                jvm.data = node.attributes.getOrElse("org.renvano.jvm.args", "").
                    toString.
                    split("@@@").
                    filter(_.nonEmpty).
                    map(arg => {
                        val ix = arg.indexOf('=')

                        // Splits at the first '=' only when it is not the first character. So
                        // "a=b=c" gives ("a", "b=c"), while "=x" stays whole as the name with an
                        // empty value.
                        if (ix > 0)
                            VisorNodeConfigRecord(arg.take(ix), arg.drop(ix + 1))
                        else
                            VisorNodeConfigRecord(arg, "")
                    }).toIndexedSeq

                ret += jvm.name -> jvm
        }

        // Each of the first eight SPIs is a single (bean name, parameters) pair. The last five are
        // iterated with `foreach`, so each element gets its own section and an empty collection
        // adds none.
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

        // The P2P through REST sections are built here but inserted into `ret` together further
        // down, after the JVM and SPI sections.
        val p2p = new VisorNodeConfigModel(
            "P2P",
            "Peer-to-Peer Configuration:",
            "<html><b>P2P</b> Class Loading Settings</html>")

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        val p2pCfg = cfg.p2p

        lst += VisorNodeConfigRecord("Peer Class Loading Enabled", p2pCfg.peerClassLoadingEnabled)
        lst += VisorNodeConfigRecord("Missed Resources Cache Size", p2pCfg.peerMissedResourcesCacheSize)
        lst += VisorNodeConfigRecord("Peer-to-Peer Loaded Packages", join(p2pCfg.peerLocalClassPathExclude))

        p2p.data = lst.toIndexedSeq

        val email = new VisorNodeConfigModel(
            "Email",
            "Email Configuration:",
            "<html><b>Mail Server</b> Configuration</html>")

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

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
            "Lifecycle",
            "Lifecycle Beans:",
            "<html>List Of <b>Lifecycle Beans</b> Configured On Node</html>")

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += VisorNodeConfigRecord("Beans", join(cfg.lifecycle.lifecycleBeans))
        lst += VisorNodeConfigRecord("Notifications", cfg.lifecycle.lifecycleEmailNotification)

        lifecycle.data = lst.toIndexedSeq

        //Executors Configuration
        val execSvc = new VisorNodeConfigModel(
            "Executors",
            "Executor Services:",
            "<html>List And Configuration Of <b>Executor Services</b></html>")

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        val execCfg = cfg.executorService

        lst += VisorNodeConfigRecord("Executor Service", execCfg.executorService)
        lst += VisorNodeConfigRecord("Executor Service Shutdown", execCfg.execServiceShutdown)
        lst += VisorNodeConfigRecord("System Executor Service", execCfg.systemExecutorService)
        lst += VisorNodeConfigRecord("System Executor Service Shutdown", execCfg.systemExecutorServiceShutdown)
        lst += VisorNodeConfigRecord("Peer-to-Peer Executor Service", execCfg.p2pExecutorService)
        lst += VisorNodeConfigRecord("Peer-to-Peer Executor Service Shutdown", execCfg.p2pExecutorServiceShutdown)

        execSvc.data = lst.toIndexedSeq

        // Segmentation configuration.
        val segmentation = new VisorNodeConfigModel(
            "Segmentation",
            "Segmentation Configuration:",
            "<html>Segmentation <b>Resolvers</b> And Segmentation <b>Policy</b></html>")

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += VisorNodeConfigRecord("Segmentation Policy", cfg.segmentation.policy)
        lst += VisorNodeConfigRecord("Segmentation Resolvers", join(cfg.segmentation.resolvers))
        lst += VisorNodeConfigRecord("Segmentation Check Frequency", cfg.segmentation.checkFrequency, TIME_RANGE_RENDERER)
        lst += VisorNodeConfigRecord("Wait For Segmentation On Start", cfg.segmentation.waitOnStart)
        lst += VisorNodeConfigRecord("All Resolvers Pass Required", cfg.segmentation.allResolversPassRequired)

        segmentation.data = lst.toIndexedSeq

        // Events configuration.
        val events = new VisorNodeConfigModel(
            "Events",
            "Events Configuration:",
            "<html>List Of <b>Excluded</b> And <b>Included</b> Event Types<html>")

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += VisorNodeConfigRecord("Included Event Types", join(cfg.includeEventTypes))
        lst += VisorNodeConfigRecord("Excluded Event Types", join(cfg.excludeEventTypes))

        events.data = lst.toIndexedSeq

        // REST configuration.
        val rest = new VisorNodeConfigModel(
            "REST",
            "REST Configuration:",
            "<html><b>REST</b> Configuration</html>")

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        lst += VisorNodeConfigRecord("REST Enabled", cfg.rest.restEnabled)
        lst += VisorNodeConfigRecord("Jetty Path", cfg.rest.jettyPath)
        lst += VisorNodeConfigRecord("Jetty Host", cfg.rest.jettyHost)
        lst += VisorNodeConfigRecord("TCP Host", cfg.rest.tcpHost)
        lst += VisorNodeConfigRecord("TCP Port", cfg.rest.tcpPort.toString)
        lst += VisorNodeConfigRecord("TCP SSL Enabled", cfg.rest.tcpSslEnabled)

        rest.data = lst.toIndexedSeq

        // User attributes.
        val userAttrs = new VisorNodeConfigModel(
            "User Attributes",
            "User-Defined Node Attributes:",
            "<html><b>User-Defined</b> Node Attributes</html>")

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        // An empty attribute map gives no records, only the `emptyMsg` pair. The same pattern is
        // used for environment variables and system properties.
        if (cfg.userAttributes.isEmpty)
            userAttrs.emptyMsg = Seq("No User Attributes", "User attributes defined in node configuration.")
        else
            // `filter(_ != null)` drops null entries of the map, not entries whose value is null.
            cfg.userAttributes.filter(_ != null).foreach {
                case (name, value) => lst += VisorNodeConfigRecord(name, value)
            }

        userAttrs.data = lst.toIndexedSeq

        // Environment variables.
        val envVars = new VisorNodeConfigModel(
            "Environment Variables",
            "Environment Variables:",
            "<html>Environment Variables</html>")

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        if (cfg.environmentVariables.isEmpty)
            envVars.emptyMsg = Seq("No Environment Variables", "Environment variables set is empty.")
        else
            cfg.environmentVariables.filter(_ != null).foreach {
                // Control characters in values are replaced by visible markers, so "a\tb" is shown
                // as "a<TAB>b".
                case (name, value) => lst += VisorNodeConfigRecord(name, replaceWhitespaces(value))
            }

        envVars.data = lst.toIndexedSeq

        // System properties.
        val sysProps = new VisorNodeConfigModel(
            "System Properties",
            "System Properties:",
            "<html>System Properties</html>")

        lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        if (cfg.systemProperties.isEmpty)
            sysProps.emptyMsg = Seq("No System Properties", "Node JVM does not have system properties.")
        else
            cfg.systemProperties.filter(_ != null).foreach {
                case (name, value) => lst += VisorNodeConfigRecord(name, replaceWhitespaces(value))
            }

        sysProps.data = lst.toIndexedSeq

        // This insertion order decides where these sections appear in the combo list.
        ret += p2p.name -> p2p
        ret += email.name -> email
        ret += lifecycle.name -> lifecycle
        ret += execSvc.name -> execSvc
        ret += segmentation.name -> segmentation
        ret += events.name -> events
        ret += rest.name -> rest

        // Caches configuration.
        cfg.caches.foreach(cacheCfg => {
            // The escaped name is used only inside the HTML header, so characters such as '<' or
            // '&' in a cache name cannot break the markup. The title and key use the raw name.
            val name = escape(cacheCfg.name)

            val cache = new VisorNodeConfigModel(
                "Cache: " + cacheCfg.name,
                "Cache Configuration (" + cacheCfg.name + "):",
                "<html>Cache Settings For Cache: <b>" + name + "</b><html>",
                icon = CACHE_ICON
            )

            // The cache rows are listed in a fixed order, so the same row index always holds the
            // same setting for every cache.
            cache.data = IndexedSeq(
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
                VisorNodeConfigRecord("Near Only", cacheCfg.nearOnly),
                VisorNodeConfigRecord("Near Cache Disabled On All Nodes", cacheCfg.nearGlobalDisabled),
                VisorNodeConfigRecord("Near Start Size", cacheCfg.nearStartSize),
                VisorNodeConfigRecord("Near Eviction Policy", cacheCfg.nearEvictionPolicy),
                VisorNodeConfigRecord("Near Eviction Enabled", cacheCfg.nearEvictionEnabled),
                VisorNodeConfigRecord("Default Isolation", cacheCfg.defaultTxIsolation),
                VisorNodeConfigRecord("Default Concurrency", cacheCfg.defaultTxConcurrency),
                VisorNodeConfigRecord("Default Transaction Timeout", cacheCfg.defaultTxTimeout,
                    TIME_RANGE_RENDERER),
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
                VisorNodeConfigRecord("Write-Behind Batch Size", cacheCfg.writeBehindBatchSize))

            ret += cache.name -> cache
        })

        // Added last so these three sections end the combo list, after every cache section.
        ret += userAttrs.name -> userAttrs
        ret += envVars.name -> envVars
        ret += sysProps.name -> sysProps
    }

    /**
     * Add model for service providers like SPI configuration.
     *
     * @param cfg Pair of SPI bean and attributes.
     * @param spiType Name of SPI type.
     * @param ret Previous created LinkedHashMap to append generated SPI configuration data.
     */
    private def addSpiConfigurationRecord(
        cfg: (String, IndexedSeq[(String, Any)]),
        spiType: String,
        ret: LinkedHashMap[String, VisorNodeConfigModel]) {
        // The section is keyed and named by the SPI bean name, while the title adds the SPI type
        // in front. Two SPIs with the same bean name share one key, so the later one replaces the
        // earlier.
        val spiRec = new VisorNodeConfigModel(
            cfg._1,
            spiType + " " + cfg._1 + ":",
            "<html><b>" + spiType + "</b> Configuration</html>"
        )

        val lst = ArrayBuffer.empty[VisorNodeConfigRecord]

        // Each (parameter, value) pair becomes one record with no renderer, so it is drawn as
        // plain text.
        cfg._2.foreach((param) => lst += VisorNodeConfigRecord(param._1, param._2))

        spiRec.data = lst.toIndexedSeq

        ret += spiRec.name -> spiRec
    }

    /**
     * Creates model for metrics configuration data.
     *
     * @param nodeOpt Node metrics result.
     * @return Model for metrics configuration data.
     */
    def createMetricsConfigurationRecord(nodeOpt: Option[VisorNode]): Option[VisorNodeConfigModel] = {
        // The model is created up front but returned only when a node is given; `None` input
        // returns `None`.
        val res = new VisorNodeConfigModel(
            "Metrics",
            "Node Metrics:",
            "<html>Node <b>Metrics</b><html>")

        nodeOpt match {
            case None => None
            case Some(node) =>
                val m = node.metrics
                val lst = ArrayBuffer.empty[VisorNodeConfigRecord]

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
                // Averages are converted with `toLong` before the time-range renderer, which drops
                // the fraction: 12.9 becomes 12.
                lst += VisorNodeConfigRecord("Average Job Wait Time", m.avgJobWaitTime.toLong, TIME_RANGE_RENDERER)
                lst += VisorNodeConfigRecord("Maximum Job Execute Time", m.maxJobExecuteTime, TIME_RANGE_RENDERER)
                lst += VisorNodeConfigRecord("Current Job Execute Time", m.curJobExecuteTime, TIME_RANGE_RENDERER)
                lst += VisorNodeConfigRecord("Average Job Execute Time", m.avgJobExecuteTime.toLong, TIME_RANGE_RENDERER)
                // Loads are multiplied by 100 for the percent heat-map renderer, so 0.37 is shown
                // as 37.0.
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
     * Creates map from element.
     *
     * @param cfg Element.
     * @return Singleton map.
     */
    def singletonMap(cfg: VisorNodeConfigModel) = {
        // Wraps one model in a `LinkedHashMap` keyed by its name, the form `updateConfigs`
        // expects.
        val res = new LinkedHashMap[String, VisorNodeConfigModel]()

        res += cfg.name -> cfg

        res
    }

    /**
     * Convert array to string.
     *
     * @param lines Array of strings.
     */
    private def join(lines: Array[String]): String = {
        // Null or empty input gives an empty string. Otherwise the tail is folded onto the head
        // with ", " between items: ["a", "b", "c"] gives "[a, b, c]", and ["a"] gives "[a]".
        if (lines != null && !lines.isEmpty)
            "[" + (lines.head /: lines.tail)((s: String, a: String) => s + ", " + a) + "]"
        else
            ""
    }

    /**
     * Replace whitespace characters by escape sequences.
     *
     * @param value The string to process.
     * @return Original string with whitespace replaced by escape sequences.
     */
    def replaceWhitespaces(value: String): String = {
        // The replacements run in sequence, so "\r\n" becomes "<CR><NL>". Each escaped character
        // matches only itself as a regex.
        value.
            replaceAll("\n", "<NL>").
            replaceAll("\r", "<CR>").
            replaceAll("\t", "<TAB>")
    }
}

/**
 * Icons and renderers shared by node configuration models.
 */
object VisorNodeConfigPanelModel extends Serializable {
    /**
     * Icon and renderers live in the companion object, so every panel model shares one instance of
     * each.
     */
    private final val CACHE_ICON = VisorImages.icon16("data_small")

    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer

    private final val DATE_RENDERER = new VisorTimeStampCellRenderer(align = 2)

    private final val TIME_RANGE_RENDERER = new VisorTimeRangeCellRenderer(align = 2)

    private final val MEMORY_RENDERER = new VisorMemoryCellRenderer

    /**
     * This memory renderer shows the given text when the off-heap size is null, because `showNull`
     * is set.
     */
    private final val OFF_HEAP_MEMORY_RENDERER = new VisorMemoryCellRenderer(nullText = "Off-Heap Storage Disabled", showNull = true)

    /**
     * CPU and GC load cells are coloured using the heat map stored under the "renderers.cpu.load"
     * preference key, and the values are treated as percentages.
     */
    private final val CPU_RENDERER = new VisorHeatMapPercentCellRenderer(VisorPreferences.getHeatMap("renderers.cpu.load"), percent = true)
}
