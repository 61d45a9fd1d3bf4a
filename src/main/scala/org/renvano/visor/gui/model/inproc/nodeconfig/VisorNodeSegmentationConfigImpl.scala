package org.renvano.visor.gui.model.inproc.nodeconfig

import org.renvano.grid.GridConfiguration
import org.renvano.grid.util.scala.impl
import org.renvano.visor.utils.VisorConverter._
import org.renvano.visor.gui.model.nodeconfig.VisorNodeSegmentationConfig

/**
 * Adapter for `GridConfiguration` class ot obtain segmentation configuration for node.
 *
 * @param c Grid configuration.
 */
case class VisorNodeSegmentationConfigImpl(@transient c: GridConfiguration) extends VisorNodeSegmentationConfig {
    // Every value, including the policy name and compacted resolver names, is taken from the
    // configuration now, because the transient configuration is not serialized and cannot be read
    // later. A null configuration is stopped here.
    assert(c != null)

    /** Segmentation policy. */
    @impl val policy: String = c.getSegmentationPolicy.toString

    /** Segmentation resolvers. */
    @impl val resolvers: Array[String] = compactArray(c.getSegmentationResolvers)

    /** Frequency of network segment check by discovery manager. */
    @impl val checkFrequency: Long = c.getSegmentCheckFrequency

    /** Whether or not node should wait for correct segment on start. */
    @impl val waitOnStart: Boolean = c.isWaitForSegmentOnStart

    /** Whether or not all resolvers should succeed in order to treat segment as correct one. */
    @impl val allResolversPassRequired: Boolean = c.isAllSegmentationResolversPassRequired
}
