/*
 * Describes the SPI setup of one grid node as a serializable value: each SPI is a pair of a name
 * string and an ordered list of property name and value pairs.
 */
package org.renvano.visor.gui.model.data

/**
 * Grid SPI configuration data.
 */
trait VisorNodeSpisConfig extends Serializable {
    def authenticationSpi: (String, IndexedSeq[(String, Any)])
    def secureSessionSpi: (String, IndexedSeq[(String, Any)])
    def discoverySpi: (String, IndexedSeq[(String, Any)])
    def communicationSpi: (String, IndexedSeq[(String, Any)])
    def eventStorageSpi: (String, IndexedSeq[(String, Any)])
    def collisionSpi: (String, IndexedSeq[(String, Any)])
    def deploymentSpi: (String, IndexedSeq[(String, Any)])
    /**
     * Checkpoint, failover, load balancing and indexing return arrays of such pairs, so several
     * can be listed; the others return exactly one pair.
     */
    def checkpointSpi: Array[(String, IndexedSeq[(String, Any)])]
    def failoverSpi: Array[(String, IndexedSeq[(String, Any)])]
    def loadBalancingSpi:  Array[(String, IndexedSeq[(String, Any)])]
    def swapSpaceSpi: (String, IndexedSeq[(String, Any)])
    def indexingSpi: Array[(String, IndexedSeq[(String, Any)])]
}
