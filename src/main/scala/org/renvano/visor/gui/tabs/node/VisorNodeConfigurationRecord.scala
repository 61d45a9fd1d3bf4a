package org.renvano.visor.gui.tabs.node

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import javax.accessibility.Accessible
import javax.swing.table.TableCellRenderer

import org.apache.ignite.internal.visor.cache.VisorCacheConfiguration
import org.renvano.grid.internal.visor.cache.VisorRenvaNoCacheConfiguration
import org.renvano.grid.internal.visor.dr.{VisorDrReceiverHubConfiguration, VisorDrSenderHubConfiguration}
import org.renvano.visor.gui.common.VisorXmlComponent
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.pref.{VisorHeatMapKey, VisorPreferences}

/**
  * Named node configuration value together with the name of its cell renderer.
  */
class VisorNodeConfigurationRecord(val name: String, val value: Any, rendererName: String) {
    def renderer() = VisorNodeConfigurationRecord.rendererByName(rendererName)

    override def equals(obj: scala.Any) = {
        obj match {
            case rec: VisorNodeConfigurationRecord ⇒
                name == rec.name && value == rec.value

            case _ ⇒ false
        }
    }

    override def hashCode(): Int = {
        def h(v: Any) = if (v == null) 0 else v.hashCode()

        41 * h(name) + h(value)
    }
}

object VisorNodeConfigurationRecord {
    private def heatMap(colName: String, key: VisorHeatMapKey.VisorHeatMapKey) =
        new VisorHeatMapPercentCellRenderer(colName, VisorPreferences.heatMap(key), showPercent = true)

    final private val TEXT_RENDERER = "TEXT_RENDERER"
    final private val NULLABLE_CACHE_NAME_RENDERER = "NULLABLE_CACHE_NAME_RENDERER"
    final private val TIME_RANGE_RENDERER = "TIME_RANGE_RENDERER"
    final private val DATE_RENDERER = "DATE_RENDERER"
    final private val MEMORY_RENDERER = "MEMORY_RENDERER"
    final private val OFF_HEAP_MEMORY_RENDERER = "OFF_HEAP_MEMORY_RENDERER"
    final private val INDEXED_TYPES_RENDERER = "INDEXED_TYPES_RENDERER"
    final private val SQL_FUNCTIONS_RENDERER = "SQL_FUNCTIONS_RENDERER"
    final private val INTEROP_TYPES_RENDERER = "INTEROP_TYPES_RENDERER"
    final private val INTEROP_TYPE_CONFIGS_RENDERER = "INTEROP_TYPE_CONFIGS_RENDERER"
    final private val INTEROP_ASSEMBLIES_RENDERER = "INTEROP_ASSEMBLIES_RENDERER"
    final private val EVENT_TYPES_RENDERER = "EVENT_TYPES_RENDERER"
    final private val CACHE_METADATA_TYPES_RENDERER = "CACHE_METADATA_TYPES_RENDERER"
    final private val SENDER_HUB_CACHES_RENDERER = "SENDER_HUB_CACHES_RENDERER"
    final private val SENDER_HUB_GROUPS_RENDERER = "SENDER_HUB_GROUPS_RENDERER"
    final private val SENDER_HUB_CONNECTION_CONFIGURATIONS_RENDERER = "SENDER_HUB_CONNECTION_CONFIGURATIONS_RENDERER"
    final private val BINARY_TYPES_RENDERER = "BINARY_TYPES_RENDERER"
    final private val DATA_REGIONS_RENDERER = "DATA_REGIONS_RENDERER"

    final private val PERCENT_CPU_LOAD = "PERCENT_CPU_LOAD"
    final private val PERCENT_AVG_CPU_LOAD = "PERCENT_AVG_CPU_LOAD"
    final private val PERCENT_GC_LOAD = "PERCENT_GC_LOAD"
    final private val PERCENT_BUSY = "PERCENT_BUSY"
    final private val PERCENT_IDLE = "PERCENT_IDLE"

    final private lazy val RENDERERS: Map[String, VisorXmlComponent with VisorRenderer with VisorOddEvenTableRendered with Accessible] = Map(
        TEXT_RENDERER -> new VisorNodeConfigCellRenderer(),

        TIME_RANGE_RENDERER -> new VisorTimeRangeCellRenderer(
            <html><b>Value</b> => %s</html>, 2
        ),

        DATE_RENDERER -> new VisorTimeStampCellRenderer(align = 2),

        MEMORY_RENDERER -> new VisorMemoryCellRenderer(),

        PERCENT_BUSY -> VisorNumberCellRenderer(
            <html><b>Percentage Of Time Node Is Busy Executing Jobs Vs Idling</b> => %s</html>,
            VisorNumberCellRendererMode.PERCENT_POSITIVE, 2
        ),

        PERCENT_IDLE -> VisorNumberCellRenderer(
            <html><b>Percentage Of Time Node Is Idling Vs Executing Jobs.</b> => %s</html>,
            VisorNumberCellRendererMode.PERCENT_POSITIVE, 2
        ),

        INDEXED_TYPES_RENDERER -> new VisorQueryIndexedTypesCellRenderer(),

        SQL_FUNCTIONS_RENDERER -> new VisorQuerySQLFunctionsCellRenderer(),

        EVENT_TYPES_RENDERER -> new VisorEventTypesCellRenderer(),

        CACHE_METADATA_TYPES_RENDERER -> new VisorCacheJdbcTypeCellRenderer(),

        NULLABLE_CACHE_NAME_RENDERER -> new VisorNullableNameCellRenderer(
            <html><b>Cache Name</b> => %s</html>, align = 2
        ),

        SENDER_HUB_CACHES_RENDERER -> new VisorJavaCollectionValuesCellRenderer("Cache Names", "Cache Names", "Cache Name"),

        SENDER_HUB_GROUPS_RENDERER -> new VisorJavaCollectionValuesCellRenderer("Sender Groups", "Sender Groups", "Sender Group"),

        SENDER_HUB_CONNECTION_CONFIGURATIONS_RENDERER -> new VisorDrSenderConnectionConfigurationsCellRenderer(),

        BINARY_TYPES_RENDERER -> new VisorBinaryTypeCellRenderer(),

        DATA_REGIONS_RENDERER -> new VisorDataRegionCellRenderer()
    )

    private def rendererByName(name: String): TableCellRenderer = {
        RENDERERS.get(name) match {
            case Some(r) => r

            // Heat map renderers are created anew for every lookup, unknown names fall back to text.
            case None =>
                name match {
                    case PERCENT_CPU_LOAD => heatMap("CPU Load", VisorHeatMapKey.CPU_LOAD)
                    case PERCENT_AVG_CPU_LOAD => heatMap("Average CPU Load", VisorHeatMapKey.CPU_LOAD)
                    case PERCENT_GC_LOAD => heatMap("GC Load", VisorHeatMapKey.GC_LOAD)

                    case _ => RENDERERS(TEXT_RENDERER)
                }
        }
    }

    def apply(name: String, value: Any) = new VisorNodeConfigurationRecord(name, value, TEXT_RENDERER)

    def nullableCacheName(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, NULLABLE_CACHE_NAME_RENDERER)
    }

    def timeRange(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, TIME_RANGE_RENDERER)
    }

    def date(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, DATE_RENDERER)
    }

    def memory(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, MEMORY_RENDERER)
    }

    def offHeapMemory(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, OFF_HEAP_MEMORY_RENDERER)
    }

    def percentCpu(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, PERCENT_CPU_LOAD)
    }

    def percentAvgCpu(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, PERCENT_AVG_CPU_LOAD)
    }

    def percentGc(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, PERCENT_GC_LOAD)
    }

    def percentBusy(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, PERCENT_BUSY)
    }

    def percentIdle(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, PERCENT_IDLE)
    }

    def indexedTypes(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, INDEXED_TYPES_RENDERER)
    }

    def sqlFunctions(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, SQL_FUNCTIONS_RENDERER)
    }

    def interopTypes(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, INTEROP_TYPES_RENDERER)
    }

    def interopTypeConfigs(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, INTEROP_TYPE_CONFIGS_RENDERER)
    }

    def interopAssemblies(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, INTEROP_ASSEMBLIES_RENDERER)
    }

    def eventTypes(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, EVENT_TYPES_RENDERER)
    }

    def cacheMetadataTypes(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, CACHE_METADATA_TYPES_RENDERER)
    }

    def senderHubCaches(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, SENDER_HUB_CACHES_RENDERER)
    }

    def senderHubSenderGroups(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, SENDER_HUB_GROUPS_RENDERER)
    }

    def senderHubConnectionConfigurations(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, SENDER_HUB_CONNECTION_CONFIGURATIONS_RENDERER)
    }

    def binaryTypeConfigurations(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, BINARY_TYPES_RENDERER)
    }

    def dataRegionConfigurations(name: String, value: Any) = {
        new VisorNodeConfigurationRecord(name, value, DATA_REGIONS_RENDERER)
    }

    def apply(cfg: VisorCacheConfiguration, ggCfgOpt: Option[VisorRenvaNoCacheConfiguration] = None): Seq[VisorNodeConfigurationRecord] = {
        val affinityCfg = cfg.getAffinityConfiguration
        val nearCfg = cfg.getNearConfiguration
        val rebalanceCfg = cfg.getRebalanceConfiguration
        val evictCfg = cfg.getEvictionConfiguration
        val storeCfg = cfg.getStoreConfiguration
        val queryCfg = cfg.getQueryConfiguration

          Seq(
            nullableCacheName("Name", cfg.getName),
            apply("Group", cfg.getGroupName),
            apply("Dynamic Deployment ID", cfg.getDynamicDeploymentId),
            apply("System", cfg.isSystem),
            apply("Mode", cfg.getMode),
            apply("Atomicity Mode", cfg.getAtomicityMode),
            apply("Statistic Enabled", cfg.isStatisticsEnabled),
            apply("Management Enabled", cfg.isManagementEnabled),
            apply("On-heap cache enabled", cfg.isOnheapCacheEnabled),
            apply("Partition Loss Policy", cfg.getPartitionLossPolicy),
            apply("Query Parallelism", cfg.getQueryParallelism),
            apply("Copy On Read", cfg.isCopyOnRead),
            apply("Listener Configurations", cfg.getListenerConfigurations),
            apply("Load Previous Value", cfg.isLoadPreviousValue),
            apply("Memory Policy Name", cfg.getMemoryPolicyName),
            apply("Node Filter", cfg.getNodeFilter),
            apply("Read From Backup", cfg.isReadFromBackup),
            apply("Topology Validator", cfg.getTopologyValidator),
            apply("Time To Live Eager Flag", cfg.isEagerTtl),
            apply("Write Synchronization Mode", cfg.getWriteSynchronizationMode),
            apply("Invalidate", cfg.isInvalidate),
            apply("Affinity Function", affinityCfg.getFunction),
            apply("Affinity Backups", affinityCfg.getPartitionedBackups),
            apply("Affinity Partitions", affinityCfg.getPartitions),
            apply("Affinity Exclude Neighbors", affinityCfg.isExcludeNeighbors),
            apply("Affinity Mapper", affinityCfg.getMapper),
            apply("Rebalance Mode", rebalanceCfg.getMode),
            memory("Rebalance Batch Size", rebalanceCfg.getBatchSize),
            timeRange("Rebalance Timeout", rebalanceCfg.getTimeout),
            timeRange("Rebalance Delay", rebalanceCfg.getPartitionedDelay),
            timeRange("Time Between Rebalance Messages", rebalanceCfg.getThrottle),
            apply("Rebalance Batches Count", rebalanceCfg.getBatchesPrefetchCnt),
            apply("Rebalance Cache Order", rebalanceCfg.getRebalanceOrder),
            apply("Eviction Policy Enabled", evictCfg.getPolicy != null),
            apply("Eviction Policy Factory", evictCfg.getPolicy),
            apply("Eviction Policy Max Size", evictCfg.getPolicyMaxSize),
            apply("Eviction Filter", evictCfg.getFilter),
            apply("Near Cache Enabled", nearCfg.isNearEnabled),
            apply("Near Start Size", nearCfg.getNearStartSize),
            apply("Near Eviction Policy Factory", nearCfg.getNearEvictPolicy),
            apply("Near Eviction Policy Max Size", nearCfg.getNearEvictMaxSize),
            timeRange("Default Lock Timeout", cfg.getDefaultLockTimeout),
            cacheMetadataTypes("Query Entities", cfg.getQueryEntities),
            apply("Cache Interceptor", cfg.getInterceptor),
            apply("Store Enabled", storeCfg.isEnabled),
            apply("Store Class", storeCfg.getStore),
            apply("Store Factory Class", storeCfg.getStoreFactory),
            apply("Store Keep Binary", storeCfg.isStoreKeepBinary),
            apply("Store Read Through", storeCfg.isReadThrough),
            apply("Store Write Through", storeCfg.isWriteThrough),
            apply("Store Write Coalescing", storeCfg.getWriteBehindCoalescing),
            apply("Write-Behind Enabled", storeCfg.isWriteBehindEnabled),
            apply("Write-Behind Flush Size", storeCfg.getFlushSize),
            timeRange("Write-Behind Frequency", storeCfg.getFlushFrequency),
            apply("Write-Behind Flush Threads Count", storeCfg.getFlushThreadCount),
            apply("Write-Behind Batch Size", storeCfg.getBatchSize),
            apply("Concurrent Asynchronous Operations Number", cfg.getMaxConcurrentAsyncOperations),
            apply("Loader Factory Class Name", cfg.getLoaderFactory),
            apply("Writer Factory Class Name", cfg.getWriterFactory),
            apply("Expiry Policy Factory Class Name", cfg.getExpiryPolicyFactory),
            apply("Query Execution Time Threshold", queryCfg.getLongQueryWarningTimeout),
            apply("Query Escaped Names", queryCfg.isSqlEscapeAll),
            apply("Query SQL Schema", queryCfg.getSqlSchema),
            sqlFunctions("Query SQL functions", queryCfg.getSqlFunctionClasses),
            indexedTypes("Query Indexed Types", queryCfg.getIndexedTypes),
            apply("Maximum payload size for offheap indexes", cfg.getSqlIndexMaxInlineSize),
            apply("Query Metrics History Size", cfg.getQueryDetailMetricsSize)
        ) ++ (ggCfgOpt match {
            case Some(ggCfg) if ggCfg.getDrSendConfiguration != null =>
                Seq(apply("DR Sender Group", ggCfg.getDrSendConfiguration.getSenderGroup))
            case _ =>
                Seq.empty
        }) sortBy(_.name.toLowerCase)
    }

    def apply(cfg: VisorDrSenderHubConfiguration): Seq[VisorNodeConfigurationRecord] = {
        Seq(
            senderHubCaches("Cache Names", cfg.getCacheNames),
            senderHubSenderGroups("Sender Groups", cfg.getSenderGroups),
            senderHubConnectionConfigurations("Data Center Connection Configurations", cfg.getConnectionConfiguration),
            apply("Maximum Amount Of Errors Received", cfg.getMaxErrors),
            apply("Maximum Failed Connect Attempts", cfg.getMaxFailedConnectAttempts),
            timeRange("Health Check Frequency", cfg.getMaxHealthCheckFrequency),
            apply("Maximum Wait Queue Size", cfg.getMaxQueueSize),
            timeRange("Read Timeout", cfg.getReadTimeout),
            timeRange("Reconnected On Failure Timeout", cfg.getReconnectOnFailureTimeout),
            timeRange("System Request Timeout", cfg.getSystemRequestTimeout)
        ) sortBy(_.name.toLowerCase)
    }

    def apply(cfg: VisorDrReceiverHubConfiguration): Seq[VisorNodeConfigurationRecord] = {
        Seq(
            apply("Local Inbound Host", cfg.getLocalInboundHost),
            apply("Local Inbound Port", cfg.getLocalInboundPort),
            apply("Number Of Selector Threads", cfg.getSelectorCount),
            apply("Number Of Threads Responsible", cfg.getWorkerThreads),
            apply("Message Queue Limit", cfg.getMessageQueueLimit),
            apply("Use TCP_NODELAY Mode", cfg.isTcpNodelay),
            apply("Use Direct Buffer", cfg.isDirectBuffer),
            timeRange("Idle Timeout", cfg.getIdleTimeout),
            timeRange("Write Timeout", cfg.getWriteTimeout),
            timeRange("DR Data Loader Flush Frequency", cfg.getFlushFrequency),
            apply("DR Data Loader Per Node Buffer Size", cfg.getPerNodeBufferSize),
            apply("Parallel Load Operations", cfg.getPerNodeParallelLoadOperations)
        ) sortBy(_.name.toLowerCase)
    }
}
