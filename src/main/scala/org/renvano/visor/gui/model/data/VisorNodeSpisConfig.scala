/*
 * Lists a node's SPI settings. Each is a pair of a string and an ordered sequence of name-value
 * pairs whose values are typed Any. Checkpoint, failover, load balancing and indexing return
 * arrays of such pairs; the rest return a single pair.
 */
package org.renvano.visor.gui.model.data

/**
 * Grid SPI configuration properties.
 */
trait VisorNodeSpisConfig extends Serializable {
    /**
     * Values are typed Any, so code displaying them must convert each value itself.
     */
    def authenticationSpi: (String, IndexedSeq[(String, Any)])
    def secureSessionSpi: (String, IndexedSeq[(String, Any)])
    def discoverySpi: (String, IndexedSeq[(String, Any)])
    def communicationSpi:(String, IndexedSeq[(String, Any)])
    def eventStorageSpi: (String, IndexedSeq[(String, Any)])
    def collisionSpi: (String, IndexedSeq[(String, Any)])
    def deploymentSpi: (String, IndexedSeq[(String, Any)])
    def checkpointSpi: Array[(String, IndexedSeq[(String, Any)])]
    def failoverSpi: Array[(String, IndexedSeq[(String, Any)])]
    def loadBalancingSpi: Array[(String, IndexedSeq[(String, Any)])]
    def swapSpaceSpi: (String, IndexedSeq[(String, Any)])
    def indexingSpi: Array[(String, IndexedSeq[(String, Any)])]
}
