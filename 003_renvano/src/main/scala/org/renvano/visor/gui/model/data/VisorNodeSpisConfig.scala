package org.renvano.visor.gui.model.data

/**
 * SPI's configuration.
 */
trait VisorNodeSpisConfig extends Serializable {
    /** Grid pluggable authentication SPI. */
    def authenticationSpi: (String, IndexedSeq[(String, Any)])

    /** Grid pluggable session SPI. */
    def secureSessionSpi: (String, IndexedSeq[(String, Any)])

    /** Gets configuration of grid discovery SPI. */
    def discoverySpi: (String, IndexedSeq[(String, Any)])

    /** Gets descriptor of grid communication SPI. */
    def communicationSpi: (String, IndexedSeq[(String, Any)])

    /** Gets descriptor of event storage SPI. */
    def eventStorageSpi: (String, IndexedSeq[(String, Any)])

    /** Gets descriptor of collision SPI. */
    def collisionSpi: (String, IndexedSeq[(String, Any)])

    /** Grid pluggable metrics SPI */
    def metricsSpi: (String, IndexedSeq[(String, Any)])

    /** Grid pluggable deployment SPI. */
    def deploymentSpi: (String, IndexedSeq[(String, Any)])

    /** Checkpoint SPI. */
    def checkpointSpi: Array[(String, IndexedSeq[(String, Any)])]

    /** Grid pluggable failover SPI. */
    def failoverSpi: Array[(String, IndexedSeq[(String, Any)])]

    /** Grid pluggable topology SPI. */
    def topologySpi: Array[(String, IndexedSeq[(String, Any)])]

    /** Grid pluggable load balancing SPI. */
    def loadBalancingSpi: Array[(String, IndexedSeq[(String, Any)])]

    /** Descriptor of swap space SPI. */
    def swapSpaceSpi: (String, IndexedSeq[(String, Any)])

    /** Grid pluggable indexing SPI. */
    def indexingSpi: Array[(String, IndexedSeq[(String, Any)])]
}
