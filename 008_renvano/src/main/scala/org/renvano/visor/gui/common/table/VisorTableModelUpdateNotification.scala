/*
 * A mixin that keeps two keyed maps of no-argument callbacks, run before and after a subclass
 * changes its model. Listeners are added and removed as a before/after pair under one key. Adding
 * an existing key again replaces both callbacks. Both fire methods hand their loop to eventQueue,
 * not running it on the caller's thread.
 */
package org.renvano.visor.gui.common.table

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Simple mixin to allow attaching model change notification listeners.
 */
trait VisorTableModelUpdateNotification {
    private type Listener = () => Unit

    /**
     * The maps are immutable and each change swaps in a new one. A loop that is already firing
     * keeps iterating the map it read.
     */
    @volatile private[this] var beforeLsnrs = Map.empty[AnyRef, Listener]
    @volatile private[this] var afterLsnrs = Map.empty[AnyRef, Listener]

    /**
     * Adds listener.
     *
     * @param key Listener identity is used in removing.
     * @param before Callback called right before model will be changed.
     * @param after Callback called right after model will was changed.
     */
    final def addTableModelUpdateListeners(key: AnyRef, before: Listener, after: Listener) {
        assert(key != null)
        assert(before != null)
        assert(after != null)

        // Map semantics make the key the identity: an equal key overwrites the earlier entry.
        beforeLsnrs += key -> before
        afterLsnrs += key -> after
    }

    /**
     * Removes listener.
     *
     * @param key Listener to remove.
     */
    final def removeTableModelUpdateListeners(key: AnyRef) {
        assert(key != null)

        // An unknown key is ignored.
        beforeLsnrs -= key
        afterLsnrs -= key
    }

    /**
     * Fire event: before model changed. Called in child classes.
     */
    final protected def fireBeforeModelChanged() {
        // Listeners run in map iteration order, not in the order they were registered.
        eventQueue { beforeLsnrs.values.foreach(_()) }
    }

    /**
     * Fire event: after model changed. Called in child classes.
     */
    final protected def fireAfterModelChanged() {
        eventQueue { afterLsnrs.values.foreach(_()) }
    }
}
