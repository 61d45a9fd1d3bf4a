package org.renvano.visor.gui.model.nodeconfig

/**
 * Network segmentation related configuration properties.
 */
trait VisorNodeSegmentationConfig extends Serializable {
    /** Segmentation policy. */
    def policy: String

    /** Array of segmentation resolvers to use. */
    def resolvers: Array[String]

    /** Segment check frequency in milliseconds. */
    def checkFrequency: Long

    /** Flag indicating whether wait on start should be enabled. */
    def waitOnStart: Boolean

    /** Flag indicating whether all resolvers should pass in order to consider segment good. */
    def allResolversPassRequired: Boolean
}
