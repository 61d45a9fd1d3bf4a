package org.renvano.visor.gui.tabs.node

import org.apache.ignite.internal.visor.cache.VisorCacheJdbcType
import org.apache.ignite.internal.visor.node.{VisorBinaryTypeConfiguration, VisorDataRegionConfiguration, VisorGridConfiguration, VisorSpiDescription}
import org.apache.ignite.internal.visor.query.VisorQueryEntity
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode

import java.awt.{Component, EventQueue}
import java.util.UUID
import java.util.{Comparator, Collection => JavaCollection}
import javax.swing.table.{TableCellEditor, TableCellRenderer}
import javax.swing.{AbstractListModel, ComboBoxModel, ImageIcon, JTable}

import scala.collection.JavaConversions._
import scala.collection.mutable
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.apache.ignite.internal.util.lang.GridFunc
import org.renvano.grid.internal.GridPluginUtils
import org.renvano.grid.internal.visor.dr.VisorDrSenderHubConnectionConfiguration
import org.renvano.grid.internal.visor.node.VisorRenvaNoNodeConfiguration
import org.renvano.grid.internal.visor.util.VisorTaskUtilsEnt
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.common.renderers.{VisorBaseButtonCellRenderer, VisorNodeConfigCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.{VisorCollectionUtils, VisorFormat, VisorGuiUtils}

import VisorNodeConfigurationPanelModel._

/**
 * Node configuration panel model.
 */
class VisorNodeConfigurationPanelModel(nid: UUID) extends VisorFilterableTableModel {
    // Change it only in AWT event thread.
    private[this] var cfgs = new mutable.LinkedHashMap[String, VisorNodeConfigurationModel]()

    /** Configuration model titles. */
    private[node] var cfgTitles: IndexedSeq[(String, ImageIcon)] = IndexedSeq.empty

    /** Current configuration model. */
    private[this] var selCfg: Option[(String, ImageIcon)] = None

    /** Combo box model with configuration titles. */
    private[this] val cbMdl = new NodeConfigurationListModel

    /** All columns sortable except of second one. */
    override def isColumnSortable(col: Int) = col != 1

    /** All columns are not draggable. */
    override def isColumnDraggable(col: Int) = false

    /** Number of columns. */
    @impl def getColumnCount(): Int = {
        2
    }

    /** Number of rows in selected configuration. */
    @impl def unfilteredRowCount: Int = {
        selCfg match {
            case None => 0

            case Some(r) =>
                cfgs.get(r._1) match {
                    case None => 0
                    case Some(mdl) => mdl.data.size
                }
        }
    }

    /** Value to filter. */
    override protected def textToFilter(row: Int): String =
        cfgs.get(selCfg.get._1) match {
            case None => NA
            case Some(mdl) => mdl.data(row).name
        }

    /** Value at given cell. */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        cfgs.get(selCfg.get._1) match {
            case None => NA
            case Some(mdl) =>
                val cfg = mdl.data(row)

                col match {
                    case 0 => cfg.name
                    case 1 => cfg.value
                    case _ => NA
                }
        }
    }

    /** Column name. */
    override def getColumnName(idx: Int): String = {
        if (selCfg.isEmpty)
            idx match {
                case 0 => "Name"
                case 1 => "Value"
                case _ => NA
            }
        else {
            val cfg = cfgs(selCfg.get._1)

            idx match {
                case 0 => cfg.col1Name
                case 1 => cfg.col2Name
                case _ => NA
            }
        }
    }

    /** Tool tips for table header. */
    @impl def getToolTipTextXml(col: Int): xml.Elem = {
        if (selCfg.isEmpty)
            col match {
                case 0 => <html><b>Name</b>{SORT_TOOLTIP_HTML}</html>
                case 1 => <html><b>Value</b></html>
                case _ => <html><b>n/a</b></html>
            }
        else {
            val cfg = cfgs(selCfg.get._1)

            col match {
                case 0 => <html><b>{cfg.col1Name}</b>{SORT_TOOLTIP_HTML}</html>
                case 1 => <html><b>{cfg.col2Name}</b></html>
                case _ => <html><b>n/a</b></html>
            }
        }
    }

    /** Column renderer that delegates to the renderer of the concrete cell. */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        new TableCellRenderer {
            def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
                row: Int, col: Int): Component = {
                cellRenderer(row, col).getTableCellRendererComponent(tbl, data, isSel, hasFocus, row, col)
            }
        }
    }

    def cellRenderer(row: Int, col: Int): TableCellRenderer = {
        val record = cfgs(selCfg.get._1).data(actualRowAt(row))

        col match {
            case 0 => new VisorTextCellRenderer(2, filterRangeMk = r => filterRange(r, 0))

            case 1 =>
                if (record.renderer() != null) record.renderer() else VisorNodeConfigurationPanelModel.TEXT_RENDERER

            case _ => null
        }
    }

    /** Table cell editor. */
    override def cellEditor(row: Int, col: Int): Option[TableCellEditor] = {
        val r = cellRenderer(row, 1)

        if (r.isInstanceOf[TableCellEditor])
            Some(r.asInstanceOf[TableCellEditor])
        else
            None
    }

    /** Only cells with button renderers are editable. */
    override def isCellEditable(row: Int, col: Int): Boolean = {
        cellRenderer(row, col).isInstanceOf[VisorBaseButtonCellRenderer[_]]
    }

    /** Comparators used for this table. */
    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorComparator.IGNORE_CASE_STR_COMP
            case _ => None
        }
    }

    /** Combo box model with configurations. */
    def comboModel(): ComboBoxModel[(String, ImageIcon)] = cbMdl

    /** ComboBox model that holds names of node configurations. */
    class NodeConfigurationListModel extends AbstractListModel[(String, ImageIcon)] with ComboBoxModel[(String, ImageIcon)] {
        /** Number of configurations. */
        @impl def getSize(): Int = cfgTitles.size

        /** Gets name of property at given index. */
        @impl def getElementAt(idx: Int): (String, ImageIcon) = cfgTitles(idx)

        /** Select current node configuration. */
        @impl def setSelectedItem(anItem: Any) {
            selectConfig(anItem.asInstanceOf[(String, ImageIcon)])
        }

        /** Gets selected current node configuration. */
        @impl def getSelectedItem(): Object = selCfg match {
            case None => null
            case Some(rec) => rec.asInstanceOf[Object]
        }

        /**
          * Notify contents changed for specified interval.
          *
          * @param src Source of event.
          * @param idxFrom The index of the first element that has changed.
          * @param idxTo The index of the last element that has changed.
          */
        override def fireContentsChanged(src: Any, idxFrom: Int, idxTo: Int) {
            super.fireContentsChanged(src, idxFrom, idxTo)
        }
    }

    /**
      * Get configuration by its name.
      *
      * @param name Name of configuration.
      */
    def config(name: String): VisorNodeConfigurationModel = {
        assert(EventQueue.isDispatchThread)

        cfgs(name)
    }

    /**
      * Select current configuration with given name.
      *
      * @param name Name of configuration.
      */
    def selectConfig(name: (String, ImageIcon)) {
        VisorGuiUtils.eventQueue {
            if (cfgs.contains(name._1)) {
                selCfg = Some(name)

                notifyTableDataChanged()
            }
        }
    }

    /**
      * Update current configuration with new one.
      *
      * @param cfg Configuration model.
      */
    def updateConfig(cfg: VisorNodeConfigurationModel) {
        VisorGuiUtils.eventQueue {
            if (cfgs.contains(cfg.title)) {
                val old = cfgs(cfg.title)

                cfgs += cfg.title -> cfg

                preserveSelection {
                    if (selCfg.nonEmpty && selCfg.get._1 == cfg.title) {
                        if (old.data.size == cfg.data.size)
                            fireTableRowsUpdated(0, cfg.data.size - 1)
                        else
                            notifyTableDataChanged()
                    }
                }
            }
        }
    }

    /**
      * Refresh local collection of node configurations on EDT.
      */
    def refreshConfigurationAsync(onComplete: () => Unit) {
        def updateInEventQueue(conf: Option[VisorGridConfiguration]) {
            VisorGuiUtils.eventQueue {
                update(conf)

                onComplete()
            }
        }

        if (VisorGuiModel.cindy.isConnected) {
            try {
                val nc = VisorGuiModel.cindy.nodeConfiguration(nid)

                updateInEventQueue(nc)
            }
            catch {
                case _: Throwable =>
                    updateInEventQueue(None)
            }
        }
        else
            updateInEventQueue(None)
    }

    /**
      * Safely update configurations models and notify listeners on EDT.
      *
      * @param cfgOpt `org.apache.ignite.internal.visor.node.VisorGridConfiguration` instance.
      */
    private[this] def update(cfgOpt: Option[VisorGridConfiguration]) {
        if (cfgOpt.isDefined) {
            val cfg = cfgOpt.get

            val ret = new mutable.LinkedHashMap[String, VisorNodeConfigurationModel]()

            val metricsRec = createMetricsConfigurationRecord(VisorGuiModel.cindy.nodesById.get(nid))

            if (metricsRec.isEmpty)
                return

            val metricsMdl = metricsRec.get
            ret += metricsMdl.title -> metricsMdl

            createConfigurationRecords(cfg, ret)

            updateConfigs(ret)
        }
    }

    /**
      * Safely update configurations models and notify listeners on EDT.
      *
      * @param newCfgs New map of configurations.
      */
    def updateConfigs(newCfgs: mutable.LinkedHashMap[String, VisorNodeConfigurationModel]) {
        // Update list of preset and its models.
        val newCfgTitles = newCfgs.values.map(m => (m.title, m.icon)).toIndexedSeq.sortBy(_._1)

        // Attempt to apply changes on EDT.
        VisorGuiUtils.eventQueue {
            if (selCfg.nonEmpty) {
                val selTitle = selCfg.get._1

                val newSelCfg = newCfgs.values.find(m => m.title == selTitle) match {
                    case None => newCfgs.values.headOption
                    case some => some
                }

                val oldSelCfg = cfgs.values.find(m => m.title == selTitle)

                cfgs = newCfgs

                if (newSelCfg != oldSelCfg)
                    preserveSelection({
                        selCfg = Some(newSelCfg.get.title, newSelCfg.get.icon)

                        notifyTableDataChanged()
                    }, false)
            }
            else
                preserveSelection({
                    cfgs = newCfgs

                    notifyTableDataChanged()
                }, false)

            if (VisorCollectionUtils.different(cfgTitles, newCfgTitles)) {
                cfgTitles = newCfgTitles

                cbMdl.fireContentsChanged(cbMdl, 0, cfgTitles.size)
            }
        }
    }

    /**
      * Format node configuration row to text.
      *
      * @param buf Buffer to append to.
      * @param row Configuration row.
      */
    private[this] def cfgRowToString(buf: StringBuilder, row: VisorNodeConfigurationRecord) {
        buf.append("\n\t").append(row.name).append(": ")

        if (row.value.isInstanceOf[Array[_]])
            buf.append(row.value.asInstanceOf[Array[_]].mkString(", "))
        else if (row.value.isInstanceOf[JavaCollection[_]]) {
            var first = true

            if (!first)
                buf.append("\n")

            row.value.asInstanceOf[JavaCollection[_]].foreach {
                case t: VisorCacheJdbcType =>
                    buf.append("\n\t\tKey class: ").append(t.getKeyType)
                    buf.append("\n\t\tValue class: ").append(t.getValueType)

                    if (!GridFunc.isEmpty(t.getDatabaseSchema))
                        buf.append("\n\t\tSchema name in database: ").append(t.getDatabaseSchema)

                    if (!GridFunc.isEmpty(t.getDatabaseTable))
                        buf.append("\n\t\tTable name in database: ").append(t.getDatabaseTable)

                    if (!GridFunc.isEmpty(t.getKeyFields)) {
                        buf.append("\n\t\tKey fields: ")

                        for (f <- t.getKeyFields) {
                            buf.append("\n\t\t\tJava name: ").append(f.getJavaName)
                            buf.append(", Java type: ").append(f.getJavaType)
                            buf.append(", Database name: ").append(f.getDatabaseName)
                            buf.append(", Database type: ").append(f.getDatabaseType)
                        }
                    }

                    if (!GridFunc.isEmpty(t.getValueFields)) {
                        buf.append("\n\t\tValue fields: ")

                        for (f <- t.getValueFields) {
                            buf.append("\n\t\t\tJava name: ").append(f.getJavaName)
                            buf.append(", Java type: ").append(f.getJavaType)
                            buf.append(", Database name: ").append(f.getDatabaseName)
                            buf.append(", Database type: ").append(f.getDatabaseType)
                        }
                    }

                case c: VisorDrSenderHubConnectionConfiguration =>
                    buf.append("\n\t\tRemote data center ID: ").append(c.getDataCenterId)

                    if (!GridFunc.isEmpty(c.getReceiverHubAddresses))
                        buf.append("\n\t\tRemote receiver hub addresses: ").append(c.getReceiverHubAddresses.mkString(", "))

                    buf.append("\n\t\tLocal network interface name: ").append(c.getLocalOutboundAddress)
                    buf.append("\n\t\tReplica hub selection strategy: ").append(c.getReceiverHubLoadBalancingMode)

                    if (!GridFunc.isEmpty(c.getIgnoredDataCenterIds))
                        buf.append("\n\t\tIgnored data center IDs: ").append(c.getIgnoredDataCenterIds.mkString(", "))

                case b: VisorBinaryTypeConfiguration =>
                    buf.append("\n\t\tType name: ").append(b.getTypeName)
                    buf.append("\n\t\tID mapper: ").append(b.getIdMapper)
                    buf.append("\n\t\tName mapper: ").append(b.getNameMapper)
                    buf.append("\n\t\tSerializer: ").append(b.getSerializer)
                    buf.append("\n\t\tEnum: ").append(b.isEnum)

                case ty: VisorQueryEntity =>
                    buf.append("\n\t\tQuery Metadata For ").append(ty.getValueType)

                    buf.append("\n\t\t\tKey Type: ").append(ty.getKeyType)
                    buf.append("\n\t\t\tKey Field Name: ").append(ty.getKeyFieldName)
                    buf.append("\n\t\t\tValue Field Name: ").append(ty.getValueFieldName)
                    buf.append("\n\t\t\tTable Name: ").append(ty.getTableName)

                    if (!GridFunc.isEmpty(ty.getQueryFields)) {
                        buf.append("\n\t\t\tQuery Fields:")

                        for (a <- ty.getQueryFields)
                            buf.append("\n\t\t\t\t").append(a._1).append(" -> ").append(a._2)
                    }

                    // Print key fields.
                    if (!GridFunc.isEmpty(ty.getKeyFields)) {
                        buf.append("\n\t\t\tKey Fields: ")
                            .append(ty.getKeyFields.mkString(", "))
                    }

                    // Print aliases for fields.
                    if (!GridFunc.isEmpty(ty.getAliases)) {
                        buf.append("\n\t\t\tField Aliases:")

                        for (a <- ty.getAliases)
                            buf.append("\n\t\t\t\t").append(a._1).append(" -> ").append(a._2)
                    }

                    // Print fields and index descriptions.
                    if (!GridFunc.isEmpty(ty.getGroups)) {
                        for (idx <- ty.getGroups) {
                            buf.append("\n\t\t\tIndex: ").append(idx.getName).append(" [").append(idx.getType).append("]")

                            if (!GridFunc.isEmpty(idx.getFields))
                                for (fld <- idx.getFields)
                                    buf.append("\n\t\t\t\t").append(fld.getName).append(" -> ").append(
                                        if (fld.getSortOrder) "DESC" else "ASC")
                        }
                    }

                case d: VisorDataRegionConfiguration =>
                    buf.append("\n\t\tData region configuration for : ").append(d.getName)

                    buf.append("\n\t\t\tInitial Size: ").append(d.getInitialSize)
                    buf.append("\n\t\t\tMaximum Size: ").append(d.getMaxSize)
                    buf.append("\n\t\t\tSwap Path: ").append(d.getSwapPath)
                    buf.append("\n\t\t\tEviction Mode: ").append(d.getPageEvictionMode)
                    buf.append("\n\t\t\tEviction Threshold: ").append(d.getEvictionThreshold)
                    buf.append("\n\t\t\tEmpty Pages Pool Size: ").append(d.getEmptyPagesPoolSize)
                    buf.append("\n\t\t\tMetrics Enabled: ").append(d.isMetricsEnabled)
                    buf.append("\n\t\t\tMetrics Sub Interval Count: ").append(d.getMetricsSubIntervalCount)
                    buf.append("\n\t\t\tMetrics Rate Time Interval: ").append(d.getMetricsRateTimeInterval)
                    buf.append("\n\t\t\tPersistence Enabled: ").append(d.isPersistenceEnabled)

                case v => buf.append("\n\t\t").append(v)
            }

            first = false
        }
        else
            buf.append(row.value)
    }

    /**
     * Gets model for given node ID in new text area.
     *
     * @param nid Node ID to take data from.
     * @param first First render model flag.
     */
    def modelToString(nid: UUID, first: Boolean): String = {
        val buf = new StringBuilder()

        val cfg = VisorGuiModel.cindy.nodeConfiguration(nid)

        if (cfg.isEmpty)
            buf.append("Node ").append(VisorGuiUtils.shortUUID(nid)).append(" not found")
        else {
            if (!first)
                buf.append("\n\n")

            buf.append("Configuration for node: ").append(VisorGuiUtils.shortUUID(nid))

            val node = VisorGuiModel.cindy.nodesById(nid)

            VisorGuiModel.cindy.licenses.get(nid) match {
                case Some(lic) =>
                    buf.append("\n\nRenvaNo ").append(if (lic.getEnabledFeatures().exists(_.getName == "ultimate")) "Ultimate " else "Enterprise ")

                case None => node.version.maintenance match {
                    case 0 => buf.append("\nApache Ignite ")

                    case _ => buf.append("\nRenvaNo Professional ")
                }
            }

            buf.append(node.verString)

            buf.append("\n\n").append(node.attributes.getOrElse("java.runtime.name", "Java version")).
                append(" ").append(node.attributes.getOrElse("java.runtime.version", "N/A"))
            buf.append("\nVendor: ").append(node.attributes.getOrElse("java.specification.vendor", "N/A"))

            val ret = new mutable.LinkedHashMap[String, VisorNodeConfigurationModel]()

            VisorGuiUtils.edtInvokeAndWait(createConfigurationRecords(cfg.get, ret))

            // First print JVM section if it exists
            ret.get(VisorNodeConfigurationPanelModel.JVM_SECTION_TITLE) match {
                case Some(jvmModel: VisorNodeConfigurationModel) =>
                    printSectionToBuf(buf, VisorNodeConfigurationPanelModel.JVM_SECTION_TITLE, jvmModel)
                case None => // Ignore
            }

            // Next print other things. Except JVM
            ret foreach {
                case (title: String, model: VisorNodeConfigurationModel) if (title != VisorNodeConfigurationPanelModel.JVM_SECTION_TITLE) =>
                    printSectionToBuf(buf, title, model)
                case _ => // Ignore JVM section
            }

            for (ccfg <- VisorGuiModel.cindy.cacheConfigurations().sortBy(cfg => escapeName(cfg.getName))) {
                buf.append("\n\nConfiguration for cache: ").append(ccfg.getName)

                VisorNodeConfigurationRecord(ccfg, VisorGuiModel.cindy.cacheConfigurationEnt(ccfg)).foreach(
                    row => cfgRowToString(buf, row))
            }
        }

        buf.toString()
    }

    /**
      * Print configuration section with its title to text.
      *
      * @param buf Buffer to append to.
      * @param title Section title.
      * @param sectionModel Section model.
      */
    private def printSectionToBuf(buf: StringBuilder, title: String, sectionModel: VisorNodeConfigurationModel) {
        buf.append("\n\n").append(title)

        sectionModel.data foreach (row => this.cfgRowToString(buf, row))
    }

    /**
      * Create configuration records.
      *
      * @param cfg `org.apache.ignite.internal.visor.node.VisorGridConfiguration` instance.
      * @param ret Resulting map with configuration models.
      */
    private[this] def createConfigurationRecords(cfg: VisorGridConfiguration,
        ret: mutable.LinkedHashMap[String, VisorNodeConfigurationModel]) {
        var common = new VisorNodeConfigurationModel("Common Attributes",
            <html><b>Common</b> Attributes And Settings</html>)

        var lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val ggCfg = cfg.isInstanceOf[VisorRenvaNoNodeConfiguration]

        val basic = cfg.getBasic

        val atomic = cfg.getAtomic

        val transaction = cfg.getTransaction

        lst += VisorNodeConfigurationRecord("RenvaNo Home", basic.getGgHome)
        lst += VisorNodeConfigurationRecord("Localhost", basic.getLocalHost)
        lst += VisorNodeConfigurationRecord("Marshaller", basic.getMarshaller)
        lst += VisorNodeConfigurationRecord("Client Mode", basic.isClientMode)
        lst += VisorNodeConfigurationRecord("Daemon", basic.isDaemon)
        lst += VisorNodeConfigurationRecord("Remote JMX", basic.isJmxRemote)
        lst += VisorNodeConfigurationRecord("Node Restart Enabled", basic.isRestart)
        lst += VisorNodeConfigurationRecord.timeRange("Network Timeout", basic.getNetworkTimeout)
        lst += VisorNodeConfigurationRecord("License URL", GridPluginUtils.renvaNoLicenseUrl(cfg))
        lst += VisorNodeConfigurationRecord("Grid Logger", basic.getLogger)
        lst += VisorNodeConfigurationRecord("Discovery Startup Delay", VisorFormat.hmssSpan(basic.getDiscoStartupDelay))
        lst += VisorNodeConfigurationRecord("MBean Server", basic.getMBeanServer)
        lst += VisorNodeConfigurationRecord("ASCII Logo Disabled", basic.isNoAscii)
        lst += VisorNodeConfigurationRecord("Discovery Order Not Required", basic.isNoDiscoOrder)
        lst += VisorNodeConfigurationRecord("Shutdown Hook Disabled", basic.isNoShutdownHook)
        lst += VisorNodeConfigurationRecord("Program Name", basic.getProgramName)
        lst += VisorNodeConfigurationRecord("Quiet Mode", basic.isQuiet)
        lst += VisorNodeConfigurationRecord("Success Filename", basic.getSuccessFile)
        lst += VisorNodeConfigurationRecord("Update Notification Enabled", basic.isUpdateNotifier)
        lst += VisorNodeConfigurationRecord("Include Properties", join(cfg.getIncludeProperties))

        lst += VisorNodeConfigurationRecord("Atomic Cache Mode", atomic.getCacheMode)
        lst += VisorNodeConfigurationRecord("Atomic Sequence Reservation Size", atomic.getAtomicSequenceReserveSize)
        lst += VisorNodeConfigurationRecord("Atomic Number Of Backup Nodes", atomic.getBackups)

        lst += VisorNodeConfigurationRecord("Transaction Concurrency", transaction.getDefaultTxConcurrency)
        lst += VisorNodeConfigurationRecord("Transaction Isolation", transaction.getDefaultTxIsolation)
        lst += VisorNodeConfigurationRecord("Transaction Timeout", transaction.getDefaultTxTimeout)
        lst += VisorNodeConfigurationRecord("Transaction Log Cleanup Delay", transaction.getPessimisticTxLogLinger)
        lst += VisorNodeConfigurationRecord("Transaction Log Size", transaction.getPessimisticTxLogSize)
        lst += VisorNodeConfigurationRecord("Transaction Manager Factory", transaction.getTxManagerFactory)
        lst += VisorNodeConfigurationRecord("Transaction Use JTA", transaction.isUseJtaSync)

        if (ggCfg) {
            lst += VisorNodeConfigurationRecord("Security Credentials", cfg.asInstanceOf[VisorRenvaNoNodeConfiguration].getSecurityCredentialsProvider)
            lst += VisorNodeConfigurationRecord("Authenticator", cfg.asInstanceOf[VisorRenvaNoNodeConfiguration].getAuthenticator)
            lst += VisorNodeConfigurationRecord("Rolling Updates Enabled", cfg.asInstanceOf[VisorRenvaNoNodeConfiguration].isRollingUpdatesEnabled)
        }

        val metricsCfg = cfg.getMetrics

        if (metricsCfg.getExpireTime == java.lang.Long.MAX_VALUE)
            lst += VisorNodeConfigurationRecord("Metrics Expire Time", "Never")
        else
            lst += VisorNodeConfigurationRecord.timeRange("Metrics Expire Time", metricsCfg.getExpireTime)

        lst += VisorNodeConfigurationRecord("Metrics History Size", metricsCfg.getHistorySize)
        lst += VisorNodeConfigurationRecord.timeRange("Metrics Log Frequency", metricsCfg.getLoggerFrequency)

        common.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        ret += common.title -> common

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val binaryCfg = cfg.getBinaryConfiguration

        val binary = new VisorNodeConfigurationModel("Binary Configuration",
            <html>Configuration of specific <b>binary types</b></html>)

        if (binaryCfg == null)
            binary.emptyMsg = Seq("No Binary Configuration", "Binary is not configured.")
        else {
            lst += VisorNodeConfigurationRecord("ID Mapper", binaryCfg.getIdMapper)
            lst += VisorNodeConfigurationRecord("Name Mapper", binaryCfg.getNameMapper)
            lst += VisorNodeConfigurationRecord("Serializer", binaryCfg.getSerializer)
            lst += VisorNodeConfigurationRecord("Compact Footer", binaryCfg.isCompactFooter)
            lst += VisorNodeConfigurationRecord.binaryTypeConfigurations("Type Configurations",
                binaryCfg.getTypeConfigurations)
        }

        binary.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        ret += binary.title -> binary

        var clientConnection = new VisorNodeConfigurationModel("Client Connector Configuration",
            <html>Client connector configuration</html>)

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val cliConnCfg = cfg.getClientConnectorConfiguration

        if (cliConnCfg == null)
            clientConnection.emptyMsg = Seq("No Client Connection Configuration", "Client Connection is not configured.")
        else {
            lst += VisorNodeConfigurationRecord("Host", cliConnCfg.getHost)
            lst += VisorNodeConfigurationRecord("Port", cliConnCfg.getPort)
            lst += VisorNodeConfigurationRecord("Port Range", cliConnCfg.getPortRange)
            lst += VisorNodeConfigurationRecord.memory("Socket Send Buffer Size", cliConnCfg.getSocketSendBufferSize)
            lst += VisorNodeConfigurationRecord.memory("Socket Receive Buffer Size", cliConnCfg.getSocketReceiveBufferSize)
            lst += VisorNodeConfigurationRecord("Max Connection Cursors", cliConnCfg.getMaxOpenCursorsPerConnection)
            lst += VisorNodeConfigurationRecord("Pool Size", cliConnCfg.getThreadPoolSize)
            lst += VisorNodeConfigurationRecord.timeRange("Idle Timeout", cliConnCfg.getIdleTimeout)
            lst += VisorNodeConfigurationRecord("TCP_NODELAY", cliConnCfg.isTcpNoDelay)
            lst += VisorNodeConfigurationRecord("JDBC Enabled", cliConnCfg.isJdbcEnabled)
            lst += VisorNodeConfigurationRecord("ODBC Enabled", cliConnCfg.isOdbcEnabled)
            lst += VisorNodeConfigurationRecord("Thin Client Enabled", cliConnCfg.isThinClientEnabled)
            lst += VisorNodeConfigurationRecord("SSL Enabled", cliConnCfg.isSslEnabled)
            lst += VisorNodeConfigurationRecord("Ssl Client Auth", cliConnCfg.isSslClientAuth)
            lst += VisorNodeConfigurationRecord("Use Ignite SSL Context Factory", cliConnCfg.isUseIgniteSslContextFactory)
            lst += VisorNodeConfigurationRecord("SSL Context Factory", cliConnCfg.getSslContextFactory)
        }

        clientConnection.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        VisorGuiModel.cindy.nodesById.get(nid) match {
            case None => // No-op.

            case Some(node) =>
                val jvm = new VisorNodeConfigurationModel("JVM Parameters",
                    <html><b>Parameters</b> Passed To The JVM</html>)

                jvm.data = node.attributes.
                    getOrElse[Object]("org.apache.ignite.jvm.args", "").toString.
                    split("@@@").filter(_.nonEmpty).map(arg => {
                    val ix = arg.indexOf('=')

                    if (ix > 0) VisorNodeConfigurationRecord(arg.take(ix), arg.drop(ix + 1))
                    else VisorNodeConfigurationRecord(arg, "")
                }

                ).toSeq.++(Seq(VisorNodeConfigurationRecord("JVM PID", node.metrics.jvmPid.toString)))
                    .sortBy(_.name.toLowerCase).toIndexedSeq

                ret += jvm.title -> jvm
        }

        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val dataStorage = new VisorNodeConfigurationModel("Data Storage Configuration",
            <html>Configuration of <b>data storage</b></html>)

        val dataStorageCfg = cfg.getDataStorageConfiguration

        if (dataStorageCfg == null) {
            dataStorage.emptyMsg = Seq("No Data Storage Configured", "Data storage configuration is empty.")
        }
        else {
            val dfltDataRegCfg = dataStorageCfg.getDefaultDataRegionConfiguration

            lst += VisorNodeConfigurationRecord("Page Size", dataStorageCfg.getPageSize)
            lst += VisorNodeConfigurationRecord("Concurrency Level", dataStorageCfg.getConcurrencyLevel)

            lst += VisorNodeConfigurationRecord.memory("System Region Initial Size", dataStorageCfg.getSystemRegionInitialSize)
            lst += VisorNodeConfigurationRecord.memory("System Region Maximum Size", dataStorageCfg.getSystemRegionMaxSize)

            lst += VisorNodeConfigurationRecord("Default Data Region Name", dfltDataRegCfg.getName)
            lst += VisorNodeConfigurationRecord.memory("Default Data Region Initial size", dfltDataRegCfg.getInitialSize)
            lst += VisorNodeConfigurationRecord.memory("Default Data Region Maximum size", dfltDataRegCfg.getMaxSize)
            lst += VisorNodeConfigurationRecord("Default Data Region Swap Path", dfltDataRegCfg.getSwapPath)
            lst += VisorNodeConfigurationRecord("Default Data Region Eviction Mode", dfltDataRegCfg.getPageEvictionMode)
            lst += VisorNodeConfigurationRecord("Default Data Region Eviction Threshold", dfltDataRegCfg.getEvictionThreshold)
            lst += VisorNodeConfigurationRecord("Default Data Region Empty Pages Pool Size", dfltDataRegCfg.getEmptyPagesPoolSize)
            lst += VisorNodeConfigurationRecord("Default Data Region Metrics Sub Interval Count", dfltDataRegCfg.getMetricsSubIntervalCount)
            lst += VisorNodeConfigurationRecord.timeRange("Default Data Region Metrics Rate Time Interval", dfltDataRegCfg.getMetricsRateTimeInterval)
            lst += VisorNodeConfigurationRecord("Default Data Region Metrics Enabled", dfltDataRegCfg.isMetricsEnabled)
            lst += VisorNodeConfigurationRecord("Default Data Region Persistence Enabled", dfltDataRegCfg.isPersistenceEnabled)

            lst += VisorNodeConfigurationRecord.dataRegionConfigurations("Data Region Configurations",
                dataStorageCfg.getDataRegionConfigurations)

            lst += VisorNodeConfigurationRecord("Storage Path", dataStorageCfg.getStoragePath)
            lst += VisorNodeConfigurationRecord.timeRange("Checkpoint Frequency", dataStorageCfg.getCheckpointFrequency)
            lst += VisorNodeConfigurationRecord("Checkpoint Threads", dataStorageCfg.getCheckpointThreads)
            lst += VisorNodeConfigurationRecord("Checkpoint Write Order", dataStorageCfg.getCheckpointWriteOrder)
            lst += VisorNodeConfigurationRecord("WAL Mode", dataStorageCfg.getWalMode)
            lst += VisorNodeConfigurationRecord("WAL Path", dataStorageCfg.getWalPath)
            lst += VisorNodeConfigurationRecord("WAL Archive Path", dataStorageCfg.getWalArchivePath)
            lst += VisorNodeConfigurationRecord("WAL Segments", dataStorageCfg.getWalSegments)
            lst += VisorNodeConfigurationRecord.memory("WAL Segment Size", dataStorageCfg.getWalSegmentSize)
            lst += VisorNodeConfigurationRecord("WAL History Size", dataStorageCfg.getWalHistorySize)
            lst += VisorNodeConfigurationRecord.memory("WAL Buffer Size", dataStorageCfg.getWalBufferSize)
            lst += VisorNodeConfigurationRecord.timeRange("WAL Flush Frequency", dataStorageCfg.getWalFlushFrequency)
            lst += VisorNodeConfigurationRecord("WAL Fsync Delay", dataStorageCfg.getWalFsyncDelayNanos)
            lst += VisorNodeConfigurationRecord.memory("WAL Record Iterator Buffer Size", dataStorageCfg.getWalRecordIteratorBufferSize)
            lst += VisorNodeConfigurationRecord.timeRange("Lock Wait Time", dataStorageCfg.getLockWaitTime)
            lst += VisorNodeConfigurationRecord.memory("WAL Thread Local Buffer Size", dataStorageCfg.getWalThreadLocalBufferSize)
            lst += VisorNodeConfigurationRecord("Metrics Sub Interval Count", dataStorageCfg.getMetricsSubIntervalCount)
            lst += VisorNodeConfigurationRecord.timeRange("Metrics Rate Time Interval", dataStorageCfg.getMetricsRateTimeInterval)
            lst += VisorNodeConfigurationRecord("File IO Factory", dataStorageCfg.getFileIOFactory)
            lst += VisorNodeConfigurationRecord("WAL Auto Archive After Inactivity", dataStorageCfg.getWalAutoArchiveAfterInactivity)
            lst += VisorNodeConfigurationRecord("Metrics Enabled", dataStorageCfg.isMetricsEnabled)
            lst += VisorNodeConfigurationRecord("Always Erite Full Pages", dataStorageCfg.isAlwaysWriteFullPages)
            lst += VisorNodeConfigurationRecord("Write Throttling Enabled", dataStorageCfg.isWriteThrottlingEnabled)
            lst += VisorNodeConfigurationRecord("Enable WAL compaction", dataStorageCfg.isWalCompactionEnabled)

            dataStorage.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq
        }

        ret += dataStorage.title -> dataStorage

        val spiCfg = cfg.getSpis

        addSpiConfigurationRecord(spiCfg.getDiscoverySpi, "Discovery SPI", ret)
        addSpiConfigurationRecord(spiCfg.getCommunicationSpi, "Communication SPI", ret)
        addSpiConfigurationRecord(spiCfg.getCollisionSpi, "Collision SPI", ret)
        addSpiConfigurationRecord(spiCfg.getDeploymentSpi, "Deployment SPI", ret)
        addSpiConfigurationRecord(spiCfg.getEventStorageSpi, "Event Storage SPI", ret)

        for (s <- spiCfg.getCheckpointSpis)
            addSpiConfigurationRecord(s, "Checkpoint SPI", ret)

        for (s <- spiCfg.getFailoverSpis)
            addSpiConfigurationRecord(s, "Failover SPI", ret)

        for (s <- spiCfg.getLoadBalancingSpis)
            addSpiConfigurationRecord(s, "Load Balancing SPI", ret)

        for (s <- spiCfg.getIndexingSpis)
            addSpiConfigurationRecord(s, "Indexing SPI", ret)

        val p2p = new VisorNodeConfigurationModel("Peer-to-Peer Configuration",
            <html><b>Peer-to-Peer</b> Class Loading Settings</html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val p2pCfg = cfg.getP2p

        lst += VisorNodeConfigurationRecord("Peer Class Loading Enabled", p2pCfg.isPeerClassLoadingEnabled)
        lst += VisorNodeConfigurationRecord("Missed Resources Cache Size", p2pCfg.getPeerClassLoadingMissedResourcesCacheSize)
        lst += VisorNodeConfigurationRecord("Peer-to-Peer Loaded Packages", join(p2pCfg.getPeerClassLoadingLocalClassPathExclude))

        p2p.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        val lifecycle = new VisorNodeConfigurationModel("Lifecycle Beans",
            <html>List Of <b>Lifecycle Beans</b> Configured On Node</html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        lst += VisorNodeConfigurationRecord("Beans", cfg.getLifecycle.getBeans)

        lifecycle.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        val execSvc = new VisorNodeConfigurationModel("Executor Services",
            <html>List And Configuration Of <b>Executor Services</b></html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val execCfg = cfg.getExecutorService

        lst += VisorNodeConfigurationRecord("Public Thread Pool Size", execCfg.getPublicThreadPoolSize)
        lst += VisorNodeConfigurationRecord("System Thread Pool Size", execCfg.getSystemThreadPoolSize)
        lst += VisorNodeConfigurationRecord("Management Thread Pool Size", execCfg.getManagementThreadPoolSize)
        lst += VisorNodeConfigurationRecord("IGFS Thread Pool Size", execCfg.getIgfsThreadPoolSize)
        lst += VisorNodeConfigurationRecord("Peer-to-Peer Thread Pool Size", execCfg.getPeerClassLoadingThreadPoolSize)
        lst += VisorNodeConfigurationRecord("Rebalance Thread Pool size", execCfg.getRebalanceThreadPoolSize)
        lst += VisorNodeConfigurationRecord("REST Thread Pool Size", execCfg.getRestThreadPoolSize)
        lst += VisorNodeConfigurationRecord("SQl Processor Thread Pool Size", execCfg.getClientConnectorConfigurationThreadPoolSize)

        execSvc.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        val segmentation = new VisorNodeConfigurationModel("Segmentation Configuration",
            <html>Segmentation <b>Resolvers</b> And Segmentation <b>Policy</b></html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val seg = cfg.getSegmentation

        lst += VisorNodeConfigurationRecord("Segmentation Policy", seg.getPolicy)
        lst += VisorNodeConfigurationRecord("Segmentation Resolvers", join(seg.getResolvers))
        lst += VisorNodeConfigurationRecord.timeRange("Segmentation Check Frequency", seg.getCheckFrequency)
        lst += VisorNodeConfigurationRecord("Wait For Segmentation On Start", seg.isWaitOnStart)
        lst += VisorNodeConfigurationRecord("All Resolvers Pass Required", seg.isAllSegmentationResolversPassRequired)

        segmentation.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        val evts = new VisorNodeConfigurationModel("Events Configuration",
            <html>List Of <b>Excluded</b> And <b>Included</b> Event Types</html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val inclEvtTypes = if (cfg.getIncludeEventTypes == null)
            Array.empty[String]
        else
            cfg.getIncludeEventTypes.map(VisorTaskUtilsEnt.gridEventNameEnt(_))

        lst += VisorNodeConfigurationRecord.eventTypes("Included Event Types", inclEvtTypes)

        evts.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        val rest = new VisorNodeConfigurationModel("REST Configuration",
            <html><b>REST</b> Configuration</html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val restCfg = cfg.getRest

        lst += VisorNodeConfigurationRecord("REST Enabled", restCfg.isRestEnabled)
        lst += VisorNodeConfigurationRecord("Jetty Path", restCfg.getJettyPath)
        lst += VisorNodeConfigurationRecord("Jetty Host", restCfg.getJettyHost)
        lst += VisorNodeConfigurationRecord("TCP Host", restCfg.getTcpHost)
        lst += VisorNodeConfigurationRecord("TCP Port", restCfg.getTcpPort)
        lst += VisorNodeConfigurationRecord("TCP SSL Enabled", restCfg.isTcpSslEnabled)

        rest.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        val userAttrs = new VisorNodeConfigurationModel("User-Defined Node Attributes",
            <html><b>User-Defined</b> Node Attributes</html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        if (GridFunc.isEmpty(cfg.getUserAttributes))
            userAttrs.emptyMsg = Seq("No User Attributes", "User attributes defined in node configuration.")
        else
            cfg.getUserAttributes.foreach(a => lst += VisorNodeConfigurationRecord(a._1, a._2))

        userAttrs.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        val envVars = new VisorNodeConfigurationModel("Environment Variables",
            <html>Environment Variables</html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        if (GridFunc.isEmpty(cfg.getEnv))
            envVars.emptyMsg = Seq("No Environment Variables", "Environment variables set is empty.")
        else
            cfg.getEnv.foreach(a =>
                if (!VisorNodeConfigurationPanelModel.UNDOCUMENTED_WIN_VARIABLE.findFirstIn(a._1).isDefined)
                    lst += VisorNodeConfigurationRecord(a._1, replaceWhitespaces(a._2))
            )

        envVars.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        val sysProps = new VisorNodeConfigurationModel("System Properties",
            <html>System Properties</html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        if (GridFunc.isEmpty(cfg.getSystemProperties))
            sysProps.emptyMsg = Seq("No System Properties", "Node JVM does not have system properties.")
        else
            cfg.getSystemProperties.foreach(a => lst += VisorNodeConfigurationRecord(a._1, replaceWhitespaces(a._2)))

        sysProps.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        val sender = new VisorNodeConfigurationModel("DR Sender Hub Configuration",
            <html>Data Center Replication Sender Hub Configuration</html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val snd = if (ggCfg) cfg.asInstanceOf[VisorRenvaNoNodeConfiguration].getDrSenderHub else null

        if (snd == null)
            sender.emptyMsg = Seq("No Sender Hub Configuration", "Sender hub is not configured.")
        else
            lst ++= VisorNodeConfigurationRecord(snd)

        sender.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        val receiver = new VisorNodeConfigurationModel("DR Receiver Hub Configuration",
            <html>Data Center Replication Receiver Hub Configuration</html>)
        lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        val rec = if (ggCfg) cfg.asInstanceOf[VisorRenvaNoNodeConfiguration].getDrReceiverHub else null

        if (rec == null)
            receiver.emptyMsg = Seq("No Receiver Hub Configuration", "Receiver hub is not configured.")
        else
            lst ++= VisorNodeConfigurationRecord(rec)

        receiver.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        ret += clientConnection.title -> clientConnection
        ret += p2p.title -> p2p
        ret += lifecycle.title -> lifecycle
        ret += execSvc.title -> execSvc
        ret += segmentation.title -> segmentation
        ret += evts.title -> evts
        ret += rest.title -> rest
        ret += userAttrs.title -> userAttrs
        ret += envVars.title -> envVars
        ret += sysProps.title -> sysProps
        ret += sender.title -> sender
        ret += receiver.title -> receiver
    }

    /**
      * Add SPI configuration model.
      *
      * @param cfg SPI description.
      * @param spiType SPI type name.
      * @param ret Resulting map with configuration models.
      */
    private[this] def addSpiConfigurationRecord(cfg: VisorSpiDescription, spiType: String,
        ret: mutable.LinkedHashMap[String, VisorNodeConfigurationModel]) {
        val title = spiType + ": " + cfg.getClassName

        val spiRec = new VisorNodeConfigurationModel(title, <html><b>{spiType}</b> Configuration For {cfg.getClassName}</html>)

        val lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

        cfg.getFieldDescriptions.foreach(a => lst += VisorNodeConfigurationRecord(a._1, a._2))

        spiRec.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

        ret += spiRec.title -> spiRec
    }

    /**
      * Create metrics configuration record presentation.
      *
      * @param nodeOpt Node to take data from.
      */
    def createMetricsConfigurationRecord(nodeOpt: Option[VisorNode]): Option[VisorNodeConfigurationModel] = {
        val res = new VisorNodeConfigurationModel("Node Metrics",
            <html>Node <b>Metrics</b></html>)

        nodeOpt match {
            case None => None

            case Some(node) =>
                val m = node.metrics

                val lst = mutable.ArrayBuffer.empty[VisorNodeConfigurationRecord]

                lst += VisorNodeConfigurationRecord("Maximum Active Jobs", m.maxActiveJobs)
                lst += VisorNodeConfigurationRecord("Current Active Jobs", m.curActiveJobs)
                lst += VisorNodeConfigurationRecord("Average Active Jobs", m.avgActiveJobs)
                lst += VisorNodeConfigurationRecord("Maximum Awaiting Jobs", m.maxWaitingJobs)
                lst += VisorNodeConfigurationRecord("Current Awaiting Jobs", m.curWaitingJobs)
                lst += VisorNodeConfigurationRecord("Average Awaiting Jobs", m.avgWaitingJobs)
                lst += VisorNodeConfigurationRecord("Maximum Rejected Jobs", m.maxRejectedJobs)
                lst += VisorNodeConfigurationRecord("Current Rejected Jobs", m.curRejectedJobs)
                lst += VisorNodeConfigurationRecord("Average Rejected Jobs", m.avgRejectedJobs)
                lst += VisorNodeConfigurationRecord("Maximum Cancelled Jobs", m.maxCancelledJobs)
                lst += VisorNodeConfigurationRecord("Current Cancelled Jobs", m.curCancelledJobs)
                lst += VisorNodeConfigurationRecord("Average Cancelled Jobs", m.avgCancelledJobs)
                lst += VisorNodeConfigurationRecord("Total Rejected Jobs", m.totalRejectedJobs)
                lst += VisorNodeConfigurationRecord("Total Executed Jobs", m.totalExecutedJobs)
                lst += VisorNodeConfigurationRecord("Total Executed Tasks", m.totalExecutedTasks)
                lst += VisorNodeConfigurationRecord("Total Cancelled Jobs", m.totalCancelledJobs)
                lst += VisorNodeConfigurationRecord.timeRange("Maximum Job Wait Time", m.maxJobWaitTime)
                lst += VisorNodeConfigurationRecord.timeRange("Current Job Wait Time", m.curJobWaitTime)
                lst += VisorNodeConfigurationRecord.timeRange("Average Job Wait Time", m.avgJobWaitTime.toLong)
                lst += VisorNodeConfigurationRecord.timeRange("Maximum Job Execute Time", m.maxJobExecuteTime)
                lst += VisorNodeConfigurationRecord.timeRange("Current Job Execute Time", m.curJobExecuteTime)
                lst += VisorNodeConfigurationRecord.timeRange("Average Job Execute Time", m.avgJobExecuteTime.toLong)
                lst += VisorNodeConfigurationRecord.percentCpu("Current CPU Load %", m.curCpuLoad * 100.0)
                lst += VisorNodeConfigurationRecord.percentAvgCpu("Average CPU Load %", m.avgCpuLoad * 100.0)
                lst += VisorNodeConfigurationRecord.percentGc("Current GC Load %", m.curGcCpuLoad)
                lst += VisorNodeConfigurationRecord.percentBusy("Busy Time %", m.busyTimePercentage * 100.0)
                lst += VisorNodeConfigurationRecord.percentIdle("Idle Time %", m.idleTimePercentage * 100.0)
                lst += VisorNodeConfigurationRecord.memory("Heap Memory Initialized", m.heapMemoryInitialized)
                lst += VisorNodeConfigurationRecord.memory("Heap Memory Used", m.heapMemoryUsed)
                lst += VisorNodeConfigurationRecord.memory("Heap Memory Committed", m.heapMemoryCommitted)
                lst += VisorNodeConfigurationRecord.memory("Heap Memory Maximum", m.heapMemoryMaximum)
                lst += VisorNodeConfigurationRecord.memory("Non-Heap Memory Initialized", m.nonHeapMemoryInitialized)
                lst += VisorNodeConfigurationRecord.memory("Non-Heap Memory Used", m.nonHeapMemoryUsed)
                lst += VisorNodeConfigurationRecord.memory("Non-Heap Memory Committed", m.nonHeapMemoryCommitted)
                lst += VisorNodeConfigurationRecord.memory("Non-Heap Memory Maximum", m.nonHeapMemoryMaximum)
                lst += VisorNodeConfigurationRecord("Current Thread Count", m.curThreadCount)
                lst += VisorNodeConfigurationRecord("Maximum Thread Count", m.maxThreadCount)
                lst += VisorNodeConfigurationRecord("Total Started Thread Count", m.totalStartedThreadCount)
                lst += VisorNodeConfigurationRecord("Current Daemon Thread Count", m.curDaemonThreadCount)
                lst += VisorNodeConfigurationRecord("Sent messages count", m.sentMessagesCount)
                lst += VisorNodeConfigurationRecord.memory("Sent bytes count", m.sentBytesCount)
                lst += VisorNodeConfigurationRecord("Received messages count", m.receivedMessagesCount)
                lst += VisorNodeConfigurationRecord.memory("Received bytes count", m.receivedBytesCount)
                lst += VisorNodeConfigurationRecord("Outbound messages queue size", m.outboundMessagesQueueSize)
                lst += VisorNodeConfigurationRecord("Last Data Version", m.lastDataVersion)

                res.data = lst.sortBy(cfg => cfg.name.toLowerCase).toIndexedSeq

                Some(res)
        }
    }

    /**
      * Helper function to create singleton map.
      *
      * @param cfg Configuration model.
      */
    def singletonMap(cfg: VisorNodeConfigurationModel): mutable.LinkedHashMap[String, VisorNodeConfigurationModel] = {
        val res = new mutable.LinkedHashMap[String, VisorNodeConfigurationModel]()

        res += cfg.title -> cfg

        res
    }

    /**
      * Construct join string.
      *
      * @param lines Collection to join.
      * @return Join string or `null` if collection is empty
      */
    private[this] def join(lines: Iterable[Any]): String =
        if (lines == null || lines.isEmpty)
            null
        else
            lines.mkString("[", ", ", "]")

    /**
      * Construct string with visible whitespaces.
      *
      * @param value String with possible whitespaces.
      * @return String where whitespaces replaced by &lt;NL&gt;, &lt;CR&gt; and &lt;TAB&gt;
      */
    def replaceWhitespaces(value: String): String =
        value.
            replaceAll("\n", "<NL>").
            replaceAll("\r", "<CR>").
            replaceAll("\t", "<TAB>")

    /** Selection key is the name of the record in given actual row. */
    @impl def selectionKeyAt(actualRow: Int): String =
        cfgs(selCfg.get._1).data(actualRow).name
}

/**
  * Companion object with constants.
  */
object VisorNodeConfigurationPanelModel extends Serializable {
    /** Value shown when nothing is available. */
    private final val NA = "n/a"

    /** Regular text cell renderer. */
    private final val TEXT_RENDERER = new VisorNodeConfigCellRenderer

    /** Pattern of undocumented Windows environment variables. */
    private final val UNDOCUMENTED_WIN_VARIABLE = "=.*:".r

    /** Title of JVM parameters section. */
    private final val JVM_SECTION_TITLE = "JVM Parameters"
}
