package org.renvano.visor.gui.tabs.sql

/**
 * Tuple containing cache sizes.
 *
 * @param onheapSize On-heap size.
 * @param offheapSize Off-heap size.
 */
case class VisorCacheSizeTuple(onheapSize: Long, offheapSize: Long) {
    /**
     * Computed once at construction, e.g. 100 on-heap plus 20 off-heap gives 120.
     */
    val total = onheapSize + offheapSize
}
