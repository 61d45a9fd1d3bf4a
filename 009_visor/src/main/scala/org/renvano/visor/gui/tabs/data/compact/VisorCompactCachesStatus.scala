/*
 * Lists the per-row compaction states; SUCCESS shows as "COMPACTED" because Value(name) sets its
 * text.
 */
package org.renvano.visor.gui.tabs.data.compact

/**
 * Compact cache status enum.
 */
private[compact] object VisorCompactCachesStatus extends Enumeration {
    type VisorCompactCachesStatus = Value

    val PENDING = Value("PENDING")
    val SUCCESS = Value("COMPACTED")
    val FAILED = Value("FAILED")
}
