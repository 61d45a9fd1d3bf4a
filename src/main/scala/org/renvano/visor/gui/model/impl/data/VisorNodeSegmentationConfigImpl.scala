/*
 * Copies a node's network segmentation settings out of a GridConfiguration at construction. The
 * policy is kept only as its toString form, the resolvers pass through compactArray with a null
 * second argument, and the check frequency and the two flags are copied unchanged.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.data.VisorNodeSegmentationConfig
import org.renvano.visor.utils.VisorConverter._
import org.renvano.grid.util.scala.impl

/**
 * Network segmentation configuration data.
 */
case class VisorNodeSegmentationConfigImpl(@transient c: GridConfiguration) extends VisorNodeSegmentationConfig {
    // A null configuration fails here with an AssertionError.
    assert(c != null)
    
    /** Segmentation policy. */
    @impl val policy = c.getSegmentationPolicy.toString
    
    /** Segmentation resolvers. */
    @impl val resolvers = compactArray(c.getSegmentationResolvers, null)
    
    /** Segment check frequency. */
    @impl val checkFrequency = c.getSegmentCheckFrequency
    
    /** Wait for segment on startup. */
    @impl val waitOnStart = c.isWaitForSegmentOnStart
    
    /** All resolvers pass required. */
    @impl val allResolversPassRequired = c.isAllSegmentationResolversPassRequired
}
