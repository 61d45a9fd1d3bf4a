/*
 * Defines three compaction states with ids 0 to 2 in declaration order, and toString returns the
 * given names.
 */
package org.renvano.visor.gui.tabs.data.compact

/**
 * Caches compaction status enum.
 */
private[compact] object VisorCompactCachesStatus extends Enumeration {
    type VisorCompactCachesStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("COMPACTED")
    val FAILED = Value("FAILED")
}
