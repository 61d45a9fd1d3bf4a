package org.renvano.visor.gui.tabs.mongo

/**
 * ==Overview==
 * Defines visor mongo collections selector.
 *
 * ==Usage==
 * See ``VisorMongoCollectionsSelectionListener`` for details.
 */
trait VisorMongoCollectionsSelector {
    /** Internal collections listener set. */
    @volatile private var lsnrs = Set.empty[VisorMongoCollectionsSelectionListener]

    /**
     * Adds mongo collections listener to this selector.
     *
     * @param lsnr Mongo collections listener.
     */
    def addMongoCollectionsSelectionListener(lsnr: VisorMongoCollectionsSelectionListener) {
        // The set is immutable and the field volatile, so each add or remove swaps in a new set;
        // adding the same listener twice keeps a single entry.
        lsnrs += lsnr
    }

    /**
     * Removes mongo collections listener from this selector.
     *
     * @param lsnr Mongo collections listener.
     */
    def removeMongoCollectionsSelectionListener(lsnr: VisorMongoCollectionsSelectionListener) {
        lsnrs -= lsnr
    }

    /**
     * Notifies all registered listener on mongo collections change event.
     *
     * @param evt Mongo collections selection event.
     */
    def fireMongoCollectionsSelectionChanged(evt: VisorMongoCollectionsSelectionEvent) {
        // Iterates the set read at call time, so listeners added or removed by a callback take
        // effect only from the next event; call order need not follow registration order.
        lsnrs.foreach(_.onMongoCollectionsSelectionChanged(evt))
    }
}

/**
 * Mongo collections selection event.
 */
trait VisorMongoCollectionsSelectionEvent {
    /** @return Mongo collections selector that fires the event. */
    def source: VisorMongoCollectionsSelector

    /** @return List of mongo collections resolved by `source`. */
    def collections: Seq[String]
}

/**
 * Listener for mongo collections selection events.
 */
trait VisorMongoCollectionsSelectionListener {
    /**
     * Mongo collections selection event callback.
     *
     * @param evt Mongo collections selection event.
     */
    def onMongoCollectionsSelectionChanged(evt: VisorMongoCollectionsSelectionEvent)
}
