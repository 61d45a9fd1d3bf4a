package org.renvano.visor.gui.model.nodeconfig

/**
 * All SPI's configuration properties.
 */
trait VisorNodeSpisConfig extends Serializable {
    /** Description for authentication SPI configuration. */
    def authenticationSpi: (String, IndexedSeq[(String, Any)])

    /** Description for secure session SPI configuration. */
    def secureSessionSpi: (String, IndexedSeq[(String, Any)])

    /** Description for discovery SPI configuration. */
    def discoverySpi: (String, IndexedSeq[(String, Any)])

    /** Description for communication SPI configuration. */
    def communicationSpi: (String, IndexedSeq[(String, Any)])

    /** Description for event storage SPI configuration. */
    def eventStorageSpi: (String, IndexedSeq[(String, Any)])

    /** Description for collision SPI configuration. */
    def collisionSpi: (String, IndexedSeq[(String, Any)])

    /** Description for metrics SPI configuration. */
    def metricsSpi: (String, IndexedSeq[(String, Any)])

    /** Description for deployment SPI configuration. */
    def deploymentSpi: (String, IndexedSeq[(String, Any)])

    /** Description for checkpoint SPI configuration. */
    def checkpointSpi: Array[(String, IndexedSeq[(String, Any)])]

    /** Description for failover SPI configuration. */
    def failoverSpi: Array[(String, IndexedSeq[(String, Any)])]

    /** Description for topology SPI configuration. */
    def topologySpi: Array[(String, IndexedSeq[(String, Any)])]

    /** Description for load balancing SPI configuration. */
    def loadBalancingSpi: Array[(String, IndexedSeq[(String, Any)])]

    /** Description for swap space SPI configuration. */
    def swapSpaceSpi: (String, IndexedSeq[(String, Any)])

    /** Description for indexing SPI configuration. */
    def indexingSpi: Array[(String, IndexedSeq[(String, Any)])]
}
