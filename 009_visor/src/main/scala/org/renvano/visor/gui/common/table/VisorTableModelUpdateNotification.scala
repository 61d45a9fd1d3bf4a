/*
 * Keeps two keyed maps of no-argument callbacks, one run before a model change and one after,
 * registered and removed in pairs under the same key. The maps are immutable and held in volatile
 * vars, so each add or remove swaps in a new map. A protected fire method runs every callback of
 * its map through eventQueue, iterating the map it read at that moment.
 */
package org.renvano.visor.gui.common.table

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Adds support to notify listeners before and after table model changes.
 */
trait VisorTableModelUpdateNotification {
    /** Type alias. */
    private type Listener = () => Unit

    /** Listeners invoked before model changes. */
    @volatile private[this] var beforeLsnrs = Map.empty[AnyRef, Listener]

    /** Listeners invoked after model changes. */
    @volatile private[this] var afterLsnrs = Map.empty[AnyRef, Listener]

    /**
     * Adds table model update listeners.
     *
     * @param key Key. Listeners can be added only with unique key. If listener with such key already exists
     *            it will be overridden.
     * @param before Listener invoked before model changes.
     * @param after Listener invoked after model changes.
     */
    final def addTableModelUpdateListeners(key: AnyRef, before: Listener, after: Listener) {
        assert(key != null)
        assert(before != null)
        assert(after != null)

        // Reusing a key replaces both earlier callbacks, so each key holds at most one
        // before/after pair.
        beforeLsnrs += key -> before
        afterLsnrs += key -> after
    }

    /**
     * Removes table model update listeners.
     *
     * @param key Key identifying listeners to remove.
     */
    final def removeTableModelUpdateListeners(key: AnyRef) {
        assert(key != null)

        // Removing a key that was never added leaves both maps unchanged.
        beforeLsnrs -= key
        afterLsnrs -= key
    }

    /**
     * Notifies listeners before model change.
     */
    final protected def fireBeforeModelChanged() {
        // The map does not promise any order, so listeners must not rely on running in the order
        // they were added.
        eventQueue { for (lsnr <- beforeLsnrs.values) lsnr() }
    }

    /**
     * Notifies listeners after model change.
     */
    final protected def fireAfterModelChanged() {
        eventQueue { for (lsnr <- afterLsnrs.values) lsnr() }
    }
}
