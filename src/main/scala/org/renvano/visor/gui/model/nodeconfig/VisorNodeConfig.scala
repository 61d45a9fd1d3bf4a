package org.renvano.visor.gui.model.nodeconfig

/**
 * Node configuration properties.
 */
trait VisorNodeConfig extends Serializable {
    /** RenvaNo home. */
    def ggHome: String

    /** Local host. */
    def localHost: String

    /** Name of marshaller to use. */
    def marshaller: String

    /** Daemon flag. */
    def daemon: Boolean

    /** Flag indicating whether remote JMX for node is enabled. */
    def jmxRemoteEnabled: Boolean

    /** Flag indicating whether node restart is enabled. */
    def restartEnabled: Boolean

    /** Network timeout. */
    def networkTimeout: Long

    /** License URL. */
    def licenseUrl: String

    /** Name of the logger used. */
    def logger: String

    /** Discovery startup delay. */
    def discoveryStartupDelay: Long

    /** MBean server name. */
    def mBeanServer: String

    /** `No-ascii` flag enabled. */
    def noAscii: Boolean

    /** `No-discovery-order` flag enabled. */
    def noDiscoveryOrder: Boolean

    /** `No-shutdown-hook` flag enabled. */
    def noShutdownHook: Boolean

    /** Program name. */
    def programName: String

    /** `Quiet` flag enabled. */
    def quiet: Boolean

    /** Success file. */
    def successFile: String

    /**
     * Flag indicating whether update notifier
     * is enabled or not for given node.
     */
    def updateNotifier(): Boolean

    /** Properties to include. */
    def includeProperties: Array[String]

    /** Event types to include. */
    def includeEventTypes: Array[String]

    /** Event types to exclude. */
    def excludeEventTypes: Array[String]

    /** Metrics configuration. */
    def metricsConfiguration: VisorNodeMetricsConfig

    /** SPI configuration. */
    def spisConfiguration: VisorNodeSpisConfig

    /** Peer-to-peer configuration. */
    def p2p: VisorNodePeerToPeerConfig

    /** Email configuration. */
    def email: VisorNodeEmailConfig

    /** Lifecycle beans configuration. */
    def lifecycle: VisorNodeLifecycleConfig

    /** Executor service configuration. */
    def executorService: VisorNodePoolConfig

    /** Segmentation configuration. */
    def segmentation: VisorNodeSegmentationConfig

    /** Rest access configuration. */
    def rest: VisorNodeRestConfig

    /** Map of all specified user attributes. */
    def userAttributes: Map[String, String]

    /** Map of all environment variables. */
    def environmentVariables: Map[String, String]

    /** Map of all system properties. */
    def systemProperties: Map[String, String]

    /** Cache configurations. */
    def caches: Seq[_ <: VisorNodeCacheConfig]

    /** Ggfs configurations. */
    def ggfss: Seq[_ <: VisorNodeGgfsConfig]

    /** Streamer configurations. */
    def streamers: Seq[_ <: VisorNodeStreamerConfig]
}
