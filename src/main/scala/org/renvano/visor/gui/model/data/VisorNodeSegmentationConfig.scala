package org.renvano.visor.gui.model.data

/**
 * Node segmentation configuration.
 */
trait VisorNodeSegmentationConfig extends Serializable {
    /** Node segmentation policy. */
    def policy: String

    /** Segmentation resolvers. */
    def resolvers: Array[String]

    /** Frequency of network segment check by discovery manager. */
    def checkFrequency: Long

    /** Whether or not to wait for segmentation event before starting the discovery SPI. */
    def waitOnStart: Boolean

    /** Whether to check segment on all resolvers. */
    def allResolversPassRequired: Boolean
}
