/*
 * Gathers a node's whole configuration into one serializable tree of abstract accessors. Scalar
 * node settings sit beside nested transfer objects for metrics, SPIs, peer-to-peer, email,
 * lifecycle, pools, segmentation and REST. It also carries per-node sequences of caches, file
 * systems and streamers. Every member is abstract, so implementations supply each value.
 */
package org.renvano.visor.gui.model.data

/**
 * Full configuration transfer object.
 */
trait VisorNodeConfig extends Serializable {
    def ggHome: String
    def localHost: String
    def marshaller: String
    def daemon: Boolean
    def jmxRemoteEnabled: Boolean
    def restartEnabled: Boolean
    def networkTimeout: Long
    def licenseUrl: String
    def logger: String
    def discoveryStartupDelay: Long
    def mBeanServer: String
    def noAscii: Boolean
    def noDiscoveryOrder: Boolean
    def noShutdownHook: Boolean
    def programName: String
    def quiet: Boolean
    def successFile: String
    /**
     * This is declared with empty parentheses, unlike its neighbours, so overriding
     * implementations should keep that shape.
     */
    def updateNotifier(): Boolean
    def includeProperties: Array[String]
    def includeEventTypes: Seq[Int]
    def metricsConfiguration: VisorNodeMetricsConfig
    def spisConfiguration: VisorNodeSpisConfig
    def p2p: VisorNodePeerToPeerConfig
    def email: VisorNodeEmailConfig
    def lifecycle: VisorNodeLifecycleConfig
    def executorService: VisorNodePoolConfig
    def segmentation: VisorNodeSegmentationConfig
    def rest: VisorNodeRestConfig
    def userAttributes: Map[String, String]
    def environmentVariables: Map[String, String]
    def systemProperties: Map[String, String]
    /**
     * The existential element type lets an implementation return a sequence of its own subtype.
     * Callers read the elements as the base trait.
     */
    def caches: Seq[_ <: VisorNodeCacheConfig]
    def ggfss: Seq[_ <: VisorNodeGgfsConfig]
    def streamers: Seq[_ <: VisorNodeStreamerConfig]
    def drID: Byte
    /**
     * None when no sender hub configuration is present; the receiver hub below follows the same
     * rule.
     */
    def drSenderHub: Option[VisorDrSenderHubConfig]
    def drReceiverHub: Option[VisorDrReceiverHubConfig]
}
