package org.renvano.visor.gui.common.table

import org.renvano.visor.gui.VisorGuiUtils

/**
 * Special notification handler for table model update with `before` and `after` callbacks.
 */
trait VisorTableModelUpdateNotification {
    /** Listener for model update. */
    private type Listener = () => Unit

    /**
     * The maps are immutable and replaced on every change, so a fire walks the map it read even if
     * listeners change meanwhile.
     */
    @volatile private[this] var beforeLsnrs = Map.empty[AnyRef, Listener]

    @volatile private [this] var afterLsnrs = Map.empty[AnyRef, Listener]

    /**
     * Adds table model update listeners for given key.
     *
     * @param key Key.
     * @param before Callback before table model update.
     * @param after Callback after table model update.
     */
    final def addTableModelUpdateListeners(key: AnyRef, before: Listener, after: Listener) {
        assert(key != null)
        assert(before != null)
        assert(after != null)

        // A key already present has both callbacks replaced, so each key holds at most one pair.
        beforeLsnrs += key -> before
        afterLsnrs += key -> after
    }

    /**
     * Removes table model update listeners added for given key.
     *
     * @param key Key.
     */
    final def removeTableModelUpdateListeners(key: AnyRef) {
        assert(key != null)

        beforeLsnrs -= key
        afterLsnrs -= key
    }

    /**
     * Fire prior to update model.
     */
    final protected def fireBeforeModelChanged() {
        VisorGuiUtils.eventQueue {
            // The map is read when the queued block runs, not when fire is called. No order
            // between keys is guaranteed.
            beforeLsnrs.values.foreach(_())
        }
    }

    /**
     * Fire past to update model.
     */
    final protected def fireAfterModelChanged() {
        VisorGuiUtils.eventQueue {
            afterLsnrs.values.foreach(_())
        }
    }
}
