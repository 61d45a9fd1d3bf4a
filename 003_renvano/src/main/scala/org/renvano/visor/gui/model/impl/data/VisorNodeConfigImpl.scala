/*
 * Builds a snapshot of one node's configuration for the visor GUI by reading the
 * GridConfiguration, the Grid instance, JVM system properties and the process environment, all
 * once, at construction. Where a system property is named, it wins and the configuration value is
 * the fallback. Nested sections are delegated to per-area config classes, each given the same
 * configuration. Cache, GGFS and streamer configurations become wrapper lists. Because both
 * constructor arguments are transient, only the computed vals are carried when an instance is
 * serialized.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.{GridConfiguration, Grid}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data._
import org.renvano.grid.lang.GridFunc._
import org.renvano.visor.utils.VisorConverter._
import scala.collection.JavaConversions._

/**
 * Full copy of node configuration.
 */
case class VisorNodeConfigImpl(@transient g: Grid, @transient c: GridConfiguration) extends VisorNodeConfig {
    // Only c is asserted, and every field below reads from it during construction.
    assert(c != null)

    /**
     * Fallbacks that use DFLT leave the field null, not a placeholder string.
     */
    private val DFLT = null

    /**
     * A set RENVANO_HOME system property wins over the configured home. The configured value is
     * only the fallback.
     */
    @impl val ggHome = System.getProperty("RENVANO_HOME", safeVal(c.getRenvaNoHome, DFLT))

    @impl val localHost = System.getProperty("RENVANO_LOCAL_HOST", safeVal(c.getLocalHost, DFLT))

    @impl val marshaller = compactObject(c.getMarshaller, DFLT)

    @impl val daemon =  boolValue("RENVANO_DAEMON", c.isDaemon)

    @impl val jmxRemoteEnabled = g.isJmxRemoteEnabled

    @impl val restartEnabled = g.isRestartEnabled

    @impl val networkTimeout = c.getNetworkTimeout

    @impl val licenseUrl = c.getLicenseUrl

    @impl val logger = compactObject(c.getGridLogger, DFLT)

    @impl val discoveryStartupDelay = c.getDiscoveryStartupDelay

    @impl val mBeanServer = compactObject(c.getMBeanServer, DFLT)

    @impl val noAscii = boolValue("RENVANO_NO_ASCII", defaultValue = false)

    @impl val noDiscoveryOrder = boolValue("RENVANO_NO_DISCO_ORDER", defaultValue = false)

    @impl val noShutdownHook = boolValue("RENVANO_NO_SHUTDOWN_HOOK", defaultValue = false)

    @impl val programName = System.getProperty("RENVANO_PROG_NAME", DFLT)

    @impl val quiet = boolValue("RENVANO_QUIET", defaultValue = true)

    @impl val successFile = System.getProperty("RENVANO_SUCCESS_FILE", DFLT)

    @impl val updateNotifier = boolValue("RENVANO_UPDATE_NOTIFIER", defaultValue = true)

    @impl val includeProperties = compactArray(c.getIncludeProperties, null)

    /**
     * A null array from the configuration becomes an empty Seq, so callers can iterate without a
     * null test.
     */
    @impl val includeEventTypes: Seq[Int] = safeArray(c.getIncludeEventTypes)

    @impl val excludeEventTypes: Seq[Int] = safeArray(c.getExcludeEventTypes())

    @impl val metricsConfiguration = new VisorNodeMetricsConfigImpl(c)

    @impl val spisConfiguration = new VisorNodeSpisConfigImpl(c)

    @impl val p2p = new VisorNodePeerToPeerConfigImpl(c)

    @impl val email = new VisorNodeEmailConfigImpl(c)

    @impl val lifecycle = new VisorNodeLifecycleConfigImpl(c)

    @impl val executorService = new VisorNodePoolConfigImpl(c)

    @impl val segmentation = new VisorNodeSegmentationConfigImpl(c)

    @impl val rest = new VisorNodeRestConfigImpl(c)

    @impl val userAttributes = strMap(c.getUserAttributes, DFLT)

    /**
     * The environment and system properties are copied into Scala maps at construction, so later
     * changes to either are not reflected.
     */
    @impl val environmentVariables = System.getenv().toMap

    @impl val systemProperties = System.getProperties.toMap

    /**
     * Empty input gives an empty Seq typed to the interface. Otherwise each entry is wrapped in
     * order, so two cache configurations give a list of two wrappers.
     */
    @impl val caches = c.getCacheConfiguration match {
        case cacheCfgs if isEmpty(cacheCfgs) => Seq.empty[VisorNodeCacheConfig]

        case cacheCfgs => cacheCfgs.toList.map(new VisorNodeCacheConfigImpl(_))
    }

    @impl val ggfss = c.getGgfsConfiguration match {
        case ggfsCfgs if isEmpty(ggfsCfgs) => Seq.empty[VisorNodeGgfsConfig]

        case ggfsCfgs => ggfsCfgs.toList.map(new VisorNodeGgfsConfigImpl(_))
    }

    @impl val streamers = c.getStreamerConfiguration match {
        case cfgs if isEmpty(cfgs) => Seq.empty[VisorNodeStreamerConfig]

        case cfgs => cfgs.toList.map(new VisorNodeStreamerConfigImpl(_))
    }

    /**
     * A null mongo component maps to None. Otherwise the result is always Some, holding a wrapper
     * built from that component's configuration.
     */
    @impl val mongo: Option[VisorNodeMongoConfig] = g.mongo() match {
        case m if m == null => None

        case m => Option(VisorNodeMongoConfigImpl(m.configuration()))
    }

    /**
     * Safe int array: empty one instead of `null`.
     */
    private def safeArray(arr: Array[Int]) = if (arr != null) arr else Array.empty[Int]
}
