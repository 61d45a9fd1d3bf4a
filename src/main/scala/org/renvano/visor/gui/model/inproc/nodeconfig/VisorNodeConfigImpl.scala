package org.renvano.visor.gui.model.inproc.nodeconfig

/**
 * Data transfer object for node configuration properties.
 */

import javax.management.MBeanServer
import org.renvano.grid.lang.GridFunc._

import org.renvano.grid.{Grid, GridConfiguration}
import org.renvano.grid.logger.GridLogger
import org.renvano.grid.marshaller.GridMarshaller
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.nodeconfig._
import org.renvano.visor.utils.VisorConverter._
import scala.collection.JavaConversions._

/**
 * Node configuration data.
 */
case class VisorNodeConfigImpl(@transient g: Grid, @transient c: GridConfiguration) extends VisorNodeConfig {
    /** Default value for properties that are not set. */
    private val DFLT = null

    // Must hold before any value below reads c. Vals initialise in declaration order, so this
    // check runs first. If assertions are disabled, a null c fails at the first getter instead.
    // Where a system property is read, it takes precedence over the value from c, and DFLT (null)
    // marks an unset value.
    assert(c != null)

    /** RenvaNo installation folder. */
    @impl val ggHome = System.getProperty("RENVANO_HOME", safeVal[String](c.getRenvaNoHome, DFLT))

    /** User defined local host. */
    @impl val localHost = System.getProperty("RENVANO_LOCAL_HOST", safeVal[String](c.getLocalHost, DFLT))

    /** Marshaller used by the grid. */
    @impl val marshaller = compactObject[GridMarshaller](c.getMarshaller, DFLT)

    /** Whether node should be started in daemon mode. */
    @impl val daemon = boolValue("RENVANO_DAEMON", c.isDaemon)

    /** Whether remote JMX is enabled or not. */
    @impl val jmxRemoteEnabled = g.isJmxRemoteEnabled

    /** Whether restart is enabled or not. */
    @impl val restartEnabled = g.isRestartEnabled

    /** Maximum network requests timeout. */
    @impl val networkTimeout = c.getNetworkTimeout

    /** License URL. */
    @impl val licenseUrl = c.getLicenseUrl

    /** Grid logger. */
    @impl val logger = compactObject[GridLogger](c.getGridLogger, DFLT)

    /** Delay in milliseconds for first grid node discovery. */
    @impl val discoveryStartupDelay = c.getDiscoveryStartupDelay

    /** {@link MBeanServer} instance used by RenvaNo. */
    @impl val mBeanServer = compactObject[MBeanServer](c.getMBeanServer, DFLT)

    /** Get no-ASCII flag. */
    @impl val noAscii = boolValue("RENVANO_NO_ASCII", false)

    /** Get no discovery order flag. */
    @impl val noDiscoveryOrder = boolValue("RENVANO_NO_DISCO_ORDER", false)

    /** Get shutdown hook flag. */
    @impl val noShutdownHook = boolValue("RENVANO_NO_SHUTDOWN_HOOK", false)

    /** Get program name. */
    @impl val programName = System.getProperty("RENVANO_PROG_NAME", DFLT) // There is no default GG program name.

    /** Get quiet mode flag. */
    @impl val quiet = boolValue("RENVANO_QUIET", true)

    /** Get success file name. */
    @impl val successFile = System.getProperty("RENVANO_SUCCESS_FILE", DFLT) // There is no default for GG success file.

    /** Get update notifier flag. */
    @impl val updateNotifier = boolValue("RENVANO_UPDATE_NOTIFIER", true)

    /** Properties included in node attributes. */
    @impl val includeProperties = compactArray(c.getIncludeProperties, DFLT)

    /** Grid events types to record. */
    @impl val includeEventTypes = compactArray(c.getIncludeEventTypes, DFLT)

    /** Grid events types to exclude from recording. */
    @impl val excludeEventTypes = compactArray(c.getExcludeEventTypes, DFLT)

    /**
     * Returns metrics computation configuration.
     */
    @impl val metricsConfiguration = new VisorNodeMetricsConfigImpl(c)

    /**
     * Returns SPI configuration.
     */
    @impl val spisConfiguration = new VisorNodeSpisConfigImpl(c)

    /**
     * Gets peer class loading configuration.
     */
    @impl val p2p = new VisorNodePeerToPeerConfigImpl(c)

    /**
     * Returns configuration for email notification.
     */
    @impl val email = new VisorNodeEmailConfigImpl(c)

    /** Gets lifecycle beans configuration. */
    @impl val lifecycle = new VisorNodeLifecycleConfigImpl(c)

    /** Gets executors service configuration. */
    @impl val executorService = new VisorNodePoolConfigImpl(c)

    /**
     * Returns segmentation configuration.
     */
    @impl val segmentation = new VisorNodeSegmentationConfigImpl(c)

    /** Gets REST access configuration. */
    @impl val rest = new VisorNodeRestConfigImpl(c)

    /**
     * Map of user-defined properties.
     */
    @impl val userAttributes = strMap(mapAsScalaMap(c.getUserAttributes), DFLT)

    /**
     * Get system environment.
     */
    @impl val environmentVariables = mapAsScalaMap(System.getenv()).toMap

    /**
     * Get system properties.
     */
    @impl val systemProperties = propertiesAsScalaMap(System.getProperties).toMap

    /**
     * Returns grid cache configurations.
     */
    @impl val caches: Seq[VisorNodeCacheConfig] = {
        val cachesCfgs = c.getCacheConfiguration

        // Both a null array and a zero-length array take this branch. The result is therefore
        // never null, and toList is never called on null.
        if (isEmpty(cachesCfgs))
            Seq.empty[VisorNodeCacheConfig]
        else
            // Wrappers keep the configured order and are built eagerly here, like every other
            // value in this class.
            cachesCfgs.toList.map(cfg => new VisorNodeCacheConfigImpl(cfg))
    }

    /**
     * Returns grid GGFS configurations.
     */
    @impl val ggfss: Seq[VisorNodeGgfsConfig] = {
        val ggfsCfgs = c.getGgfsConfiguration

        // Handled the same way as caches: an unset or empty array gives an empty Seq.
        if (isEmpty(ggfsCfgs))
            Seq.empty[VisorNodeGgfsConfig]
        else
            ggfsCfgs.toList.map(cfg => new VisorNodeGgfsConfigImpl(cfg))
    }

    /**
     * Returns grid streamers configurations.
     */
    @impl val streamers: Seq[VisorNodeStreamerConfig] = {
        val cfgs = c.getStreamerConfiguration

        // Handled the same way as caches: an unset or empty array gives an empty Seq rather than
        // null.
        if (isEmpty(cfgs))
            Seq.empty[VisorNodeStreamerConfig]
        else
            cfgs.toList.map(cfg => new VisorNodeStreamerConfigImpl(cfg))
    }
}
