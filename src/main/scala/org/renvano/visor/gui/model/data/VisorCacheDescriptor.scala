package org.renvano.visor.gui.model.data

import org.apache.ignite.cache.CacheMode
import org.apache.ignite.lang.IgniteUuid

/**
 * Cache descriptor.
 */
case class VisorCacheDescriptor(
    dynamicDeploymentId: IgniteUuid,
    name: String,
    group: String,
    mode: CacheMode,
    system: Boolean,
    near: Boolean,
    partitions: Int
)
