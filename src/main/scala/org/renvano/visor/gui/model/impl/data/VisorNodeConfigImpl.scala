package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.{VisorNodeConfig, VisorNodeCacheConfig, VisorNodeGgfsConfig, VisorNodeStreamerConfig}
import org.renvano.visor.utils.VisorConverter._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.GridConfiguration
import org.renvano.grid.util.lang.GridFunc
import org.renvano.grid.util.scala.impl

import scala.collection.JavaConversions._

/**
 * Grid configuration data.
 */
@SerialVersionUID(0L)
case class VisorNodeConfigImpl(
    @transient g: GridEx,
    @transient c: GridConfiguration
) extends VisorNodeConfig {
    /** Default value for any properties. */
    private val DFLT: Null = null

    /**
     * Node configuration constructor.
     *
     * @param c Grid configuration.
     */
    assert(g != null)
    // Every val below is computed eagerly from g and c while the object is constructed. g and c
    // are transient, so only these computed values survive serialization. Any new property must
    // also be a val read here, not a method that uses g or c later.
    assert(c != null)

    /** RENVANO_HOME. */
    @impl val ggHome: String = System.getProperty("RENVANO_HOME", safeVal(c.getRenvaNoHome, DFLT))

    /** RENVANO_LOCAL_HOST */
    @impl val localHost: String = System.getProperty("RENVANO_LOCAL_HOST", safeVal(c.getLocalHost, DFLT))

    /** Gets an instance of marshaller to use within grid. */
    @impl val marshaller: String = compactObject(c.getMarshaller, DFLT)

    /** Whether or not this node should be a daemon. */
    @impl val daemon: Boolean = boolValue("RENVANO_DAEMON", c.isDaemon)

    /** Whether or not remote JMX management is enabled for this node. */
    @impl val jmxRemoteEnabled: Boolean = g.isJmxRemoteEnabled

    /** Whether or not node restart is enabled. */
    @impl val restartEnabled: Boolean = g.isRestartEnabled

    /** Gets timeout for network operations. */
    @impl val networkTimeout: Long = c.getNetworkTimeout

    /** License URL. */
    @impl val licenseUrl: String = c.getLicenseUrl

    /** Gets logger to use within grid. */
    @impl val logger: String = compactObject(c.getGridLogger, DFLT)

    /** Delay in milliseconds for first discovery attempt. */
    @impl val discoveryStartupDelay: Long = c.getDiscoveryStartupDelay()

    /** Gets a reference to platform MBean server. */
    @impl val mBeanServer: String = compactObject(c.getMBeanServer, DFLT)

    /** Whether or not {@code RENVANO_NO_ASCII} system property is set. */
    @impl val noAscii: Boolean = boolValue("RENVANO_NO_ASCII", f = false)

    /** Whether or not {@code RENVANO_NO_DISCO_ORDER} system property is set. */
    @impl val noDiscoveryOrder: Boolean = boolValue("RENVANO_NO_DISCO_ORDER", f = false)

    /** Whether or not {@code RENVANO_NO_SHUTDOWN_HOOK} system property is set. */
    @impl val noShutdownHook: Boolean = boolValue("RENVANO_NO_SHUTDOWN_HOOK", f = false)

    /** Value of {@code RENVANO_PROG_NAME} system property. */
    @impl val programName: String = System.getProperty("RENVANO_PROG_NAME", DFLT)

    /** Whether or not {@code RENVANO_QUIET} system property is set. */
    @impl val quiet: Boolean = boolValue("RENVANO_QUIET", f = true)

    /** Path to success file. */
    @impl val successFile: String = System.getProperty("RENVANO_SUCCESS_FILE", DFLT)

    /** Whether or not {@code RENVANO_UPDATE_NOTIFIER} system property is set. */
    @impl val updateNotifier: Boolean = boolValue("RENVANO_UPDATE_NOTIFIER", f = true)

    /** List of the names of the properties to include into node attributes. */
    @impl val includeProperties: Array[String] = compactArray(c.getIncludeProperties, null)

    /** Types of events to record. */
    @impl val includeEventTypes: Seq[Int] = arrayToSeq(c.getIncludeEventTypes)

    /** Metrics configuration */
    @impl val metricsConfiguration = VisorNodeMetricsConfigImpl(c)

    /** SPI's configuration. */
    @impl val spisConfiguration = VisorNodeSpisConfigImpl(c)

    /** Peer to peer configuration. */
    @impl val p2p = VisorNodePeerToPeerConfigImpl(c)

    /** Email configuration. */
    @impl val email = VisorNodeEmailConfigImpl(c)

    /** Lifecycle configuration. */
    @impl val lifecycle = VisorNodeLifecycleConfigImpl(c)

    /** Executors service configuration. */
    @impl val executorService = VisorNodePoolConfigImpl(c)

    /** Segmentation configuration. */
    @impl val segmentation = VisorNodeSegmentationConfigImpl(c)

    /** Configuration of accompanying REST access server. */
    @impl val rest = VisorNodeRestConfigImpl(c)

    /** User attributes. */
    @impl val userAttributes = strMap(c.getUserAttributes, DFLT)

    /** Environment variables. */
    @impl val environmentVariables = mapAsScalaMap(System.getenv()).toMap

    /** JVM system properties. */
    @impl val systemProperties = propertiesAsScalaMap(System.getProperties).toMap

    /** Configurations of caches configured on node.. */
    @impl val caches: Seq[VisorNodeCacheConfig] = {
        // Each cache configuration is converted at construction, keeping the order of the
        // configured array.
        val cachesCfgs = c.getCacheConfiguration

        // An empty configuration gives Seq.empty rather than an empty converted list. Callers then
        // see the same empty value for caches, GGFS and streamers.
        if (GridFunc.isEmpty(cachesCfgs))
            Seq.empty
        else
            // The conversion is strict, so an exception from VisorNodeCacheConfigImpl aborts the
            // construction of the whole node snapshot.
            cachesCfgs.toList.map(VisorNodeCacheConfigImpl(_))
    }

    /** Configurations of GGFSes configured on node. */
    @impl val ggfss: Seq[VisorNodeGgfsConfig] ={
        val ggfsCfgs = c.getGgfsConfiguration

        // This follows the same empty-to-Seq.empty rule as caches.
        if (GridFunc.isEmpty(ggfsCfgs))
            Seq.empty
        else
            // Each GGFS configuration is converted eagerly, and the array order is kept.
            ggfsCfgs.toList.map(new VisorNodeGgfsConfigImpl(_))
    }

    /** Configurations of streamers configured on node. */
    @impl val streamers: Seq[VisorNodeStreamerConfig] = {
        val cfgs = c.getStreamerConfiguration

        // This follows the same empty-to-Seq.empty rule as caches.
        if (GridFunc.isEmpty(cfgs))
            Seq.empty
        else
            // Streamer configurations are converted eagerly and in order. A failing conversion
            // fails the whole snapshot.
            cfgs.toList.map(new VisorNodeStreamerConfigImpl(_))
    }

    /** Data center ID. */
    @impl val drID: Byte = c.getDataCenterId

    /** Data Center Replication sender hub configuration. */
    @impl val drSenderHub = VisorDrSenderHubConfigImpl.toOption(c.getDrSenderHubConfiguration)

    /** Data Center Replication receiver hub configuration. */
    @impl val drReceiverHub = VisorDrReceiverHubConfigImpl.toOption(c.getDrReceiverHubConfiguration)
}
