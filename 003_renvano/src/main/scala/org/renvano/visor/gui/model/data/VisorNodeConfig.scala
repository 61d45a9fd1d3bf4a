package org.renvano.visor.gui.model.data

/**
 * Data transfer object for node configuration properties.
 */
trait VisorNodeConfig extends Serializable {
    /** RenvaNo home path. */
    val ggHome: String

    /** Local host. */
    val localHost: String

    /** Marshaller used. */
    val marshaller: String

    /** Daemon flag. */
    val daemon: Boolean

    /** Whether JMX is remotely accessible. */
    val jmxRemoteEnabled: Boolean

    /** Whether or not node can be restarted. */
    val restartEnabled: Boolean

    /** Network timeout. */
    val networkTimeout: Long

    /** root URL for license validation. */
    val licenseUrl: String

    /** Class name of the logger. */
    val logger: String

    /** Discovery startup delay in secs. */
    val discoveryStartupDelay: Long

    /** A name of MBeanServer. */
    val mBeanServer: String

    /** If <tt>true</tt> - logo is not printed.. */
    val noAscii: Boolean

    /** If <tt>true</tt> - no discovery sort is performed. */
    val noDiscoveryOrder: Boolean

    /** If <tt>true</tt> - no shutdown hook is created. */
    val noShutdownHook: Boolean

    /** Name of the RenvaNo. */
    val programName: String

    /** If <tt>true</tt> - no info messages, including configuration, will be logged, if logger is configured.. */
    val quiet: Boolean

    /** A path to file. */
    val successFile: String

    /** Whether update notifier should be enabled or not. */
    val updateNotifier: Boolean

    /** Array of system properties with their set values which were specified with -DpropName=propValue. */
    val includeProperties: Array[String]

    /** List of event types that should be recorded. */
    val includeEventTypes: Seq[Int]

    /** List of event types that should be excluded. */
    val excludeEventTypes: Seq[Int]
    
    /** Metrics configuration. */
    val metricsConfiguration: VisorNodeMetricsConfig
     
    /** SPIs configuration. */
    val spisConfiguration: VisorNodeSpisConfig

    /** P2P configuration. */
    val p2p: VisorNodePeerToPeerConfig

    /** E-mail configuration. */
    val email: VisorNodeEmailConfig

    /** Lifecycle configuration. */
    val lifecycle: VisorNodeLifecycleConfig

    /** Executors service configuration. */
    val executorService: VisorNodePoolConfig

    /** Segmentation configuration. */
    val segmentation: VisorNodeSegmentationConfig

    /** REST configuration. */
    val rest: VisorNodeRestConfig

    /** Map of user-defined attributes. This map is returned when <tt>node.attributes()</tt> method is used on
      * properties propagated by discovery SPI. */
    val userAttributes: Map[String, String]

    /** Collection of environment variables. */
    val environmentVariables: Map[String, String]

    /** Collection of system properties. */
    val systemProperties: Map[String, String]

    /** CacheConfiguration objects read from Spring XML configuration file or set
      * programmatically with GridConfiguration.setCacheConfiguration. */
    val caches: Seq[VisorNodeCacheConfig]

    /** Grid file system (GGFS) configurations properties. */
    val ggfss: Seq[VisorNodeGgfsConfig]

    /** Streamers configuration properties. */
    val streamers: Seq[VisorNodeStreamerConfig]
    
    /** MongoDB configuration. */
    val mongo: Option[VisorNodeMongoConfig]
}
